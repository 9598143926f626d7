/*
 * Exercises the borehole detail screen end to end with Robolectric. Each test walks from the
 * project list through the blast list to the boreholes list, then opens one hole from its row or
 * by double-tapping the plan. Edits typed into the fields are saved through the menu and checked
 * against the message shown, and against the hole as the server returns it when the boreholes list
 * is rebuilt from the same intent. The static arrays BoreholesList.boreholeArray and
 * BoreholeInfo.boreholeInfo are read directly, so assertions see whichever screen loaded last.
 * Feet units, trial sign-in and an unreachable server are set in preferences before the screens
 * that read them are built.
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

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.Deviation;
import com.ellavan.android.o_pitblast.DrillLog;
import com.ellavan.android.o_pitblast.Explosives;
import com.ellavan.android.o_pitblast.R;
import com.ellavan.android.o_pitblast.drawSurfaceView;
import com.ellavan.android.o_pitblast.fileManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class BoreholeInfoTest {

    /**
     * Email passed when a blast is saved for offline use.
     */
    private static final String EMAIL = "surveyor@vendor.example";

    private Context context;
    /** What BlastList started BoreholesList with: opened again, it downloads the blast back. */
    private Intent blastIntent;

    @Before
    public void start() {
        // The server object is not kept; results are read back through serverHole instead.
        server();
        context = RuntimeEnvironment.getApplication();
        signIn(context, false);
    }

    /**
     * MainActivity (it fetches the problem catalogues), the project row, then the blast row in
     * BlastList; offline, the blast is first saved the way BlastList saves it and the switch is turned.
     */
    private BoreholesList openBlast(String blastId, boolean offline) {
        SharedPreferences vault = context.getSharedPreferences("vault", Context.MODE_PRIVATE);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView projects = main.findViewById(R.id.recyclerview_project);
        // Waits until the project row and all four problem catalogues are stored in the vault
        // preferences, so tests that open reason dialogs start with them present.
        waitFor(() -> projects.getChildCount() > 0 && vault.contains("stemming_problems") && vault.contains("redrill_problems")
                && vault.contains("deleted_problems") && vault.contains("charge_problems"));
        projects.getChildAt(0).performClick();
        BlastList blasts = Robolectric.buildActivity(BlastList.class, shadowOf(main).getNextStartedActivity()).setup().get();
        RecyclerView rows = blasts.findViewById(R.id.recyclerview_blast);
        // More than one row means both blasts of the project are listed.
        waitFor(() -> rows.getChildCount() > 1);
        if (offline) {
            // Saves the blast to the device and waits for its _load file, then setChecked(true)
            // turns on offline mode before the row is tapped.
            new fileManager(blasts).requestAndSave(blastId, "101", "17", EMAIL);
            waitFor(() -> new fileManager(blasts).fileExists(blastId + "_load", "101", "17"));
            blasts.mOnline.setChecked(true);
            idle();
        }
        // Blast 201 is the first row, and any other id is taken as the second.
        rows.getChildAt(blastId.equals("201") ? 0 : 1).performClick();
        blastIntent = shadowOf(blasts).getNextStartedActivity();
        return loaded(blastIntent);
    }

    private BoreholesList loaded(Intent intent) {
        // Holes load asynchronously, so the caller gets the list only once the first row is bound.
        BoreholesList list = Robolectric.buildActivity(BoreholesList.class, intent).setup().get();
        RecyclerView holes = list.findViewById(R.id.borehole_recyclerView);
        waitFor(() -> holes.getChildCount() > 0);
        return list;
    }

    /** The hole as the server holds it now, downloaded again by the blast screen. */
    private JSONObject serverHole(String nu) throws Exception {
        // Building a new BoreholesList from the stored intent downloads the blast again and
        // refills the static array; the hole number Nu is compared as text, and null is returned
        // if no hole matches.
        loaded(blastIntent);
        for (int i = 0; i < BoreholesList.boreholeArray.length(); i++) {
            if (BoreholesList.boreholeArray.getJSONObject(i).getString("Nu").equals(nu)) {
                return BoreholesList.boreholeArray.getJSONObject(i);
            }
        }
        return null;
    }

    private BoreholeInfo openRow(BoreholesList list, int position) {
        RecyclerView holes = list.findViewById(R.id.borehole_recyclerView);
        // Scrolls first so the row is bound; findViewHolderForAdapterPosition returns null for a
        // row that is not laid out.
        holes.scrollToPosition(position);
        idle();
        holes.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The click only records an intent, and the detail screen is built from it.
        return Robolectric.buildActivity(BoreholeInfo.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /**
     * The plan as its first draw leaves it (screen scale and fit matrix): the host's surface has
     * no canvas to draw on. With these, a plan point (X, Y) sits at ((X - minX) * 10, (minY - Y) * 10).
     */
    private drawSurfaceView plan(BoreholesList list) throws Exception {
        // Set through reflection because the field is private; 1000 and an identity matrix give
        // the ten-pixels-per-unit mapping described above without a draw.
        java.lang.reflect.Field scale = drawSurfaceView.class.getDeclaredField("screenScale");
        scale.setAccessible(true);
        scale.setInt(list.drawSurface, 1000);
        list.drawSurface.drawMatrix = new Matrix();
        return list.drawSurface;
    }

    private void doubleTap(View view, float x, float y) {
        // Two down-up pairs in quick succession make a double tap; each pair reads a fresh uptime.
        for (int i = 0; i < 2; i++) {
            long t = SystemClock.uptimeMillis();
            view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            view.onTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        }
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper, so clicks and dialogs have settled before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static String text(BoreholeInfo info, int id) {
        return ((TextView) info.findViewById(id)).getText().toString();
    }

    private static void type(BoreholeInfo info, int id, String value) {
        ((EditText) info.findViewById(id)).setText(value);
    }

    private static void saveAndSee(BoreholeInfo info, String message) {
        shadowOf(info).clickMenuItem(R.id.action_saveBorehole);
        // A save may go over the network, so this waits for the result message instead of checking
        // at once.
        waitFor(() -> screenText(info).contains(message));
    }

    @Test
    public void pointOnPlanShowsTheHoleAgainstItsPlanAndArrowsMoveAlong() throws Exception {
        BoreholesList list = openBlast("201", false);
        // Tapping at (40, 0) lands on hole 2, which opens directly with no dialog; its measured
        // and planned values match, and its total charge is 41.0.
        doubleTap(plan(list), 40, 0);
        BoreholeInfo info = Robolectric.buildActivity(BoreholeInfo.class, shadowOf(list).getNextStartedActivity()).setup().get();

        assertEquals("Borehole 2", info.getTitle().toString());
        assertEquals("8", text(info, R.id.boreHole_length));
        assertEquals("8.0", text(info, R.id.boreHole_planned_length));
        assertEquals("350124.5", text(info, R.id.boreHole_utmX));
        assertEquals("350124.5", text(info, R.id.boreHole_planned_utmX));
        assertEquals("41.0", text(info, R.id.totalCharge));
        assertTrue(((Switch) info.findViewById(R.id.sw_waterP)).isChecked());

        // The arrows step through holes by number: right from 2 gives 3, left twice gives 1, and
        // on the first hole the left arrow is hidden.
        info.findViewById(R.id.right_bt).performClick();
        assertEquals("3", text(info, R.id.tv_boreholeNumber));
        info.findViewById(R.id.left_bt).performClick();
        info.findViewById(R.id.left_bt).performClick();
        assertEquals("1", text(info, R.id.tv_boreholeNumber));
        assertEquals(View.INVISIBLE, info.findViewById(R.id.left_bt).getVisibility());
    }

    @Test
    public void editedHoleIsSavedOnline() throws Exception {
        // Row position 3 is Borehole 4.
        BoreholeInfo info = openRow(openBlast("201", false), 3);
        type(info, R.id.boreHole_length, "9.5");
        type(info, R.id.boreHole_azimuth, "15");
        type(info, R.id.boreHole_utmX, "350125.5");

        saveAndSee(info, "Borehole 4 saved on the server");

        assertTrue(new fileManager(info).readBlastList("17", "101").contains("\"Loaded\":\"50.0\""));   // hole 4 holds no explosives
        // Besides length and azimuth, the changed UTM X must come back as plan X 5, while stemming
        // and the charge flag keep their values.
        JSONObject hole = serverHole("4");
        assertEquals(9.5, hole.getDouble("Le"), 1e-9);
        assertEquals(15, hole.getDouble("Az"), 1e-9);
        assertEquals(5, hole.getDouble("PX"), 1e-9);
        assertEquals(2.5, hole.getDouble("St"), 1e-9);
        assertEquals("1", hole.getString("Ch"));
    }

    @Test
    public void closedBlastAnswersLocked() throws Exception {
        BoreholeInfo info = openRow(openBlast("202", false), 0);
        type(info, R.id.boreHole_length, "9.5");

        // Blast 202 is closed, so the save is answered with the locked message and the server
        // keeps length 6.
        saveAndSee(info, info.getString(R.string.blast_locked));

        assertEquals(6, serverHole("1").getDouble("Le"), 1e-9);
    }

    @Test
    public void newHoleFromThePlanIsCreatedOnTheServer() throws Exception {
        BoreholesList list = openBlast("201", false);
        // By the plan mapping, (120, 20) is 12 to the right of the minimum X and 2 below the
        // minimum Y; no hole is there, so a dialog asks to create one, and the server later stores
        // PX 12 and PY -2.
        doubleTap(plan(list), 120, 20);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        BoreholeInfo info = Robolectric.buildActivity(BoreholeInfo.class, shadowOf(list).getNextStartedActivity()).setup().get();

        // The new hole takes number 7 after the six existing ones, and after saving the array
        // holds seven.
        assertEquals("7", text(info, R.id.tv_boreholeNumber));
        assertEquals("350132.5", text(info, R.id.boreHole_utmX));
        assertEquals("6120338.25", text(info, R.id.boreHole_utmY));
        saveAndSee(info, "Borehole 7 saved on the server");

        JSONObject hole = serverHole("7");
        assertEquals(7, BoreholesList.boreholeArray.length());
        assertEquals(12, hole.getDouble("PX"), 1e-9);
        assertEquals(-2, hole.getDouble("PY"), 1e-9);
        assertEquals(8, hole.getDouble("Le"), 1e-9);
    }

    @Test
    public void feetModeLeavesAnUneditedHoleAsItWas() throws Exception {
        // metric false switches the screens to feet.
        context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putBoolean("metric", false).commit();
        BoreholeInfo info = openRow(openBlast("201", false), 1);
        // The diameter of 0.115 m is about 0.377 ft, shown rounded as 0.38.
        assertEquals("0.38", text(info, R.id.boreHole_diameter));
        // With nothing changed, recalculating the charge only warns.
        info.findViewById(R.id.recalculateCharge).performClick();
        assertEquals("Warning", shadowOf(dialog()).getTitle().toString());

        saveAndSee(info, "Borehole 2 saved on the server");

        // The save must leave the metric values as they were and set no change flags, so
        // converting to feet and back does not alter an unedited hole.
        JSONObject hole = BoreholesList.boreholeArray.getJSONObject(1);
        assertEquals(0.115, hole.getDouble("Di"), 0);
        assertEquals(1.5, hole.getDouble("WC"), 0);
        assertEquals("0", hole.getString("ChG"));
        for (String flag : new String[] {"length_changed", "diameter_changed", "wc_changed", "utmx_changed", "utmy_changed"}) {
            assertFalse(flag, hole.has(flag));
        }
    }

    @Test
    public void newHoleInFeetIsShownInFeetAndSavedAfterARestore() throws Exception {
        context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putBoolean("metric", false).commit();
        BoreholesList list = openBlast("201", false);
        doubleTap(plan(list), 120, 20);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        ActivityController<BoreholeInfo> screen = Robolectric.buildActivity(BoreholeInfo.class, shadowOf(list).getNextStartedActivity()).setup();
        // 8 m is 26.25 ft (8 × 3.2808), so the new hole's length is shown in feet.
        assertEquals("26.25", text(screen.get(), R.id.boreHole_length));

        // Clearing the static array and recreating the activity forces it to restore from its
        // temporary copy; the server must still receive a length of 8 m.
        BoreholesList.boreholeArray = null;   // the list is gone: the screen comes back from its temp copy
        BoreholeInfo info = screen.recreate().get();
        saveAndSee(info, "Borehole 7 saved on the server");

        assertEquals(8, serverHole("7").getDouble("Le"), 1e-9);
    }

    @Test
    public void offlineSaveGoesIntoTheBlastFileAndIsMarkedForUpload() throws Exception {
        BoreholeInfo info = openRow(openBlast("201", true), 1);
        type(info, R.id.boreHole_stemming, "3.0");

        saveAndSee(info, "Borehole 2 saved on this device");

        fileManager files = new fileManager(info);
        // An offline save writes into the blast file: the stemming value and its flag go on the
        // hole at index 1, and 201_updatedBH lists that index as [1].
        JSONObject saved = new JSONArray(files.readFile("201", "101", "17")).getJSONObject(1);
        assertEquals(3.0, saved.getDouble("St"), 1e-9);
        assertTrue(saved.getBoolean("stemming_changed"));
        assertEquals("[1]", files.readFile("201_updatedBH", "101", "17"));
    }

    @Test
    public void reasonsWaterAndValidationReachTheServer() throws Exception {
        BoreholeInfo info = openRow(openBlast("201", false), 0);

        // Delete reasons: ticking item 1 and accepting also turns on the delete switch.
        info.findViewById(R.id.deletedInfo).performClick();
        AlertDialog reasons = dialog();
        assertEquals("Too close to the crest", reasons.getListView().getAdapter().getItem(1).toString());
        shadowOf(reasons.getListView()).performItemClick(1);
        press(reasons, DialogInterface.BUTTON_POSITIVE);
        assertTrue(((Switch) info.findViewById(R.id.sw_deleted)).isChecked());

        // Charge reasons: item 0 is ticked.
        info.findViewById(R.id.chargeInfo).performClick();
        reasons = dialog();
        shadowOf(reasons.getListView()).performItemClick(0);
        press(reasons, DialogInterface.BUTTON_POSITIVE);

        // Water: entering a level of 2.5 turns on the water switch.
        info.findViewById(R.id.waterInfo).performClick();
        AlertDialog water = dialog();
        ((EditText) water.findViewById(R.id.et_water_level)).setText("2.5");
        press(water, DialogInterface.BUTTON_POSITIVE);
        assertTrue(((Switch) info.findViewById(R.id.sw_waterP)).isChecked());

        info.findViewById(R.id.bt_validate_geometry).performClick();
        saveAndSee(info, "Borehole 1 saved on the server");

        // The server record must carry both chosen reason ids, the delete and water flags, the
        // water level and the validation values asserted below.
        JSONObject hole = serverHole("1");
        JSONArray pr = new JSONArray(hole.getString("Pr"));
        assertEquals(6, pr.getJSONObject(0).getInt("id"));
        assertEquals(7, pr.getJSONObject(1).getInt("id"));
        assertEquals("1", hole.getString("El"));
        assertEquals("1", hole.getString("WCP"));
        assertEquals(2.5, hole.getDouble("WC"), 1e-9);
        assertEquals("0", hole.getString("VGm"));
        assertEquals("1", hole.getString("VCh"));
    }

    @Test
    public void savedReasonsAreTickedAndSwitchingOffDropsThem() throws Exception {
        // The hole at position 4 comes with one saved redrill reason, so item 0 is ticked and item
        // 1 is not; the negative button closes the dialog.
        BoreholeInfo info = openRow(openBlast("201", false), 4);
        info.findViewById(R.id.redrillInfo).performClick();
        AlertDialog reasons = dialog();
        assertTrue(reasons.getListView().isItemChecked(0));
        assertFalse(reasons.getListView().isItemChecked(1));
        press(reasons, DialogInterface.BUTTON_NEGATIVE);

        ((Switch) info.findViewById(R.id.sw_reDrill)).setChecked(false);
        // Switching redrill off empties the problem list Pr on the static boreholeInfo.
        assertEquals("[]", BoreholeInfo.boreholeInfo.get("Pr").toString());
    }

    @Test
    public void sensorsGiveAzimuthAndAngle() throws Exception {
        BoreholeInfo info = openRow(openBlast("201", false), 0);
        SensorManager sensors = (SensorManager) info.getSystemService(Context.SENSOR_SERVICE);
        Sensor compass = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        Sensor gravity = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Both sensors are registered with the shadow manager before the dialogs request them.
        shadowOf(sensors).addSensor(compass);
        shadowOf(sensors).addSensor(gravity);

        info.findViewById(R.id.compass).performClick();
        AlertDialog reading = dialog();
        // Worked numbers: the orientation value 123.4567 shows as 123º in the dialog and fills the
        // azimuth to three decimals, 123.457; closing the dialog must unregister the compass
        // listener.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(compass, new float[] {123.4567f, 0, 0}).build());
        assertEquals("123º", ((TextView) reading.findViewById(R.id.sensorInfo)).getText().toString());
        press(reading, DialogInterface.BUTTON_POSITIVE);
        assertEquals("123.457", text(info, R.id.boreHole_azimuth));
        assertFalse(shadowOf(sensors).hasListener(info.sensorC));

        info.findViewById(R.id.angle).performClick();
        reading = dialog();
        // Gravity (3, 3, 8.8) lies mostly along z and reads FLAT; (5, 8.5, 0) lies atan(5 / 8.5) ≈
        // 30.47 degrees off the y axis, shown as 30º and stored as 30.466.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {3f, 3f, 8.8f}).build());
        assertEquals("FLAT", ((TextView) reading.findViewById(R.id.sensorInfo)).getText().toString());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, new float[] {5f, 8.5f, 0f}).build());
        assertEquals("30º", ((TextView) reading.findViewById(R.id.sensorInfo)).getText().toString());
        press(reading, DialogInterface.BUTTON_POSITIVE);
        assertEquals("30.466", text(info, R.id.boreHole_angle));
    }

    @Test
    public void chargeFollowsTheVolumeRatio() throws Exception {
        BoreholeInfo info = openRow(openBlast("201", false), 1);
        info.findViewById(R.id.recalculateCharge).performClick();
        // With the length unchanged, the recalculate button only warns.
        assertEquals("Warning", shadowOf(dialog()).getTitle().toString());

        type(info, R.id.boreHole_length, "10");
        info.findViewById(R.id.recalculateCharge).performClick();
        AlertDialog ratio = dialog();
        // Length 10 gives a factor of 1.364, and 41.0 × 1.364 ≈ 55.9, the new total charge; on the
        // server it is split between TEB and TEC, which sum to 55.909.
        assertEquals("Charge Value will be changed by a factor of: 1.364x",
                ((TextView) ratio.findViewById(android.R.id.message)).getText().toString());
        press(ratio, DialogInterface.BUTTON_POSITIVE);
        assertEquals("55.9", text(info, R.id.totalCharge));

        saveAndSee(info, "Borehole 2 saved on the server");
        JSONObject hole = serverHole("2");
        assertEquals(55.909, hole.getDouble("TEB") + hole.getDouble("TEC"), 1e-3);
    }

    @Test
    public void buttonsOpenTheScreensForThisHole() throws Exception {
        BoreholeInfo info = openRow(openBlast("201", false), 1);
        // Each button starts a screen for this hole: explosives, drill log and comments get the
        // 0-based index 1 as an int, while deviation gets the hole number 2 as a string.
        info.findViewById(R.id.blast_bt).performClick();
        Intent next = shadowOf(info).getNextStartedActivity();
        assertEquals(Explosives.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("pointerPosition", -1));
        info.findViewById(R.id.bt_drillLog).performClick();
        next = shadowOf(info).getNextStartedActivity();
        assertEquals(DrillLog.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("position", -1));
        info.findViewById(R.id.bt_comments).performClick();
        next = shadowOf(info).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("position", -1));
        info.findViewById(R.id.bt_deviation).performClick();
        next = shadowOf(info).getNextStartedActivity();
        assertEquals(Deviation.class.getName(), next.getComponent().getClassName());
        assertEquals("2", next.getStringExtra("position"));
    }

    @Test
    public void trialHasNoDeviationNorOnlineSave() throws Exception {
        // Signing in again with true, the trial case, hides the deviation button and disables the
        // save item.
        signIn(context, true);
        BoreholeInfo info = openRow(openBlast("201", false), 1);
        assertEquals(View.GONE, info.findViewById(R.id.bt_deviation).getVisibility());
        assertFalse(info.item_save.isEnabled());
    }

    @Test
    public void unsavedNewHoleKeepsExplosivesClosed() throws Exception {
        BoreholesList list = openBlast("201", false);
        doubleTap(plan(list), 120, 20);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        BoreholeInfo info = Robolectric.buildActivity(BoreholeInfo.class, shadowOf(list).getNextStartedActivity()).setup().get();
        // Before a new hole is saved, the explosives button starts nothing and shows a message
        // instead.
        info.findViewById(R.id.blast_bt).performClick();
        assertNull(shadowOf(info).getNextStartedActivity());
        waitFor(() -> screenText(info).contains("Please Save The Borehole Before Editing Charge Propreties"));
    }

    @Test
    public void unreachableServerKeepsTheOldValues() throws Exception {
        BoreholesList list = openBlast("201", false);
        // The address is broken after the list has loaded, so the hole still opens from the loaded
        // data, but the save fails with the offline message and the array keeps length 8.
        context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putString("local_ip", "http://localhost:9").commit();
        BoreholeInfo info = openRow(list, 1);
        type(info, R.id.boreHole_length, "9.5");

        saveAndSee(info, info.getString(R.string.you_are_offline));

        assertEquals("8", BoreholesList.boreholeArray.getJSONObject(1).getString("Le"));
    }
}
