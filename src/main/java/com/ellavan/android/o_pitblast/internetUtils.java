/*
 * Sends blast, hole, picture, report and mail data over HTTP with a Volley request queue, and
 * fetches lists that it caches in shared preferences; the server base address comes from those
 * preferences. Most request methods create the queue on first use and reuse it. Each response
 * handler casts the stored context to the screen that call expects and updates that screen's
 * views, so each method must be called from its own activity. Batch hole uploads share the
 * progress and failure fields across responses: each answer adds one to progress, the first answer
 * other than "ok" is kept, and once progress equals the batch size the screen shows the outcome
 * and both fields are reset.
 */
package com.ellavan.android.o_pitblast;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;

import com.android.volley.DefaultRetryPolicy;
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
import com.ellavan.android.o_pitblast.objects.picture;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class internetUtils {

    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Response handlers cast this to a specific activity class (BoreholesList, BlastList,
     * BoreholeInfo, DrillLog and others), so a method only works when this instance was built with
     * the screen its handler expects.
     */
    private Context context;
    /**
     * Null until the first request method that creates it runs; after that every request from this
     * instance goes through the same queue.
     */
    private RequestQueue queue;
    /**
     * Name of the preferences file that holds the server address and the cached downloads and
     * timestamps written by the handlers below.
     */
    String MY_PREFS_NAME = "vault";
    SharedPreferences prefs;

    /**
     * Read once in the constructor, so a later change to the local_ip preference only takes effect
     * in a new instance.
     */
    private String server_address;

    /**
     * Number of answers, successes and errors alike, received for the batch under way; compared
     * with the batch size and set back to 0 when the batch ends.
     */
    int progress;
    // The first answer other than "ok" among the holes of the upload under way
    String failure;
    /**
     * Shared parser used to read the JSON picture lists ("Pi") into lists of picture objects.
     */
    Gson gson;

    public internetUtils(Context context){
        this.context = context;
        prefs = context.getSharedPreferences(MY_PREFS_NAME,Context.MODE_PRIVATE);
        // Falls back to the default base address when no local_ip value has been saved.
        server_address = (prefs.getString("local_ip","http://server.example"));
        gson = new Gson();
    }

    /**
     * True only when the platform reports an active network and that network is connected; a null
     * active network gives false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager= (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo =  connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Posts the detonator JSON for one blast and login as form fields. A success shows a snackbar
     * on the BoreholesList layout, so the context must be that screen; errors are ignored.
     */
    public void uploadHydraDetData(final String blastID, final String detData, final String email){

        if(queue == null) {queue = Volley.newRequestQueue(context);}
        String url = server_address + "/myserver/APIBlasts.php?p=setHydradet";
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        Snackbar.make(((BoreholesList)context).findViewById(R.id.boreholelistLayout),
                                "Detonator Data Upload To Cloud", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("blastId", blastID);
                params.put("login", email);
                params.put("json", detData);

                return params;
            }
        };

        queue.add(postRequest);

    }


    /**
     * Posts the deviation JSON for one hole of a blast. Success is reported on the Deviation
     * screen's layout, so it must be the context; errors are ignored.
     */
    public void uploadDeviation(final String blastID, final String holeID, final String deviationData){

            if(queue == null) {queue = Volley.newRequestQueue(context);}
            String url = server_address + "/myserver/APIBlasts.php?p=setDeviation";
            StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                    new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response) {
                            Log.d("Response", response);
                            Snackbar.make(((Deviation)context).findViewById(R.id.deviLayout),
                                    "Deviation Uploaded to DataCloud", Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    },
                    new Response.ErrorListener()
                    {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    }
            ) {
                @Override
                protected Map<String, String> getParams()
                {
                    Map<String, String>  params = new HashMap<>();
                    params.put("blastId", blastID);
                    params.put("holeNumber", holeID);
                    params.put("json", deviationData);

                    return params;
                }
            };

            queue.add(postRequest);

        }



    /**
     * Uploads each local picture listed in the info's "Pi" field first, then posts the whole info
     * object. The blast id and login are added to the query string as given, without encoding. The
     * server's answer is not used.
     */
    public void updateBlastAdditionalInfo(JSONObject info, final String login, final String blastId){
        if(queue == null) {queue = Volley.newRequestQueue(context);}
        String url = server_address + "/myserver/APIBlasts.php?p=setAdditionalInformation&blastId="+blastId+ "&login="+login;

        ArrayList<picture> pics = new ArrayList<>();
        // If "Pi" is missing, the JSONException is logged and pics stays the empty list made
        // above, so no picture is uploaded.
        try {
            pics = gson.fromJson(info.getString("Pi"), new TypeToken<ArrayList<picture>>() {}.getType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Gson returns null for an empty or "null" input string, so this guard keeps the loop
        // below from failing.
        if(pics == null){
            pics = new ArrayList<>();
        }
            for (picture pic:pics) {
                File temp_file = new File(context.getFilesDir()+"/pictures/"+pic.name);
                // An empty name would give the pictures directory itself, which exists, so the
                // name check is what keeps a directory from being uploaded.
                if(temp_file.exists() && !pic.name.equals("")) {
                    uploadPicture(pic.name);
                }
            }


            // A final reference is needed for use inside getParams; it is the caller's object, so
            // changes made to it before the body is built are sent.
            final JSONObject send = info;
        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("info", send.toString());

                return params;
            }
        };

        queue.add(postRequest);


    }

    /**
     * Sends one hole. borehole holds the values to send, oldBorehole the values written back after
     * a failed send, size the number of holes in the batch, and blastId is used to find the blast
     * name when the batch ends. The shared progress and failure fields connect the answers of a
     * batch.
     */
    public void updateBorehole(JSONObject borehole, final JSONObject oldBorehole, final String email, final int size, final String blastId){
        if(queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        String url = server_address + "/myserver/APIBlasts.php?p=updateBoreholeSelectedFields";

        // The same object as the caller's borehole, so the edits made in getParams and in the
        // error handler change the caller's JSON.
        final JSONObject send = borehole;
        // Kept in a variable so the error listener can also call it, which lets failed requests
        // count towards progress and the batch can still finish.
        final Response.Listener<String> listener = new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        try {
                            // Counted before any screen check, so the last answer of a batch makes
                            // progress equal to size.
                            progress++;
                            if(failure == null && !response.equals("ok")) failure = response;
                            // The calling screen is recognised by its class name
                            if(context.getClass().toString().equals("class com.ellavan.android.o_pitblast.activities.BoreholeInfo")) {
                                // Only "ok" and the locked-blast answer give a message here; any
                                // other answer shows nothing on this screen.
                                if(response.equals("ok")) {
                                    Snackbar.make(((BoreholeInfo) context).findViewById(R.id.boreholeInfo_layout),
                                            String.format(context.getResources().getString(R.string.borehole_saved_online), send.getString("Nu")), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    ((BoreholeInfo) context).refreshInfo();
                                }else if(response.equals("This blast is closed for updates")){
                                    Snackbar.make(((BoreholeInfo) context).findViewById(R.id.boreholeInfo_layout),
                                            context.getResources().getString(R.string.blast_locked), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            }
                            // Progress is shown as a rounded-up percentage: with size 8, after 3
                            // answers 3/8 = 0.375, times 100 is 37.5, and ceil gives 38.
                            if(context.getClass().toString().equals("class com.ellavan.android.o_pitblast.activities.BlastList")) {
                                double temp_size = size;
                                double temp_progress = progress;
                                int prog = (int) ((Math.ceil((temp_progress / temp_size)*100)));
                                // The two-argument animated setProgress exists only from API 24,
                                // and this test takes it only above N, from API 25 on.
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N) ((BlastList)context).mUploadbar.setProgress(prog, true);
                                else ((BlastList)context).mUploadbar.setProgress(prog);
                                // Runs once, on the last answer of the batch. Matching ServerId
                                // against blastId gives the blast name, with the last match
                                // winning; if none matches the message shows "null" as the name.
                                if (progress == size) {
                                    String blast_name = null;
                                    for (int i = 0; i < ((BlastList)context).filteredResult.size(); i++) {
                                        if (((BlastList)context).filteredResult.get(i).getString("ServerId").equals(blastId)) {                                            
                                            blast_name = ((BlastList)context).filteredResult.get(i).getString("Name");
                                        }
                                    }
                                    // A locked blast gives its own message; no failure shows
                                    // success, deletes the local hole list and refreshes the
                                    // blasts. Any other failure shows no message, but the upload
                                    // flag and select item are still reset below.
                                    if("This blast is closed for updates".equals(failure)){
                                        Snackbar.make(((BlastList) context).findViewById(R.id.blastList_layout),
                                                context.getResources().getString(R.string.blast_locked), Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                    }else if(failure == null) {
                                        Snackbar.make(((BlastList) context).findViewById(R.id.blastList_layout),
                                                "Blast \"" + blast_name + "\" Uploaded to DataCloud.", Snackbar.LENGTH_LONG)
                                                .setAction("Action", null).show();
                                        ((BlastList) context).mFileManager.deleteBoreholeList(blastId);
                                        ((BlastList) context).updateBlasts();
                                    }
                                    ((BlastList) context).uploading = false;
                                    ((BlastList) context).item_select.setEnabled(true);
                                    // These fields live on the instance, so without this reset the
                                    // next batch would start counting from the old total and keep
                                    // the old failure.
                                    progress = 0;
                                    failure = null;
                                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N) ((BlastList)context).mUploadbar.setProgress(0, true);
                                    else ((BlastList)context).mUploadbar.setProgress(0);
                                }
                            }
                            // Same percentage and end-of-batch logic as for BlastList, for the
                            // explosives distribution screen.
                            if(context.getClass().toString().equals("class com.ellavan.android.o_pitblast.DestributeExplosives")) {
                                double temp_size = size;
                                double temp_progress = progress;
                                int prog = (int) ((Math.ceil((temp_progress / temp_size)*100)));
                                if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N) ((DestributeExplosives)context).mUploadbar.setProgress(prog, true);
                                else ((DestributeExplosives)context).mUploadbar.setProgress(prog);
                                // With no failure the completion message is shown and a locked
                                // blast gives its message; any other failure shows nothing, but
                                // the screen is still reset.
                                if (progress == size) {
                                    if(failure == null) Snackbar.make(((DestributeExplosives) context).findViewById(R.id.destribute_recyclerview),
                                            "Online Destribution Complete", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    else if(failure.equals("This blast is closed for updates")) Snackbar.make(((DestributeExplosives) context).findViewById(R.id.destribute_recyclerview),
                                            context.getResources().getString(R.string.blast_locked), Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                    progress = 0;
                                    failure = null;
                                    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.N) ((DestributeExplosives)context).mUploadbar.setProgress(0, true);
                                    else ((DestributeExplosives)context).mUploadbar.setProgress(0);
                                    // Undoes what updateBoreholes set before the batch: the apply
                                    // item is enabled again, its title reset, and applying
                                    // cleared.
                                    MenuItem apply = ((DestributeExplosives) context).item_apply;
                                            apply.setEnabled(true);
                                                    apply.setTitle("Apply");
                                    ((DestributeExplosives)context).applying = false;
                                }
                            }

                        } catch (JSONException e) {
                            // A JSONException from a getString above, for example a missing "Nu"
                            // or "ServerId", ends the handler here; progress is already counted
                            // but the steps after the failing call are skipped.
                            e.printStackTrace();
                        }

                    }
                };
        StringRequest postRequest = new StringRequest(Request.Method.POST, url, listener,
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A hole that could not be sent counts towards the upload as a refused one
                        listener.onResponse(error.toString());
                        // The offline message, the log line and the restore of old values below
                        // all run only when the context is the BoreholeInfo screen.
                        if(context.getClass().toString().equals("class com.ellavan.android.o_pitblast.activities.BoreholeInfo")) {
                            Snackbar.make(((BoreholeInfo) context).findViewById(R.id.boreholeInfo_layout),
                                    context.getResources().getString(R.string.you_are_offline), Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        Log.d("Error.Response", error.toString());
                        // Restore the previous values after a failed upload
                        try {
                            // Each field is taken from oldBorehole as a string, with "0" when it
                            // is missing. When updateBoreholes calls this, borehole and
                            // oldBorehole are the same object, so these puts write back the values
                            // already there.
                            send.put("Ch", oldBorehole.optString("Ch", "0"));
                            send.put("Le", oldBorehole.optString("Le", "0"));
                            send.put("Az", oldBorehole.optString("Az", "0"));
                            send.put("An", oldBorehole.optString("An", "0"));
                            send.put("El", oldBorehole.optString("El", "0"));
                            send.put("WCP", oldBorehole.optString("WCP", "0"));
                            send.put("Red", oldBorehole.optString("Red", "0"));
                            send.put("VGm", oldBorehole.optString("VGm", "0"));
                            send.put("VCh", oldBorehole.optString("VCh", "0"));
                            send.put("ChG", oldBorehole.optString("ChG", "0"));
                            send.put("ChC", oldBorehole.optString("ChC", "0"));
                            send.put("St", oldBorehole.optString("St", "0"));
                            send.put("Sd", oldBorehole.optString("Sd", "0"));
                            send.put("Di", oldBorehole.optString("Di", "0"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        }
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {

                Map<String, String>  params = new HashMap<>();
                try {
                    // "EaQ" holds a JSON array as a string. Double quotes in each item's name are
                    // replaced by two single quotes, for example 5" becomes 5'', and the array is
                    // written back as a string.
                    String eaq = send.getString("EaQ");
                    JSONArray array = new JSONArray(eaq);
                    for (int i = 0; i < array.length(); i++) {
                        String name = array.getJSONObject(i).getString("name").replace("\"","''");
                        array.getJSONObject(i).put("name",name);
                        if(array.getJSONObject(i).getString("mytype").equals("cartridge")) {

                        }
                    }
                    // Stores the edited array back on the caller's object, so the names stay
                    // changed after this request.
                    send.put("EaQ",array.toString());
                } catch (JSONException e) {
                    // If "EaQ" is missing or not an array, the error is logged and the field is
                    // left as it was.
                    e.printStackTrace();
                }

                // Only fields flagged as changed are sent, except for new holes (Id -1)
                try {
                    // A missing "Id" throws before anything is added, so the map returned is
                    // empty.
                    params.put("holeId", send.getString("Id"));

                    // optBoolean defaults to false, so a hole without a flag sends only the
                    // unconditional fields for that value.
                    if(send.optBoolean("utmx_changed",false)) {
                        params.put("utmx", send.getString("PX"));
                        Log.d("selective upload", "PX updated");
                    } else {
                        Log.d("selective upload", "PX not updated");
                    }
                    if(send.optBoolean("utmy_changed",false)) {
                        params.put("utmy", send.getString("PY"));
                        Log.d("selective upload", "PY updated");
                    } else {
                        Log.d("selective upload", "PY not updated");
                    }
                    // Its own try, so a hole without "drill" still sends every field that follows.
                    try {
                        params.put("Dl", send.getString("drill"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(send.optBoolean("length_changed",false)) {
                        params.put("length", send.getString("Le"));
                        Log.d("selective upload", "length updated");
                    } else {
                        Log.d("selective upload", "length not updated");
                    }

                    // The water column is sent under "watercolumn" only when wc_changed is set.
                    if(send.optBoolean("wc_changed",false)) {
                        params.put("watercolumn", send.getString("WC"));
                        Log.d("selective upload", "length updated");
                    } else {
                        Log.d("selective upload", "length not updated");
                    }

                    if(send.optBoolean("stemming_changed",false)) {
                        params.put("stemming", send.getString("St"));
                        Log.d("selective upload", "stemming updated");
                    } else {
                        Log.d("selective upload", "stemming not updated");
                    }
                    if(send.optBoolean("subdrilling_changed",false)) {
                        params.put("subdrilling", send.getString("Sd"));
                        Log.d("selective upload", "subdrilling updated");
                    } else {
                        Log.d("selective upload", "subdrilling not updated");
                    }
                    if(send.optBoolean("angle_changed",false)) {
                        params.put("angle", send.getString("An"));
                        Log.d("selective upload", "angle updated");
                    } else {
                        Log.d("selective upload", "angle not updated");
                    }
                    if(send.optBoolean("diameter_changed",false)) {
                        params.put("Di", send.getString("Di"));
                        Log.d("selective upload", "diameter updated");
                    } else {
                        Log.d("selective upload", "diameter not updated");
                    }
                    if(send.optBoolean("azimuth_changed",false)) {
                        params.put("azimuth", send.getString("Az"));
                        Log.d("selective upload", "azimuth updated");
                    } else {
                        Log.d("selective upload", "azimuth not updated");
                    }
                    // The three charge fields are sent together. In the eaq value every
                    // backslash-quote pair becomes a plain quote, so {\"name\":1} is sent as
                    // {"name":1}.
                    if(send.optBoolean("charge_changed",false)) {
                        params.put("bulk", send.getString("TEB"));
                        params.put("cartridge", send.getString("TEC"));
                        params.put("eaq", send.getString("EaQ").replace("\\\"","\""));
                        Log.d("selective upload", "charge updated");
                    } else {
                        Log.d("selective upload", "charge not updated");
                    }
                    if(send.optBoolean("water_changed",false)) {
                        params.put("waterpresence", send.getString("WCP"));
                        Log.d("selective upload", "water updated");
                    } else {
                        Log.d("selective upload", "water not updated");
                    }
                    if(send.optBoolean("redrill_changed",false)) {
                        params.put("red", send.getString("Red"));
                        Log.d("selective upload", "redrill updated");
                    } else {
                        Log.d("selective upload", "redrill not updated");
                    }
                    if(send.optBoolean("eliminated_changed",false)) {
                        params.put("deleted", send.getString("El"));
                        Log.d("selective upload", "deleted updated");
                    } else {
                        Log.d("selective upload", "deleted not updated");
                    }
                    params.put("login", email);
                    // The raw "Pr" value is put again under the same key further down, and that
                    // later put replaces this unescaped one in the map.
                    params.put("pr", send.getString("Pr").replace("\\\"","\""));
                    // Its own try, so a hole without "GId" still sends the fields that follow.
                    try {
                        Log.d("Gid", send.getString("GId"));
                        params.put("GId", send.getString("GId"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A new hole, with Id "-1", sends all of these values whatever its flags say;
                    // a missing Id counts as "0" and is not new. Keys already put above are
                    // overwritten with the same values.
                    if(send.optString("Id","0").equals("-1")){
                        params.put("utmx", send.getString("PX"));
                        params.put("utmy", send.getString("PY"));
                        params.put("length", send.getString("Le"));
                        params.put("stemming", send.getString("St"));
                        params.put("subdrilling", send.getString("Sd"));
                        params.put("angle", send.getString("An"));
                        params.put("Di", send.getString("Di"));
                        params.put("azimuth", send.getString("Az"));
                        params.put("bulk", send.getString("TEB"));
                        params.put("cartridge", send.getString("TEC"));
                        params.put("eaq", send.getString("EaQ").replace("\\\"","\""));
                        params.put("waterpresence", send.getString("WCP"));
                        params.put("red", send.getString("Red"));
                        params.put("deleted", send.getString("El"));
                    }
                    // These fields are always sent. If one is missing, the JSONException skips the
                    // rest, including the pictures, but the map built so far is still returned.
                    params.put("chc", send.getString("ChC"));
                    params.put("chg", send.getString("ChG"));
                    params.put("BId", send.getString("BId"));
                    params.put("pr", send.getString("Pr"));
                    params.put("Nu", send.getString("Nu"));
                    params.put("La", send.getString("La"));
                    params.put("Pz", send.getString("PZ"));
                    params.put("Co", send.getString("Co"));
                    params.put("VGm", send.getString("VGm"));
                    params.put("VCh", send.getString("VCh"));


                    // The pictures are queued here, when Volley builds this request's body, not
                    // when updateBorehole is called; an empty name is skipped for the reason given
                    // in updateBlastAdditionalInfo.
                    ArrayList<picture> pictures_names = gson.fromJson(send.getString("Pi"), new TypeToken<ArrayList<picture>>() {}.getType());

                    if(pictures_names == null){
                        pictures_names = new ArrayList<>();
                    }
                    for (picture pic:pictures_names) {
                        File temp_file = new File(context.getFilesDir()+"/pictures/"+pic.name);
                        if(temp_file.exists() && !pic.name.equals("")) {
                            uploadPicture(pic.name);
                        }
                    }


                    // The picture list is sent as the raw JSON string.
                    params.put("Pi", send.getString("Pi"));

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return params;
            }
        };
        queue.add(postRequest);
    }

    /**
     * Asks the server for the blast report with a GET request whose blast and user values go into
     * the query string. The server's reply text is shown as a snackbar on BoreholesList, and
     * errors are ignored.
     */
    public void generateReport(final String blast, final String user){

        if(queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        String url = server_address + "/myserver/APIBlasts.php?p=report&blastId="+blast+"&user="+user;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Snackbar.make(((BoreholesList)context).findViewById(R.id.boreholelistLayout),
                        response, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
                Log.d("Message",response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        // A 10-second timeout with zero retries, so the request is sent once; the backoff factor
        // has no effect without retries.
        stringRequest.setRetryPolicy (new DefaultRetryPolicy (10000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

/**
 * Posts the scans, serialized by Gson as a JSON array, together with the email to a fixed mail
 * endpoint rather than server_address. Both outcomes show a message and re-enable the ScanHelper's
 * send button, so that screen must be the context.
 */
public void sendScanCodes(final String email, final laserClass[] scans){

        if(queue == null) {
            queue = Volley.newRequestQueue(context);
        }

        // This local parser hides the field of the same name; getParams uses this one.
        Gson gson = new Gson();
        String url = "http://mail.example/sendMail.php";


        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        Snackbar.make(((ScanHelper)context).findViewById(R.id.laser_helper_layout),
                                "Email Sent", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        ((ScanHelper)context).sendEmail.setEnabled(true);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Snackbar.make(((ScanHelper)context).findViewById(R.id.laser_helper_layout),
                                "There Was an Error", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        ((ScanHelper)context).sendEmail.setEnabled(true);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("scan_codes", gson.toJson(scans));
                params.put("email", email);

                return params;
            }
        };

        postRequest.setRetryPolicy (new DefaultRetryPolicy (10000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);


    }

    /**
     * Reads the file into a buffer 100 bytes longer than its length, for example 2100 bytes for a
     * 2000-byte file, in one read call, and encodes only the bytes that call returned. On an
     * IOException the empty string is returned. Base64.DEFAULT wraps the output with line breaks.
     */
    public static String getBase64FromPath(String path) {
        String base64 = "";
        try {
            File file = new File(path);
            byte[] buffer = new byte[(int) file.length() + 100];
            int length = new FileInputStream(file).read(buffer);
            base64 = Base64.encodeToString(buffer, 0, length,
                    Base64.DEFAULT);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return base64;
    }

    /**
     * Posts one picture from the app's pictures folder as base64 with its name to a fixed image
     * endpoint. The file is read when Volley builds the body, so it must still exist then.
     */
    public void uploadPicture(final String name){

        String url = "http://images.example/base64_to_jpg.php";



        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();

                params.put("b64",getBase64FromPath(context.getFilesDir()+"/pictures/"+name));
                params.put("name",name);

                return params;
            }
        };

        // The queue is used here without being created, so another request method of this instance
        // must already have created it; the two callers in this class do so before calling.
        queue.add(postRequest);

    }

    /**
     * Fetches the holes of the blast and user fixed in the URL. The JSON array goes into the
     * DrillLog screen, which gets a new drillLogView sized from the first hole's length "Le",
     * shows that hole's number and checks its bounds.
     */
    public void getHoles(){
        if(queue == null) {queue = Volley.newRequestQueue(context);}
        String url = server_address + "/myserver/APIBlasts.php?p=getBoreholesAppJson&blast=769&userId=tester@server.example";
        StringRequest postRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Holes:", response);

                        // An empty array makes getJSONObject(0) throw. blastInfo and the new view
                        // are set by then, but the view is not added to the canvas.
                        try {
                            ((DrillLog)context).blastInfo = new JSONArray(response);
                            ((DrillLog)context).surfaceView = new drillLogView(context,true);
                            ((DrillLog)context).surfaceView.calculateSize(Float.parseFloat(((DrillLog)context).blastInfo.getJSONObject(0).getString("Le")));
                            ((DrillLog)context).mNumber.setText(((DrillLog)context).blastInfo.getJSONObject(0).getString("Nu"));
                            ((DrillLog)context).canvasView.addView(((DrillLog)context).surfaceView);
                            ((DrillLog)context).CheckBounds();

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                    }
                }
        );
        // One attempt with a 10-second timeout, the same policy as the report requests.
        postRequest.setRetryPolicy (new DefaultRetryPolicy (10000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);
    }
    /**
     * Requests the demo report. On success it tells the user the report was sent and records the
     * time in "lastReport"; errors change nothing.
     */
    public void generateReport_trial(final String blast, final String user){

        if(queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        String url = server_address + "/myserver/APIBlasts.php?p=reportDemo&blastId="+blast+"&user="+user;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Snackbar.make(((BoreholesList)context).findViewById(R.id.boreholelistLayout),
                                "Report Sent to "+user, Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                        // Opens the same preferences file as the prefs field, under a local name
                        // that hides it.
                        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        // Stored as milliseconds since the epoch, the value also logged below.
                        editor.putLong("lastReport",(new Date().getTime()));
                        editor.apply();
                        Log.d("Date",""+ new Date().getTime());

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        stringRequest.setRetryPolicy (new DefaultRetryPolicy (10000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);

    }

    /**
     * Downloads the problem list for one class in the device's language and caches the raw answer
     * under problemType plus "_problems", so "drill" is cached as "drill_problems". On an error
     * the cached copy is left as it was.
     */
    public void getProblems(final String problemType, String login){
        // The ISO language code of the default locale, for example "en", sent as the la parameter.
        final String currentLanguage = Locale.getDefault().getLanguage();
        Log.d("Current Language",currentLanguage);
        if(queue == null) {
            queue = Volley.newRequestQueue(context);
        }

        String url = server_address+"/myserver/APIBlasts.php?p=problems&class="+problemType+"&login="+login+"&la="+currentLanguage;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString(problemType+"_problems", response);
                        editor.apply();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        queue.add(stringRequest);

    }

    /**
     * Caches the raw product list for a login under "cloud_explosives"; a failed request leaves
     * the earlier cache in place.
     */
    public void getCloudExplosives(final String login){
        if(queue == null) {
            queue = Volley.newRequestQueue(context);
        }

        String url = server_address+"/myserver/APIUsuarios.php?p=getCloudProducts&login="+login;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("cloud_explosives", response);
                        editor.apply();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        queue.add(stringRequest);

    }
    /**
     * Caches the product list shared under a code in "shared_explosives", replacing any earlier
     * download; errors leave it as it was.
     */
    public void getSharedExplosives(final String code){
        if(queue == null) {
            queue = Volley.newRequestQueue(context);
        }

        String url = server_address+"/myserver/APIUsuarios.php?p=getCloudProductsShared&code="+code;
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("shared_explosives", response);
                        editor.apply();

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });
        queue.add(stringRequest);

    }




    /**
     * Mails the drill log through a fixed mail endpoint. On success it records "lastReport" like
     * the demo report; both outcomes show a snackbar on DrillLog's main layout, so that screen
     * must be the context.
     */
    public void sendDrillReport(final String email, final JSONArray drill_log, final String blast,final String username){

        if(queue == null) {
            queue = Volley.newRequestQueue(context);
        }

        String url = "http://mail.example/sendMail_2.php";


        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        Log.d("Response", response);
                        SharedPreferences prefs = context.getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putLong("lastReport",(new Date().getTime()));
                        editor.apply();
                        Snackbar.make(((DrillLog)context).findViewById(R.id.mainLayout),
                                "Email Sent", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Snackbar.make(((DrillLog)context).findViewById(R.id.mainLayout),
                                "There Was an Error", Snackbar.LENGTH_LONG)
                                .setAction("Action", null).show();
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("drill_log", drill_log.toString());
                params.put("email", email);
                params.put("blast", blast);
                // Taken when the body is built, as Date's text form in the device's time zone.
                params.put("time", new Date().toString());
                params.put("name", username);
                return params;
            }
        };

        postRequest.setRetryPolicy (new DefaultRetryPolicy (10000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);


    }

    /**
     * Sends all holes of a blast in one POST instead of one request per hole. Only an "ok" answer
     * deletes the local hole list and refreshes the blasts; every answer and every error clears
     * the uploading flag and re-enables the select item on BlastList.
     */
    void updateMultipleBoreholes(final JSONArray holes, final String email, final String blastId){

        if(queue == null) {
            queue = Volley.newRequestQueue(context);
        }
        String url = server_address + "/myserver/APIBlasts.php?p=updateBoreholePOSTList";



        StringRequest postRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response) {
                        ((BlastList)context).uploading = false;
                        if(response.equals("ok")) {
                            ((BlastList)context).mFileManager.deleteBoreholeList(blastId);
                            ((BlastList)context).updateBlasts();
                        }
                        ((BlastList)context).uploading = false;
                        ((BlastList)context).item_select.setEnabled(true);
                        Log.d("Response", response);
                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d("Error.Response", error.toString());
                        ((BlastList)context).uploading = false;
                        ((BlastList)context).item_select.setEnabled(true);
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String>  params = new HashMap<>();
                params.put("email", email);
                params.put("json",holes.toString());
                return params;
            }
        };

        // A 20-second timeout, twice the one used by the other requests here, with zero retries.
        postRequest.setRetryPolicy (new DefaultRetryPolicy (20000,0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(postRequest);

    }




    /**
     * Starts an apply on the DestributeExplosives screen: it marks the screen as applying,
     * disables the apply item, then sends one updateBorehole per hole. size must equal the number
     * of requests that will be sent, or progress never reaches it and the apply is not ended.
     */
    public void updateBoreholes(JSONArray boreholes, String email, int size, String blastId) {
        // With no hole to send no answer would end the apply
        if (boreholes.length() == 0) return;
        ((DestributeExplosives)context).item_apply.setEnabled(false).setTitle("Applying");
        ((DestributeExplosives)context).applying = true;
        // Each hole is passed as both the new and the old object, so the error handler's restore
        // has no earlier values to go back to.
        for(int i = 0; i< boreholes.length();i++){
            JSONObject borehole = null;
            try {
                borehole = boreholes.getJSONObject(i);
                updateBorehole(borehole,borehole,email,size, blastId);

            } catch (JSONException e) {
                // A hole that cannot be read is skipped and sends nothing, so it adds no answer to
                // the batch count.
                e.printStackTrace();
            }

        }
    }
}
