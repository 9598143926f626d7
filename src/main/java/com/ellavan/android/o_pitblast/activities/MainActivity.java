/*
 * Loads and shows the signed-in user's project list, and opens a project's blast list when a row
 * is tapped. onCreate reads the user id, e-mail and server address from the "vault" preferences,
 * connects a RecyclerView to a projectAdapter and checks the network once. When online, it
 * requests the list with Volley and starts the problem and explosive fetches through
 * internetUtils. Otherwise it reads the list that fileManager cached under the user id. The server
 * reply and the cache both pass through showProjects, which turns JSON array text into adapter
 * data. A good reply is cached before it is shown, and a failed request falls back to the cache.
 */
package com.ellavan.android.o_pitblast.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.ellavan.android.o_pitblast.R;
import com.ellavan.android.o_pitblast.fileManager;
import com.ellavan.android.o_pitblast.internetUtils;
import com.ellavan.android.o_pitblast.projectAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The project list, shown after login: from the server when online (and cached), else from the cache.
 */
public class MainActivity extends AppCompatActivity implements projectAdapter.projectAdapterOnClickHandler {

    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Public and static so other classes can read the network check made in onCreate; it is set
     * again each time this activity is created.
     */
    public static boolean online;

    String MY_PREFS_NAME = "vault";

    private projectAdapter mProjectAdapter;
    private ProgressBar mProgressbar;
    private fileManager mFileManager;

    String userId;
    String userEmail;
    String server_address;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        internetUtils internetU = new internetUtils(this);
        mFileManager = new fileManager(this);

        SharedPreferences prefs = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // With no stored id, the cache key is "0". The e-mail defaults to null, and string
        // concatenation then puts the text "null" into the request URL.
        userId = prefs.getString("userId", "0");
        userEmail = prefs.getString("email", null);
        server_address = prefs.getString("local_ip", "http://server.example");

        mProgressbar = (ProgressBar) findViewById(R.id.project_progressBar);
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recyclerview_project);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mProjectAdapter = new projectAdapter(this);
        mRecyclerView.setAdapter(mProjectAdapter);

        online = internetU.isNetworkAvailable();
        if (online) {
            mProgressbar.setVisibility(View.VISIBLE);
            sendRequest();
            internetU.getProblems("stemming", userEmail);
            internetU.getProblems("redrill", userEmail);
            internetU.getProblems("deleted", userEmail);
            internetU.getProblems("charge", userEmail);
            internetU.getCloudExplosives(userEmail);
        } else {
            showProjects(mFileManager.readProjectList(userId));
        }
    }

    /**
     * Copies the array elements into a JSONObject array in their order before handing it to the
     * adapter. Text that is not a JSON array, or null text, ends in the catch: the adapter keeps
     * its previous data and the error is only printed.
     */
    void showProjects(String data) {
        try {
            JSONArray jArray = new JSONArray(data);
            JSONObject[] projects = new JSONObject[jArray.length()];
            for (int i = 0; i < jArray.length(); i++) {
                projects[i] = jArray.getJSONObject(i);
            }
            mProjectAdapter.setData(projects, userEmail);
        } catch (JSONException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    protected void sendRequest() {
        RequestQueue queue = Volley.newRequestQueue(this);
        // The server part comes from the "local_ip" preference, so changing that preference
        // changes where every request of this screen goes.
        String url = server_address + "/myserver/APIProjects.php?p=listalljson&clave=YOUR_API_KEY&user=" + userEmail;

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String s) {
                        mProgressbar.setVisibility(View.GONE);
                        try {
                            // The reply is cached before it is shown, so a later offline start
                            // sees it. If the reply is not a JSON array, nothing is cached, and
                            // showProjects then fails on the same text and leaves the list
                            // unchanged.
                            mFileManager.saveProjectList(new JSONArray(s), userId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        showProjects(s);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, error.toString());
                        mProgressbar.setVisibility(View.GONE);
                        // On any Volley error, such as a timeout or an HTTP failure, the cached
                        // list is shown instead, the same as in the offline branch of onCreate.
                        showProjects(mFileManager.readProjectList(userId));
                    }
                });
        queue.add(stringRequest);
    }

    @Override
    public void onClick(JSONObject project) {
        // The tapped project is passed as JSON text under "projectInfo", so the next screen
        // receives a string rather than the object.
        Intent intent = new Intent(MainActivity.this, BlastList.class);
        intent.putExtra("projectInfo", project.toString());
        startActivity(intent);
    }
}
