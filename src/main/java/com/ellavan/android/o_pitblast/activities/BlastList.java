/*
 * Lists the blasts of one project and lets the user save, upload or delete a chosen subset.
 * onCreate reads stored preferences and the project JSON passed in the intent. With a network it
 * sends a Volley GET, sorts the reply, caches it through fileManager and shows it; without one it
 * loads the cached list instead. resultArray always holds the full list, and filteredResult holds
 * the blasts that have a local file. The switch chooses which of the two lists the adapter shows.
 * Selected adapter positions index resultArray when saving and filteredResult when uploading or
 * deleting, so the list on screen must not change while a selection is open.
 */
package com.ellavan.android.o_pitblast.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.ellavan.android.o_pitblast.R;
import com.ellavan.android.o_pitblast.blastAdapter;
import com.ellavan.android.o_pitblast.fileManager;
import com.ellavan.android.o_pitblast.internetUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the adapter's click handler, so tapping a row calls onClick below with that row's JSON
 * object.
 */
public class BlastList extends AppCompatActivity implements blastAdapter.blastAdapterOnClickHandler{

    private static final String TAG = BlastList.class.getSimpleName();

    private RecyclerView mRecyclerView;
    private blastAdapter mBlastAdapter;

    /**
     * Static, so these keep their last value across instances. They are read by onClick, the file
     * calls and the request.
     */
    public static String userId;
    public static String projectId;
    public ProgressBar mProgressbar;
    public ProgressBar mUploadbar;
    /**
     * True while the switch is checked, meaning only blasts stored on the device are shown.
     * onCreate resets it, and onResume and onClick read it.
     */
    public static boolean offlineSwich;

    TextView mProjectName;
    TextView mProjectDate;
    TextView mOwnerEmail;
    TextView mNoInternet;

    public Switch mOnline;

    /**
     * Parsed from the cached file only in the no-network branch of onCreate.
     */
    JSONArray localBlasts;

    String sprojectInfo;
    String userEmail;

    String MY_PREFS_NAME = "vault";

    /**
     * Full blast list for the project, filled from the server reply or from the cache. It is what
     * the adapter shows while the switch is off.
     */
    ArrayList<JSONObject> resultArray = new ArrayList<JSONObject>();
    /**
     * Subset of resultArray whose blast has a local file, rebuilt by updateBlasts. Selection
     * positions index into it while offline mode is on.
     */
    public ArrayList<JSONObject> filteredResult = new ArrayList<JSONObject>();

    public fileManager mFileManager;

    /**
     * Read from preferences. When true, upload stays disabled in the switch listener, the select
     * action and onMenuOpened.
     */
    boolean trial;

    Menu myMenu;

    internetUtils internetU;

    /**
     * While true, back and up navigation only show a snackbar with mUploadbar's progress, and
     * onResume disables the select item.
     */
    public boolean uploading;

    /**
     * These menu items are assigned only in onCreateOptionsMenu. Code that touches them, such as
     * the switch listener and updateBlasts, relies on the menu having been created first.
     */
    public MenuItem item_select;
    MenuItem item_done;
    MenuItem item_delete;
    MenuItem item_save;
    MenuItem item_upload;

    String server_address;
    String owner;

