/*
 * Exercises the drill log screen, which marks rock categories along a hole in fixed blocks and
 * moves between the holes of blast 201. Each test starts the test server; most sign in as a full
 * user and one as a trial. openDrillLog builds the log from the hole list's menu, and jumpTo
 * chooses a hole by number through a dialog. drag sends down, move and up events to drillLogView
 * with a 10 px block height, so a y position maps to a block. Tests check the marked range on
 * screen, in the hole JSON and in the stored file, as well as the hole screen after returning from
 * the log, the mailed log, block counts in metres and feet, and drawing with no canvas.
 */
package com.ellavan.android.o_pitblast;

import static com.ellavan.android.o_pitblast.TestSupport.get;
import static com.ellavan.android.o_pitblast.TestSupport.next;
import static com.ellavan.android.o_pitblast.TestSupport.openBlast;
import static com.ellavan.android.o_pitblast.TestSupport.openHole;
import static com.ellavan.android.o_pitblast.TestSupport.screenText;
import static com.ellavan.android.o_pitblast.TestSupport.server;
import static com.ellavan.android.o_pitblast.TestSupport.signIn;
import static com.ellavan.android.o_pitblast.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.activities.BoreholeInfo;
import com.ellavan.android.o_pitblast.activities.BoreholesList;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;


