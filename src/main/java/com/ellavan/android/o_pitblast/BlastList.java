/*
 * Shows the blasts of one project, passed in as JSON through the launching intent, and lets the
 * user open, save, upload or delete them. On start it fetches the list with a Volley GET when the
 * network is up, sorts it and caches it through fileManager. Otherwise it shows the cached list,
 * and it reloads that cache on every resume while not in offline mode. The online switch toggles
 * the static offlineMode flag. In offline mode the shown list narrows to offlineBlasts, the blasts
 * that have a local file, and the visible menu actions change. Selections are adapter positions
 * kept as strings, so each action indexes whichever list is currently shown.
 */
package com.ellavan.android.o_pitblast;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.snackbar.Snackbar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.ellavan.android.o_pitblast.activities.MainActivity;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the adapter's click handler, so a tap on a row arrives at onClick with that row's
 * JSON.
 */
public class BlastList extends AppCompatActivity implements blastAdapter.blastAdapterOnClickHandler {

    private static final String TAG = "BlastList";
    //TextViews to set Project and Owner Info
    TextView titleView;
    TextView projectDateView;
    TextView ownerView;
    TextView noInternetView;
    ProgressBar loadingBar;
    ProgressBar uploadProgressBar;
    Switch onlineSwitch;
    //To store the blasts from server
    ArrayList<JSONObject> blasts = new ArrayList<>();
    /**
     * Last array parsed from the cached blast list, filled by onCreate and onResume.
     */
    JSONArray cachedBlasts;
    //To store JSON info
    String projectInfo;
    /**
     * Name of the SharedPreferences file that holds userId, email and trial.
     */
    String preferencesName = "vault"; //To get Preferences
    //User Info
    String email;
    /**
     * Owner email from the project JSON, sent to the server as the user query parameter.
     */
    String owner;
    //User Id
    public static String userId;
    //Project Id
    public static String projectId;
    //static to whether it must works on offline mode or not
    public static boolean offlineMode;
    //Connectivity checker, made in onCreate: it reads the preferences, which need the attached context
    internetUtils connectivity;
    //Trial?
    boolean trial;
    //RecyclerView to show the Blast List
    private RecyclerView recyclerView;
    //Adapter
    private blastAdapter adapter;
    //To store items for further use.
    ArrayList<JSONObject> offlineBlasts = new ArrayList<>();
    //Menu
    Menu menu;
    //Menu items
    MenuItem selectItem;
    /**
     * These item references are only set once onCreateOptionsMenu has run, and the switch listener
     * and refreshList both use them.
     */
    MenuItem doneItem;
    MenuItem uploadItem;
    MenuItem deleteItem;
    MenuItem saveItem;
    //Storage
    fileManager storage;
    //Progress when uploading blasts!
    boolean uploadInProgress;
    //Queue of the blast list request, stopped when the screen goes
    RequestQueue queue;

