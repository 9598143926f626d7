/*
 * Keeps a blast's data in the app's private storage under user and project folders, and moves it
 * between the device and the blast server. requestAndSave fires five GET requests with Volley.
 * Each response stores its array or object in a field and reports a tag to taskComplete, which
 * merges zones, planned values and explosive types into the borehole array once all five tags have
 * arrived. It then sorts the array by Nu and writes the blast file and its _load percentage.
 * saveBorehole later rewrites that file, refreshes _load and records edited positions in
 * _updatedBH, which uploadBoreholes reads to send those boreholes back through internetUtils. The
 * remaining methods read and write small JSON files such as projectList, blastList, _details,
 * explosives, scan codes and temp files, mostly returning null or an empty value when a file
 * cannot be read.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellavan.android.o_pitblast.activities.BlastList;
import com.ellavan.android.o_pitblast.activities.BoreholeInfo;
import com.ellavan.android.o_pitblast.activities.BoreholesList;
import com.ellavan.android.o_pitblast.activities.MainActivity;
import com.ellavan.android.o_pitblast.objects.explosive;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields below carry state between requestAndSave, its response listeners and the merge
 * callback. A second requestAndSave on the same instance overwrites the ids and arrays that the
 * first download's merge will read.
 */
public class fileManager {

    private Context context;
    internetUtils internetU;
    /**
     * Private preferences file named by MY_PREFS_NAME; only the local_ip key is read here.
     */
    SharedPreferences prefs;
    String MY_PREFS_NAME = "vault";
    /**
     * Base URL for every request. It is read once in the constructor, so a later change to
     * local_ip is picked up only by a new instance.
     */
    String server_address;


    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Latest responses from requestAndSave; the merge reads all four, and only the objects inside
     * boreholeInfo are changed by it.
     */
    JSONArray boreholeInfo;
    JSONArray explosivesInfo;
    JSONArray plannedHoles;
    JSONArray polygons;

    /**
     * Object from the additional-information request, or an empty object when that request fails;
     * uploadBoreholes reuses this field for the details read back from disk.
     */
    JSONObject blastAdditionalInfo;

    /**
     * Ids of the blast being downloaded or uploaded. The merge builds its output folder from them,
     * and deleteBoreholeList reads user and project from them, so requestAndSave or
     * uploadBoreholes must have set them first.
     */
    String g_projectId;
    String g_userId;
    String g_blastId;






    /**
     * Builds an internetUtils on the same Context and reads the server address from local_ip,
     * falling back to a built-in default when the key is absent.
     */
    public fileManager(Context base) {
        this.context = base;
        this.internetU = new internetUtils(base);
        this.prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        this.server_address = prefs.getString("local_ip", "http://blast-server.example");
    }



    /**
     * Single-method callback keyed by a string tag; taskComplete below implements the same-shaped
     * interface declared in BoreholesList.
     */
    public interface TaskComplete {
        void TaskDone(String tag);
    }