    /**
     * A new queue is created on each sendRequest call and stopped in onDestroy.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blast_list);

        // Utils//
        internetU = new internetUtils(this);

        ActionBar ab = getSupportActionBar();
        if(ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
        }

        // Because the flag is static, it is reset so each new list opens in the full-list mode
        // whatever an earlier instance left behind.
        offlineSwich = false;

        // UI Elements //
        mProjectName = (TextView) findViewById(R.id.tv_projectTitle);
        mProjectDate = (TextView) findViewById(R.id.tv_projectDate);
        mOwnerEmail = (TextView) findViewById(R.id.tv_ownerEmail);

        mNoInternet = (TextView) findViewById(R.id.notInternet);
        mOnline = (Switch) findViewById(R.id.online_switch);
        // Kept unclickable until data is loaded, either by the server response (or its error) or
        // by the offline branch below.
        mOnline.setClickable(false);
        mProgressbar = (ProgressBar) findViewById(R.id.blast_progressBar);
        mUploadbar = (ProgressBar) findViewById(R.id.blast_upload_progressbar);

        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // Defaults apply when nothing is stored: userId becomes "0", and email stays null.
        userId = prefs.getString("userId", "0");
        userEmail = prefs.getString("email", null);
        trial = prefs.getBoolean("trial", false);
        server_address = prefs.getString("local_ip", "http://server.example");

        // Get Projectdata Info //
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("projectInfo")) {
                sprojectInfo = intent.getStringExtra("projectInfo");
                try {
                    JSONObject theProject = new JSONObject(sprojectInfo);
                    mProjectName.setText(theProject.getString("Name"));
                    // An exception on any of these getString calls skips the remaining fields.
                    // owner then stays null, and the static projectId keeps whatever value it
                    // already had.
                    projectId = theProject.getString("ServerId");
                    String date = theProject.getString("CreationData");
                    // Only the part before the first comma is shown; a value with no comma is
                    // shown whole.
                    String[] dateArray = date.split(",");
                    mProjectDate.setText( dateArray[0]);
                    owner = theProject.getString("Owner");
                    mOwnerEmail.setText(String.format(getResources().getString(R.string.project_owner), owner));

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Recycle view //
        mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_blast);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setHasFixedSize(true);
        mBlastAdapter = new blastAdapter(this, this);
        mFileManager = new fileManager(this);
        mRecyclerView.setAdapter(mBlastAdapter);

        // Picks the data source once at creation. Later network changes are only checked again in
        // onMenuOpened.
        if (internetU.isNetworkAvailable()) {
            // Static flag read by onCreateOptionsMenu and the switch listener to decide whether
            // the select action and the full list are usable.
            MainActivity.online = true;
            // Get Blast Data //
            mProgressbar.setVisibility(View.VISIBLE);

            sendRequest(projectId, owner);

        } else {
            // Offline from the start, so the switch is made usable at once and the list is hidden
            // behind the no-internet text until offline mode is switched on.
            MainActivity.online = false;
            mOnline.setClickable(true);
            mRecyclerView.setVisibility(View.GONE);
            mNoInternet.setVisibility(View.VISIBLE);

            // If nothing is cached, data is null and resultArray stays empty.
            String data = mFileManager.readBlastList(userId, projectId);

            if (data != null) {
                try {
                    // The cached array was written already sorted by sendRequest, so it is not
                    // sorted again here.
                    localBlasts = new JSONArray(data);
                    resultArray.clear();
                    for (int i = 0; i < localBlasts.length(); i++) {
                        resultArray.add(localBlasts.getJSONObject(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        //*******************************// Switch //****************************************//
        //*******************************************************************************//