import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DrillLogTest {

    /**
     * Kept so tests can read the mails the server received.
     */
    StandInServer server;
    Context app;

    @Before
    public void start() {
        server = server();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Under Robolectric the menu item only records the intent, so each call builds a new DrillLog
     * from it.
     */
    private DrillLog openDrillLog() throws Exception {
        BoreholesList list = openBlast(false);
        shadowOf(list).clickMenuItem(R.id.action_drillLog);
        Intent started = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(DrillLog.class, started).setup().get();
    }

    private void jumpTo(DrillLog log, String nu) {
        log.findViewById(R.id.tv_number).performClick();
        waitFor(() -> true); // the dialog's onShow sets its OK button
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_holeNu)).setText(nu);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    /** A drag over the log from y1 to y2, 10 px a block, as onDraw would measure it. */
    private void drag(DrillLog log, float y1, float y2) {
        drillLogView view = log.surfaceView;
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y1, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, y2, 0));
        // The block height and bounds are set before the up event, so that event maps y to 10 px
        // blocks: 15 falls in block 1 and 35 in block 3.
        view.squareHeight = 10;
        view.findMaxMin();
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, y2, 0));
    }

    private String categories(DrillLog log) {
        StringBuilder out = new StringBuilder();
        // Marked blocks show their category name and unmarked ones their colour string, so one
        // string shows both.
        for (rockType block : log.surfaceView.rockTypes) out.append(block.categoryName.isEmpty() ? block.colorString : block.categoryName).append(',');
        return out.toString();
    }

    @Test
    public void marksARangeKeepsItAndBringsItBack() throws Exception {
        signIn(app, false);
        DrillLog log = openDrillLog();
        // Opened from the blast's menu, the log starts on the first hole.
        assertEquals("1", ((TextView) log.findViewById(R.id.tv_number)).getText().toString());
        jumpTo(log, "4");
        assertEquals("4", ((TextView) log.findViewById(R.id.tv_number)).getText().toString());

        drag(log, 15, 35); // blocks 1 to 3: 0.5 m to 2.0 m
        // The selection label shows "from | to", each with one decimal.
        assertEquals("0.5 | 2.0", ((TextView) log.findViewById(R.id.tv_selection)).getText().toString());
        // Outside easy mode, the drag only selects, and the category button then marks the
        // selection.
        log.findViewById(R.id.bt_clay).performClick();

        // The mark lands in the fourth hole of BoreholesList's static array: one range under
        // "drill" and "modified" set to true inside the "Dl" object.
        JSONObject hole = BoreholesList.boreholeArray.getJSONObject(3);
        JSONArray drill = new JSONArray(hole.getString("drill"));
        assertEquals(1, drill.length());
        assertEquals(0.5, drill.getJSONObject(0).getDouble("from"), 1e-6);
        assertEquals(2.0, drill.getJSONObject(0).getDouble("to"), 1e-6);
        assertEquals("Clay", drill.getJSONObject(0).getString("type"));
        assertTrue(new JSONObject(hole.getString("Dl")).getBoolean("modified"));

        // easy mode: the button picks the colour, the drag paints it
        ((Switch) log.findViewById(R.id.sw_easy)).setChecked(true);
        log.findViewById(R.id.bt_cavity).performClick();
        drag(log, 55, 65); // blocks 5 and 6
        // Moving left to hole 3 and back right reloads hole 4 from its stored marks.
        log.findViewById(R.id.ibt_left).performClick();
        assertEquals("3", ((TextView) log.findViewById(R.id.tv_number)).getText().toString());
        log.findViewById(R.id.ibt_right).performClick();
        // Blocks 0 and 4 stay unmarked (#FAFAFA), blocks 1 to 3 are Clay, and blocks 5 and 6 carry
        // the cavity colour painted in easy mode, which has no category name.
        String marks = "#FAFAFA,Clay,Clay,Clay,#FAFAFA,#673AB7,#673AB7,";
        assertTrue(categories(log), categories(log).startsWith(marks));

        // a new visit of the blast, with fresh holes from the server: the marks come from the file
        log.finish();
        DrillLog again = openDrillLog();
        jumpTo(again, "4");
        assertTrue(categories(again), categories(again).startsWith(marks));
    }

    @Test
    public void theHoleScreenShowsAndSavesTheHoleTheLogMovedTo() throws Exception {
        signIn(app, false);
        // openHole(3) opens the fourth hole, so the log starts on number 4.
        ActivityController<BoreholeInfo> screen = openHole(3);
        BoreholeInfo info = screen.get();
        info.findViewById(R.id.bt_drillLog).performClick();
        // The hole screen is paused and stopped here and restarted after the log finishes, as on a
        // return from the log. It must then show the hole the log ended on.
        screen.pause().stop();
        DrillLog log = next(info, DrillLog.class).get();
        assertEquals("4", ((TextView) log.findViewById(R.id.tv_number)).getText().toString());
        jumpTo(log, "2");
        drag(log, 5, 15);
        assertEquals("0.0 | 1.0", ((TextView) log.findViewById(R.id.tv_selection)).getText().toString());
        log.findViewById(R.id.bt_clay).performClick();
        log.finish();
        screen.restart().resume();

        assertEquals("2", ((TextView) info.findViewById(R.id.tv_boreholeNumber)).getText().toString());
        assertTrue(BoreholeInfo.boreholeInfo.getString("drill").contains("Clay"));
        shadowOf(info).clickMenuItem(R.id.action_saveBorehole);
        waitFor(() -> screenText(info).contains("Borehole 2 saved on the server"));
        StringBuilder numbers = new StringBuilder();
        // Saving must keep the shared list in order with no duplicates: numbers 1 to 6.
        for (int i = 0; i < BoreholesList.boreholeArray.length(); i++) numbers.append(BoreholesList.boreholeArray.getJSONObject(i).getString("Nu"));
        assertEquals("123456", numbers.toString());
        JSONArray holes = new JSONArray(get("getBoreholesAppJson&blast=201"));
        // On the server, only hole 2 (index 1) gets the mark; hole 4 has none.
        assertTrue(holes.getJSONObject(1).getString("drill").contains("Clay"));
        assertFalse(holes.getJSONObject(3).optString("drill").contains("Clay"));
    }

    @Test
    public void sendsTheLogByMail() throws Exception {
        signIn(app, false);
        // from the second hole's screen
        BoreholesList list = openBlast(false);
        RecyclerView rows = list.findViewById(R.id.borehole_recyclerView);
        // Tapping the second row opens that hole's screen, so the log starts on hole 2.
        rows.findViewHolderForAdapterPosition(1).itemView.performClick();
        BoreholeInfo info = Robolectric.buildActivity(BoreholeInfo.class, shadowOf(list).getNextStartedActivity()).setup().get();
        info.findViewById(R.id.bt_drillLog).performClick();
        DrillLog log = Robolectric.buildActivity(DrillLog.class, shadowOf(info).getNextStartedActivity()).setup().get();
        assertEquals("2", ((TextView) log.findViewById(R.id.tv_number)).getText().toString());
        drag(log, 5, 15);
        log.findViewById(R.id.bt_hard).performClick();

        shadowOf(log).clickMenuItem(R.id.action_sendDrillLog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The mail is checked as the server received it: the call name, the signed-in user's
        // e-mail and name, the blast id and the log as JSON text.
        waitFor(() -> server.mails.size() == 1);
        JsonObject mail = server.mails.get(0);
        assertEquals("sendMail_2.php", mail.get("call").getAsString());
        assertEquals("surveyor@vendor.example", mail.get("email").getAsString());
        assertEquals("Sam Surveyor", mail.get("name").getAsString());
        assertEquals("201", mail.get("blast").getAsString());
        JsonArray sent = JsonParser.parseString(mail.get("drill_log").getAsString()).getAsJsonArray();
        assertEquals(1, sent.size());
        assertEquals("2", sent.get(0).getAsJsonObject().get("Nu").getAsString());
        // Only hole 2 is sent. Its holeLog entry at index 1 lies in the range dragged from y 5 to
        // 15, so it carries the Hard Rock name.
        assertEquals("Hard Rock", sent.get(0).getAsJsonObject().getAsJsonArray("holeLog").get(1).getAsJsonObject().get("nm").getAsString());
        waitFor(() -> screenText(log).contains("Email Sent"));
    }

    @Test
    public void aTrialAsksForAnAddressAndWaitsFiveMinutes() throws Exception {
        // true signs in as a trial user.
        signIn(app, true);
        DrillLog log = openDrillLog();
        drag(log, 5, 15);
        log.findViewById(R.id.bt_void).performClick();

        shadowOf(log).clickMenuItem(R.id.action_sendDrillLog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_trialemail)).setText("not an address");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // An address that is not valid keeps the dialog open and sends nothing.
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.et_trialemail)).setText("visitor@mine.org");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.mails.size() == 1);
        assertEquals("visitor@mine.org", server.mails.get(0).get("email").getAsString());
        // A trial mail goes to the typed address under the name "Android Trial".
        assertEquals("Android Trial", server.mails.get(0).get("name").getAsString());
        waitFor(() -> screenText(log).contains("Email Sent"));

        shadowOf(log).clickMenuItem(R.id.action_sendDrillLog);
        // A second send straight after is refused with the trial message, and the server still
        // holds one mail.
        waitFor(() -> screenText(log).contains("To Send Another Report (Trial Mode)"));
        assertEquals(1, server.mails.size());
    }

    @Test
    public void aHoleOf10Point7MetresHas22HalfMetreBlocks() throws Exception {
        signIn(app, false);
        DrillLog log = openDrillLog();
        // The length is set on hole 2 in the shared array before moving to it, so the right arrow
        // loads a 10.7 m hole.
        BoreholesList.boreholeArray.getJSONObject(1).put("Le", 10.7);
        log.findViewById(R.id.ibt_right).performClick();
        // 10.7 / 0.5 = 21.4 half-metre blocks, rounded up to 22.
        assertEquals(22, log.surfaceView.rockTypes.size());
    }

    @Test
    public void inFeetEachBlockIsOneFoot() throws Exception {
        signIn(app, false);
        // Turning "metric" off before the log is built switches the blocks to feet.
        app.getSharedPreferences("vault", Context.MODE_PRIVATE).edit().putBoolean("metric", false).commit();
        DrillLog log = openDrillLog();
        jumpTo(log, "4");
        drag(log, 15, 35); // blocks 1 to 3: 1 ft to 4 ft
        assertEquals("1.0 | 4.0", ((TextView) log.findViewById(R.id.tv_selection)).getText().toString());
        log.findViewById(R.id.bt_clay).performClick();
        assertTrue(categories(log), categories(log).startsWith("#FAFAFA,Clay,Clay,Clay,#FAFAFA,"));
        JSONObject hole = BoreholesList.boreholeArray.getJSONObject(3);
        JSONObject range = new JSONArray(hole.getString("drill")).getJSONObject(0);
        assertEquals(1.0, range.getDouble("from"), 1e-6);
        assertEquals(4.0, range.getDouble("to"), 1e-6);
        // The hole's "Dl" object records the block step used, 1.0 in feet.
        assertEquals(1.0, new JSONObject(hole.getString("Dl")).getDouble("step"), 1e-6);
    }

    @Test
    public void nothingIsDrawnBeforeTheSurfaceExists() throws Exception {
        signIn(app, false);
        DrillLog log = openDrillLog();
        // as on a device, the holder has no canvas until its surface is created
        ReflectionHelpers.setField(log.surfaceView, "sh", new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockHardwareCanvas() {
                return null;
            }
        });
        // There is no assert: the test passes when onDraw returns without throwing.
        log.surfaceView.onDraw(new Canvas());
    }
}