    /**
     * Gate that runs the merge only after all five tags (FIRST, SECOND, FORTH, FIFTH and SIXTH)
     * have been reported; there is no THIRD tag. Volley delivers responses on the main thread, so
     * the flags are not set concurrently. The flags belong to this one instance and are not
     * cleared after the merge, so once all are true, every later TaskDone call runs the merge
     * again with whatever arrays are then held.
     */
    BoreholesList.TaskComplete taskComplete = new BoreholesList.TaskComplete() {
        boolean firstDone = false;
        boolean secondDone = false;
        boolean forthDone = false;
        boolean fifthDone = false;
        boolean sixthDone = false;
        @Override
        public void TaskDone(String tag) {
            // An unknown tag matches no case and sets no flag.
            switch (tag){
                case "FIRST_ASYNC":
                    firstDone = true;
                    break;

                case "SECOND_ASYNC":
                    secondDone = true;
                    break;

                case "FORTH_ASYNC":
                    forthDone = true;
                    break;

                case "FIFTH_ASYNC":
                    fifthDone = true;
                    break;

                case "SIXTH_ASYNC":
                    sixthDone=true;
                    break;

            }

            // Failures in the first, second and fourth requests call saveFailed without reporting
            // a tag, so in those cases this block never runs and nothing is written; the fifth and
            // sixth requests always report their tag.
            if(firstDone && secondDone && forthDone && fifthDone && sixthDone){


                //ADD PZONE
                for (int i = 0; i < boreholeInfo.length(); i++) {
                    try {
                        if (boreholeInfo.getJSONObject(i).getJSONArray("ZI").length() == 1) {
                            int zI = boreholeInfo.getJSONObject(i).getJSONArray("ZI").getInt(0);
                            boreholeInfo.getJSONObject(i).put("pzone", polygons.getJSONObject(zI).getString("label"));
                        }else{
                            boreholeInfo.getJSONObject(i).put("pzone", "N/A");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                //ADD PLANNED HOLES
                for (int i = 0; i < boreholeInfo.length(); i++) {
                    for (int j = 0; j < plannedHoles.length(); j++){
                        // The try sits inside the inner loop, so a planned hole missing one of the
                        // keys is skipped and the search goes on with the next planned hole.
                        try {
                            if (boreholeInfo.getJSONObject(i).getString("Nu").equals(plannedHoles.getJSONObject(j).getString("Nu"))){
                                boreholeInfo.getJSONObject(i).put("pLe", plannedHoles.getJSONObject(j).getString("Le"));
                                boreholeInfo.getJSONObject(i).put("pSt", plannedHoles.getJSONObject(j).getString("St"));
                                boreholeInfo.getJSONObject(i).put("pDi", plannedHoles.getJSONObject(j).getString("Di"));
                                boreholeInfo.getJSONObject(i).put("pSd", plannedHoles.getJSONObject(j).getString("Sd"));
                                boreholeInfo.getJSONObject(i).put("pAn", plannedHoles.getJSONObject(j).getString("An"));
                                boreholeInfo.getJSONObject(i).put("pAz", plannedHoles.getJSONObject(j).getString("Az"));
                                boreholeInfo.getJSONObject(i).put("pPX", plannedHoles.getJSONObject(j).getString("PX"));
                                boreholeInfo.getJSONObject(i).put("pPY", plannedHoles.getJSONObject(j).getString("PY"));
                                break;
                            }
                        }catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                }

                // Everything from here to the file writes shares one try. A JSONException in any
                // borehole, such as an EaQ string that is not a JSON array, stops the whole step,
                // and neither the blast file nor its _load file is written.
                try {

                    //ADD MYTYPE
                    for(int i = 0; i < boreholeInfo.length(); i++){
                        String myString = boreholeInfo.getJSONObject(i).getString("EaQ");
                        // An empty EaQ is treated as an empty array so the parse below does not
                        // throw.
                        if (myString.equals("")) {
                            myString = "[]";
                        }
                        JSONArray ignitionArray = new JSONArray(myString);
                        for (int j = 0; j < ignitionArray.length(); j++){
                            // Every explosive whose Name equals the entry's name sets mytype, and
                            // the loop does not stop at a match, so with duplicate names the last
                            // match wins.
                            for (int h = 0; h < explosivesInfo.length(); h++){
                                if (ignitionArray.getJSONObject(j).getString("name").equals(explosivesInfo.getJSONObject(h).getString("Name"))){
                                    ignitionArray.getJSONObject(j).put("mytype", explosivesInfo.getJSONObject(h).getString("Type"));

                                    //ADD WEIGHT IF CART
                                    if (explosivesInfo.getJSONObject(h).getString("Type").equals("cartridge")){
                                        ignitionArray.getJSONObject(j).put("weight", explosivesInfo.getJSONObject(h).getString("Weight"));
                                    }
                                }
                            }
                        }

                        // The tagged array replaces EaQ as a string again, so readers of EaQ keep
                        // seeing the same string form.
                        boreholeInfo.getJSONObject(i).put("EaQ", ignitionArray.toString());

                    }

                    //SORT ARRAY BY HOLE NUMBER
                    ArrayList<JSONObject> jObjects = new ArrayList<JSONObject>();
                    // bhDrilled counts boreholes whose Ch is the string 1. It is a double so that
                    // the later division is not integer division.
                    double bhDrilled = 0;
                    for (int x = 0; x < boreholeInfo.length(); x++) {
                        if (boreholeInfo.getJSONObject(x).getString("Ch").equals("1")) {
                            bhDrilled++;
                        }

                        jObjects.add(boreholeInfo.getJSONObject(x));
                    }

                    // Sorts by Nu read as an integer, so 3 comes before 12, unlike a string order.
                    // A Nu that is missing or not a number counts as -1 and sorts first, and equal
                    // values keep their order because Collections.sort is stable.
                    Collections.sort(jObjects, new Comparator<JSONObject>() {
                        private static final String KEY_NAME = "Nu";

                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            int valA = -1;
                            int valB = -1;
                            try {
                                valA = Integer.parseInt((String) a.get(KEY_NAME));
                            } catch (JSONException | NumberFormatException e) {
                            }
                            try {
                                valB = Integer.parseInt((String) b.get(KEY_NAME));
                            } catch (JSONException | NumberFormatException e) {
                            }
                            if (valA > valB) {
                                return 1;
                            } else if (valA < valB) {
                                return -1;
                            }
                            return 0;
                        }
                    });

                    //CONVERT SORTED ARRAY LIST INTO JSON ARRAY TO WRITE ON LOCAL
                    //Type conversion
                    JSONObject[] jsons = new JSONObject[jObjects.size()];
                    jObjects.toArray(jsons);

                    JSONArray sorted = new JSONArray();

                    for (int x = 0; x < jsons.length; x++){
                        sorted.put(jsons[x]);
                    }


                    String data = sorted.toString();


                    //WRITE TO LOCAL
                    File path = new File(context.getFilesDir(), g_userId+"/"+g_projectId);
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    File blastMainFile = new File(path, g_blastId);
                    File blastLoadFile = new File(path, g_blastId+"_load");
                    try {
                        blastMainFile.createNewFile();
                        // FileOutputStream truncates, so an earlier download of the same blast is
                        // replaced whole.
                        FileOutputStream fOut = new FileOutputStream(blastMainFile);
                        fOut.write(data.getBytes());
                        fOut.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Percentage of boreholes with Ch 1, rounded to two decimals by scaling by
                    // 100, rounding and dividing back: 1 of 3 gives 33.333..., then 3333 after
                    // rounding, and 33.33 is written as text. An empty borehole array gives 0
                    // divided by 0, which is NaN; Math.round turns NaN into 0, so 0.0 is written.
                    double perc = (bhDrilled / boreholeInfo.length()) * 100;
                    perc = Math.round(perc * 100);
                    perc = perc/100;
                    String load = String.valueOf(perc);
                    try {
                        blastLoadFile.createNewFile();
                        FileOutputStream fOut = new FileOutputStream(blastLoadFile);
                        fOut.write(load.getBytes());
                        fOut.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }



            }

        }
    };

    /**
     * Stores the ids for the merge, then queues five GET requests on a new Volley queue. The
     * requests may complete in any order, and the merge waits for all tags. blastId and login are
     * appended to the query strings as given. The method returns at once, and files appear only
     * after the responses arrive.
     */
    public void requestAndSave(String blastId,String projectId, String userId, String login) {
        g_projectId = projectId;
        g_userId = userId;
        g_blastId = blastId;

        RequestQueue queue = Volley.newRequestQueue(context);
        String json_uri = server_address+"/myserver/APIBlasts.php?p=getBoreholesAppJson&blast="+blastId;
        String json_uriEaQ = server_address+"/myserver/APIBlasts.php?p=getExplosivesAppJson&blast="+blastId+"&user="+login;
        String json_uriPlan = server_address+"/myserver/APIBlasts.php?p=getPlannedHolesForBlast&user="+login+"&blastID="+blastId;
        String json_uriPolygons = server_address+"/myserver/APIBlasts.php?p=getBlastZones&login="+login+"&blastId="+blastId;
        String json_uriAdditionalBlastInfo = server_address+"/myserver/APIBlasts.php?p=getAdditionalInformation&login="+login+"&blastId="+blastId;

        // Planned holes: a body that is not a JSON array, or a network error, calls saveFailed and
        // reports no tag, which holds back the merge.
        StringRequest stringRequestForth = new StringRequest(Request.Method.GET, json_uriPlan,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            plannedHoles = new JSONArray(response);
                            taskComplete.TaskDone("FORTH_ASYNC");



                        } catch (JSONException e) {
                            e.printStackTrace();
                            saveFailed();
                        }



                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                saveFailed();

            }
        });


        // Boreholes: same failure handling as the planned-holes request. This is the array the
        // merge rewrites and saves.
        StringRequest stringRequestFirst = new StringRequest(Request.Method.GET, json_uri,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            boreholeInfo = new JSONArray(response);
                            taskComplete.TaskDone("FIRST_ASYNC");


                        } catch (JSONException e) {
                            e.printStackTrace();
                            saveFailed();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                saveFailed();

            }
        });

        // Explosives list used to look up mytype and weight by Name, with the same failure
        // handling.
        StringRequest stringRequestSecond = new StringRequest(Request.Method.GET, json_uriEaQ,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            explosivesInfo = new JSONArray(response);
                            taskComplete.TaskDone("SECOND_ASYNC");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            saveFailed();
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveFailed();
            }
        }
        );

        // Zones are optional: a null body, an unparsable body or a network error all leave an
        // empty polygons array and still report FIFTH_ASYNC. Boreholes then get N/A, or no pzone
        // when ZI holds one index.
        StringRequest stringRequestFifth = new StringRequest(Request.Method.GET, json_uriPolygons,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if (response != "null") {
                                polygons = new JSONArray(response);
                            } else {
                                polygons = new JSONArray();
                            }
                            taskComplete.TaskDone("FIFTH_ASYNC");
                        } catch (JSONException e) {
                            polygons = new JSONArray();
                            taskComplete.TaskDone("FIFTH_ASYNC");
                            e.printStackTrace();
                        }



                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                polygons = new JSONArray();
                taskComplete.TaskDone("FIFTH_ASYNC");
            }
        });

        // Additional information is also optional. A parsed object is written at once to the
        // _details file through saveBlastDetails, before the merge. A parse failure or network
        // error stores an empty object, writes nothing and still reports SIXTH_ASYNC.
        StringRequest stringRequestSixth = new StringRequest(Request.Method.GET, json_uriAdditionalBlastInfo,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            blastAdditionalInfo = new JSONObject(response);

                            saveBlastDetails(blastAdditionalInfo, g_userId, g_projectId, g_blastId);

                            taskComplete.TaskDone("SIXTH_ASYNC");

                        } catch (JSONException e) {
                            e.printStackTrace();
                            blastAdditionalInfo = new JSONObject();
                            taskComplete.TaskDone("SIXTH_ASYNC");
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                blastAdditionalInfo = new JSONObject();
                taskComplete.TaskDone("SIXTH_ASYNC");
            }
        });



        // The order of adding does not decide the order of completion, since Volley may run these
        // requests in parallel.
        queue.add(stringRequestFirst);
        queue.add(stringRequestSecond);
        queue.add(stringRequestForth);
        queue.add(stringRequestFifth);
        queue.add(stringRequestSixth);
    }

    // The blast list is told when a blast it asked for cannot be saved
    void saveFailed() {
        if (context instanceof BlastList) {
            Snackbar.make(((BlastList) context).findViewById(R.id.blastList_layout), "Blast Could Not Be Saved On This Device", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * True only for a regular file at filesDir/user/project/file; a directory of that name counts
     * as absent.
     */
    public boolean fileExists(String file, String project, String user) {
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+user+"/"+project+"/"+file);
        return (fileCheck.exists() && !fileCheck.isDirectory());
    }

    /**
     * Returns the text of the file's _load companion, the string false when that file is missing
     * or is a directory, or null when reading fails. Lines are joined without separators, which
     * keeps the single-line percentage intact.
     */
    public String loadExists(String file, String project, String user) {
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+user+"/"+project+"/"+file+"_load");
        if (fileCheck.exists() && !fileCheck.isDirectory()){
            String ret = null;
            try {
                BufferedReader inputReader = new BufferedReader(new FileReader(fileCheck));
                StringBuilder builder = new StringBuilder();
                String inputString;
                while ((inputString = inputReader.readLine()) != null) {
                    builder.append(inputString);
                }
                inputReader.close();
                ret = builder.toString();
            } catch (IOException io) {

            }
            return ret;
        }else{
            return "false";
        }
    }

    /**
     * Removes the blast file and its _load and _updatedBH companions. The results of delete are
     * ignored, so a missing file is not an error. The _details file is left in place.
     */
    public void deleteFile(String file, String project, String user){
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File fileDelete = new File(filedir+"/"+user+"/"+project+"/"+file);
        fileDelete.delete();
        File fileDelete2 = new File(filedir+"/"+user+"/"+project+"/"+file+"_load");
        fileDelete2.delete();
        File fileDelete3 = new File(filedir+"/"+user+"/"+project+"/"+file+"_updatedBH");
        fileDelete3.delete();

    }


    /**
     * Reads the path made of filesDir, a slash, the user and then scanCodes with no separator,
     * which matches writeScanCodes; a missing or unreadable file gives an empty array.
     */
    public laserClass[] readScanCodes(String user){
        laserClass[] myObject = new laserClass[0];
        Gson gson = new Gson();
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File yourFile = new File(filedir+"/"+user+"scanCodes");


        try {
            BufferedReader inputReader = new BufferedReader(new FileReader(yourFile));
            StringBuilder builder = new StringBuilder();
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                builder.append(inputString);
            }
            inputReader.close();
            String ret = builder.toString();
            myObject = gson.fromJson(ret, laserClass[].class);
            return myObject;
        } catch (IOException io) {

        }
        return myObject;
    }

    /**
     * Three outcomes: null when filesDir/explosives/user is absent, an empty list when reading
     * fails, and otherwise the list parsed by Gson.
     */
    public ArrayList<explosive> readExplosives(String user){

        Gson gson = new Gson();
        ArrayList<explosive> myObject = new ArrayList<explosive>();
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/explosives/"+user);
        if (fileCheck.exists()){
            try {

                BufferedReader inputReader = new BufferedReader(new FileReader(fileCheck));
                StringBuilder builder = new StringBuilder();
                String inputString;
                while ((inputString = inputReader.readLine()) != null) {
                    builder.append(inputString);
                }
                inputReader.close();
                String ret = builder.toString();

                // Define the Type for the Generic list
                Type listOfMyClassObject = new TypeToken<ArrayList<explosive>>() {}.getType();
                myObject = gson.fromJson(ret, listOfMyClassObject);

                return myObject;
            } catch (IOException io) {

            }

        }else{
            myObject = null;
        }

        return myObject;
    }


    //Get user name and explosive ArrayList<>
    public void writeExplosives(String user, ArrayList<explosive> explosives){
        Gson gson = new Gson();
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();

        // Creates the explosives folder first so that the file below can be created.
        File path = new File(context.getFilesDir(),"explosives/");
        if (!path.exists()) {
            path.mkdirs();
        }

        File fileCheck = new File(filedir+"/explosives/"+user);
        if(fileCheck.exists() && !fileCheck.isDirectory()) {

            ArrayList<explosive> existantes = readExplosives(user);
            for (explosive ex: explosives) {

                if (!existantes.contains(ex)){
                    existantes.add(ex);
                }

            }

            String data;
            data = gson.toJson(existantes);
            try {
                fileCheck.createNewFile();
                FileOutputStream fOut = new FileOutputStream(fileCheck);
                Log.d("Save Object", data);
                fOut.write(data.getBytes());
                fOut.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            String data;
            data = gson.toJson(explosives);
            try {
                fileCheck.createNewFile();
                FileOutputStream fOut = new FileOutputStream(fileCheck);
                Log.d("Save Object", data);
                fOut.write(data.getBytes());
                fOut.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }




    }

    /**
     * Replaces the whole scan-code file with Gson JSON of the array, using the same path with no
     * separator between user and scanCodes that readScanCodes expects.
     */
    public void writeScanCodes(laserClass[] scanCodes, String user){
        Gson gson = new Gson();
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();

        File yourFile = new File(filedir+"/"+user+"scanCodes");
        String data;
        data = gson.toJson(scanCodes);

            try {
                yourFile.createNewFile();
                FileOutputStream fOut = new FileOutputStream(yourFile);
                Log.d("Save Object", data);
                fOut.write(data.getBytes());
                fOut.close();

            } catch (Exception e) {
                e.printStackTrace();
            }

    }


    /**
     * Returns the blast file text, or null when it is missing or unreadable; uploadBoreholes
     * parses this text as the borehole array.
     */
    public String readFile(String file, String project, String user) {
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+user+"/"+project+"/"+file);
        String ret = null;
        try {
            BufferedReader inputReader = new BufferedReader(new FileReader(fileCheck));
            StringBuilder builder = new StringBuilder();
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                builder.append(inputString);
            }
            inputReader.close();
            ret = builder.toString();
        } catch (IOException io) {

        }
        return ret;
    }


    /**
     * Overwrites filesDir/user/projectList with the array's JSON, creating the user folder if
     * needed; readProjectList returns the same text.
     */
    public void saveProjectList(JSONArray data, String user) {
        File path = new File(context.getFilesDir(), user+"/");
        if (!path.exists()) {
            path.mkdirs();
        }

        File saveLibrary = new File(path, "projectList");
        try {
            saveLibrary.createNewFile();
            FileOutputStream fOut = new FileOutputStream(saveLibrary);
            fOut.write(data.toString().getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Drill logs live directly under the user folder, at filesDir/user/blastID, not inside a
     * project folder. Returns null when the file is missing or is not a JSON array.
     */
    public JSONArray readDrillLog(String userID, String blastID) {
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+userID+"/"+blastID);
        JSONArray ret = null;
        try {
            BufferedReader inputReader = new BufferedReader(new FileReader(fileCheck));
            StringBuilder builder = new StringBuilder();
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                builder.append(inputString);
            }
            inputReader.close();
            String content = builder.toString();

            ret = new JSONArray(content);
            return ret;
        } catch (IOException io) {

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes to the path that readDrillLog reads, creating the user folder first, and logs both
     * the path and the full contents.
     */
    public void saveDrillLog(JSONArray data, String userID, String blastID) {
        File path = new File(context.getFilesDir(), userID+"/");
        if (!path.exists()) {
            path.mkdirs();
        }

        File saveLibrary = new File(path, blastID);
        try {
            saveLibrary.createNewFile();
            FileOutputStream fOut = new FileOutputStream(saveLibrary);
            fOut.write(data.toString().getBytes());
            fOut.close();
            Log.d("File Path", saveLibrary.getAbsolutePath());
            Log.d("File Contents", data.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Null when projectList is missing or unreadable.
     */
    public String readProjectList(String user) {
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+user+"/projectList");
        String ret = null;
        try {
            BufferedReader inputReader = new BufferedReader(new FileReader(fileCheck));
            StringBuilder builder = new StringBuilder();
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                builder.append(inputString);
            }
            inputReader.close();
            ret = builder.toString();
        } catch (IOException io) {

        }
        return ret;
    }

    /**
     * Counts a project as present only when its folder lists at least two entries. listFiles
     * returns null for a missing path or a non-folder, and a folder with a single entry, e.g. only
     * blastList after saveBlastList, still gives false.
     */
    public boolean projectExists(String project, String user) {
        boolean ret = false;
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File dir = new File(filedir+"/"+user+"/"+project);
        if ((dir.listFiles() == null || !dir.exists() || !dir.isDirectory())){
            ret = false;
        }else if (dir.listFiles().length == 1){
          ret = false;
        }else {
            ret = true;
        }
        return ret;
    }


    /**
     * Overwrites filesDir/user/project/blastList; modifyBlastList, readBlastList and readBlastInfo
     * all read this file.
     */
    public void saveBlastList(JSONArray data, String user, String project) {
        File path = new File(context.getFilesDir(), user+"/"+project);
        if (!path.exists()) {
            path.mkdirs();
        }

        File saveLibrary = new File(path, "blastList");
        try {
            saveLibrary.createNewFile();
            FileOutputStream fOut = new FileOutputStream(saveLibrary);
            fOut.write(data.toString().getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets Loaded on the first entry whose ServerId equals serverID and rewrites the whole list;
     * with no match, the file is rewritten unchanged. A JSON error in parsing or in the ServerId
     * lookup is printed and stops the method before the write.
     */
    public void modifyBlastList(String project, String serverID, String user, String loaded) {
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+user+"/"+project+"/blastList");
        String ret = null;
        try {
            BufferedReader inputReader = new BufferedReader(new FileReader(fileCheck));
            StringBuilder builder = new StringBuilder();
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                builder.append(inputString);
            }
            inputReader.close();
            ret = builder.toString();
        } catch (IOException io) {

        }

        try {

            JSONArray all = new JSONArray(ret);


            for (int i = 0; i < all.length(); i ++){
                if (all.getJSONObject(i).getString("ServerId").equals(serverID)){
                    all.getJSONObject(i).put("Loaded", loaded);
                    break;
                }
            }

            fileCheck.createNewFile();
            FileOutputStream fOut = new FileOutputStream(fileCheck);
            fOut.write(all.toString().getBytes());
            fOut.close();

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Raw blastList text, or null when it is missing or unreadable.
     */
    public String readBlastList(String user, String project) {
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+user+"/"+project+"/blastList");
        String ret = null;
        try {
            BufferedReader inputReader = new BufferedReader(new FileReader(fileCheck));
            StringBuilder builder = new StringBuilder();
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                builder.append(inputString);
            }
            inputReader.close();
            ret = builder.toString();
        } catch (IOException io) {

        }
        return ret;
    }

    /**
     * Returns the first blastList entry whose ServerId equals server, as JSON text; no match, a
     * missing file or a parse error all return {}.
     */
    public String readBlastInfo(String user, String project, String server) {
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+user+"/"+project+"/blastList");
        JSONObject ret = new JSONObject();
        try {
            BufferedReader inputReader = new BufferedReader(new FileReader(fileCheck));
            StringBuilder builder = new StringBuilder();
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                builder.append(inputString);
            }
            inputReader.close();
            String contents = builder.toString();

            JSONArray jA = new JSONArray(contents);

            for (int i = 0; i < jA.length(); i ++){
                if (jA.getJSONObject(i).getString("ServerId").equals(server)){
                    ret = jA.getJSONObject(i);
                    break;
                }
            }

        } catch (IOException io) {

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret.toString();
    }


    //SAVE BLAST DETAILS
    public void saveBlastDetails(JSONObject data, String user, String project, String blastID) {
        File path = new File(context.getFilesDir(), user+"/"+project);
        if (!path.exists()) {
            path.mkdirs();
        }

        File saveLibrary = new File(path, blastID+"_details");
        try {
            saveLibrary.createNewFile();
            FileOutputStream fOut = new FileOutputStream(saveLibrary);
            fOut.write(data.toString().getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Never returns null: a missing, unreadable or unparsable _details file yields an empty
     * object, which uploadBoreholes then treats as having nothing to send.
     */
    public JSONObject readBlastDetails(String userID, String projectID, String blastID) {
        context.getFilesDir();
        String filedir = context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+userID+"/"+projectID+"/"+blastID+"_details");
        JSONObject ret = null;
        try {
            BufferedReader inputReader = new BufferedReader(new FileReader(fileCheck));
            StringBuilder builder = new StringBuilder();
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                builder.append(inputString);
            }
            inputReader.close();
            String content = builder.toString();

            ret = new JSONObject(content);
            return ret;
        } catch (IOException io) {
            ret = new JSONObject();
            return ret;
        } catch (JSONException e) {
            ret = new JSONObject();
            return ret;
        }
    }



    /**
     * Overwrites blastID_load with the given text; saveBorehole passes the percentage it computes,
     * and loadExists reads the file back.
     */
    public void saveLoad(String data, String user, String project, String blastID){
        String all = user+"/"+project+"/"+blastID;

        File path = new File(context.getFilesDir(), user+"/"+project);
        if (!path.exists()) {
            path.mkdirs();
        }

        File saveLibrary = new File(path, blastID+"_load");
        try {
            saveLibrary.createNewFile();
            FileOutputStream fOut = new FileOutputStream(saveLibrary);
            fOut.write(data.getBytes());
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Borehole Saving
    public JSONArray saveBorehole(JSONArray borehole, String blastId, String projectId, String userId, int bhPos, boolean allHoles) throws JSONException {
        this.context.getFilesDir();
        String filedir = this.context.getFilesDir().toString();
        File fileCheck = new File(filedir + "/" + userId + "/" + projectId + "/" + blastId);
        Log.d("File Manager", borehole.toString());
        String wholeBlast = borehole.toString();
        double bhDrilled = 0;
        for (int i = 0; i < borehole.length(); i++) {
            if (borehole.getJSONObject(i).getString("Ch").equals("1")) {
                bhDrilled++;
            }
        }
        // Same rounding as the merge: 2 of 8 gives 25.0, and 5 of 7 gives 71.428..., which rounds
        // to 7143 and is written as 71.43.
        double perc = (bhDrilled / borehole.length()) * 100;
        perc = Math.round(perc * 100);
        perc = perc/100;
        String load = String.valueOf(perc);

        saveLoad(load, userId, projectId, blastId);
        updateBoreholeList(bhPos, userId, projectId, blastId, borehole.length(), allHoles);
        Log.d("full blast", String.valueOf(allHoles));

        try {

            fileCheck.delete();
            fileCheck.createNewFile();
            FileOutputStream fOut = new FileOutputStream(fileCheck);
            fOut.write(wholeBlast.getBytes());
            fOut.close();
            Log.d("File Manager", "Passei Aqui");
            // Feedback runs only when called from BoreholeInfo. The message is filled with the Nu
            // of the borehole at bhPos, and an index out of range there is caught and printed
            // after the file is already written. refreshInfo then reloads that screen.
            if (this.context instanceof BoreholeInfo) {
                String borehole_hole = String.format(context.getResources().getString(R.string.borehole_saved), borehole.getJSONObject(bhPos).getString("Nu"));
                Snackbar.make(((BoreholeInfo) this.context).findViewById(R.id.boreholeInfo_layout), borehole_hole, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                ((BoreholeInfo) this.context).refreshInfo();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return borehole;
    }

    //Record which boreholes are pending upload
    void updateBoreholeList(int bhPos, String user, String project, String blastId, int length, boolean allHoles){
        String bhPosString = String.valueOf(bhPos);
        this.context.getFilesDir();
        String filedir = this.context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+user+"/"+project+"/"+blastId+"_updatedBH");
        if (fileCheck.exists()){
            String ret = null;
            try {
                BufferedReader inputReader = new BufferedReader(new FileReader(fileCheck));
                StringBuilder builder = new StringBuilder();
                String inputString;
                while ((inputString = inputReader.readLine()) != null) {
                    builder.append(inputString);
                }
                inputReader.close();
                ret = builder.toString();
            } catch (IOException io) {

            }
            // Parses that form back by stripping the brackets and splitting on comma-space: [0, 3]
            // becomes the items 0 and 3. Then bhPos 5 gives [0, 3, 5], while bhPos 3 leaves the
            // list unchanged.
            String bhs = ret.replace("[","").replace("]","");
            ArrayList<String> itemsList = new ArrayList<String>(Arrays.asList(bhs.split(", ")));
            // allHoles replaces any earlier list with every position from 0 to length minus 1,
            // e.g. length 4 gives [0, 1, 2, 3].
            if (allHoles) {
                itemsList.clear();
                for (int x =0; x < length;x++){
                    itemsList.add(String.valueOf(x));
                }
                Log.d("updated", itemsList.toString());
            }else {
                boolean found = false;
                for (int x = 0; x < itemsList.size();x++){
                    if (itemsList.get(x).equals(bhPosString)){
                        found = true;
                    }
                }
                if (!found){
                    itemsList.add(String.valueOf(bhPos));
                }
                Log.d("updated", itemsList.toString());
            }


            try {
                // The old file is deleted and recreated so that the new list replaces it whole.
                fileCheck.delete();
                fileCheck.createNewFile();
                FileOutputStream fOut = new FileOutputStream(fileCheck);
                fOut.write(itemsList.toString().getBytes());
                fOut.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{

            ArrayList<String> itemsList = new ArrayList<String>();
            if (allHoles) {
                itemsList.clear();
                for (int x =0; x < length;x++){
                    itemsList.add(String.valueOf(x));
                }
                Log.d("updated", itemsList.toString());
            }else {
                itemsList.add(String.valueOf(bhPos));
            }
            try {
                fileCheck.createNewFile();
                FileOutputStream fOut = new FileOutputStream(fileCheck);
                fOut.write(itemsList.toString().getBytes());
                fOut.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    //Update Pending?
    boolean updatePending(String user, String project, String blastId){
        // A blast counts as pending when the _updatedBH file exists, whatever its content.
        this.context.getFilesDir();
        String filedir = this.context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+user+"/"+project+"/"+blastId+"_updatedBH");

        return fileCheck.exists();
    }

    /**
     * Builds the path from g_userId and g_projectId rather than from parameters, so it clears the
     * pending list for the user and project last given to requestAndSave or uploadBoreholes on
     * this instance.
     */
    void deleteBoreholeList(String blastId){
        this.context.getFilesDir();
        String filedir = this.context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+g_userId+"/"+g_projectId+"/"+blastId+"_updatedBH");
        fileCheck.delete();
    }

    /**
     * Sends the pending boreholes and the blast details through internetUtils. The Context is cast
     * to BlastList in both branches, so it must be a BlastList. With no _updatedBH file, only the
     * details are sent, and the snackbar tells whether any were found.
     */
    public void uploadBoreholes(String userId, String projectId, String blast, String login){
        g_userId = userId;
        g_projectId = projectId;
        // Reads the blast file saved earlier; when that file is missing, blastObject is null, the
        // parse fails and obj stays null.
        String blastObject = readFile(blast, projectId, userId);
        JSONArray obj = null;

        try {
            obj = new JSONArray(blastObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int bhLength = 0;
        if (obj != null) {
            bhLength = obj.length();
        }
        String filedir = this.context.getFilesDir().toString();
        File fileCheck = new File(filedir+"/"+g_userId+"/"+g_projectId+"/"+blast+"_updatedBH");
        if (fileCheck.exists()){


            ((BlastList) this.context).uploading = true;
            ((BlastList) this.context).item_select.setEnabled(false);

            Snackbar.make(((BlastList) this.context).findViewById(R.id.blastList_layout), "Upload Started...", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

            String ret = null;
            try {
                BufferedReader inputReader = new BufferedReader(new FileReader(fileCheck));
                StringBuilder builder = new StringBuilder();
                String inputString;
                while ((inputString = inputReader.readLine()) != null) {
                    builder.append(inputString);
                }
                inputReader.close();
                ret = builder.toString();
            } catch (IOException io) {

            }
            // Same bracket-and-comma parsing as updateBoreholeList; each item is a position in
            // obj.
            String bhs = ret.replace("[","").replace("]","");
            ArrayList<String> itemsList = new ArrayList<String>(Arrays.asList(bhs.split(", ")));


            ((BlastList) this.context).mUploadbar.setVisibility(View.VISIBLE);
            JSONArray toUpload = new JSONArray();
            for(String bhPos: itemsList) {
                try {
                    toUpload.put(obj.getJSONObject(Integer.parseInt(bhPos)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }



            //Loop throw to upload it
            for (int x = 0; x < itemsList.size(); x++){
                try {
                    internetU.updateBorehole(obj.getJSONObject(Integer.parseInt(itemsList.get(x))), obj.getJSONObject(Integer.parseInt(itemsList.get(x))), login, itemsList.size(), blast);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            //UPDATE BLAST INFORMATION
            blastAdditionalInfo = readBlastDetails(g_userId, g_projectId, blast);
            // getString throws when the details lack Co, which skips the details upload, so an
            // empty object from readBlastDetails sends nothing.
            try {
                blastAdditionalInfo.getString("Co");
                internetU.updateBlastAdditionalInfo(blastAdditionalInfo, login, blast);

            } catch (JSONException e) {
            }
        }else{
            blastAdditionalInfo = readBlastDetails(g_userId, g_projectId, blast);
            // The same Co check decides which of the two messages appears.
            try {
                blastAdditionalInfo.getString("Co");
                internetU.updateBlastAdditionalInfo(blastAdditionalInfo, login, blast);
                Snackbar.make(((BlastList) this.context).findViewById(R.id.blastList_layout), "Blast Details Updated", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();

            } catch (JSONException e) {
                Snackbar.make(((BlastList) this.context).findViewById(R.id.blastList_layout), "No updates Found", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }


        }




    }

    //Save Temps
    public void saveTemp(JSONArray borehole, JSONObject blastInfo) {
        String filedir = this.context.getFilesDir().toString();
        File fileBH = new File(filedir + "/" + "temp_borehole");
        File fileEXTRA = new File(filedir + "/" + "temp_extra");

        try {
            fileBH.createNewFile();
            FileOutputStream fOut = new FileOutputStream(fileBH);
            fOut.write(borehole.toString().getBytes());
            fOut.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            fileEXTRA.createNewFile();
            FileOutputStream fOut = new FileOutputStream(fileEXTRA);
            fOut.write(blastInfo.toString().getBytes());
            fOut.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a two-element array, borehole text first and extra text second; an element is null
     * when its file is missing or unreadable.
     */
    public String[] readTemp() {
        this.context.getFilesDir();
        String filedir = this.context.getFilesDir().toString();
        File fileCheckBh = new File(filedir+"/"+"temp_borehole");
        String contentBH = null;

        try {
            BufferedReader inputReader = new BufferedReader(new FileReader(fileCheckBh));
            StringBuilder builder = new StringBuilder();
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                builder.append(inputString);
            }
            inputReader.close();
            contentBH = builder.toString();
        } catch (IOException io) {

        }

        File fileCheckEx = new File(filedir+"/"+"temp_extra");
        String contentEx = null;

        try {
            BufferedReader inputReader = new BufferedReader(new FileReader(fileCheckEx));
            StringBuilder builder = new StringBuilder();
            String inputString;
            while ((inputString = inputReader.readLine()) != null) {
                builder.append(inputString);
            }
            inputReader.close();
            contentEx = builder.toString();
        } catch (IOException io) {

        }

        return new String[]{contentBH, contentEx};
    }



}
