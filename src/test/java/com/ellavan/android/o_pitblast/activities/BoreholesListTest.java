/*
 * Robolectric tests that drive the borehole list screen end to end against the test server from
 * TestSupport. Each test signs in, opens project 101's blast list, taps a blast row and builds the
 * screen from the intent that tap records, then waits for the charge summary before checking the
 * list, the 2D plan, CSV and detonator exports, reports and menu items. Helpers lay out
 * RecyclerViews and find rows by the newline-joined text of their TextViews, and reach private
 * drawing fields by reflection. firstDraw presets the plan's scale and matrix so that touch
 * coordinates map to known plan points. Tests read the loaded holes and blast id from static
 * fields of BoreholesList after opening a screen.
 */
package com.ellavan.android.o_pitblast.activities;

import static com.ellavan.android.o_pitblast.TestSupport.screenText;
import static com.ellavan.android.o_pitblast.TestSupport.server;
import static com.ellavan.android.o_pitblast.TestSupport.signIn;
import static com.ellavan.android.o_pitblast.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.DestributeExplosives;
import com.ellavan.android.o_pitblast.DrillLog;
import com.ellavan.android.o_pitblast.R;
import com.ellavan.android.o_pitblast.TestSupport;
import com.ellavan.android.o_pitblast.drawView;

import java.io.File;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

import server.StandInServer;

