/*
 * Shows the boreholes of one blast as a scrollable list or as a 2D drawing, and offers exports and
 * reports for that blast. In offline mode the holes come from a local file. Otherwise six server
 * requests run at once, and each one reports to taskComplete. Once all six have reported, the
 * zone, planned-hole and explosive data are merged into the holes, which are then sorted and
 * shown. The resulting hole array, the blast ID and the blast info are kept in public static
 * fields that the screens opened from the menu and the list read. The menu switches between list
 * and drawing, edits the drawing's saved display flags, and exports the holes as a CSV or the det
 * paths as a JSON file in shared storage.
 */
package com.ellavan.android.o_pitblast.activities;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ellavan.android.o_pitblast.CSV;
import com.ellavan.android.o_pitblast.DestributeExplosives;
import com.ellavan.android.o_pitblast.DrillLog;
import com.ellavan.android.o_pitblast.R;
import com.ellavan.android.o_pitblast.boreholeAdapter;
import com.ellavan.android.o_pitblast.drawSurfaceView;
import com.ellavan.android.o_pitblast.fileManager;
import com.ellavan.android.o_pitblast.internetUtils;
import com.ellavan.android.o_pitblast.objects.det;
import com.ellavan.android.o_pitblast.objects.hole;
import com.ellavan.android.o_pitblast.objects.hydradet.hydradetblast;
import com.ellavan.android.o_pitblast.objects.hydradet.hydradetdet;
import com.ellavan.android.o_pitblast.objects.hydradet.hydradethole;
import com.ellavan.android.o_pitblast.objects.hydradet.hydradetpath;
import com.ellavan.android.o_pitblast.objects.path;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click handler, so tapping a row calls onClick with the adapter's current
 * array and the row position.
 */
public class BoreholesList extends AppCompatActivity implements boreholeAdapter.boreholeAdapterOnClickHandler {

    private static final String TAG = MainActivity.class.getSimpleName();
    private boreholeAdapter mBoreholeAdapter;
    ProgressBar mProgressbar;
    Gson gson;
    private RecyclerView mRecyclerView;
    Context activityContext;
    Context context;
    String blastName;
    internetUtils internetU;
    MenuItem destribute, drilllong, additionalInfo;
    MenuItem sendReport;
    MenuItem cloudHydra;
    MenuItem exportHydra;
    /**
     * Paths parsed from the server response. exportHydraDet walks each path's sequence of hole
     * numbers, and a non-empty list makes the two det export menu items visible when the companion
     * app is installed.
     */
    ArrayList<path> PathList;
    /**
     * Static fields outlive this instance and can be reached from any class; onBackPressed and
     * onSupportNavigateUp set boreholeArray back to null.
     */
    public static String blastID;
    /**
     * The current blast's holes. Each one is a JSON object keyed by short field names such as Nu
     * (hole number), PX/PY, Ch, El, TEC, TEB, EaQ and DetsList. After the online merge it also
     * carries the derived pzone and p-prefixed planned fields.
     */
    public static JSONArray boreholeArray;
    ArrayList<hole> mHoleList;
    LinearLayout boreholeList;
    public String offline;
    String sblastInfo;
    /**
     * Parsed from the blast info file read in onCreate, and passed to the drawing view and to the
     * CSV export.
     */
    public static JSONObject blastExtraInfo;
    /**
     * Filled by the sixth request, and set to an empty object when that request fails or returns
     * invalid JSON.
     */
    public static JSONObject blastAdditionalInfo;
    /**
     * Explosive catalogue from the server. Entries are matched to a hole's explosives by Name, and
     * their Type and Weight are copied over.
     */
    JSONArray explosivesInfo;
    /**
     * Planned holes, matched to actual holes by their Nu string during the merge.
     */
    JSONArray plannedHoles;
    TextView blastDate, charge_info;
    TextView blastTitle;
    String company;
    public static String projectId;
    public static String userId;
    public static String userEmail;
    LinearLayout canvasView;
    drawSurfaceView drawSurface;
    MenuItem Options2D, View2D, ViewList;
    fileManager fileM;
    boolean trial;
    boolean metric;
    boolean label, polygon;
    /**
     * Blast zones. A hole's ZI array holds indices into this array, which is why it is read by
     * position.
     */
    JSONArray polygons;
    /**
     * Set once in onCreate from a package lookup, and it gates both det export menu items.
     */
    Boolean hydra_app_installed = false;
    /**
     * Preference file named by MY_PREFS_NAME. It holds the server address, the user email, the
     * company, unit and label flags, the trial flag, the last report time and the six drawing
     * flags.
     */
    SharedPreferences prefs;
    String server_address;
    String MY_PREFS_NAME = "vault";


    public static final Pattern VALID_EMAIL_ADDRESS_REGEX =
            Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    /**
     * Built by exportHydraDet and written out by writeToExternalStorage. readFromExternalStorage
     * replaces it with what it reads back from the file.
     */
    hydradetblast HydraBlast;
    MenuItem reset;

    /**
     * Turns an EaQ value whose inner objects were stored as quoted, escaped strings into a plain
     * JSON array. It removes every backslash, then drops a quote just before { or just after }.
     * For example, ["{\"name\":\"A\"}"] becomes ["{"name":"A"}"] and then [{"name":"A"}]. The
     * "}\"," replacement runs before "}\"" so that the comma between objects is kept.
     */
    public String convertStandardJSONString(String data_json) {
        data_json = data_json.replace("\\", "");
        data_json = data_json.replace("\"{", "{");
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        return data_json;
    }

    /**
     * Callback that each of the six server requests calls with its own task name once its data is
     * stored in a field.
     */
    public interface TaskComplete{
        public void TaskDone(String TaskName);
    }

