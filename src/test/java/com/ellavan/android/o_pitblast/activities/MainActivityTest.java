/*
 * Robolectric tests for the project list screen, run with a signed-in user and StandInServer.
 * startOnline builds the screen and waits until the server's project North Quarry 2024 is shown.
 * The tests check that an online start caches the problem and explosive catalogues in the vault
 * preferences. They also check that a later start without a network still shows the project from
 * what was stored, and that tapping a project starts BlastList with that project's JSON.
 */
package com.ellavan.android.o_pitblast.activities;

import static com.ellavan.android.o_pitblast.TestSupport.screenText;
import static com.ellavan.android.o_pitblast.TestSupport.server;
import static com.ellavan.android.o_pitblast.TestSupport.signIn;
import static com.ellavan.android.o_pitblast.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void signedIn() {
        server();
        signIn(RuntimeEnvironment.getApplication(), false);
    }

    private MainActivity startOnline() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The list fills asynchronously from the server, so the test polls for the project name.
        waitFor(() -> screenText(activity).contains("North Quarry 2024"));
        return activity;
    }

    @Test
    public void onlineShowsTheServersProjectsAndFetchesTheCatalogues() {
        MainActivity activity = startOnline();
        assertTrue(MainActivity.online);
        SharedPreferences vault = activity.getSharedPreferences("vault", Context.MODE_PRIVATE);
        // The five catalogues arrive asynchronously, so the test waits for every key before
        // reading any of them.
        waitFor(() -> vault.contains("stemming_problems") && vault.contains("redrill_problems")
                && vault.contains("deleted_problems") && vault.contains("charge_problems") && vault.contains("cloud_explosives"));
        for (String problem : new String[] {"stemming", "redrill", "deleted", "charge"}) {
            // StandInServer's problems call answers only entries whose class equals the posted
            // class, so each cached list naming its own class shows it was fetched with that
            // class.
            assertTrue(vault.getString(problem + "_problems", "").contains("\"class\":\"" + problem + "\""));
        }
        // This only checks that the explosives text holds a Name key somewhere.
        assertTrue(vault.getString("cloud_explosives", "").contains("Name"));
    }

    @Test
    public void offlineShowsTheCachedList() {
        // The first start runs online and leaves the project list stored for the offline start
        // below.
        startOnline();
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the next screen starts with MainActivity.online false and has to
        // take its list from the stored copy.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(!MainActivity.online && screenText(activity).contains("North Quarry 2024"));
    }

    @Test
    public void tapOpensTheProjectsBlasts() throws Exception {
        MainActivity activity = startOnline();
        RecyclerView list = activity.findViewById(R.id.recyclerview_project);
        // The first child is the first project row; the click starts BlastList, which is read from
        // the shadow without running it.
        list.getChildAt(0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BlastList.class.getName(), started.getComponent().getClassName());
        // projectInfo carries the project as a JSON string, and 101 is the server id expected for
        // the first project row.
        assertEquals("101", new JSONObject(started.getStringExtra("projectInfo")).getString("ServerId"));
    }
}
