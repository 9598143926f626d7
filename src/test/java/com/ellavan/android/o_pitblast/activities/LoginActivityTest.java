/*
 * Robolectric tests for the login screen against StandInServer, whose login answer never grants a
 * licence. signIn types an email and password and taps the sign-in button. It and the trial test
 * then wait in waitForMessage until ll_button is visible again, assert that no other screen was
 * started and return the screen text. A wrong password, or an account answer with an empty email,
 * shows invalid_credentials. The right password and the trial login both reach the licence check
 * and show license_not_valid.
 */
package com.ellavan.android.o_pitblast.activities;

import static com.ellavan.android.o_pitblast.TestSupport.screenText;
import static com.ellavan.android.o_pitblast.TestSupport.server;
import static com.ellavan.android.o_pitblast.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;

import com.ellavan.android.o_pitblast.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    LoginActivity activity;

    @Before
    public void start() {
        // Called only so the server is there; the returned instance is not needed in this test.
        server();
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private String signIn(String email, String password) {
        ((EditText) activity.findViewById(R.id.email_address)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.email_sign_in_button).performClick();
        return waitForMessage();
    }

    private String waitForMessage() {
        // ll_button turning visible is the sign the test waits for that the attempt has finished.
        waitFor(() -> activity.findViewById(R.id.ll_button).getVisibility() == View.VISIBLE);
        // No screen is started on any of these paths, so each test ends on the login screen with
        // its message.
        assertNull(shadowOf(activity).getNextStartedActivity());
        return screenText(activity);
    }

    @Test
    public void wrongPasswordIsRefused() {
        String shown = signIn("surveyor@vendor.example", "wrong");
        assertEquals(true, shown.contains(activity.getString(R.string.invalid_credentials)));
    }

    @Test
    public void rightPasswordMeetsTheLicenceCheck() {
        // With this login and password StandInServer returns the account with an end date already
        // past, so the app stops at the licence check.
        String shown = signIn("surveyor@vendor.example", "stand-in-pass");
        assertEquals(true, shown.contains(activity.getString(R.string.license_not_valid)));
    }

    @Test
    public void anAnswerWithAnEmptyEmailIsRefused() {
        // The field is the server's live data, so blanking the first user's email changes the
        // account that this test's login answer copies, and the app then refuses it as invalid
        // credentials.
        JsonObject data = ReflectionHelpers.getField(server(), "data");
        data.getAsJsonArray("users").get(0).getAsJsonObject().addProperty("email", "");
        String shown = signIn("surveyor@vendor.example", "stand-in-pass");
        assertEquals(true, shown.contains(activity.getString(R.string.invalid_credentials)));
    }

    @Test
    public void trialMeetsTheLicenceCheck() {
        // No credentials are typed; the trial path still ends at the same licence message.
        activity.findViewById(R.id.trial_login).performClick();
        assertEquals(true, waitForMessage().contains(activity.getString(R.string.license_not_valid)));
    }
}