        mOnline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked means offline mode. updateBlasts narrows the list to blasts with a local
                // file. Save is hidden because those blasts are already stored, while delete and
                // upload are offered instead.
                if(isChecked) {

                    offlineSwich = true;

                    updateBlasts();

                    item_save.setVisible(false);
                    item_delete.setVisible(true);
                    item_upload.setVisible(true);

                    if(trial){
                        item_upload.setEnabled(false);
                    }


                } else {
                    // Unchecked restores the full resultArray. The list is only made visible if
                    // MainActivity.online is true; otherwise the no-internet text is shown and
                    // selection is disabled.
                    offlineSwich = false;
                    if (!MainActivity.online) {
                        mRecyclerView.setVisibility(View.GONE);
                        mNoInternet.setVisibility(View.VISIBLE);
                        mNoInternet.setText(getResources().getString(R.string.no_internet));
                        item_select.setEnabled(false);
                    } else {
                        mRecyclerView.setVisibility(View.VISIBLE);
                        mNoInternet.setVisibility(View.GONE);
                        item_select.setEnabled(true);
                    }

                    item_save.setVisible(true);
                    item_delete.setVisible(false);
                    item_upload.setVisible(false);

                    JSONObject[] blast = resultArray.toArray(new JSONObject[resultArray.size()]);
                    mBlastAdapter.setData(blast);
                }
            }
        });
    }

    @Override
    public void onClick(JSONObject blastInfo) {
        // The offline flag is sent as the string "true" or "false" rather than as a boolean extra.
        Intent intent = new Intent(BlastList.this, BoreholesList.class);
        intent.putExtra("projectId", projectId);
        intent.putExtra("userId", userId);
        intent.putExtra("offline", String.valueOf(offlineSwich));
        intent.putExtra("blastInfo", blastInfo.toString());

        startActivity(intent);
    }

    /**
     * Builds a GET URL from the stored server address, the project id and the owner, and expects a
     * JSON array of blast objects back. The reply replaces resultArray, is sorted, is cached and
     * is shown.
     */
    protected void sendRequest(String projectId, String owner) {
        queue = Volley.newRequestQueue(this);
        String url = server_address + "/myserver/APIBlasts.php?p=listalljson&project=" + projectId + "&clave=YOUR_API_KEY&user=" + owner;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        // The switch becomes usable only once the fetch answers or fails, so offline
                        // mode cannot be entered before resultArray is filled.
                        mOnline.setClickable(true);
                        mProgressbar.setVisibility(View.GONE);
                        mRecyclerView.setVisibility(View.VISIBLE);
                        try {

                            // If the reply is not a JSON array, the catch below leaves resultArray
                            // and the adapter unchanged, although the progress bar is already
                            // hidden and the list made visible.
                            JSONArray Jarray = new JSONArray(s);

                            resultArray.clear();

                            for (int i = 0; i < Jarray.length(); i++){
                                resultArray.add(Jarray.getJSONObject(i));
                            }

                            // Sort blasts //
                            Collections.sort(resultArray, new Comparator<JSONObject>() {
                                private  static final String KEY_NAME = "Nu";
                                @Override
                                public int compare(JSONObject jsonObject, JSONObject jsonObject1) {
                                    // Starts empty so that an object missing "Nu" compares as ""
                                    // and sorts ahead of any non-empty value.
                                    String valueA = new String();
                                    String valueB = new String();
                                    try{
                                        valueA = (String) jsonObject.get(KEY_NAME);
                                        valueB = (String) jsonObject1.get(KEY_NAME);
                                    }catch (JSONException e){

                                    }
                                    return valueA.compareTo(valueB);
                                }
                            });

                            // Save in file, sorted, as onResume reloads it //
                            mFileManager.saveBlastList(new JSONArray(resultArray), userId, projectId);

                            JSONObject[] blast = resultArray.toArray(new JSONObject[resultArray.size()]);
                            mBlastAdapter.setData(blast);

                        }catch (JSONException e){
                            e.printStackTrace();
                        }


                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(final VolleyError error) {
                        // No data is replaced on error, so whatever onResume loaded from the cache
                        // stays in the adapter.
                        Log.d("Error", error.toString());
                        mOnline.setClickable(true);
                        mProgressbar.setVisibility(View.GONE);
                        mNoInternet.setVisibility(View.VISIBLE);
                    }
                }
        );
        // 10 s timeout with zero retries, so a slow server surfaces as an error on the first
        // attempt. The error listener then stops the progress bar, shows the no-internet text and
        // makes the switch clickable, so offline mode can be used.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(stringRequest);
    }

    @Override
    protected void onResume() {
        // onResume also runs right after onCreate, before the server replies. In online mode the
        // cached list from an earlier fetch is shown first and then replaced when the response
        // arrives.
        super.onResume();

        // Re-filters by file existence, so blasts whose files were added or removed since the last
        // filter show up or drop out.
        if(offlineSwich){
            updateBlasts();
        }else{
            String data = mFileManager.readBlastList(userId, projectId);
            if(data!=null){
                try {
                    JSONArray array = new JSONArray(data);
                    resultArray.clear();

                    for (int i = 0; i < array.length(); i++){
                        resultArray.add(array.getJSONObject(i));
                    }

                    JSONObject[] blast = resultArray.toArray(new JSONObject[resultArray.size()]);
                    mBlastAdapter.setData(blast);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Relies on item_select having been set by onCreateOptionsMenu.
        if(uploading){
            item_select.setEnabled(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queue != null) {
            // Stops the queue's dispatchers when the activity is destroyed. The queue is null if
            // no request was ever sent, which is the offline start.
            queue.stop();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Navigation is blocked during an upload; the snackbar shows the current progress value of
        // mUploadbar.
        if(uploading){
            Snackbar.make(findViewById(R.id.blastList_layout), String.format(getResources().getString(R.string.upload_in_progress), mUploadbar.getProgress()), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }else {
            finish();
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to each menu item so the switch, selection mode and updateBlasts can
        // toggle them later.
        getMenuInflater().inflate(R.menu.blast_info, menu);
        myMenu = menu;

        item_select = myMenu.findItem(R.id.action_select);
        item_done = myMenu.findItem(R.id.action_done);
        item_delete = myMenu.findItem(R.id.action_delete);
        item_save = myMenu.findItem(R.id.action_save);
        item_upload = myMenu.findItem(R.id.action_upload);

        // With no network at creation, selection stays disabled until the switch or updateBlasts
        // enables it.
        if(!MainActivity.online){
            item_select.setEnabled(false);
        }

        return true;
    }

    /**
     * Save is only visible while the switch is off, so each selected position is read as an index
     * into resultArray. requestAndSave is then called with that blast's ServerId. A failing
     * getString skips only that blast.
     */
    public void saveBlasts(){
        for (int i = 0; i < mBlastAdapter.selectedItems.size(); i++){
            // A fresh fileManager is created for every selected blast, replacing the one held in
            // the field.
            mFileManager = new fileManager(this);
            try {
                mFileManager.requestAndSave(resultArray.get(Integer.parseInt(mBlastAdapter.selectedItems.get(i))).getString("ServerId"), projectId, userId, userEmail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With exactly one blast selected, the notice names it. Any other count, including zero,
        // uses the multiple-blast notice with that count.
        if(mBlastAdapter.selectedItems.size() == 1){
            try {
                Snackbar.make(findViewById(R.id.blastList_layout), String.format(getResources().getString(R.string.save_blast_notice), resultArray.get(Integer.parseInt(mBlastAdapter.selectedItems.get(0))).getString("Name")), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Snackbar.make(findViewById(R.id.blastList_layout), String.format(getResources().getString(R.string.save_multiple_blast_notice), mBlastAdapter.selectedItems.size()), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Upload is only visible in offline mode, so selected positions index filteredResult, the list
     * shown at that time. Each blast's boreholes are uploaded by its ServerId.
     */
    public void uploadBlasts(){
        for (int i = 0; i < mBlastAdapter.selectedItems.size(); i++){
            try {
                mFileManager.uploadBoreholes(userId, projectId,filteredResult.get(Integer.parseInt(mBlastAdapter.selectedItems.get(i))).getString("ServerId"), userEmail);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the local file of each selected blast, indexed in filteredResult. The notice reads
     * the name before updateBlasts rebuilds filteredResult, which is why the refresh comes last.
     */
    public void deleteBlasts(){
        for (int i = 0; i < mBlastAdapter.selectedItems.size(); i++){
            try {
                mFileManager.deleteFile(filteredResult.get(Integer.parseInt(mBlastAdapter.selectedItems.get(i))).getString("ServerId"), projectId, userId);
            } catch (JSONException e) {e.printStackTrace();}
        }

        if(mBlastAdapter.selectedItems.size() == 1){
            try {
                Snackbar.make(findViewById(R.id.blastList_layout), String.format(getResources().getString(R.string.delete_blast_notice), filteredResult.get(Integer.parseInt(mBlastAdapter.selectedItems.get(0))).getString("Name")), Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Snackbar.make(findViewById(R.id.blastList_layout), String.format(getResources().getString(R.string.delete_multiple_blast_notice), mBlastAdapter.selectedItems.size()), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }

        // Re-filters after the files are gone, so deleted blasts leave the list. When none remain,
        // the no-offline-blasts message is shown.
        updateBlasts();
    }

    /**
     * First shows the full list, then rebuilds filteredResult from the blasts whose file exists
     * and shows that instead. It also switches between the list and the empty message and sets the
     * select action to match.
     */
    public void updateBlasts(){
        JSONObject[] blasts = resultArray.toArray(new JSONObject[resultArray.size()]);
        mBlastAdapter.setData(blasts);

        filteredResult.clear();

        for (int i = 0; i < resultArray.size(); i++){
            try {
                boolean bexists = mFileManager.fileExists(resultArray.get(i).getString("ServerId"), projectId, userId);
                if(bexists){
                    filteredResult.add(resultArray.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // No stored blasts means there is nothing to select, so selection is disabled along with
        // showing the message.
        if(filteredResult.size() == 0){
            mRecyclerView.setVisibility(View.GONE);
            mNoInternet.setVisibility(View.VISIBLE);
            mNoInternet.setText(getResources().getString(R.string.no_offline_blasts));
            item_select.setEnabled(false);
        }else{
            mRecyclerView.setVisibility(View.VISIBLE);
            mNoInternet.setVisibility(View.GONE);
            item_select.setEnabled(true);
        }

        JSONObject[] blast = filteredResult.toArray(new JSONObject[filteredResult.size()]);
        mBlastAdapter.setData(blast);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        // Enables the actions only when something is selected. Upload additionally needs a network
        // at this moment and a non-trial account.
        if(mBlastAdapter.selectedItems.isEmpty()){
            item_delete.setEnabled(false);
            item_save.setEnabled(false);
            item_upload.setEnabled(false);
        } else {
            item_delete.setEnabled(true);
            item_save.setEnabled(true);
            if(internetU.isNetworkAvailable() && !trial) {
                item_upload.setEnabled(true);
            } else{
                item_upload.setEnabled(false);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_select) {
            // Entering selection mode locks the switch, so the list, and with it the meaning of
            // the selected positions, cannot change until done, save, upload or delete ends it.
            mBlastAdapter.showCheckBoxes();
            mOnline.setClickable(false);
            mBlastAdapter.selectedItems.clear();
            item_select.setVisible(false);
            item_done.setVisible(true);

            if(!trial){
                item_upload.setEnabled(true);
            }
            item_delete.setEnabled(true);
            item_save.setEnabled(true);

            return true;

        }else if (id == R.id.action_done) {
            item_select.setVisible(true);
            item_done.setVisible(false);

            item_upload.setEnabled(false);
            item_delete.setEnabled(false);
            item_save.setEnabled(false);

            mOnline.setClickable(true);
            mBlastAdapter.hideCheckBoxes();
            mBlastAdapter.selectedItems.clear();

            return true;

        }else if (id == R.id.action_save) {
            item_done.setVisible(false);
            item_select.setVisible(true);

            item_upload.setEnabled(false);
            item_delete.setEnabled(false);
            item_save.setEnabled(false);

            // saveBlasts runs before the selection is cleared, because it reads the selected
            // positions.
            saveBlasts();

            mOnline.setClickable(true);
            mBlastAdapter.hideCheckBoxes();
            mBlastAdapter.selectedItems.clear();

            return true;

        }else if (id == R.id.action_upload){
            // Stays null if reading the blast name fails, and the dialog then has no message.
            String alert = null;
            if(mBlastAdapter.selectedItems.size() == 1){
                try {
                    alert = String.format(getResources().getString(R.string.upload_blast_confirmation), filteredResult.get(Integer.parseInt(mBlastAdapter.selectedItems.get(0))).getString("Name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                alert = String.format(getResources().getString(R.string.upload_multiple_blasts_confirmation), mBlastAdapter.selectedItems.size());
            }

            new AlertDialog.Builder(this)
                    .setTitle("Upload")
                    .setMessage(alert)

                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            item_done.setVisible(false);
                            item_select.setVisible(true);

                            item_upload.setEnabled(false);
                            item_delete.setEnabled(false);
                            item_save.setEnabled(false);

                            // uploadBlasts reads the selection, so the checkboxes and selection
                            // are cleared only after it returns.
                            uploadBlasts();

                            mOnline.setClickable(true);
                            item_done.setVisible(false);
                            item_select.setVisible(true);

                            item_upload.setEnabled(false);
                            item_delete.setEnabled(false);
                            item_save.setEnabled(false);

                            mBlastAdapter.hideCheckBoxes();
                            mBlastAdapter.selectedItems.clear();
                        }
                    })

                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        // Cancelling clears the selection and unlocks the switch without touching
                        // any file.
                        public void onClick(DialogInterface dialog, int which) {
                            mOnline.setClickable(true);
                            mBlastAdapter.hideCheckBoxes();
                            mBlastAdapter.selectedItems.clear();
                        }
                    })
                    .show();

            return true;

        }else if (id == R.id.action_delete){
            String alert = null;
            if(mBlastAdapter.selectedItems.size() == 1){
                try {
                    alert = String.format(getResources().getString(R.string.delete_blast_confirmation), filteredResult.get(Integer.parseInt(mBlastAdapter.selectedItems.get(0))).getString("Name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                alert = String.format(getResources().getString(R.string.delete_multiple_blasts_confirmation), mBlastAdapter.selectedItems.size());
            }

            new AlertDialog.Builder(this)
                    .setTitle("Delete")
                    .setMessage(alert)

                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            item_done.setVisible(false);
                            item_select.setVisible(true);

                            item_upload.setEnabled(false);
                            item_delete.setEnabled(false);
                            item_save.setEnabled(false);

                            // deleteBlasts reads the selection and refreshes the list, so clearing
                            // follows it.
                            deleteBlasts();

                            mOnline.setClickable(true);
                            item_done.setVisible(false);
                            item_select.setVisible(true);

                            item_upload.setEnabled(false);
                            item_delete.setEnabled(false);
                            item_save.setEnabled(false);

                            mBlastAdapter.hideCheckBoxes();
                            mBlastAdapter.selectedItems.clear();
                        }
                    })

                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            mOnline.setClickable(true);
                            mBlastAdapter.hideCheckBoxes();
                            mBlastAdapter.selectedItems.clear();
                        }
                    })
                    .show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Same rule as onSupportNavigateUp: the system back press cannot leave the screen while an
        // upload is running.
        if(uploading){
            Snackbar.make(findViewById(R.id.blastList_layout), String.format(getResources().getString(R.string.upload_in_progress), mUploadbar.getProgress()), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }else {
            super.onBackPressed();
        }
    }

}