    //Method to load Blasts from the server
    protected void loadBlastsFromServer(final String project, final String user) {
        // Keeps the queue in a field so onDestroy can stop it. The queue stays null when the
        // activity starts without a network.
        queue = Volley.newRequestQueue(this);
        // Project and user are passed through Uri.encode, so spaces, commas or ampersands in them
        // cannot split the query string.
        String url = "http://server.minesite.example/APIBlasts.php?p=listalljson&project=" + Uri.encode(project) + "&clave=YOUR_API_KEY&user=" + Uri.encode(user);
        StringRequest request = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Unlocks the switch that onCreate made unclickable, so offline mode can
                        // only be chosen once the load has finished or failed.
                        onlineSwitch.setClickable(true);
                        loadingBar.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                        try {
                            // A response that is not a JSON array throws here. The exception is
                            // only printed, the list keeps its earlier contents, and the loading
                            // bar is already hidden.
                            JSONArray ja = new JSONArray(response);
                            // Clears first so a reload replaces the list instead of appending to
                            // it.
                            blasts.clear();
                            for (int i = 0; i < ja.length(); i++) {
                                JSONObject encampado = ja.getJSONObject(i);
                                blasts.add(encampado);
                            }
                            //Now we call the compare method to ensure the blasts appears in correct order.
                            Collections.sort(blasts, new Comparator() {
                                @Override
                                public int compare(Object lhs, Object rhs) {
                                    return compareByNumber((JSONObject) lhs, (JSONObject) rhs);
                                }

                                // Compares the string values under key Nu lexicographically, not
                                // numerically. For example "10" sorts before "9" because '1' <
                                // '9'. A blast without the key keeps the empty string and sorts
                                // first.
                                public int compareByNumber(JSONObject lhs, JSONObject rhs) {
                                    String lhsNumber = new String();
                                    String rhsNumber = new String();
                                    try {
                                        lhsNumber = (String) lhs.get("Nu");
                                        rhsNumber = (String) rhs.get("Nu");
                                    } catch (JSONException e) {
                                    }
                                    return lhsNumber.compareTo(rhsNumber);
                                }
                            });
                            //Saved sorted, as onResume reloads it.
                            storage.saveBlastList(new JSONArray(blasts), userId, project);
                            // The adapter takes an array, so the sorted list is copied into one.
                            JSONObject[] blastsArray = blasts.toArray(new JSONObject[blasts.size()]);
                            adapter.setData(blastsArray);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                //No list from the server: offline mode stays open.
                onlineSwitch.setClickable(true);
                // On failure the list view is left as it was and only the message view is shown,
                // keeping whatever onResume loaded from the cache.
                loadingBar.setVisibility(View.GONE);
                noInternetView.setVisibility(View.VISIBLE);
            }
        });
        // Volley runs the request off the main thread and delivers both callbacks on the main
        // thread, so they may touch views.
        queue.add(request);
    }

    /**
     * Passes everything BoreholesList needs as string extras. offlineMode becomes "true" or
     * "false", and the blast goes as its JSON text.
     */
    @Override
    public void onClick(JSONObject blast) {
        //Intent with Borehole Activity
        Intent intent = new Intent(this, BoreholesList.class);
        //Getting the communication channel
        intent.putExtra("projectId", projectId);
        intent.putExtra("userId", userId);
        intent.putExtra("offline", String.valueOf(offlineMode));
        intent.putExtra("blastInfo", blast.toString());
        startActivity(intent);
    }

    /**
     * Returns true in both branches, so the toolbar's up press counts as handled even when it is
     * blocked during an upload.
     */
    @Override
    public boolean onSupportNavigateUp() {
        if (uploadInProgress) {
            Snackbar.make(findViewById(R.id.blastList_layout), "There is an Upload in Progress. (" + uploadProgressBar.getProgress() + "%). Please Wait.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            finish();
        }
        return true;
    }

    /**
     * Indexes blasts, not offlineBlasts. Save is only visible while the switch is off, when the
     * adapter shows the full list, so the stored positions refer to blasts.
     */
    public void saveSelected() {
        for (int i = 0; i < adapter.selectedItems.size(); i++) {
            // Creates a fresh fileManager for each selected blast and overwrites the shared
            // storage field with it.
            storage = new fileManager(this);
            try {
                storage.requestAndSave(blasts.get(Integer.parseInt(adapter.selectedItems.get(i))).getString("ServerId"), projectId, userId, email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //And now... Advertisement!
        if (adapter.selectedItems.size() == 1) {
            try {
                Snackbar.make(findViewById(R.id.blastList_layout), "Blast \"" + blasts.get(Integer.parseInt(adapter.selectedItems.get(0))).getString("Name") + "\" saved.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Snackbar.make(findViewById(R.id.blastList_layout), "" + adapter.selectedItems.size() + " blasts saved.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    /**
     * Indexes offlineBlasts, since upload is only visible in offline mode. A blast whose ServerId
     * cannot be read is skipped, and the rest are still uploaded.
     */
    public void uploadSelected() {
        for (int i = 0; i < adapter.selectedItems.size(); i++) {
            try {
                storage.uploadBoreholes(userId, projectId, offlineBlasts.get(Integer.parseInt(adapter.selectedItems.get(i))).getString("ServerId"), email);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes the local file of each selected offline blast, found by its ServerId.
     */
    public void deleteSelected() {
        for (int i = 0; i < adapter.selectedItems.size(); i++) {
            try {
                storage.deleteFile(offlineBlasts.get(Integer.parseInt(adapter.selectedItems.get(i))).getString("ServerId"), projectId, userId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        //Advertisement time
        if (adapter.selectedItems.size() == 1) {
            try {
                Snackbar.make(findViewById(R.id.blastList_layout), "Blast \"" + offlineBlasts.get(Integer.parseInt(adapter.selectedItems.get(0))).getString("Name") + "\" deleted.", Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Snackbar.make(findViewById(R.id.blastList_layout), "" + adapter.selectedItems.size() + " blasts deleted.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
        // Rebuilding the list re-runs fileExists, so the blasts just deleted drop out of the
        // offline view.
        refreshList();
    }

    /**
     * Rebuilds offlineBlasts as the blasts that have a local file, keeping the order of blasts. It
     * is called when offline mode is switched on, after a delete, and from onResume in offline
     * mode. The full list set first is replaced by the subset at the end.
     */
    public void refreshList() {
        JSONObject[] blastsArray = blasts.toArray(new JSONObject[blasts.size()]);
        adapter.setData(blastsArray);

        offlineBlasts.clear();

        for (int i = 0; i < blasts.size(); i++) {
            try {
                // A blast without a ServerId throws here and is left out of the offline list.
                if (storage.fileExists(blasts.get(i).getString("ServerId"), projectId, userId)) {
                    offlineBlasts.add(blasts.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // With no saved blasts, the message view replaces the list and Select is disabled, so
        // nothing can be selected.
        if (offlineBlasts.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            noInternetView.setVisibility(View.VISIBLE);
            noInternetView.setText("You don't have any offline blast for this project.");
            selectItem.setEnabled(false);
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            noInternetView.setVisibility(View.GONE);
            selectItem.setEnabled(true);
        }
        //then do the work
        JSONObject[] blastsArray2 = offlineBlasts.toArray(new JSONObject[offlineBlasts.size()]);
        adapter.setData(blastsArray2);
    }

    /**
     * Blocks the system back press, like the up button, while uploadInProgress is set, and shows
     * the upload bar's progress instead.
     */
    @Override
    public void onBackPressed() {
        if (uploadInProgress) {
            Snackbar.make(findViewById(R.id.blastList_layout), "There is an Upload in Progress. (" + uploadProgressBar.getProgress() + "%). Please Wait.", Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Reads the project from the intent, sets up the list, and then loads blasts from the server
     * or from the local cache depending on connectivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blast_list);
        connectivity = new internetUtils(this);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // offlineMode is static and outlives an earlier instance of this screen, so each new one
        // starts in online mode.
        offlineMode = false;
        titleView = (TextView) findViewById(R.id.tv_projectTitle);
        projectDateView = (TextView) findViewById(R.id.tv_projectDate);
        ownerView = (TextView) findViewById(R.id.tv_ownerEmail);
        noInternetView = (TextView) findViewById(R.id.notInternet);
        onlineSwitch = (Switch) findViewById(R.id.online_switch);
        // The switch stays locked until the server load ends. The offline branch below unlocks it
        // at once.
        onlineSwitch.setClickable(false);
        loadingBar = (ProgressBar) findViewById(R.id.blast_progressBar);
        uploadProgressBar = (ProgressBar) findViewById(R.id.blast_upload_progressbar);

        SharedPreferences sharedPreferences = getSharedPreferences(preferencesName, 0);
        // userId falls back to "0" and email to null when the preferences lack them.
        userId = sharedPreferences.getString("userId", "0");
        email = sharedPreferences.getString("email", null);
        trial = sharedPreferences.getBoolean("trial", false);

        //Receive the intent
        Intent intent = getIntent();
        if (intent != null) {
            if (intent.hasExtra("projectInfo")) {
                projectInfo = intent.getStringExtra("projectInfo");
                try {
                    //We will add the information read to the fields on screen, specifically to Project Name, Project ID, Project Date and Owner Name.
                    JSONObject theProject = new JSONObject(projectInfo);
                    titleView.setText(theProject.getString("Name"));
                    projectId = theProject.getString("ServerId");
                    // Only the text before the first comma is shown, so "A,B" displays "A". A
                    // value without a comma is shown whole.
                    String[] parts = (theProject.getString("CreationData")).split(",");
                    projectDateView.setText(parts[0]);
                    owner = theProject.getString("Owner");
                    ownerView.setText("Owner: " + owner);
                    setTitle("Blasts");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        //Procedure to start the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recyclerview_blast);
        //Creamos el LayoutManager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setHasFixedSize(true);
        //Creando el Adapter
        adapter = new blastAdapter(this, this);
        // Storage must exist before either load branch, because the offline branch and onResume
        // both read the cached list through it.
        storage = new fileManager(this);
        //Finalmente definimos el adapter al RecyclerView
        recyclerView.setAdapter(adapter);
        //Ahora debemos hacer la carga de datos (sea Offline o no...). Conditions here
        if (connectivity.isNetworkAvailable()) {
            MainActivity.online = true;
            loadingBar.setVisibility(View.VISIBLE);
            // The owner from the project JSON is sent as the user, not the userId from
            // preferences.
            loadBlastsFromServer(projectId, owner);
        } else {
            MainActivity.online = false;
            onlineSwitch.setClickable(true);
            // Without a network the list stays hidden until the switch is turned on, even though
            // blasts is filled from the cache below.
            recyclerView.setVisibility(View.GONE);
            noInternetView.setVisibility(View.VISIBLE);

            // readBlastList gives null when nothing was cached, and then blasts stays empty.
            String contents = storage.readBlastList(userId, projectId);

            if (contents != null) {
                try {
                    cachedBlasts = new JSONArray(contents);

                    blasts.clear();
                    for (int i = 0; i < cachedBlasts.length(); i++) {
                        JSONObject blast = cachedBlasts.getJSONObject(i);
                        blasts.add(blast);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // Switching on shows only locally stored blasts, with Delete and Upload visible. Switching
        // off restores the full list, with Save visible.
        onlineSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    offlineMode = true;
                    refreshList();
                    saveItem.setVisible(false);
                    deleteItem.setVisible(true);
                    uploadItem.setVisible(true);
                    // Trial users never get Upload enabled when entering offline mode.
                    if (trial) {
                        uploadItem.setEnabled(false);
                    }
                } else {
                    offlineMode = false;
                    // Uses the connectivity found in onCreate, so a network that appears later is
                    // not noticed here.
                    if (!MainActivity.online) {
                        recyclerView.setVisibility(View.GONE);
                        noInternetView.setVisibility(View.VISIBLE);
                        noInternetView.setText("You are not connected to the Internet. Please use Offline Mode.");
                        selectItem.setEnabled(false);
                    } else {
                        recyclerView.setVisibility(View.VISIBLE);
                        noInternetView.setVisibility(View.GONE);
                        selectItem.setEnabled(true);
                    }
                    saveItem.setVisible(true);
                    deleteItem.setVisible(false);
                    uploadItem.setVisible(false);
                    JSONObject[] blastsArray = blasts.toArray(new JSONObject[blasts.size()]);
                    adapter.setData(blastsArray);
                }
            }
        });
    }

    //Menu Creation
    @Override
    public boolean onCreateOptionsMenu (Menu menu){
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.blast_info, menu);
        // Keeps references to the items, because the switch listener, refreshList and onResume
        // change their visibility and enabled state directly.
        this.menu = menu;
        selectItem = this.menu.findItem(R.id.action_select);
        doneItem = this.menu.findItem(R.id.action_done);
        deleteItem = this.menu.findItem(R.id.action_delete);
        saveItem = this.menu.findItem(R.id.action_save);
        uploadItem = this.menu.findItem(R.id.action_upload);

        //unless we are online, we disable the Select menu item.
        if (!MainActivity.online) {
            // Offline at start, Select stays disabled until the switch listener or refreshList
            // enables it.
            selectItem.setEnabled(false);
        }
        return true;
    }

    /**
     * Re-evaluates the actions each time the menu opens. With no selection nothing can be acted
     * on. Upload also needs a live network check and a non-trial account.
     */
    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        if (adapter.selectedItems.isEmpty()) {
            deleteItem.setEnabled(false);
            saveItem.setEnabled(false);
            uploadItem.setEnabled(false);
        } else {
            deleteItem.setEnabled(true);
            saveItem.setEnabled(true);
            if (connectivity.isNetworkAvailable() && (!trial)) {
                uploadItem.setEnabled(true);
            } else {
                uploadItem.setEnabled(false);
            }
        }
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //Manejamos los casos de cada ítem
        if (id == R.id.action_select) {
            // Locks the switch while checkboxes are shown, because the stored positions only match
            // the list that is currently displayed.
            adapter.showCheckBoxes();
            onlineSwitch.setClickable(false);
            adapter.selectedItems.clear();
            selectItem.setVisible(false);
            doneItem.setVisible(true);
            if (!trial) {
                uploadItem.setEnabled(true);
            }
            deleteItem.setEnabled(true);
            saveItem.setEnabled(true);
            return true;
        }
        // Leaves selection mode without acting and unlocks the switch.
        if (id == R.id.action_done) {
            selectItem.setVisible(true);
            doneItem.setVisible(false);
            uploadItem.setEnabled(false);
            deleteItem.setEnabled(false);
            saveItem.setEnabled(false);
            onlineSwitch.setClickable(true);
            adapter.hideCheckBoxes();
            adapter.selectedItems.clear();
            return true;
        }
        // saveSelected runs before selectedItems is cleared, because it reads the positions from
        // that list.
        if (id == R.id.action_save) {
            doneItem.setVisible(false);
            selectItem.setVisible(true);
            uploadItem.setEnabled(false);
            deleteItem.setEnabled(false);
            saveItem.setEnabled(false);
            saveSelected();
            onlineSwitch.setClickable(true);
            adapter.hideCheckBoxes();
            adapter.selectedItems.clear();
            return true;
        }
        // The upload is confirmed first. The message names the blast for one selection and gives
        // the count for any other.
        if (id == R.id.action_upload) {
            String message = null;
            if (adapter.selectedItems.size() == 1) {
                try {
                    message = "Do you want to upload \"" + offlineBlasts.get(Integer.parseInt(adapter.selectedItems.get(0))).getString("Name") + "\"?";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                message = "Do you want to upload " + (adapter.selectedItems.size()) + " blasts?";
            }
            new AlertDialog.Builder(this).setTitle("Upload").setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            doneItem.setVisible(false);
                            selectItem.setVisible(true);
                            uploadItem.setEnabled(false);
                            deleteItem.setEnabled(false);
                            saveItem.setEnabled(false);
                            // Uploads before the selection is cleared, for the same reason as in
                            // save.
                            uploadSelected();
                            onlineSwitch.setClickable(true);
                            doneItem.setVisible(false);
                            selectItem.setVisible(true);
                            uploadItem.setEnabled(false);
                            deleteItem.setEnabled(false);
                            saveItem.setEnabled(false);
                            adapter.hideCheckBoxes();
                            adapter.selectedItems.clear();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling drops the selection and unlocks the switch without
                            // uploading.
                            onlineSwitch.setClickable(true);
                            adapter.hideCheckBoxes();
                            adapter.selectedItems.clear();
                        }
                    })
                    .show();
            return true;
        }

        // Delete follows the same confirm, act and clear sequence as upload, reading names from
        // offlineBlasts.
        if (id == R.id.action_delete) {
            String message = null;
            if (adapter.selectedItems.size() == 1) {
                try {
                    message = "Do you really want to delete \"" + offlineBlasts.get(Integer.parseInt(adapter.selectedItems.get(0))).getString("Name") + "\"?";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                message = "Do you really want to delete " + (adapter.selectedItems.size()) + " blasts?";
            }
            new AlertDialog.Builder(this).setTitle("Delete").setMessage(message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            doneItem.setVisible(false);
                            selectItem.setVisible(true);
                            uploadItem.setEnabled(false);
                            deleteItem.setEnabled(false);
                            saveItem.setEnabled(false);
                            // deleteSelected reads selectedItems and calls refreshList, so it must
                            // run before the selection is cleared.
                            deleteSelected();
                            onlineSwitch.setClickable(true);
                            doneItem.setVisible(false);
                            selectItem.setVisible(true);
                            uploadItem.setEnabled(false);
                            deleteItem.setEnabled(false);
                            saveItem.setEnabled(false);
                            adapter.hideCheckBoxes();
                            adapter.selectedItems.clear();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Cancelling drops the selection and unlocks the switch without
                            // deleting.
                            onlineSwitch.setClickable(true);
                            adapter.hideCheckBoxes();
                            adapter.selectedItems.clear();
                        }
                    })
                    .show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate and whenever the user comes back from BoreholesList, so the list
     * reflects files saved or deleted meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (offlineMode) {
            refreshList();
        } else {
            // Online mode shows the cached list, which the server response overwrites with sorted
            // data. Before the first response arrives, this shows whatever an earlier session
            // cached.
            String contents = storage.readBlastList(userId, projectId);

            if (contents != null) {

                try {
                    cachedBlasts = new JSONArray(contents);

                    blasts.clear();
                    for (int i = 0; i < cachedBlasts.length(); i++) {
                        JSONObject blast = cachedBlasts.getJSONObject(i);
                        blasts.add(blast);
                    }
                    JSONObject[] blastsArray = blasts.toArray(new JSONObject[blasts.size()]);
                    adapter.setData(blastsArray);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // While an upload runs, Select stays disabled so no new selection starts.
        if (uploadInProgress) {
            selectItem.setEnabled(false);
        }
    }

    /**
     * Stops the queue so a pending blast request cannot call back into views of a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The queue is null when the screen started offline, since loadBlastsFromServer was never
        // called.
        if (queue != null) {
            queue.stop();
        }
    }
}