    /**
     * Each flag records one request by name and is never reset. Unknown names change nothing, and
     * a repeated name just sets the same flag again. The merge body runs on every call made after
     * all six flags are true.
     */
    TaskComplete taskComplete = new TaskComplete() {

        boolean firstDone = false;
        boolean secondDone = false;
        boolean thirdDone = false;
        boolean plannedDone = false;
        boolean polygonDone = false;
        boolean blastInfoDone = false;

        @Override
        public void TaskDone(String TaskName) {
            // Task names map to flags one to one. The holes request reports FIRST_ASYNC only after
            // boreholeArray is parsed, so the merge never sees a null hole array from that path.
            if(TaskName.equals("FIRST_ASYNC")){
                firstDone = true;
            }
            else if(TaskName.equals("SECOND_ASYNC")){
                secondDone = true;
            }
            else if(TaskName.equals("THIRD_ASYNC")){
                thirdDone = true;
            }
            else if(TaskName.equals("FORTH_ASYNC")){
                plannedDone = true;
            }else if(TaskName.equals("FIFTH_ASYNC")){
                polygonDone = true;
            }else if(TaskName.equals("SIXTH_ASYNC")){
                blastInfoDone = true;
            }

            // With every flag set, the holes, explosives, planned holes, zones and extra info are
            // all present. The progress bar is hidden, the list is shown, and the merge runs in a
            // fixed order: zones, planned values, explosive types, sort by number, then the
            // drawing and the charge summary.
            if(firstDone && secondDone && thirdDone && plannedDone && polygonDone && blastInfoDone){
                mProgressbar.setVisibility(View.GONE);
                int gravity = 4;
                boreholeList.setGravity(gravity);
                mRecyclerView.setVisibility(View.VISIBLE);

                // pzone gets a zone label only when a hole lies in exactly one zone. For example,
                // ZI [2] takes the label of polygons[2], while ZI [] or [1, 3] gives "N/A". A bad
                // index throws, is logged, and leaves that hole without pzone.
                for(int i = 0; i < boreholeArray.length(); i++){
                    try {

                        if(boreholeArray.getJSONObject(i).getJSONArray("ZI").length() == 1){
                            int index = boreholeArray.getJSONObject(i).getJSONArray("ZI").getInt(0);
                            boreholeArray.getJSONObject(i).put("pzone", polygons.getJSONObject(index).getString("label"));
                        }else{
                            boreholeArray.getJSONObject(i).put("pzone", "N/A");
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Copies eight planned values from the first planned hole whose Nu string equals
                // this hole's Nu, storing each under a p-prefixed key. For example, a planned Le
                // of "10.5" becomes pLe "10.5". The break stops at that first match, and a hole
                // without a match gets no p fields.
                for(int i = 0; i < boreholeArray.length(); i++){
                    for(int j = 0; j < plannedHoles.length(); j++){
                        try {
                            // The comparison is on strings, so "7" and "07" do not match.
                            if(boreholeArray.getJSONObject(i).getString("Nu").equals(plannedHoles.getJSONObject(j).getString("Nu"))){
                                boreholeArray.getJSONObject(i).put("pLe",plannedHoles.getJSONObject(j).getString("Le"));
                                boreholeArray.getJSONObject(i).put("pSt",plannedHoles.getJSONObject(j).getString("St"));
                                boreholeArray.getJSONObject(i).put("pDi",plannedHoles.getJSONObject(j).getString("Di"));
                                boreholeArray.getJSONObject(i).put("pSd",plannedHoles.getJSONObject(j).getString("Sd"));
                                boreholeArray.getJSONObject(i).put("pAn",plannedHoles.getJSONObject(j).getString("An"));
                                boreholeArray.getJSONObject(i).put("pAz",plannedHoles.getJSONObject(j).getString("Az"));
                                boreholeArray.getJSONObject(i).put("pPX",plannedHoles.getJSONObject(j).getString("PX"));
                                boreholeArray.getJSONObject(i).put("pPY",plannedHoles.getJSONObject(j).getString("PY"));
                                break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }


                // A JSONException anywhere from here on aborts the rest of the merge, including
                // the drawing, the summary and the adapter update.
                try {
                    for(int i = 0; i < boreholeArray.length(); i++){

                        // EaQ holds the hole's explosive list as a JSON array encoded in a string,
                        // and not as a nested array.
                        String EaQ = boreholeArray.getJSONObject(i).getString("EaQ");

                        // An empty EaQ is read as an empty array, so that holes with no explosives
                        // still parse.
                        if(EaQ.equals("")){
                            EaQ = "[]";
                        }

                        EaQ = convertStandardJSONString(EaQ);

                        JSONArray explosives = new JSONArray(EaQ);

                        // Each explosive is compared with every catalogue entry by name. There is
                        // no break, so when a name appears twice the later entry's Type wins.
                        for(int j = 0; j < explosives.length(); j++){
                            for(int k = 0; k < explosivesInfo.length(); k++){
                                // Only cartridge types get a weight copied over; other types get
                                // mytype alone.
                                if(explosives.getJSONObject(j).getString("name").equals(explosivesInfo.getJSONObject(k).getString("Name"))){
                                    explosives.getJSONObject(j).put("mytype",explosivesInfo.getJSONObject(k).getString("Type"));
                                    if(explosivesInfo.getJSONObject(k).getString("Type").equals("cartridge")){
                                        explosives.getJSONObject(j).put("weight",explosivesInfo.getJSONObject(k).getString("Weight"));
                                    }
                                }
                            }
                        }

                        // The enriched list is stored back as a string, in the same encoding the
                        // other readers of EaQ expect.
                        boreholeArray.getJSONObject(i).put("EaQ", explosives.toString());
                    }


                    String KEY_NAME = "Nu";
                    List<JSONObject> jsonValues = new ArrayList<JSONObject>();

                    // The objects are copied into a list so they can be sorted with
                    // Collections.sort.
                    for(int i =0; i < boreholeArray.length(); i++){
                        jsonValues.add(boreholeArray.getJSONObject(i));
                    }

                    // Orders holes by the numeric value of Nu, so hole "10" comes after hole "9"
                    // rather than after hole "1". A Nu that is missing or not a number is read as
                    // -1.
                    Collections.sort(jsonValues, new Comparator<JSONObject>() {

                        @Override
                        public int compare(JSONObject o1, JSONObject o2) {
                            int valA = o1.optInt(KEY_NAME, -1);
                            int valB = o2.optInt(KEY_NAME, -1);

                            if(valA > valB){
                                return 1;
                            }else {
                                return valA < valB ? -1 : 0;
                            }
                        }
                    });


                    // Overwrites the static array slot by slot in sorted order. The drawing, the
                    // adapter and any screen that later reads boreholeArray therefore all see the
                    // holes ordered by number.
                    for(int i =0; i < jsonValues.size(); i++){
                        boreholeArray.put(i, jsonValues.get(i));

                    }
                    // The drawing flags are read from preferences here, after sorting, because the
                    // drawing view is created only once the holes are ready.
                    boolean labels = prefs.getBoolean("labels", false);

                    // The drawing gets the sorted static array itself, not a copy made here, so
                    // later edits to the holes in that array reach it.
                    drawSurface = new drawSurfaceView(activityContext, blastExtraInfo, boreholeArray, labels);
                    drawSurface.showLegend = prefs.getBoolean("legend", true);
                    drawSurface.showNorth = prefs.getBoolean("north", true);
                    drawSurface.showCrest = prefs.getBoolean("crest", true);
                    drawSurface.showToe = prefs.getBoolean("toe", true);
                    drawSurface.showNumbers = prefs.getBoolean("numbers", true);
                    drawSurface.showColors = prefs.getBoolean("color", true);
                    // The trial flag is loaded here, once the online merge is done. Before that,
                    // and in offline mode, it keeps its default of false.
                    trial = prefs.getBoolean("trial", false);
                    canvasView.addView(drawSurface);
                    int countCh = 0;
                    double eqCh = 0;
                    int el = 0;
                    // Missing VCh and VGm keys are filled in as "0", so every hole in the list has
                    // them.
                    for(JSONObject item : jsonValues) {

                        // getString throws when the key is absent, and the catch adds the default.
                        try {
                            String VCh = item.getString("VCh");
                        }catch (JSONException e){
                            item.put("VCh", "0");
                        }
                        try {
                            String VGm = item.getString("VGm");
                        }catch (JSONException e){
                            item.put("VGm", "0");
                        }
                        // A hole with El "0" counts toward the total, and it counts as charged
                        // when Ch is also "1". Only charged holes add TEC plus TEB to the
                        // explosive sum. For example, holes with (Ch 1, El 0), (Ch 0, El 0) and
                        // (Ch 1, El 1) give 1 charged out of 2.
                        if(item.getString("Ch").equals("1") && item.getString("El").equals("0")){
                            countCh++;
                            el++;
                            eqCh += Double.parseDouble(item.getString("TEC")) + Double.parseDouble(item.getString("TEB"));
                        }else if(item.getString("El").equals("0")){
                            el++;
                        }
                    }
                    // The sum is shown to one decimal place: 17.34 becomes round(173.4) = 173,
                    // which is shown as 17.3.
                    charge_info.setText(String.format(getResources().getString(R.string.charge_status),String.valueOf(countCh), String.valueOf(el), String.valueOf((double) Math.round(eqCh * 10) / 10)));
                    charge_info.setVisibility(View.VISIBLE);
                    // The adapter gets the same objects that were written back into boreholeArray,
                    // so list rows and the static array share state.
                    JSONObject[] ArrayJson = jsonValues.toArray(new JSONObject[jsonValues.size()]);
                    mBoreholeAdapter.setData(ArrayJson);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
    };

    /**
     * Uses find, but the pattern is anchored with ^ and $, so the whole string must match.
     */
    public static boolean validate(String emailStr) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX .matcher(emailStr);
        return matcher.find();
    }

    /**
     * Reports whether a package with this name is installed: getPackageInfo throws
     * NameNotFoundException when it is not.
     */
    private boolean appInstalledOrNot(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed;
        try {
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /**
     * Setup runs in this order: preferences, views, intent extras, adapter, blast info file, and
     * then either the offline load or the six requests. userId, projectId and blastID must be set
     * from the intent before readBlastInfo uses them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);

        setContentView(R.layout.activity_boreholes_list);
        gson = new Gson();
        internetU = new internetUtils(this);

        fileM = new fileManager(this);

        // Checked once here. Installing the app while this screen is open does not change the
        // flag.
        hydra_app_installed = appInstalledOrNot("za.co.aece.hydralogger");

        context = this;
        activityContext = this;

        // Preferences are read before the adapter is built, because metric, label and polygon are
        // passed to its constructor.
        prefs = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE);
        metric = prefs.getBoolean("metric", true);
        server_address = prefs.getString("local_ip","http://server.example");
        userEmail = prefs.getString("email", null);
        company = prefs.getString("company", "other");
        label = prefs.getBoolean("labels", false);
        polygon = prefs.getBoolean("polygon", false);

        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mProgressbar = (ProgressBar) findViewById(R.id.borehole_progressBar);
        boreholeList = (LinearLayout) findViewById(R.id.boreholelistLayout);
        blastDate = (TextView) findViewById(R.id.tv_blast_date);
        blastTitle = (TextView) findViewById(R.id.tv_blastTitle);
        canvasView = (LinearLayout) findViewById(R.id.canvasView);
        charge_info = (TextView) findViewById(R.id.tv_charge_info);

        Intent intentThatStartedThisActivity = getIntent();

        // offline, projectId, userId and blastID are set only when the intent carries a
        // "blastInfo" extra.
        if(intentThatStartedThisActivity != null){
            if(intentThatStartedThisActivity.hasExtra("blastInfo")){
                sblastInfo = intentThatStartedThisActivity.getStringExtra("blastInfo");
                offline = intentThatStartedThisActivity.getStringExtra("offline");
                projectId = intentThatStartedThisActivity.getStringExtra("projectId");
                userId = intentThatStartedThisActivity.getStringExtra("userId");
                try {
                    JSONObject blastInfo = new JSONObject(sblastInfo);
                    Log.d("Blast Info", sblastInfo);
                    blastID = blastInfo.getString("ServerId");
                    blastTitle.setText(blastInfo.getString("Name"));
                    blastName = blastInfo.getString("Name");
                    // Only the text before the first comma of CreationData is shown. For example,
                    // "A,B" shows "A", and a value with no comma is shown whole.
                    String[] date = blastInfo.getString("CreationData").split(",");
                    blastDate.setText(date[0]);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }

        mRecyclerView = (RecyclerView) findViewById(R.id.borehole_recyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);

        mRecyclerView.setLayoutManager(linearLayoutManager);

        // The adapter is created empty. Rows appear once setData is called by the merge, the
        // offline load or refreshOffline.
        mBoreholeAdapter = new boreholeAdapter(this, metric, label, polygon, this);

        mRecyclerView.setAdapter(mBoreholeAdapter);
        try {
            Log.d("Info", userId + " | " + projectId + " | " + blastID);

            // Reads the stored blast info for this user, project and blast. A string that is not
            // valid JSON is logged, and blastExtraInfo keeps whatever value it had before.
            String sblastExtraInfo = fileM.readBlastInfo(userId, projectId, blastID);
            blastExtraInfo = new JSONObject(sblastExtraInfo);
            Log.d("Extra Info",blastExtraInfo.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The string "true" selects the local file. Any other value sends the six server requests.
        if(offline.equals("true")){
            loadOffline();
        }else {
            sendRequest(blastID);
        }
    }

    /**
     * Recounts the charge summary and reloads the list from the static array as it stands, without
     * sorting or merging it again. This picks up changes made to the shared hole objects by other
     * screens.
     */
    void refreshOffline(){


                // Reads the static field through this, so it uses the current shared array.
                JSONArray boreholeArray = this.boreholeArray;

                List<JSONObject> jsonValues = new ArrayList<JSONObject>();
                    try {
                        for (int i = 0; i < boreholeArray.length(); i++) {

                            jsonValues.add(boreholeArray.getJSONObject(i));
                        }

                        int countCh = 0;
                        int el = 0;
                        double eqCh = 0;
                        // Uses the same rule as the online merge: El "0" holes are counted, and Ch
                        // "1" among them adds to the charged count and the TEC plus TEB sum.
                        for (JSONObject item : jsonValues) {
                            if (item.getString("Ch").equals("1") && item.getString("El").equals("0")) {
                                countCh++;
                                el++;
                                eqCh += Double.parseDouble(item.getString("TEC")) + Double.parseDouble(item.getString("TEB"));
                            } else if (item.getString("El").equals("0")) {
                                el++;
                            }
                        }
                        charge_info.setText(String.format(getResources().getString(R.string.charge_status), String.valueOf(countCh), String.valueOf(el), String.valueOf((double) Math.round(eqCh * 10) / 10)));

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONObject[] ArrayJson = jsonValues.toArray(new JSONObject[jsonValues.size()]);
                    mBoreholeAdapter.setData(ArrayJson);

    }

    /**
     * When the user returns from a detail screen, the list and summary are rebuilt from the shared
     * array, and the drawing is pointed at it again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(this.boreholeArray != null) {
            refreshOffline();
        }
        if(drawSurface != null){
            // Points the drawing at the current static array, which may be a different object from
            // the one it was created with.
            drawSurface.internalData = this.boreholeArray;
        }
    }

    /**
     * Builds the screen from the locally saved hole array, with none of the server-side merging.
     * There is no progress bar step here: the list is shown at once.
     */
    public void loadOffline(){

        // Reads the saved array for this blast, project and user. Text that does not parse as a
        // JSON array throws below, and the catch skips the rest.
        String file = fileM.readFile(blastID, projectId, userId);

        int gravity = 4;
        boreholeList.setGravity(gravity);

        mRecyclerView.setVisibility(View.VISIBLE);

        try {
            // Replaces the static array with the parsed file contents.
            boreholeArray = new JSONArray(file);

            List<JSONObject> jsonValues = new ArrayList<JSONObject>();

            for(int i =0; i < boreholeArray.length(); i++){
                jsonValues.add(boreholeArray.getJSONObject(i));
            }

            String KEY_NAME = "Nu";
            // Sorts only the list given to the adapter. Unlike the online path, the order is not
            // written back into boreholeArray, which the drawing receives in file order.
            Collections.sort(jsonValues, new Comparator<JSONObject>() {

                @Override
                public int compare(JSONObject o1, JSONObject o2) {
                    int valA = o1.optInt(KEY_NAME, -1);
                    int valB = o2.optInt(KEY_NAME, -1);

                    if(valA > valB){
                        return 1;
                    }else {
                        return valA < valB ? -1 : 0;
                    }
                }
            });

            boolean labels = prefs.getBoolean("labels", false);

            // The view is added before its flags are set. It draws on a later frame, so the flags
            // set here still apply.
            drawSurface = new drawSurfaceView(activityContext, blastExtraInfo, boreholeArray, labels);
            canvasView.addView(drawSurface);
            drawSurface.showLegend = prefs.getBoolean("legend", true);
            drawSurface.showCrest = prefs.getBoolean("crest", true);
            drawSurface.showToe = prefs.getBoolean("toe", true);
            drawSurface.showNumbers = prefs.getBoolean("numbers", true);
            drawSurface.showColors = prefs.getBoolean("color", true);
            drawSurface.showNorth = prefs.getBoolean("north", true);

            int countCh = 0;
            double eqCh = 0;

            // Missing VCh and VGm are defaulted to "0", as in the online merge.
            for(JSONObject item : jsonValues) {
                try {
                    String VCh = item.getString("VCh");
                }catch (JSONException e){
                    item.put("VCh", "0");
                }
                try {
                    String VGm = item.getString("VGm");
                }catch (JSONException e){
                    item.put("VGm", "0");
                }
                // Here every hole with Ch "1" is counted and summed, whatever its El value.
                if(item.getString("Ch").equals("1")) {
                    countCh++;
                    eqCh += Double.parseDouble(item.getString("TEC")) + Double.parseDouble(item.getString("TEB"));
                }
            }

            JSONObject[] ArrayJson = jsonValues.toArray(new JSONObject[jsonValues.size()]);
            mBoreholeAdapter.setData(ArrayJson);

            // Unlike the online summary, the total here is every hole in the file.
            charge_info.setText(String.format(getResources().getString(R.string.charge_status),String.valueOf(countCh), String.valueOf(jsonValues.size()), String.valueOf((double) Math.round(eqCh * 10) / 10)));
            charge_info.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        }




    }

    /**
     * Opens the detail screen for the tapped row.
     */
    @Override
    public void onClick(JSONObject[] boreholes, int position) {

        JSONArray ArrayJson = new JSONArray();

        for(int i = 0; i < boreholes.length; i++){
            ArrayJson.put(boreholes[i]);
        }

        // Only the position and the offline flag go into the intent. The array built above is not
        // attached.
        Intent detalisIntent = new Intent(BoreholesList.this, BoreholeInfo.class);
        detalisIntent.putExtra("position", position);
        detalisIntent.putExtra("offline", offline);
        startActivity(detalisIntent);
    }

    /**
     * Clears the shared hole array after leaving, so that stale holes are not left in the static
     * field. The canvas views are removed only when the drawing is hidden.
     */
    @Override
    public void onBackPressed(){

        super.onBackPressed();
        if(canvasView.getVisibility() == View.GONE){
            canvasView.removeAllViews();
        }
        // onResume then skips refreshOffline if this instance becomes visible again, because the
        // field is now null.
        boreholeArray = null;

    }

    /** A request the list needs failed: the progress bar goes and the user is told. */
    void loadFailed() {
        mProgressbar.setVisibility(View.GONE);
        Snackbar.make(findViewById(R.id.boreholelistLayout), R.string.you_are_offline, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Queues six GET requests on a new Volley queue. Volley runs them at the same time and
     * delivers each response on the main thread, so the listeners can touch views and fields
     * directly. The order in which they finish is not fixed, which is why each one reports to
     * taskComplete and the merge waits for all six.
     */
    protected void sendRequest(String blastID){

        RequestQueue queue = Volley.newRequestQueue(this);

        String url ="";
        String EXPloURL = "";
        String PlanURL = "";
        String PathURL = "";
        String PolURL = "";
        String infoURL = "";

        // The user email and blast ID are added to the query strings as they are, without URL
        // encoding.
        url = server_address + "/myserver/APIBlasts.php?p=getBoreholesAppJson&blast=" + blastID;
        EXPloURL = server_address + "/myserver/APIBlasts.php?p=getExplosivesAppJson&blast=" + blastID + "&user=" + userEmail;
        PathURL = server_address + "/myserver/APIBlasts.php?p=getBlastPath&blastId=" + blastID;
        PlanURL = server_address + "/myserver/APIBlasts.php?p=getPlannedHolesForBlast&user=" + userEmail + "&blastID=" + blastID;
        PolURL = server_address + "/myserver/APIBlasts.php?p=getBlastZones&login=" + userEmail + "&blastId=" + blastID;
        infoURL = server_address + "/myserver/APIBlasts.php?p=getAdditionalInformation&login=" + userEmail + "&blastId=" + blastID;

        // The progress bar stays visible until the merge in taskComplete, or until loadFailed
        // hides it.
        mProgressbar.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);

        // Hole list request. The response is parsed twice: by Gson into mHoleList, and into the
        // JSONArray that the rest of the screen uses.
        StringRequest bdi = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Log.d("Response", response);
                        try {
                            // Gson throws its own unchecked exception on malformed JSON. The catch
                            // below handles only JSONException from the next line.
                            mHoleList = gson.fromJson(response, new TypeToken<ArrayList<hole>>(){}.getType());
                            boreholeArray = new JSONArray(response);
                            taskComplete.TaskDone("FIRST_ASYNC");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // No TaskDone is sent on failure, so the merge never runs and the list
                            // stays hidden.
                            loadFailed();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailed();
            }
        });

        // Explosives request. A response that is not a JSON array still completes the task, with
        // an empty catalogue. A network error calls loadFailed and does not report, so the merge
        // never runs.
        StringRequest Expo = new StringRequest(Request.Method.GET, EXPloURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // An empty catalogue means no explosive gets mytype or weight during
                            // the merge.
                            explosivesInfo = new JSONArray(response);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            explosivesInfo = new JSONArray();
                        }

                        taskComplete.TaskDone("SECOND_ASYNC");
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailed();
            }
        });

        // Paths request. It has no JSON catch of its own, and it reports completion before the
        // menu items are updated.
        StringRequest Pat = new StringRequest(Request.Method.GET, PathURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        // Gson parses this into a list of path objects. A "null" body would give a
                        // null list.
                        PathList = gson.fromJson(response, new TypeToken<ArrayList<path>>(){}.getType());

                        taskComplete.TaskDone("THIRD_ASYNC");

                        Log.d("Paths", gson.toJson(PathList));

                        // Both det export items become visible only when there is at least one
                        // path and the companion app was found in onCreate.
                        if(PathList.size() > 0){
                            if(hydra_app_installed){
                                exportHydra.setVisible(true);
                                cloudHydra.setVisible(true);
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailed();
            }
        });

        // Planned holes request. Failures behave like those of the hole list: loadFailed runs and
        // the task is not reported.
        StringRequest Plan = new StringRequest(Request.Method.GET, PlanURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            plannedHoles = new JSONArray(response);
                            taskComplete.TaskDone("FORTH_ASYNC");
                        } catch (JSONException e) {
                            e.printStackTrace();
                            loadFailed();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadFailed();
            }
        });

        // Zones request. Every outcome (valid data, the literal "null", invalid JSON or a network
        // error) reports completion, so zones never hold up the merge.
        StringRequest Pol = new StringRequest(Request.Method.GET, PolURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        try {
                            // A literal "null" body is read as an empty zone list. Any hole with a
                            // ZI entry then fails its label lookup and is logged.
                            if(response == null || response.equals("null")){
                                polygons = new JSONArray("[]");
                            }else{
                                polygons = new JSONArray(response);
                            }

                            taskComplete.TaskDone("FIFTH_ASYNC");
                        } catch (JSONException e) {
                            polygons = new JSONArray();
                            taskComplete.TaskDone("FIFTH_ASYNC");
                        }


                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                polygons = new JSONArray();
                taskComplete.TaskDone("FIFTH_ASYNC");
            }
        });

        // Additional info request. Like the zones, it reports completion whether or not the data
        // is usable.
        StringRequest bInfo = new StringRequest(Request.Method.GET, infoURL,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Invalid JSON and network errors both leave an empty object and still
                        // report completion, as for the zones.
                        try {
                            blastAdditionalInfo = new JSONObject(response);
                            taskComplete.TaskDone("SIXTH_ASYNC");
                        } catch (JSONException e) {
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

        // Requests start in this order but may finish in any order.
        queue.add(bdi);
        queue.add(Expo);
        queue.add(Pat);
        queue.add(Plan);
        queue.add(Pol);
        queue.add(bInfo);


    }

    /**
     * Keeps references to the menu items so that the path response, the view toggles and the
     * report logic can change them later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.borehole_list, menu);

        destribute = menu.findItem(R.id.action_quickCharge);
        drilllong = menu.findItem(R.id.action_drillLog);
        additionalInfo = menu.findItem(R.id.action_blastAddInfo);

        // The quick charge item is shown only for one particular company value from preferences.
        if(!company.equals("forcit")){
            destribute.setVisible(false);
        }

        reset = menu.findItem(R.id.action_reset);
        sendReport = menu.findItem(R.id.action_sendReport);
        exportHydra = menu.findItem(R.id.action_hydra);
        cloudHydra = menu.findItem(R.id.action_hydra_cloud);
        View2D = menu.findItem(R.id.action_2D);
        Options2D = menu.findItem(R.id.action_2D_properties);
        ViewList = menu.findItem(R.id.action_list);

        // Online reports are hidden in offline mode, and they are disabled but visible when trial
        // was true at the time the menu was built.
        if(offline.equals("true")){
            sendReport.setVisible(false);
        }

        // trial is loaded only after the online merge, so this check sees false if the menu is
        // built before that.
        if(trial){
            sendReport.setEnabled(false);
        }

        return true;
    }

    /**
     * Handles each menu action by its item ID. Actions that start screens or exports return true.
     * The two drawing-only actions fall through to the superclass when the drawing does not exist
     * yet.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Both this screen and the additional info screen get the offline flag, so they can choose
        // between local and server data.
        if (id == R.id.action_quickCharge) {
            Intent i = new Intent(this, DestributeExplosives.class);
            i.putExtra("offline", offline);
            startActivity(i);
            return true;
        }else if(id == R.id.action_csv){
            exportCSV();
            return true;
        }else if(id == R.id.action_hydra){
            exportHydraDet();
            return true;
        }else if(id == R.id.action_hydra_cloud){
            uploadHydraDet();
            return true;
        }else if(id == R.id.action_drillLog){
            Intent drillLog = new Intent(context, DrillLog.class);
            drillLog.putExtra("position", 0);
            startActivity(drillLog);
            return true;
        }else if(id == R.id.action_blastAddInfo){
            Intent blastInfo = new Intent(context, BlastAdditionalInfo.class);
            blastInfo.putExtra("offline", offline);
            startActivity(blastInfo);
            return true;
        }else if(id == R.id.action_2D){

            // Switching to the drawing shows the reset item and hides quick charge. The list,
            // drawing and options items are flipped 250 ms later by a Handler on the main thread.
            mRecyclerView.setVisibility(View.GONE);
            canvasView.setVisibility(View.VISIBLE);

            reset.setVisible(true);
            destribute.setVisible(false);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                View2D.setVisible(false);
                Options2D.setVisible(true);
                ViewList.setVisible(true);

                }
            }, 250);

            return true;
        }else if(id == R.id.action_sendReport){

            // lastReport holds the time in milliseconds of the last trial report, with 0 when none
            // is stored. Trial users may send once every 5 * 60 * 1000 = 300000 ms.
            Long sent = prefs.getLong("lastReport", 0);

            if(trial){
                // If at least five minutes have passed, the email dialog opens. Otherwise the
                // remaining wait is shown.
                if((new Date().getTime() - sent) > 5 * 60 * 1000) {
                    final View dialogLayout = getLayoutInflater().inflate(R.layout.dialog_trial_report, null);
                    final EditText trialEmail_et = (EditText) dialogLayout.findViewById(R.id.et_trialemail);

                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle("Send Report")
                            .setView(dialogLayout).setCancelable(false)
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });

                    // The positive button gets its own listener after show(). AlertDialog does not
                    // close the dialog for such a listener, so an invalid email leaves it open for
                    // another try.
                    final AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    Button bt = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        bt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                // A valid email sends the trial report for this blast to that
                                // address and closes the dialog. An invalid one shows a message
                                // and keeps the dialog open.
                                if(validate(trialEmail_et.getText().toString())){
                                    internetU.generateReport_trial(blastID, trialEmail_et.getText().toString());
                                    alertDialog.dismiss();
                                }else{
                                    Snackbar.make(((BoreholesList)activityContext).findViewById(R.id
                                            .boreholelistLayout), "Please Insert a Valid Email.", Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }

                            }
                        });

                } else {
                    // Works out the remaining wait. For example, sent 200000 ms ago gives temp
                    // 100000, so minutesLeft is ceil(1.67) = 2 and secondsLeft is 100.
                    double temp = ( 5 * 60 * 1000) - (new Date().getTime() - sent);
                    int minutesLeft = (int) Math.ceil(Math.ceil(temp / (60 * 1000)));
                    int secondsLeft = (int) Math.ceil(Math.ceil(temp / (1000)));

                    String s = "";

                    // Above 60 seconds the message is in minutes. At 100 seconds left it says
                    // "less than 2 minutes", and at 45 seconds it says "45 seconds".
                    if(secondsLeft > 60){
                        //Minutes
                        s = "Please Wait Less Than " + minutesLeft + " Minute(s) To Send Another Report (Trial Mode)";
                    }else{
                        //Seconds
                        s = "Please Wait " + secondsLeft + " Second(s) To Send Another Report (Trial Mode)";
                    }

                    Snackbar.make(((BoreholesList)activityContext).findViewById(R.id
                            .boreholelistLayout), s, Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();

                }
            }else{

                // Full users confirm once, and the report is then requested for this blast and the
                // saved email.
                new AlertDialog.Builder(this)
                        .setTitle("Generate Report")
                        .setMessage(getResources().getString(R.string.generate_report_dialog))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                internetU.generateReport(blastID, userEmail);                            }})
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {}})
                        .show();

            }


            return true;
        }else if (id == R.id.action_list){
            // Switching back to the list restores quick charge for that one company value, hides
            // reset, and flips the other items after the same 250 ms delay.
            mRecyclerView.setVisibility(View.VISIBLE);
            canvasView.setVisibility(View.GONE);
            if(company.equals("forcit")){
                destribute.setVisible(true);
            }
            reset.setVisible(false);

            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {

                    View2D.setVisible(true);
                    ViewList.setVisible(false);
                    Options2D.setVisible(false);

                }
            }, 250);

            return true;
        }
        else if(id == R.id.action_reset && drawSurface != null){
            // Puts the view transform back to its starting matrix and clears the rotation, then
            // redraws.
            drawSurface.drawMatrix.set(drawSurface.startMatrix);
            drawSurface.absoluteAngle = 0;
            drawSurface.invalidate();

            return true;
        }
        else if(id == R.id.action_2D_properties && drawSurface != null){

            // Dialog index order is fixed: 0 legend, 1 crest, 2 toe, 3 numbers, 4 colors, 5 north.
            // The preference keys below follow the same order.
            final CharSequence[] items = {getResources().getString(R.string.d2_legend), getResources().getString(R.string.d2_crest), getResources().getString(R.string.d2_toe), getResources().getString(R.string.d2_numbers), getResources().getString(R.string.d2_colors), getResources().getString(R.string.d2_north)};
            // The starting ticks come from the saved preferences, with each flag defaulting to
            // true, as in the drawing setup.
            final boolean[] checkedItems = new boolean[items.length];


            final ArrayList seletedItems=new ArrayList();

            // Each pass fills in all six ticks but adds only index i to the list. Afterwards,
            // seletedItems holds exactly the indices that start ticked.
            for (int i = 0; i < checkedItems.length; i++) {

                if (prefs.getBoolean("legend", true)) {
                    checkedItems[0] = true;
                } else {
                    checkedItems[0] = false;
                }

                if (prefs.getBoolean("crest", true)) {
                    checkedItems[1] = true;
                } else {
                    checkedItems[1] = false;
                }

                if (prefs.getBoolean("toe", true)) {
                    checkedItems[2] = true;
                } else {
                    checkedItems[2] = false;
                }

                if (prefs.getBoolean("numbers", true)) {
                    checkedItems[3] = true;
                } else {
                    checkedItems[3] = false;
                }

                if (prefs.getBoolean("color", true)) {
                    checkedItems[4] = true;
                } else {
                    checkedItems[4] = false;
                }

                if (prefs.getBoolean("north", true)) {
                    checkedItems[5] = true;
                } else {
                    checkedItems[5] = false;
                }


                if(checkedItems[i]){
                    seletedItems.add(i);
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getResources().getString(R.string.d2_dialog_title));
            // Ticking adds an index and unticking removes it. Integer.valueOf makes remove take
            // out the value and not the element at that position.
            builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

                public void onClick(DialogInterface dialog, int indexSelected, boolean isChecked) {
                    if (isChecked) {
                        seletedItems.add(indexSelected);
                    } else if (seletedItems.contains(indexSelected)) {
                        seletedItems.remove(Integer.valueOf(indexSelected));
                    }
                }
            }).setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                    // On OK, each of the six indices sets both its saved preference and the
                    // drawing's live flag, so the choice applies now and on later visits. Cancel
                    // changes neither.
                    if(seletedItems.contains(0)){
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("legend", true);
                        editor.apply();
                        drawSurface.showLegend = true;
                    }else{
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("legend", false);
                        editor.apply();
                        drawSurface.showLegend = false;
                    }

                    if(seletedItems.contains(1)){
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("crest", true);
                        editor.apply();
                        drawSurface.showCrest = true;
                    }else{
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("crest", false);
                        editor.apply();
                        drawSurface.showCrest = false;
                    }

                    if(seletedItems.contains(2)){
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("toe", true);
                        editor.apply();
                        drawSurface.showToe = true;
                    }else{
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("toe", false);
                        editor.apply();
                        drawSurface.showToe = false;
                    }

                    if(seletedItems.contains(3)){
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("numbers", true);
                        editor.apply();
                        drawSurface.showNumbers = true;
                    }else{
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("numbers", false);
                        editor.apply();
                        drawSurface.showNumbers = false;
                    }

                    if(seletedItems.contains(4)){
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("color", true);
                        editor.apply();
                        drawSurface.showColors = true;
                    }else{
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("color", false);
                        editor.apply();
                        drawSurface.showColors = false;
                    }

                    if(seletedItems.contains(5)){
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("north", true);
                        editor.apply();
                        drawSurface.showNorth = true;
                    }else{
                        SharedPreferences.Editor editor = getSharedPreferences(MY_PREFS_NAME, Context.MODE_PRIVATE).edit();
                        editor.putBoolean("north", false);
                        editor.apply();
                        drawSurface.showNorth = false;
                    }


                    // The redraw makes the new flags visible at once.
                    drawSurface.invalidate();

                }
            }).setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {

                }
            });

            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // Also reached after the properties dialog is shown, and when reset or properties is
        // chosen before the drawing exists.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The up arrow finishes the screen and clears the shared hole array, as the back button does.
     */
    @Override
    public boolean onSupportNavigateUp() {
        finish();
        boreholeArray = null;
        return true;
    }

    /**
     * Sends the det export file's contents to the server. An empty result from the read means an
     * I/O failure, and then nothing is sent.
     */
    void uploadHydraDet(){
        String data = readFromExternalStorage();
        if(!data.equals("")){
            internetU.uploadHydraDetData(blastID,data, userEmail);
        }
    }

    /**
     * Turns each path into a hydradetpath. Every hole number in the path's sequence is looked up
     * in boreholeArray, and its dets become hydradetdet entries with a delay, a level from the top
     * and a number. The export then goes to shared storage if permission is granted.
     */
    void exportHydraDet(){

        // Needs the paths from the online load. It stops here, with a message, when the blast has
        // none.
        if(PathList.size() == 0){
            Snackbar.make(((BoreholesList)activityContext).findViewById(R.id.boreholelistLayout), "The Blast Has no Defined Paths", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }

        // A new blast object is built on every export, replacing any earlier one.
        HydraBlast = new hydradetblast();

        HydraBlast.blastName = blastName;

        // Det numbers run across the whole blast, not per path. If the first path has 3 dets
        // numbered 1 to 3, the next path starts at 4.
        int detNumber = 1;

        for(path pth : PathList){
            hydradetpath hyPath = new hydradetpath();

            hyPath.id = pth.label;

            // minDelay starts high and maxDelay at 0, so each one moves to the first det's delay.
            // A path with no matching dets keeps 100000 and 0.
            int maxDelay = 0;
            int minDelay = 100000;
            int nrDets = 0;
            // one above the highest det row of the hole being read
            int nRow = 0;

            // Each entry of the sequence is a hole number. The fast path assumes that hole number
            // n sits at index n - 1, which holds once the array is sorted and numbered from 1
            // without gaps.
            for(int item : pth.sequence){

                try {
                    // An index past the end throws JSONException, which is logged and leads to the
                    // search below, as does a mismatch.
                    if(item == Integer.parseInt(boreholeArray.getJSONObject(item - 1).getString("Nu"))){

                        Log.d("Status", "Bingo!");

                        hydradethole holeH = new hydradethole();

                        holeH.hole_number = boreholeArray.getJSONObject(item - 1).getString("Nu");

                        holeH.x = Double.parseDouble(boreholeArray.getJSONObject(item - 1).getString("PX"));
                        holeH.y = Double.parseDouble(boreholeArray.getJSONObject(item - 1).getString("PY"));

                        // DetsList is parsed by Gson into det objects. Each has a delay dt and a
                        // row o.
                        ArrayList<det> detList = gson.fromJson(boreholeArray.getJSONObject(item - 1).getJSONArray("DetsList").toString(), new TypeToken<ArrayList<det>>(){}.getType());

                        // nRow becomes one above the highest det row o of this hole, so levels
                        // count down from the top. For example, dets with o values 0, 1 and 2 give
                        // nRow 3 and levels 3, 2 and 1.
                        nRow = 0;
                        for(det tempDet : detList){
                            if(tempDet.o > nRow){
                                nRow = tempDet.o;
                            }
                        }
                        nRow++;

                        // Dets are added in stored order, and the path's delay range and det count
                        // are updated as they go.
                        for(det tempdet : detList){
                            if (minDelay > tempdet.dt) {
                                minDelay = (tempdet.dt);
                            }
                            if (maxDelay < tempdet.dt) {
                                maxDelay = (tempdet.dt);
                            }

                            hydradetdet detH = new hydradetdet();

                            detH.delay = tempdet.dt;
                            // With nRow at 3, a det at row 0 gets level 3 and one at row 2 gets
                            // level 1.
                            detH.level = nRow - tempdet.o;
                            detH.detNumber = detNumber;

                            holeH.dets.add(detH);

                            detNumber++;

                            nrDets++;
                        }

                        hyPath.holes.add(holeH);
                        // A hole found at its expected index skips the linear search.
                        continue;
                    }

                }catch (JSONException e){
                    Log.d("Status", e.toString());
                }

                // the hole is not at its expected index, look it up by number
                for (int i = 0; i < boreholeArray.length(); i++) {
                    try {
                        // Stops at the first hole whose Nu parses to the same number.
                        if(item == Integer.parseInt(boreholeArray.getJSONObject(i).getString("Nu"))){
                            Log.d("Status", "Bingo!");

                            hydradethole holeH = new hydradethole();

                            holeH.hole_number = boreholeArray.getJSONObject(i).getString("Nu");
                            holeH.x = Double.parseDouble(boreholeArray.getJSONObject(i).getString("PX"));
                            holeH.y = Double.parseDouble(boreholeArray.getJSONObject(i).getString("PY"));

                            ArrayList<det> detList = gson.fromJson(boreholeArray.getJSONObject(i).getJSONArray("DetsList").toString(), new TypeToken<ArrayList<det>>(){}.getType());
                            // Here the dets are added in reversed list order.
                            Collections.reverse(detList);

                            for(det tempdet : detList){
                                if (minDelay > tempdet.dt) {
                                    minDelay = (tempdet.dt);
                                }
                                if (maxDelay < tempdet.dt) {
                                    maxDelay = (tempdet.dt);
                                }

                                hydradetdet detH = new hydradetdet();

                                detH.delay = tempdet.dt;
                                // The level is counted from the det count and not from the highest
                                // row. For 3 dets with o 0, 1 and 2, the levels are 3, 2 and 1,
                                // the same as the fast path when rows run from 0 with no gaps.
                                detH.level = detList.size() - tempdet.o;
                                detH.detNumber = detNumber;

                                holeH.dets.add(detH);

                                detNumber++;

                                nrDets++;
                            }


                            hyPath.holes.add(holeH);
                            break;
                        }
                    }catch (JSONException e){
                        Log.d("Status", e.toString());
                    }
                }
            }

            // The delay range and det count cover every hole matched in this path.
            hyPath.mindelay = minDelay;
            hyPath.maxdelay = maxDelay;
            hyPath.nrdets = nrDets;

            HydraBlast.paths.add(hyPath);

        }

        // When permission is missing, a request is started and the file is not written. The user
        // has to repeat the export after granting it.
        if(isStoragePermissionGranted()){
            writeToExternalStorage();
        }else{
            Snackbar.make(((BoreholesList)activityContext).findViewById(R.id.boreholelistLayout), "Please Grant Permission to Continue", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

    }

    /**
     * From Android R, all-files access is checked, and asked on its settings screen, as it has no
     * runtime dialog. From Android M, write permission is checked and requested with code 1.
     * Earlier versions grant it at install time.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {

                return true;
            } else {

                // Opens the system screen where the user can allow all-files access for this
                // package, and returns false straight away.
                startActivity(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, Uri.parse("package:" + getPackageName())));
                return false;
            }
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {

                return true;
            } else {

                // The request is answered asynchronously in onRequestPermissionsResult with
                // request code 1.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        else {
            //permission is automatically granted on sdk<23 upon installation
            return true;
        }
    }

    /**
     * Writes the CSV built from the holes and blast info into the app's external files directory,
     * then offers it through the system share sheet.
     */
    void exportCSV(){
        CSV csv = new CSV(boreholeArray, blastExtraInfo);

        // The file name is the blast name with spaces turned into underscores, so "North Pit 3"
        // becomes North_Pit_3.csv. A second export of the same blast overwrites the file.
        String fileName = blastName.replace(' ','_') + ".csv";

        // getExternalFilesDir(null) is app-specific storage, so no storage permission is needed
        // for this write.
        File file = new File(context.getExternalFilesDir(null).toString(), fileName);


        try {
            file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(csv.getCSVStrig().getBytes());
            fileOutputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Replaces the process VM policy with a built but empty policy, which has no checks
        // enabled.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());


        File old = new File(context.getExternalFilesDir(null).toString() + "/" + fileName );

        // The FileProvider authority must match the one the app declares, or getUriForFile throws.
        // The content URI lets the receiving app read the file.
        Uri uri = FileProvider.getUriForFile(BoreholesList.this, "com.ellavan.android.o_pitblast.fileprovider", new File(context.getExternalFilesDir(null).toString() + "/" + fileName ));

        String dir = context.getExternalFilesDir(null).toString();

        // ACTION_SEND with EXTRA_STREAM and a text/csv type, with the blast name in the subject.
        // The chooser has no title.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, "CSV File Report For Blast \"" + blastName + "\"");
        intent.setType("text/csv");
        startActivity(Intent.createChooser(intent, null));
    }


    /**
     * Reads the det export file for this blast from the shared folder. It parses the file as a
     * hydradetblast and re-serializes it, so the result has the fields of that class and also
     * replaces HydraBlast.
     */
    String readFromExternalStorage(){
        String fileName = blastName.replace(' ','_') + ".json";
        // Uses the same folder and blast-name-based file name as writeToExternalStorage, so an
        // upload sends the file that an export wrote or that another app placed there.
        File file = new File(Environment.getExternalStoragePublicDirectory("/") + "/HydraLogger/opit_share", fileName );
        String jsonText = "";

        try {

            // A missing file is created empty before it is read.
            file.createNewFile();
            BufferedReader br = new BufferedReader(new FileReader(file));

            String fileContent = "";
            StringBuilder sb = new StringBuilder();

            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
            }
            br.close();
            fileContent = sb.toString();

            // Line breaks were dropped while reading. That does not affect JSON parsing.
            HydraBlast = gson.fromJson(fileContent, new TypeToken<hydradetblast>() {}.getType());

            jsonText = gson.toJson(HydraBlast);

        } catch (IOException e) {
        }

        // An IOException is swallowed and leaves this empty, which uploadHydraDet takes as
        // "nothing to send".
        return jsonText;

    }

    /**
     * Creates the export folder and its subfolder in the root of shared storage if they are
     * missing, then writes HydraBlast as JSON under the blast name. The result is reported with a
     * Snackbar.
     */
    void writeToExternalStorage(){

        // mkdirs results are only logged. A failure shows up as an IOException when the file is
        // written.
        File file = new File(Environment.getExternalStoragePublicDirectory("/"), "HydraLogger" );

        if (!file.exists() && !file.isDirectory()) {
            Log.d("MkdirA", String.valueOf(file.mkdirs()));
        }

        File file2 = new File(Environment.getExternalStoragePublicDirectory("/") + "/HydraLogger/", "opit_share" );

        if (!file2.exists() && !file2.isDirectory()) {
            Log.d("MkdirB", String.valueOf(file2.mkdirs()));
        }

        // The name must match readFromExternalStorage for the upload to find this file.
        String fileName = blastName.replace(' ','_') + ".json";

        Log.d("External Storage", Environment.getExternalStoragePublicDirectory("/").toString());

        File _file = new File(Environment.getExternalStoragePublicDirectory("/") + "/HydraLogger/opit_share", fileName );


        try {
            // An existing file with this name is overwritten.
            _file.createNewFile();
            FileOutputStream fileOutputStream = new FileOutputStream(_file);
            fileOutputStream.write(gson.toJson(HydraBlast).getBytes());
            fileOutputStream.close();

            Snackbar.make(((BoreholesList)activityContext).findViewById(R.id.boreholelistLayout), "File Exported Successfully", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();

        } catch (IOException e) {
            e.printStackTrace();

            Snackbar.make(((BoreholesList)activityContext).findViewById(R.id.boreholelistLayout), "An error occurred, check your permissions", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

    }

    /**
     * Only a result for WRITE_EXTERNAL_STORAGE produces a message.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first permission of the request is looked at. Granting does not resume the
        // export, so the message asks the user to repeat it.
        if(permissions[0].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            if(grantResults[0] == PackageManager.PERMISSION_DENIED){
                Snackbar.make(((BoreholesList)activityContext).findViewById(R.id.boreholelistLayout), "Please Grant Permission to Continue", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }else if(grantResults[0] == PackageManager.PERMISSION_GRANTED){
                Snackbar.make(((BoreholesList)activityContext).findViewById(R.id.boreholelistLayout), "Permission Granted Please Repeat the Action", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }
    }
}