/**
 * The Config line installs the Environment shadow below for every test here, so exported files
 * land under the emulated external storage.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BoreholesListTest.AndroidEnvironment.class)
public class BoreholesListTest {

    /**
     * As on Android, a public directory is a File under external storage, so the code's "/" is the
     * storage itself (Robolectric's Path.resolve would make it the host's root).
     */
    @Implements(Environment.class)
    public static class AndroidEnvironment extends ShadowEnvironment {
        @Implementation
        protected static File getExternalStoragePublicDirectory(String type) {
            // Passing null to the parent shadow gives the external storage directory itself; any
            // non-null type, "/" included, becomes a child of it, which exchangeFile checks.
            File storage = ShadowEnvironment.getExternalStoragePublicDirectory(null);
            return type == null ? storage : new File(storage, type);
        }
    }

    /**
     * Tests read the requests this server recorded, such as reports and hydradets. open() locks it
     * while the screen is built.
     */
    StandInServer server;
    /**
     * The Robolectric application, used for shared preferences, the package manager and system
     * services.
     */
    Context app;

    /**
     * Runs before each test and signs in with false; the trial-report tests sign in again with
     * true, which gives the "(Trial Mode)" messages.
     */
    @Before
    public void start() {
        server = server();
        app = RuntimeEnvironment.getApplication();
        signIn(app, false);
    }

    /** Lays the list out and gives the row that shows the text. */
    private static View row(RecyclerView list, String text) {
        // A RecyclerView binds no children until it is measured and laid out, so without these
        // calls getChildCount would be zero. The 4000 px height is there so that rows further down
        // the list are bound too.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        for (int i = 0; i < list.getChildCount(); i++) {
            // texts ends every TextView's text with a newline, and adding one in front makes a
            // match cover a whole view's text. So "2" finds the row whose number view reads "2",
            // but not a row that only contains "12" or "Bench 12 North".
            if (("\n" + texts(list.getChildAt(i))).contains("\n" + text + "\n")) {
                return list.getChildAt(i);
            }
        }
        // The test fails here when no bound row shows the text.
        throw new AssertionError("no row " + text);
    }

    /**
     * Collects text depth first, one line per TextView in the tree. Buttons and EditTexts count
     * because they extend TextView, while image and other views add nothing.
     */
    private static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /** Project 101's blast list as MainActivity opens it. */
    private BlastList blastList() {
        Intent intent = new Intent(app, BlastList.class).putExtra("projectInfo",
                "{\"ServerId\":\"101\",\"Name\":\"North Quarry 2024\",\"CreationData\":\"12/03/2024, 09:30\",\"Owner\":\"surveyor@vendor.example\"}");
        // setup() runs create, start and resume, so the blast load has started by the time it
        // returns.
        BlastList list = Robolectric.buildActivity(BlastList.class, intent).setup().get();
        // The progress bar going GONE marks the end of the load, so the blast rows exist when the
        // list is returned.
        waitFor(() -> list.mProgressbar.getVisibility() == View.GONE);
        return list;
    }

    /** BlastList's tap on the blast, and the screen it starts, once its list is shown. */
    private BoreholesList open(BlastList list, String blast) {
        // Under Robolectric the click only records the started intent, so the next line takes it
        // and the screen is built by hand from it.
        row((RecyclerView) list.findViewById(R.id.recyclerview_blast), blast).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        BoreholesList screen;
        synchronized (server) {   // the answers come after the first frame, as over a network
            screen = Robolectric.buildActivity(BoreholesList.class, intent).setup().get();
        }
        // charge_info becoming visible is taken as the sign that the downloads have arrived and
        // the summary is drawn.
        waitFor(() -> screen.charge_info.getVisibility() == View.VISIBLE);
        return screen;
    }

    /**
     * Builds a fresh blast list each time, so a second call reloads everything; the plan test
     * relies on this to check that a saved setting survives.
     */
    private BoreholesList open(String blast) {
        return open(blastList(), blast);
    }

    /**
     * getDeclaredField looks only at the object's own class, not its superclasses. Reflection
     * failures become AssertionError so that callers need no throws clause.
     */
    private static Object field(Object owner, String name) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** What the plan's first draw leaves on a 1000 px canvas: the scale, and the fit as a shift. */
    private static void firstDraw(BoreholesList screen) throws Exception {
        // screenScale and the translation (100, 500) are set directly instead of drawing. The taps
        // in these tests map as plan x = (px − 100) / 10 and y = (500 − py) / 10: (160, 460) gives
        // (6, 4) and (130, 470) gives (3, 3).
        Field scale = screen.drawSurface.getClass().getDeclaredField("screenScale");
        scale.setAccessible(true);
        scale.setInt(screen.drawSurface, 1000);
        screen.drawSurface.drawMatrix = new Matrix();
        screen.drawSurface.drawMatrix.setTranslate(100, 500);
        // startMatrix is a separate copy, so later changes to drawMatrix, such as the pan in the
        // plan test, leave it as the point that action_reset returns to.
        screen.drawSurface.startMatrix = new Matrix(screen.drawSurface.drawMatrix);
    }

    /**
     * Sends two down/up pairs at the same point, 40 ms apart with 10 ms presses, well inside the
     * platform's default double-tap timeout. All events share the first down time t.
     */
    private static void doubleTap(View plan, float x, float y) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < 2; i++) {
            plan.onTouchEvent(MotionEvent.obtain(t, t + 40 * i, MotionEvent.ACTION_DOWN, x, y, 0));
            plan.onTouchEvent(MotionEvent.obtain(t, t + 40 * i + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private static AlertDialog dialog() {
        // Idling the main looper first lets any posted show() run before the latest dialog is
        // read. The cast expects the AppCompat AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Registers a package under the logger's name so that the screen finds it installed, and adds
     * an emulated external directory.
     */
    private void installHydraLogger(boolean storagePermission) {
        PackageInfo logger = new PackageInfo();
        logger.packageName = "za.co.aece.hydralogger";
        shadowOf(app.getPackageManager()).installPackage(logger);
        // All-files access as on a device: its app op left to the permission, on a storage volume.
        ShadowEnvironment.addExternalDir("emulated");
        // MODE_DEFAULT makes the platform decide the app op from whether MANAGE_EXTERNAL_STORAGE
        // is granted, so the boolean alone controls access.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode("android:manage_external_storage",
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // With false the permission stays ungranted, which is the path to the settings intent that
        // the permission test checks.
        if (storagePermission) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        }
    }

    private static File exchangeFile() {
        // Guards that the shadow is active: if "/" resolved to the host's root, the export would
        // be read from outside the test's storage.
        assertFalse(Environment.getExternalStoragePublicDirectory("/").getPath().equals("/"));
        // The exchange file is named after the blast with underscores for spaces, as the CSV
        // export is.
        return new File(Environment.getExternalStoragePublicDirectory("/"), "HydraLogger/opit_share/Bench_12_North.json");
    }

    /** A hole edited on the server by another device. */
    private static void editOnServer(String fields) throws Exception {
        // The body is a form-encoded list of fields, which is why callers percent-encode commas
        // and quotes (%2C, %22).
        HttpURLConnection post = (HttpURLConnection) new URL("http://localhost/myserver/APIBlasts.php?p=updateBoreholeSelectedFields").openConnection();
        post.setDoOutput(true);
        post.getOutputStream().write(fields.getBytes(StandardCharsets.UTF_8));
        // A 200 answer means the edit is stored before the screen opens, so the next download
        // carries it.
        assertEquals(200, post.getResponseCode());
    }

    /**
     * Reads the whole file as UTF-8.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void onlineListMergesTheSixDownloads() throws Exception {
        BoreholesList screen = open("Bench 12 North");
        // The summary line combines figures from the separate downloads: three of six holes
        // charged, 115.5 in total.
        String shown = screenText(screen);
        assertTrue(shown.contains("Bench 12 North\n14/03/2024\n"));
        assertTrue(shown.contains("Charged holes: 3 of 6. Total charge: 115.5"));
        RecyclerView list = screen.findViewById(R.id.borehole_recyclerView);
        View second = row(list, "2");
        assertTrue(texts(second).contains("Bulk: 40.0 kg Cartridge: 1.0 kg"));
        // A null color filter means that the water and redrill icons of these rows are left
        // untinted.
        assertNull(((ImageView) second.findViewById(R.id.iv_bhl_water)).getColorFilter());
        assertNull(((ImageView) row(list, "5").findViewById(R.id.iv_bhl_redrill)).getColorFilter());
        // Index 1 is hole 2. Its zone, pPX and EaQ values come from different downloads merged
        // into one object.
        JSONObject hole2 = BoreholesList.boreholeArray.getJSONObject(1);
        assertEquals("South", hole2.getString("pzone"));
        assertEquals("4", hole2.getString("pPX"));
        assertTrue(hole2.getString("EaQ").contains("\"mytype\":\"cartridge\",\"weight\":\"0.25\""));
    }

    @Test
    public void offlineListComesFromTheSavedBlast() throws Exception {
        BlastList list = blastList();
        RecyclerView rows = list.findViewById(R.id.recyclerview_blast);
        // Select mode is needed before the checkbox of a blast row can be ticked for saving.
        shadowOf(list).clickMenuItem(R.id.action_select);
        row(rows, "Bench 14 Ramp").findViewById(R.id.cb_blast).performClick();
        shadowOf(list).clickMenuItem(R.id.action_save);
        // Polls until the file manager reports the saved blast file.
        waitFor(() -> list.mFileManager.fileExists("202", "101", "17"));
        // With no active network and the mOnline switch set, tapping the blast must open the saved
        // copy, not the server's.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        list.mOnline.setChecked(true);
        BoreholesList screen = open(list, "Bench 14 Ramp");
        assertEquals("true", screen.offline);
        assertTrue(screenText(screen).contains("Charged holes: 1 of 3. Total charge: 30.0"));
        assertEquals(4, BoreholesList.boreholeArray.length());
        // The report menu item is hidden for a blast opened from the saved copy.
        assertFalse(screen.sendReport.isVisible());
    }

    @Test
    public void planShowsTheHolesCrestAndToeWithItsSettings() throws Exception {
        BoreholesList screen = open("Bench 12 North");
        shadowOf(screen).clickMenuItem(R.id.action_2D);
        // The 300 ms idle lets the posted switch to the plan view finish before its visibility is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.VISIBLE, screen.canvasView.getVisibility());
        assertTrue(screen.Options2D.isVisible() && screen.ViewList.isVisible() && screen.reset.isVisible());
        assertFalse(screen.View2D.isVisible());

        // Plan positions keep y negated: index 4 is hole 5, stored as (6, −4) and tapped at plan
        // point (6, 4) in the row-tap test.
        float[][] holes = (float[][]) field(screen.drawSurface, "holePositions");
        assertEquals(6, holes.length);
        assertEquals(6f, holes[4][0], 0f);
        assertEquals(-4f, holes[4][1], 0f);
        float[][] crest = (float[][]) field(screen.drawSurface, "crestPoints");
        assertEquals(4f, crest[1][0], 0f);
        assertEquals(-8.5f, crest[1][1], 0f);
        assertEquals(2, ((float[][]) field(screen.drawSurface, "toePoints")).length);

        // After a pan, action_reset must bring drawMatrix back to the fitted startMatrix.
        firstDraw(screen);
        screen.drawSurface.drawMatrix.postTranslate(50, 50);
        shadowOf(screen).clickMenuItem(R.id.action_reset);
        assertEquals(screen.drawSurface.startMatrix, screen.drawSurface.drawMatrix);

        shadowOf(screen).clickMenuItem(R.id.action_2D_properties);
        AlertDialog properties = dialog();
        ListView options = properties.getListView();
        // The dialog's list must be laid out, or getChildAt returns null for the items clicked
        // below.
        options.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        options.layout(0, 0, 800, 2000);
        // Items 0 and 5 are toggled off, which hides the legend and the north arrow; crest, toe
        // and numbers stay on.
        options.performItemClick(options.getChildAt(0), 0, 0);
        options.performItemClick(options.getChildAt(5), 5, 5);
        properties.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.drawSurface.showLegend);
        assertFalse(screen.drawSurface.showNorth);
        assertTrue(screen.drawSurface.showCrest && screen.drawSurface.showToe && screen.drawSurface.showNumbers);
        // The legend choice is written to the "vault" preferences with true as its default.
        assertFalse(app.getSharedPreferences("vault", 0).getBoolean("legend", true));

        shadowOf(screen).clickMenuItem(R.id.action_list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(View.GONE, screen.canvasView.getVisibility());
        assertTrue(screen.View2D.isVisible());
        // A freshly opened screen still has the north arrow off, so the choice is kept across
        // screens.
        assertFalse(open("Bench 12 North").drawSurface.showNorth);
    }

    @Test
    public void rowTapAndPlanDoubleTapOpenTheHole() throws Exception {
        BoreholesList screen = open("Bench 12 North");
        row(screen.findViewById(R.id.borehole_recyclerView), "3").performClick();
        Intent rowTap = shadowOf(screen).getNextStartedActivity();
        assertEquals(BoreholeInfo.class.getName(), rowTap.getComponent().getClassName());
        // The "position" extra is an index into the static boreholeArray, here the hole numbered
        // 3.
        assertEquals("3", BoreholesList.boreholeArray.getJSONObject(rowTap.getIntExtra("position", -1)).getString("Nu"));

        shadowOf(screen).clickMenuItem(R.id.action_2D);
        firstDraw(screen);
        doubleTap(screen.drawSurface, 160, 460);   // hole 5 at (6, 4)
        Intent planTap = shadowOf(screen).getNextStartedActivity();
        assertEquals("5", BoreholesList.boreholeArray.getJSONObject(planTap.getIntExtra("position", -1)).getString("Nu"));
        // The offline extra is passed as a string, not a boolean.
        assertEquals("false", planTap.getStringExtra("offline"));

        // Idling past the double-tap timeout keeps the next pair of taps from joining the last
        // one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        doubleTap(screen.drawSurface, 130, 470);   // nothing at (3, 3)
        AlertDialog ask = dialog();
        // The dialog offers 7, the next number after the six holes.
        assertEquals("7", ((EditText) ask.findViewById(R.id.et_borehole_nu)).getText().toString());
        ((EditText) ask.findViewById(R.id.et_borehole_label)).setText("C1");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent added = shadowOf(screen).getNextStartedActivity();
        // The new hole goes at position 6, after the six holes at 0 to 5, and takes the tapped
        // plan point (3, 3) as strings. A small tolerance covers the float-to-text conversion.
        assertEquals(6, added.getIntExtra("position", -1));
        assertEquals("7", added.getStringExtra("Nu"));
        assertEquals("C1", added.getStringExtra("La"));
        assertEquals(3.0, Double.parseDouble(added.getStringExtra("PX")), 1e-4);
        assertEquals(3.0, Double.parseDouble(added.getStringExtra("PY")), 1e-4);
    }

    @Test
    public void csvExportIsSharedThroughTheFileProvider() throws Exception {
        BoreholesList screen = open("Bench 12 North");
        shadowOf(screen).clickMenuItem(R.id.action_csv);
        // The CSV goes in the app's external files directory, named after the blast with
        // underscores for spaces.
        File csv = new File(screen.getExternalFilesDir(null), "Bench_12_North.csv");
        String[] lines = read(csv).split("\n");
        // Seven lines are a header and one line per hole, so lines[2] is hole 2.
        assertEquals(7, lines.length);
        assertEquals("2,A2,8.0,2.5,0.8,90,0,1.0,40,350124.5,6120340.25,0,1,1.5,0,Wet collar", lines[2]);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        // The started intent is a chooser that wraps the ACTION_SEND intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/csv", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ellavan.android.o_pitblast.fileprovider", uri.getAuthority());
        // The file is shared as a content URI of the app's FileProvider, not as a file path.
        assertEquals("content://com.ellavan.android.o_pitblast.fileprovider/external_files/Bench_12_North.csv", uri.toString());
    }

    @Test
    public void hydraDetIsExportedAndUploaded() throws Exception {
        installHydraLogger(true);
        BoreholesList screen = open("Bench 12 North");
        // Both detonator menu items appear only with the logger installed and storage access
        // granted.
        waitFor(() -> screen.exportHydra.isVisible() && screen.cloudHydra.isVisible());

        shadowOf(screen).clickMenuItem(R.id.action_hydra);
        // The exchange file is read straight after the click, before the success message is waited
        // for.
        File exchange = exchangeFile();
        JSONObject exported = new JSONObject(read(exchange));
        waitFor(() -> screenText(screen).contains("File Exported Successfully"));
        JSONObject path = exported.getJSONArray("paths").getJSONObject(0);
        assertEquals("Path 1", path.getString("id"));
        // The first path lists three detonators with a maximum delay of 50. The third hole is
        // number 3, with its detonator on level 1.
        assertEquals(3, path.getInt("nrdets"));
        assertEquals(50, path.getInt("maxdelay"));
        assertEquals("3", path.getJSONArray("holes").getJSONObject(2).getString("hole_number"));
        assertEquals(1, path.getJSONArray("holes").getJSONObject(2).getJSONArray("dets").getJSONObject(0).getInt("level"));

        // HydraLogger programs the dets and leaves the file for the app
        path.getJSONArray("holes").getJSONObject(0).getJSONArray("dets").getJSONObject(0).put("programed", true);
        // Writing the edited JSON back stands for the logger's output, which action_hydra_cloud
        // then sends to the server.
        Files.write(exchange.toPath(), exported.toString().getBytes(StandardCharsets.UTF_8));
        shadowOf(screen).clickMenuItem(R.id.action_hydra_cloud);
        waitFor(() -> screenText(screen).contains("Detonator Data Upload To Cloud"));
        // The upload is tagged with blast 201 and carries the edited JSON, programmed flag
        // included.
        assertEquals("201", server.hydradets.get(0).get("blastId").getAsString());
        assertTrue(server.hydradets.get(0).get("json").getAsString().contains("\"programed\":true"));
    }

    @Test
    public void hydraDetFindsAHoleAwayFromItsPlaceByItsNumber() throws Exception {
        // With hole 1 renumbered to 10, holes no longer sit at the place their number suggests, so
        // the export has to match them by number.
        editOnServer("BId=201&holeId=5001&Nu=10");   // hole 1 renumbered: 2 to 6 move up one place
        installHydraLogger(true);
        BoreholesList screen = open("Bench 12 North");
        shadowOf(screen).clickMenuItem(R.id.action_hydra);
        JSONArray holes = new JSONObject(read(exchangeFile())).getJSONArray("paths").getJSONObject(0).getJSONArray("holes");
        assertEquals(2, holes.length());
        assertEquals("2", holes.getJSONObject(0).getString("hole_number"));
        // Hole 2 keeps its own x of 4.0 and its delay of 25, even though it now sits at index 0 of
        // the array.
        assertEquals(4.0, holes.getJSONObject(0).getDouble("x"), 0);
        assertEquals(25, holes.getJSONObject(0).getJSONArray("dets").getJSONObject(0).getInt("delay"));
        assertEquals("3", holes.getJSONObject(1).getString("hole_number"));
    }

    @Test
    public void fullAccountReportShowsTheServerAnswer() {
        BoreholesList screen = open("Bench 12 North");
        shadowOf(screen).clickMenuItem(R.id.action_sendReport);
        // A full account sends the report after a single confirm, and the server records it under
        // the signed-in user.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> screenText(screen).contains("Blast Bench 12 North: 6 holes, 3 charged"));
        assertEquals("surveyor@vendor.example", server.reports.get(0).get("user").getAsString());
    }

    @Test
    public void trialReportAsksAnEmailOnceInFiveMinutes() {
        signIn(app, true);
        BoreholesList screen = open("Bench 12 North");
        shadowOf(screen).clickMenuItem(R.id.action_sendReport);
        AlertDialog ask = dialog();
        ((EditText) ask.findViewById(R.id.et_trialemail)).setText("not-an-email");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A malformed address is refused with a message and nothing is sent.
        waitFor(() -> screenText(screen).contains("Please Insert a Valid Email."));
        ((EditText) ask.findViewById(R.id.et_trialemail)).setText("boss@quarry.co.za");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A successful trial report stores its send time as lastReport in the "vault" preferences,
        // and the wait is measured from it.
        waitFor(() -> app.getSharedPreferences("vault", 0).getLong("lastReport", 0) > 0);
        // Trial reports use the "reportDemo" request and carry the typed address as the user.
        assertEquals("reportDemo", server.reports.get(0).get("p").getAsString());
        assertEquals("boss@quarry.co.za", server.reports.get(0).get("user").getAsString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));   // the earlier messages go
        shadowOf(screen).clickMenuItem(R.id.action_sendReport);
        shadowOf(Looper.getMainLooper()).idle();
        // A second tap within five minutes is refused from lastReport alone, so the server still
        // holds one report.
        assertTrue(screenText(screen).contains("Please Wait Less Than 5 Minute(s) To Send Another Report (Trial Mode)"));
        assertEquals(1, server.reports.size());
    }

    @Test
    public void menuOpensDrillLogAdditionalInfoAndQuickCharge() {
        // This company value in the "vault" preferences is what makes the distribute menu item
        // visible; see the last test on the logger.
        app.getSharedPreferences("vault", 0).edit().putString("company", "forcit").commit();
        BoreholesList screen = open("Bench 12 North");
        assertTrue(screen.destribute.isVisible());
        shadowOf(screen).clickMenuItem(R.id.action_drillLog);
        assertEquals(DrillLog.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.action_blastAddInfo);
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(BlastAdditionalInfo.class.getName(), info.getComponent().getClassName());
        // Additional info receives the offline flag as the string "false".
        assertEquals("false", info.getStringExtra("offline"));
        shadowOf(screen).clickMenuItem(R.id.action_quickCharge);
        assertEquals(DestributeExplosives.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        // The static blastID holds the server id, 201, of the blast opened last.
        assertEquals("201", BoreholesList.blastID);
    }

    @Test
    public void planDoubleTapRefusesAnEmptyOrUsedNumber() throws Exception {
        BoreholesList screen = open("Bench 12 North");
        shadowOf(screen).clickMenuItem(R.id.action_2D);
        firstDraw(screen);
        doubleTap(screen.drawSurface, 130, 470);
        AlertDialog ask = dialog();
        EditText number = ask.findViewById(R.id.et_borehole_nu);
        // 5 is already the number of a hole, so it is refused with the in-use message.
        number.setText("5");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The messages show inside the dialog's own window, which is searched with texts().
        assertTrue(texts(ask.getWindow().getDecorView()).contains(screen.getString(R.string.bh_sb_number_in_use)));
        number.setText("");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(texts(ask.getWindow().getDecorView()).contains(screen.getString(R.string.bh_sb_number_empty)));
        // The dialog stays open after both refusals, and no hole screen is started.
        assertTrue(ask.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void hydraDetNeedsTheLoggerAndTheStoragePermission() throws Exception {
        BoreholesList without = open("Bench 12 North");
        // Without the logger both detonator items stay hidden, and so does distribute.
        assertFalse(without.exportHydra.isVisible() || without.cloudHydra.isVisible());
        assertFalse(without.destribute.isVisible());   // not a "forcit" account

        installHydraLogger(false);
        BoreholesList screen = open("Bench 12 North");
        shadowOf(screen).clickMenuItem(R.id.action_hydra);
        waitFor(() -> screenText(screen).contains("Please Grant Permission to Continue"));
        // Without the permission, the tap opens this app's page of the all-files access settings
        // and writes no exchange file.
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertFalse(exchangeFile().exists());
    }

    @Test
    public void trialWaitIsCountedInMinutesThenSeconds() {
        signIn(app, true);
        BoreholesList screen = open("Bench 12 North");
        // 270 s ago leaves 30 s of the 300 s wait. Under a minute it is shown in seconds, as 29 or
        // 30 depending on how far the clock moves before the check.
        app.getSharedPreferences("vault", 0).edit().putLong("lastReport", System.currentTimeMillis() - 270_000).commit();
        shadowOf(screen).clickMenuItem(R.id.action_sendReport);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screenText(screen).matches("(?s).*Please Wait (29|30) Second\\(s\\) To Send Another Report \\(Trial Mode\\).*"));
        // 301 s ago is past the window, so the email dialog opens again. Nothing is sent because
        // it is not confirmed.
        app.getSharedPreferences("vault", 0).edit().putLong("lastReport", System.currentTimeMillis() - 301_000).commit();
        shadowOf(screen).clickMenuItem(R.id.action_sendReport);
        assertTrue(dialog().findViewById(R.id.et_trialemail).isShown());
        assertTrue(server.reports.isEmpty());
    }

    @Test
    public void aFailedLoadIsToldAndThePlanMenuWaitsForTheHoles() {
        BlastList blasts = blastList();
        row((RecyclerView) blasts.findViewById(R.id.recyclerview_blast), "Bench 12 North").performClick();
        Intent intent = shadowOf(blasts).getNextStartedActivity();
        // Port 1 on localhost is expected to refuse the connection, so the load fails.
        app.getSharedPreferences("vault", 0).edit().putString("local_ip", "http://localhost:1").commit();
        // Both BoreholesList classes, from this package and from the root package, get the same
        // intent and must behave the same way.
        for (Class<? extends Activity> screen : Arrays.asList(BoreholesList.class, com.ellavan.android.o_pitblast.BoreholesList.class)) {
            Activity list = Robolectric.buildActivity(screen, intent).setup().get();
            waitFor(() -> screenText(list).contains("You are offline"));
            assertEquals(View.GONE, list.findViewById(R.id.borehole_progressBar).getVisibility());
            shadowOf(list).clickMenuItem(R.id.action_2D);
            shadowOf(list).clickMenuItem(R.id.action_reset);
            shadowOf(list).clickMenuItem(R.id.action_2D_properties);
            // No dialog appears, because the plan, reset and properties items do nothing while no
            // holes are loaded.
            assertNull(ShadowDialog.getLatestDialog());
        }
    }

    @Test
    public void holeWithAnEmptyNumberIsListedAndOneHoleFitsThePlan() throws Exception {
        Intent intent = TestSupport.openBlast(true).getIntent();
        // The saved blast file for the opened blast lies under the app's files directory. Blanking
        // hole 3's Nu checks that a hole with no number is still listed.
        File saved = new File(app.getFilesDir(), "17/101/201");
        Files.write(saved.toPath(), read(saved).replace("\"Nu\":\"3\"", "\"Nu\":\"\"").getBytes(StandardCharsets.UTF_8));
        Activity list = null;
        for (Class<? extends Activity> screen : Arrays.asList(BoreholesList.class, com.ellavan.android.o_pitblast.BoreholesList.class)) {
            list = Robolectric.buildActivity(screen, intent).setup().get();
            // Both screens still list all six holes.
            assertEquals(6, ((RecyclerView) list.findViewById(R.id.borehole_recyclerView)).getAdapter().getItemCount());
        }
        // A plan with a single hole at (5, 5) and no crest or toe points has no spread of holes to
        // fit.
        drawView plan = new drawView(list, new JSONObject("{\"Crest\":\"[]\",\"Toe\":\"[]\"}"), new JSONArray("[{\"Nu\":\"1\",\"PX\":\"5\",\"PY\":\"5\"}]"));
        plan.draw(new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        // For a 200 by 100 canvas the draw settles on a zoom of 0.8.
        assertEquals(0.8, (double) field(plan, "zoomFactor"), 0);
    }

    @Test
    public void csvQuotesALabelOrCommentWithACommaOrQuote() throws Exception {
        // The server edit gives hole 2 a label with a comma and a comment with a comma and quotes.
        editOnServer("BId=201&holeId=5002&La=A2%2C%20west&Co=Wet%2C%20%22soft%22%20collar");
        BoreholesList screen = open("Bench 12 North");
        shadowOf(screen).clickMenuItem(R.id.action_csv);
        String[] lines = read(new File(screen.getExternalFilesDir(null), "Bench_12_North.csv")).split("\n");
        // Following the usual CSV rule, a field with a comma or quote is wrapped in quotes and
        // each inner quote is doubled; plain fields are left bare.
        assertEquals("2,\"A2, west\",8.0,2.5,0.8,90,0,1.0,40,350124.5,6120340.25,0,1,1.5,0,\"Wet, \"\"soft\"\" collar\"", lines[2]);
    }
}
