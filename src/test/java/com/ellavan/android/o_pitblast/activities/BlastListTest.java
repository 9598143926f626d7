/*
 * Drives the blast list screen of one project through Robolectric against a local test server that
 * is started in each setup, after signing in. Each test reaches the screen the way the app does,
 * by opening the project list and tapping its single row. The helpers then select rows, save
 * blasts to the device, switch to offline mode, edit holes in the saved files and answer
 * confirmations. Results are checked in three ways: the text on screen, the files under the user
 * and project folder, and what the server returns afterwards. Loss of connectivity and an
 * unreachable server are set up before the screen starts or between two openings.
 */
package com.ellavan.android.o_pitblast.activities;

import static com.ellavan.android.o_pitblast.TestSupport.get;
import static com.ellavan.android.o_pitblast.TestSupport.screenText;
import static com.ellavan.android.o_pitblast.TestSupport.server;
import static com.ellavan.android.o_pitblast.TestSupport.signIn;
import static com.ellavan.android.o_pitblast.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.R;
import com.ellavan.android.o_pitblast.fileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import server.StandInServer;

/** The blast list of project 101 (blasts 201 "Bench 12 North" and 202 "Bench 14 Ramp", which is closed). */
@RunWith(RobolectricTestRunner.class)
public class BlastListTest {

    /**
     * Row names of the two blasts; save() maps them back to the ids 201 and 202, which are used as
     * file names.
     */
    static final String B201 = "Bench 12 North";
    static final String B202 = "Bench 14 Ramp";

    /**
     * Kept so tests can read what the server received, such as uploaded pictures.
     */
    StandInServer server;
    Context context;
    /**
     * Folder holding the device copy of project 101 for user 17; blast files, load files and the
     * cached list are all checked inside it.
     */
    File project;

    @Before
    public void start() {
        server = server();
        context = RuntimeEnvironment.getApplication();
        signIn(context, false);
        project = new File(context.getFilesDir(), "17/101");
    }

    /** Opens the project list and taps the project, as the app does after login. */
    private BlastList open() {
        return open(() -> { });
    }

