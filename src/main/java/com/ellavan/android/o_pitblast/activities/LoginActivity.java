/*
 * Signs a user in. The sign-in button sends the typed email and password, and the trial button
 * sends a fixed demo account; both go through sendRequest as form fields of a POST. The JSON reply
 * must carry a non-empty "email" and a "data_final" end date that isValid accepts. When it does,
 * the account details are stored in the "vault" shared preferences and MainActivity replaces this
 * screen. Each failure branch shows the buttons again, hides the progress view and reports the
 * cause in a Snackbar.
 */
package com.ellavan.android.o_pitblast.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.snackbar.Snackbar;
import com.ellavan.android.o_pitblast.R;
import com.ellavan.android.o_pitblast.internetUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A login screen that offers login via email/password.
 */
public class LoginActivity extends AppCompatActivity{

    private static final String TAG = "LoginActivity";

    // Current Activity variables
    private LinearLayout buttonLayout;

    // UI references.
    private EditText email;
    private EditText password;
    private View mProgressView;
    private Button goButton;
    private Button trialButton;
    SharedPreferences.Editor editor;
    /**
     * Name of the private preferences file that receives the signed-in account's details.
     */
    String MY_PREFS_NAME = "vault";
    TextView mLegal;
    /**
     * Created on the first request, reused by later attempts and stopped in onDestroy.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        new internetUtils(this);

        mProgressView = findViewById(R.id.login_progress);
        email = findViewById(R.id.email_address); // email input
        password = findViewById(R.id.password); // password input
        goButton = findViewById(R.id.email_sign_in_button); // Login button
        trialButton = findViewById(R.id.trial_login); // Trial Button
        mLegal = findViewById(R.id.tv_legalStuff);
        buttonLayout = findViewById(R.id.ll_button);


        String copyright = String.format(getResources().getString(R.string.copyright), String.valueOf(Calendar.getInstance().get(Calendar.YEAR)));
        mLegal.setText(copyright);
        getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE);
        // Login button onClick listener
        goButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the buttons while the request runs prevents a second tap from starting
                // another login; every response path shows them again.
                buttonLayout.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);

                sendRequest(email.getText().toString(), password.getText().toString(), false);
            }
        });

        // Trial button onClick listener
        trialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same flow as the sign-in button, but with trial set so the stored "trial" flag
                // is true.
                buttonLayout.setVisibility(View.GONE);
                mProgressView.setVisibility(View.VISIBLE);
                // Trial login with the demo account
                sendRequest("demo@vendor.example", "<demo-password>", true);

            }
        });
    }

    /**
     * Accepts a dd/MM/yyyy end date that is after now or falls on today. The same-day check is
     * needed because the parsed date is midnight, which is already before now for the rest of that
     * day. An empty or unparsable string returns false.
     */
    boolean isValid(String dueDate) {
        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
        boolean inputString1 = false;
        try {
            Date date1 = myFormat.parse(dueDate);
            if (date1.after(new Date()) || myFormat.format(new Date()).equals(myFormat.format(date1))) {
                inputString1 = true;
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }
        return inputString1;
    }

    /**
     * Login procedure is managed in this function by sending a request to the server with obtained
     * user email and password. Then it receives a json object with account details or a json
     * object with error message.
     */
    protected void sendRequest(final String userEmail, final String pw, final boolean trial) {
        //HTTP request
        // Instantiate the RequestQueue.
        if (queue == null) {
            // Lazily created so repeated taps share one queue instead of starting new dispatch
            // threads each time.
            queue = Volley.newRequestQueue(this);
        }
        // Request a string response from the provided URL. The credentials go in the POST body.
        String url = "https://vendor.example/myserver/APIUsuarios.php?p=getjson";

        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        JSONObject userData;
                        try {
                            userData = new JSONObject(response);
                            // getString throws when "email" is absent, which reaches the
                            // invalid-credentials message just as an empty value does.
                            String email = userData.getString("email");
                            // If the returned object contains some data, we want to continue, otherwise there was an error
                            if (!email.isEmpty()) {
                                // Check against end of license date
                                if (isValid(userData.optString("data_final", ""))) {
                                    // Using App having Shared Prefs in Private Mode
                                    editor = getSharedPreferences(MY_PREFS_NAME, MODE_PRIVATE).edit();
                                    // Removes local_ip when the reply has no server address, so a
                                    // value saved for an earlier account does not linger.
                                    if (!userData.getString("serverAddress").equals("")) {
                                        // Store the server address on Shared Prefs
                                        editor.putString("local_ip", userData.getString("serverAddress"));
                                    } else {
                                        editor.remove("local_ip");
                                    }
                                    // The "email" preference takes the reply's "login" field. Any
                                    // of these getString calls throws when its key is missing,
                                    // which jumps to the invalid-credentials message before apply
                                    // runs.
                                    editor.putString("email", userData.getString("login"));
                                    editor.putString("end_date", userData.getString("data_final"));
                                    editor.putString("name", userData.getString("name"));
                                    editor.putString("company", userData.getString("company"));
                                    editor.putString("userId", userData.getString("id"));
                                    if (trial) {
                                        editor.putBoolean("trial", true);
                                    } else {
                                        editor.putBoolean("trial", false);
                                    }
                                    // apply writes in the background, while this process's
                                    // preference reads see the new values at once.
                                    editor.apply();
                                    // End the current Activity and send this user to the main activity
                                    Context context = LoginActivity.this;
                                    Class destinationActivity = MainActivity.class;
                                    Intent startChildActivityIntent = new Intent(context, destinationActivity);
                                    startActivity(startChildActivityIntent);
                                    // Finishing removes the login screen, so Back from
                                    // MainActivity does not return here.
                                    finish();
                                } else {
                                    // User's license was out of date, let's inform them
                                    buttonLayout.setVisibility(View.VISIBLE);
                                    mProgressView.setVisibility(View.GONE);
                                    Snackbar.make(findViewById(R.id.loginActivity), R.string.license_not_valid, Snackbar.LENGTH_LONG)
                                            .setAction("Action", null).show();
                                }
                            } else {
                                // No account came back: the credentials were refused
                                throw new JSONException("empty email");
                            }
                        } catch (JSONException e) {
                            // Reached both for malformed or incomplete replies and for the
                            // deliberate empty-email throw above.
                            e.printStackTrace();
                            buttonLayout.setVisibility(View.VISIBLE);
                            mProgressView.setVisibility(View.GONE);
                            Snackbar.make(findViewById(R.id.loginActivity), R.string.invalid_credentials, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        }
                    }
                }, new Response.ErrorListener() {
            // Volley routes network failures and HTTP error statuses here instead of to
            // onResponse.
            @Override
            public void onErrorResponse(VolleyError error) {
                buttonLayout.setVisibility(View.VISIBLE);
                mProgressView.setVisibility(View.GONE);
                Snackbar.make(findViewById(R.id.loginActivity), R.string.internet_connection, Snackbar.LENGTH_LONG)
                        .setAction("Action", null).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("login", userEmail);
                params.put("password", pw);
                return params;
            }
        };
        // Add the request to the RequestQueue.
        queue.add(stringRequest);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatch threads when the screen is torn down; the queue is null if no
        // login was attempted.
        if (queue != null) {
            queue.stop();
        }
    }
}
