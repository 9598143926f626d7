/*
 * Handles Firebase instance-ID token refreshes: when the platform reports a new token,
 * onTokenRefresh fetches it, writes it to the debug log and passes it to sendRegistrationToServer.
 */
package com.ellavan.android.o_pitblast;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseIDService extends FirebaseInstanceIdService{

    private static final String TAG = "FirebaseIDService";

    @Override
    public void onTokenRefresh() {

        String refreshToken = FirebaseInstanceId.getInstance().getToken();

        Log.d(TAG, "Refreshed token: " + refreshToken);

        sendRegistrationToServer(refreshToken);
    }

    private void sendRegistrationToServer(String token){

    }
}