    /** The same, with a change made just before the blast list starts. */
    private BlastList open(Runnable before) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView projects = main.findViewById(R.id.recyclerview_project);
        // The project list loads asynchronously, so tapping before its single row exists would
        // find no child.
        waitFor(() -> projects.getChildCount() == 1);
        projects.getChildAt(0).performClick();
        // The tap does not start BlastList here; its intent is taken from the shadow and used to
        // build the screen, so the project and user extras match what the app sends.
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Runs between the tap and the build, so a change such as going offline or breaking the
        // server address is already in place when BlastList first loads.
        before.run();
        return Robolectric.buildActivity(BlastList.class, intent).setup().get();
    }

    private BlastList openOnline() {
        BlastList list = open();
        // Two rows means both blasts arrived from the server; every test that uses this starts
        // from a loaded online list.
        waitFor(() -> rows(list).getChildCount() == 2);
        return list;
    }

    private void goOffline() {
        // A null active network makes the device report no connection at all.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void serverUnreachable() {
        // Points the stored server address at port 1 on this machine, where the connection is
        // expected to fail, while the device still reports a network; commit writes it before the
        // next line runs.
        context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putString("local_ip", "http://localhost:1").commit();
    }

    private static RecyclerView rows(BlastList list) {
        return list.findViewById(R.id.recyclerview_blast);
    }

    /**
     * Matches the displayed name only among rows the RecyclerView has laid out; the failure
     * message includes the whole screen text so a missing row shows what was there instead.
     */
    private static View row(BlastList list, String name) {
        RecyclerView rows = rows(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (((TextView) row.findViewById(R.id.tv_blast_name)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no row " + name + " in " + screenText(list));
    }

    /**
     * True only for VISIBLE; both INVISIBLE and GONE count as not shown.
     */
    private static boolean shows(View row, int id) {
        return row.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static void select(BlastList list, String... names) {
        // Selection mode is turned on from the menu before the row checkboxes are tapped; a name
        // with no row fails the test through row().
        shadowOf(list).clickMenuItem(R.id.action_select);
        waitFor(() -> true);
        for (String name : names) {
            row(list, name).findViewById(R.id.cb_blast).performClick();
        }
    }

    private void save(BlastList list, String... names) {
        select(list, names);
        shadowOf(list).clickMenuItem(R.id.action_save);
        for (String name : names) {
            // Saving finishes in the background, so the helper waits for each blast's _load file;
            // any name other than B201 maps to 202.
            waitFor(() -> new File(project, (name.equals(B201) ? "201" : "202") + "_load").exists());
        }
    }

    private static void switchOffline(BlastList list) {
        // Checks that the switch can be clicked first, so a test fails here instead of silently
        // staying online.
        assertTrue(list.mOnline.isClickable());
        list.mOnline.performClick();
        waitFor(() -> true);
    }

    /** Answers the confirmation with yes and returns its message. */
    private static String confirm(BlastList list, int action) {
        shadowOf(list).clickMenuItem(action);
        // Takes the most recent dialog, which must be the confirmation the menu item just opened.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The message is read before the positive click, because the click starts the action and
        // the dialog is dismissed.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        return message;
    }

    /** Changes a hole of a saved blast the way the hole screen records it: the file and its pending mark. */
    private void changeHole(String blast, int hole, String key, String value, String flag) throws Exception {
        // Reads the saved blast file, sets one value and its change flag on the hole at that
        // 0-based index, and writes the array back through saveBorehole; tests then expect the
        // load and the pending-upload mark to follow.
        fileManager files = new fileManager(context);
        JSONArray holes = new JSONArray(files.readFile(blast, "101", "17"));
        holes.getJSONObject(hole).put(key, value).put(flag, true);
        files.saveBorehole(holes, blast, "101", "17", hole, false);
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void showsTheBlastsAndCachesTheList() throws Exception {
        BlastList list = openOnline();
        String shown = screenText(list);
        assertTrue(shown, shown.contains("North Quarry 2024\n12/03/2024\nOwner: surveyor@vendor.example"));
        assertTrue(shown, shown.contains(B201 + "\n14/03/2024\n" + B202 + "\n02/04/2024"));
        // Online rows show neither the load percentage nor either upload mark.
        assertFalse(shows(row(list, B201), R.id.tv_loaded_percent));
        assertFalse(shows(row(list, B201), R.id.Uploaded) || shows(row(list, B201), R.id.notUploaded));
        // The list fetched online is also written to the blastList file; blast 202 is the second
        // entry, and its Loaded value is kept as the string 25.0.
        JSONArray cached = new JSONArray(read(new File(project, "blastList")));
        assertEquals("202", cached.getJSONObject(1).getString("ServerId"));
        assertEquals("25.0", cached.getJSONObject(1).getString("Loaded"));
    }

    @Test
    public void offlineModeShowsTheLocalLoadOfASavedBlast() throws Exception {
        BlastList list = openOnline();
        save(list, B201);
        changeHole("201", 3, "Ch", "1", "charge_changed");
        // Worked number: right after saving, the load is 50.0; marking one more of the six holes
        // changes it by one sixth, 50.0 + 16.67 = 66.67, and the offline row shows it to one
        // decimal as 66.7%.
        assertEquals("66.67", read(new File(project, "201_load")));
        switchOffline(list);
        String shown = screenText(list);
        assertTrue(shown, shown.contains(B201 + "\n14/03/2024\n66.7% verified"));
    }

    @Test
    public void offlineModeShowsTheSavedBlastsWithTheirMarks() throws Exception {
        BlastList list = openOnline();
        save(list, B202);
        changeHole("202", 1, "St", "3.0", "stemming_changed");
        switchOffline(list);
        // Offline, only the saved blast 202 is listed, and its change flag gives it the
        // not-uploaded mark.
        assertEquals(1, rows(list).getChildCount());
        assertTrue(shows(row(list, B202), R.id.notUploaded));
        assertFalse(shows(row(list, B202), R.id.Uploaded));

        // Second half: with no network the screen opens from the cached list with the no-internet
        // notice, and offline mode still finds the saved blast with its pending mark.
        goOffline();
        BlastList cached = open();
        waitFor(() -> true);
        assertTrue(screenText(cached).contains(context.getString(R.string.no_internet)));
        switchOffline(cached);
        assertEquals(1, rows(cached).getChildCount());
        assertTrue(shows(row(cached, B202), R.id.notUploaded));
    }

    @Test
    public void savesTheSelectedBlastForOffline() throws Exception {
        BlastList list = openOnline();
        save(list, B201);
        assertTrue(screenText(list).contains("Blast " + B201 + " saved on this device"));
        // The saved file holds all six holes with their server fields, including explosive data
        // nested as a JSON string in EaQ; only the selected blast is saved, so no 202 file
        // appears.
        JSONArray holes = new JSONArray(read(new File(project, "201")));
        assertEquals(6, holes.length());
        assertEquals("North", holes.getJSONObject(5).getString("pzone"));
        assertEquals("10", holes.getJSONObject(5).getString("pPX"));
        assertTrue(holes.getJSONObject(1).getString("EaQ").contains("\"mytype\":\"cartridge\",\"weight\":\"0.25\""));
        assertEquals("50.0", read(new File(project, "201_load")));
        assertEquals("Truck 7", new JSONObject(read(new File(project, "201_details"))).getString("tName"));
        assertFalse(new File(project, "202").exists());
    }

    @Test
    public void uploadsTheChangesOfTheSelectedBlast() throws Exception {
        BlastList list = openOnline();
        save(list, B201);
        // Two hole edits, a picture file and a changed detail field, so the upload must carry hole
        // values, picture bytes and blast details together.
        changeHole("201", 3, "Le", "9.5", "length_changed");
        changeHole("201", 5, "Pi", "[{\"base64\":\"\",\"name\":\"p1.jpg\"}]", "comment_changed");
        new File(context.getFilesDir(), "pictures").mkdirs();
        // The picture is stored under pictures by the name that the hole's Pi entry refers to; the
        // server must receive exactly these three bytes.
        Files.write(new File(context.getFilesDir(), "pictures/p1.jpg").toPath(), new byte[] {1, 2, 3});
        fileManager files = new fileManager(context);
        files.saveBlastDetails(files.readBlastDetails("17", "101", "201").put("Co", "Wet bench"), "17", "101", "201");
        switchOffline(list);
        assertTrue(shows(row(list, B201), R.id.notUploaded));

        select(list, B201);
        assertEquals("Upload blast " + B201 + " to the server?", confirm(list, R.id.action_upload));
        // uploading is read directly from the activity and is expected to turn false once the
        // upload ends, whether it succeeded or not.
        waitFor(() -> !list.uploading);
        assertEquals(View.VISIBLE, list.mUploadbar.getVisibility());
        assertTrue(screenText(list).contains("Blast \"" + B201 + "\" Uploaded to DataCloud."));
        // A successful upload removes the 201_updatedBH file of pending holes, and the row
        // switches to the uploaded mark.
        assertFalse(new File(project, "201_updatedBH").exists());
        assertTrue(shows(row(list, B201), R.id.Uploaded));

        // Reads the data back from the server to confirm the values arrived, not only that the
        // screen reports them.
        JSONArray holes = new JSONArray(get("getBoreholesAppJson&blast=201"));
        assertEquals("9.5", holes.getJSONObject(3).getString("Le"));
        assertTrue(holes.getJSONObject(5).getString("Pi").contains("p1.jpg"));
        assertArrayEquals(new byte[] {1, 2, 3}, server.pictures.get("p1.jpg"));
        assertEquals("Wet bench", new JSONObject(get("getAdditionalInformation&blastId=201")).getString("Co"));
    }

    @Test
    public void deletesTheSelectedBlastsFromTheDevice() throws Exception {
        BlastList list = openOnline();
        save(list, B201, B202);
        // With two blasts saved, the message gives a count instead of a name.
        assertTrue(screenText(list).contains("2 blasts saved on this device"));
        switchOffline(list);
        select(list, B201, B202);
        assertEquals("Delete 2 blasts from this device?", confirm(list, R.id.action_delete));
        // Deleting removes the blast files together with their _load files.
        assertFalse(new File(project, "201").exists() || new File(project, "202").exists()
                || new File(project, "201_load").exists());
        String shown = screenText(list);
        // With nothing left, the empty notice appears, followed by the deletion message.
        assertTrue(shown, shown.contains("No blasts saved on this device\n2 blasts deleted from this device"));
    }

    @Test
    public void tappingABlastOpensItsBoreholes() throws Exception {
        BlastList list = openOnline();
        row(list, B202).performClick();
        // Online, the intent carries offline as the string false and the blast's server record as
        // JSON in blastInfo.
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(BoreholesList.class.getName(), intent.getComponent().getClassName());
        assertEquals("101", intent.getStringExtra("projectId"));
        assertEquals("17", intent.getStringExtra("userId"));
        assertEquals("false", intent.getStringExtra("offline"));
        assertEquals("202", new JSONObject(intent.getStringExtra("blastInfo")).getString("ServerId"));

        // After saving and switching offline, the same tap sends offline as true.
        save(list, B202);
        switchOffline(list);
        row(list, B202).performClick();
        assertEquals("true", shadowOf(list).getNextStartedActivity().getStringExtra("offline"));
    }

    @Test
    public void severalSelectedUploadOnlyTheChangedOnes() throws Exception {
        BlastList list = openOnline();
        save(list, B201, B202);
        // Only blast 201 has a change; the confirmation counts both selected blasts, but only 201
        // is reported uploaded.
        changeHole("201", 0, "St", "3.0", "stemming_changed");
        switchOffline(list);
        select(list, B201, B202);
        assertEquals("Upload 2 blasts to the server?", confirm(list, R.id.action_upload));
        waitFor(() -> !list.uploading);
        assertTrue(screenText(list).contains("Blast \"" + B201 + "\" Uploaded to DataCloud."));
        assertEquals("3.0", new JSONArray(get("getBoreholesAppJson&blast=201")).getJSONObject(0).getString("St"));
    }

    @Test
    public void oneSelectedIsNamedAndTheOthersStay() throws Exception {
        BlastList list = openOnline();
        save(list, B201, B202);
        switchOffline(list);
        select(list, B202);
        assertEquals("Delete blast " + B202 + " from this device?", confirm(list, R.id.action_delete));
        assertTrue(screenText(list).contains("Blast " + B202 + " deleted from this device"));
        // The other blast stays listed, and its file stays on the device.
        assertEquals(1, rows(list).getChildCount());
        assertTrue(new File(project, "201").exists());
    }

    @Test
    public void offlineWithNoCachedListShowsTheNotice() {
        // With no connection and no cached list, the screen shows the notice, and offline mode has
        // nothing to list.
        BlastList list = open(this::goOffline);
        assertTrue(screenText(list).contains(context.getString(R.string.no_internet)));
        switchOffline(list);
        assertTrue(screenText(list).contains(context.getString(R.string.no_offline_blasts)));
    }

    @Test
    public void anUnreachableServerLeavesOfflineModeOpen() {
        BlastList list = open(this::serverUnreachable);
        // Waits for the progress bar to hide, so the failed request has been handled before the
        // notice is checked.
        waitFor(() -> list.mProgressbar.getVisibility() == View.GONE);
        assertTrue(screenText(list).contains(context.getString(R.string.no_internet)));
        switchOffline(list);
        assertTrue(screenText(list).contains(context.getString(R.string.no_offline_blasts)));
    }

    @Test
    public void aCachedBlastWithoutALoadIsListed() throws Exception {
        // Builds a cached list from the server's answer with the first blast's Loaded set to JSON
        // null, then opens against an unreachable server so the rows come only from this cache;
        // both blasts must still be listed.
        JSONArray cached = new JSONArray(get("listalljson&project=101&clave=YOUR_API_KEY&user=surveyor@vendor.example"));
        cached.getJSONObject(0).put("Loaded", JSONObject.NULL);
        new fileManager(context).saveBlastList(cached, "17", "101");
        BlastList list = open(this::serverUnreachable);
        waitFor(() -> rows(list).getChildCount() == 2);
        assertTrue(screenText(list).contains(B201 + "\n14/03/2024\n" + B202));
    }

    @Test
    public void nothingSavedOfflineShowsTheNoticeAndNoSelection() {
        BlastList list = openOnline();
        switchOffline(list);
        assertTrue(screenText(list).contains(context.getString(R.string.no_offline_blasts)));
        // With no saved blasts, the list is hidden and the select action is disabled.
        assertEquals(View.GONE, rows(list).getVisibility());
        assertFalse(list.item_select.isEnabled());
    }

    @Test
    public void aRefusedOrUnsentUploadKeepsTheChanges() throws Exception {
        BlastList list = openOnline();
        save(list, B201);
        // Gives the hole an Id the server does not know, so the server refuses the upload and the
        // pending file must stay.
        changeHole("201", 3, "Id", "999999", "length_changed");   // a hole the server does not know
        switchOffline(list);
        select(list, B201);
        confirm(list, R.id.action_upload);
        waitFor(() -> !list.uploading);
        assertFalse(screenText(list).contains("Uploaded to DataCloud"));
        assertTrue(new File(project, "201_updatedBH").exists());

        // Second attempt with no network and a broken address: the upload cannot be sent,
        // selection is enabled again afterwards, and the pending file is still there.
        goOffline();
        context.getSharedPreferences("vault", 0).edit().putString("local_ip", "http://localhost:1").commit();
        BlastList cached = open();
        switchOffline(cached);
        select(cached, B201);
        confirm(cached, R.id.action_upload);
        waitFor(() -> !cached.uploading);
        assertTrue(cached.item_select.isEnabled());
        assertTrue(new File(project, "201_updatedBH").exists());
    }

    @Test
    public void aBlastThatCannotBeFetchedIsReportedNotSaved() {
        BlastList list = openOnline();
        // The address is broken only after the list has loaded online, so the rows are shown but
        // fetching the blast for saving fails and no blast file is written.
        context.getSharedPreferences("vault", 0).edit().putString("local_ip", "http://localhost:1").commit();
        select(list, B201);
        shadowOf(list).clickMenuItem(R.id.action_save);
        waitFor(() -> screenText(list).contains("Blast Could Not Be Saved On This Device"));
        assertFalse(new File(project, "201").exists());
    }
}
