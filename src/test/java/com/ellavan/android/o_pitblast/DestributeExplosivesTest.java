/*
 * Drives the quick-charge screen, DestributeExplosives, reached from blast 201's hole list, and
 * checks where its charge rule ends up. Each test starts the test server, signs in and sets the
 * "company" preference to "forcit". A rule is built by adding explosive rows through the floating
 * button's dialog and typing each row's quantity, then it is applied from the menu. Online, the
 * apply asks for confirmation and the result is checked in the server's hole list. Offline, no
 * confirmation appears and the result is checked in the blast file that fileManager reads back.
 * Further tests cover an empty rule, a cancelled confirmation, a blast with no holes and a server
 * that cannot be reached.
 */
package com.ellavan.android.o_pitblast;

import static com.ellavan.android.o_pitblast.TestSupport.screenText;
import static com.ellavan.android.o_pitblast.TestSupport.get;
import static com.ellavan.android.o_pitblast.TestSupport.openBlast;
import static com.ellavan.android.o_pitblast.TestSupport.server;
import static com.ellavan.android.o_pitblast.TestSupport.signIn;
import static com.ellavan.android.o_pitblast.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.activities.BoreholesList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class DestributeExplosivesTest {

    Context app;

    @Before
    public void start() {
        server();
        app = RuntimeEnvironment.getApplication();
        signIn(app, false);
        // commit writes synchronously, so the value is in place before any screen in the test
        // reads it.
        app.getSharedPreferences("vault", 0).edit().putString("company", "forcit").commit();
    }

    /** Blast 201 as activities.BlastList opens it (online, or from the copy it saved for offline), then quick charge. */
    private DestributeExplosives openQuickCharge(boolean offline) throws Exception {
        // Under Robolectric the quick-charge menu item only records the intent, so the screen is
        // built here from that recorded intent.
        BoreholesList list = openBlast(offline);
        shadowOf(list).clickMenuItem(R.id.action_quickCharge);
        return Robolectric.buildActivity(DestributeExplosives.class, shadowOf(list).getNextStartedActivity()).setup().get();
    }

    /** The rule: 60 kg of ANFO and 8 boosters over the blast's 6 holes. */
    private static void makeRule(DestributeExplosives screen) {
        // Rows are added first and quantities typed after, into adapter positions 0 and 1. The
        // type numbers are spinner positions in the add dialog.
        add(screen, "ANFO", 0);
        add(screen, "Booster 400g", 2);
        quantity(screen, 0, "60");
        quantity(screen, 1, "8");
    }

    private static void add(DestributeExplosives screen, String name, int type) {
        // Calls the activity's click handler directly with the floating button, then fills and
        // confirms the newest dialog. The final waitFor gives the new row time to reach the
        // RecyclerView before quantity looks up its view holder.
        screen.buttonClicked(screen.findViewById(R.id.fabDestribute));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_username)).setText(name);
        ((Spinner) dialog.findViewById(R.id.spinner)).setSelection(type);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static void quantity(DestributeExplosives screen, int row, String qty) {
        // Only rows that are laid out have a view holder; for any other row this lookup gives null
        // and the cast line throws.
        RecyclerView rows = screen.findViewById(R.id.destribute_recyclerview);
        ((EditText) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.explosive_quantity)).setText(qty);
    }

    private static void checkCharge(JSONArray holes) throws Exception {
        // Expected spread of the rule over the six holes. 60 of ANFO gives 10 per hole. 8 boosters
        // give 1 each, and the 2 left over go to the first two holes, hence 2, 2, 1, 1, 1, 1.
        int[] boosters = {2, 2, 1, 1, 1, 1};
        for (int i = 0; i < 6; i++) {
            JSONObject hole = holes.getJSONObject(i);
            assertEquals(String.valueOf(i + 1), hole.getString("Nu"));
            // TEB equals the ANFO share per hole, 10.
            assertEquals(10.0, hole.getDouble("TEB"), 1e-6);
            JSONArray eaq = new JSONArray(hole.getString("EaQ"));
            assertEquals("ANFO", eaq.getJSONObject(0).getString("name"));
            assertEquals(10.0, eaq.getJSONObject(0).getDouble("qty"), 1e-6);
            assertEquals(boosters[i], eaq.getJSONObject(1).getDouble("qty"), 1e-6);
            // After the apply, every hole must also carry "Ch" as "1".
            assertEquals("1", hole.getString("Ch"));
        }
    }

    @Test
    public void sendsTheRuleHoleByHole() throws Exception {
        DestributeExplosives screen = openQuickCharge(false);
        makeRule(screen);
        // Online, Apply opens a confirmation dialog whose positive button starts the sending. When
        // it ends, the item must be titled "Apply" again and be enabled.
        shadowOf(screen).clickMenuItem(R.id.action_apply);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> screenText(screen).contains("Online Destribution Complete"));
        assertEquals("Apply", screen.item_apply.getTitle().toString());
        assertEquals(true, screen.item_apply.isEnabled());
        checkCharge(new JSONArray(get("getBoreholesAppJson&blast=201")));
    }

    @Test
    public void offlineSavesTheRuleIntoTheBlastFile() throws Exception {
        DestributeExplosives screen = openQuickCharge(true);
        // Offline, the upload progress bar is hidden from the start.
        assertEquals(View.GONE, screen.findViewById(R.id.explosives_upload_progressbar).getVisibility());
        makeRule(screen);
        shadowOf(screen).clickMenuItem(R.id.action_apply);
        waitFor(() -> screenText(screen).contains("Destribution Complete"));
        checkCharge(new JSONArray(new fileManager(app).readFile("201", "101", "17")));
        // Besides the charged holes, the apply writes the indices of every changed hole (here all
        // six) to a second file whose key ends in "_updatedBH".
        assertEquals("[0, 1, 2, 3, 4, 5]", new fileManager(app).readFile("201_updatedBH", "101", "17"));
    }

    @Test
    public void anEmptyRuleIsRefusedOnlineAndOffline() throws Exception {
        // The server's list is read first, so the last assert proves that neither refused apply
        // sent anything.
        String serverHoles = get("getBoreholesAppJson&blast=201");
        DestributeExplosives online = openQuickCharge(false);
        shadowOf(online).clickMenuItem(R.id.action_apply);
        waitFor(() -> screenText(online).contains("You Cannot Apply an Empty Charge Rule."));
        // No confirmation dialog may appear: the empty rule is refused before it.
        assertNull(ShadowDialog.getLatestDialog());

        DestributeExplosives offline = openQuickCharge(true);
        String blastFile = new fileManager(app).readFile("201", "101", "17");
        shadowOf(offline).clickMenuItem(R.id.action_apply);
        waitFor(() -> screenText(offline).contains("You Cannot Apply an Empty Charge Rule."));
        assertEquals(blastFile, new fileManager(app).readFile("201", "101", "17"));
        assertEquals(serverHoles, get("getBoreholesAppJson&blast=201"));
    }

    @Test
    public void theRuleKeepsItsAmountsWhenRowsAreAddedAndWhenAppliedAgain() throws Exception {
        DestributeExplosives screen = openQuickCharge(false);
        add(screen, "ANFO", 0);
        quantity(screen, 0, "60");
        add(screen, "Booster 400g", 2);
        quantity(screen, 1, "8");
        // The rows were added and filled one after another, and the first confirmation is
        // cancelled. The second confirmation must still send the same charge as
        // sendsTheRuleHoleByHole, so neither step lost a typed amount.
        shadowOf(screen).clickMenuItem(R.id.action_apply);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(screen).clickMenuItem(R.id.action_apply);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> screenText(screen).contains("Online Destribution Complete"));
        checkCharge(new JSONArray(get("getBoreholesAppJson&blast=201")));
    }

    @Test
    public void aRuleWithABoosterOnABlastWithNoHolesIsSavedAndNotLeftApplying() throws Exception {
        DestributeExplosives screen = openQuickCharge(true);
        // Replacing the hole list after setup gives a blast with no holes. The offline apply must
        // still finish with its message.
        screen.boreholeArray = new JSONArray();
        makeRule(screen);
        shadowOf(screen).clickMenuItem(R.id.action_apply);
        waitFor(() -> screenText(screen).contains("Destribution Complete"));

        DestributeExplosives online = openQuickCharge(false);
        online.boreholeArray = new JSONArray();
        makeRule(online);
        shadowOf(online).clickMenuItem(R.id.action_apply);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        // Online, with no hole to send, the apply must not stay in progress: applying is false and
        // the item is enabled again.
        assertFalse(online.applying);
        assertEquals(true, online.item_apply.isEnabled());
    }

    @Test
    public void aHoleThatCannotBeSentEndsTheApply() throws Exception {
        DestributeExplosives screen = openQuickCharge(false);
        // Nothing listens on port 1 of localhost, so every send fails. The screen's internetUtils
        // is replaced so that the new address is used.
        app.getSharedPreferences("vault", 0).edit().putString("local_ip", "http://localhost:1").commit();
        screen.internetU = new internetUtils(screen);
        makeRule(screen);
        shadowOf(screen).clickMenuItem(R.id.action_apply);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits on applying itself because no completion message will come. The first hole that
        // fails must end the whole apply.
        waitFor(() -> !screen.applying);
        assertEquals("Apply", screen.item_apply.getTitle().toString());
        assertEquals(true, screen.item_apply.isEnabled());
        assertFalse(screenText(screen).contains("Online Destribution Complete"));
    }
}
