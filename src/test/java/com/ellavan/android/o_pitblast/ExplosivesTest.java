/*
 * Robolectric tests of the Explosives charge screen for holes of blast 201. Each test reaches the
 * screen the way a user would: main screen, the blast's hole list, the hole's info screen, then
 * its charge button. It then adds explosives in one of the add dialog's three ways (by hand, from
 * the cloud list, or from a list shared under a code) and checks the screen's mEaQ rows. Every
 * helper acts on the dialog that opened last, so the clicks must follow the order in which the
 * screen opens its dialogs. The first test also saves the hole and checks the totals the server
 * stores.
 */
package com.ellavan.android.o_pitblast;

import static com.ellavan.android.o_pitblast.TestSupport.get;
import static com.ellavan.android.o_pitblast.TestSupport.openBlast;
import static com.ellavan.android.o_pitblast.TestSupport.server;
import static com.ellavan.android.o_pitblast.TestSupport.signIn;
import static com.ellavan.android.o_pitblast.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.activities.BoreholeInfo;
import com.ellavan.android.o_pitblast.activities.BoreholesList;
import com.ellavan.android.o_pitblast.activities.MainActivity;
import com.ellavan.android.o_pitblast.objects.EaQ;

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

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ExplosivesTest {

    Context app;
    /**
     * The hole info screen from the last openCharge call, kept so a test can resume it and save
     * the hole after the charge screen closes.
     */
    ActivityController<BoreholeInfo> info;

    /**
     * Each test starts from the server's starting data and a stored non-trial session, so every
     * test sees the same holes and lists.
     */
    @Before
    public void start() {
        server();
        app = RuntimeEnvironment.getApplication();
        signIn(app, false);
    }

    /** Behind the login: the project list (which fetches the cloud list), then blast 201 online, then the hole's charge. */
    private Explosives openCharge(int row) throws Exception {
        // The wait holds until the "cloud_explosives" key appears in the vault preferences, so the
        // cloud list is stored before any cloud pick.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> app.getSharedPreferences("vault", 0).contains("cloud_explosives"));
        BoreholesList list = openBlast(false);
        RecyclerView holes = list.findViewById(R.id.borehole_recyclerView);
        // A RecyclerView has no view holder for a row that is not laid out, so the test scrolls to
        // the row and waits before clicking it.
        holes.scrollToPosition(row);
        waitFor(() -> holes.findViewHolderForAdapterPosition(row) != null);
        holes.findViewHolderForAdapterPosition(row).itemView.performClick();
        // Builds the hole screen from the intent that the list started on the click, as Android
        // would.
        info = Robolectric.buildActivity(BoreholeInfo.class, shadowOf(list).getNextStartedActivity()).setup();
        info.get().findViewById(R.id.blast_bt).performClick();
        Intent charge = shadowOf(info.get()).getNextStartedActivity();
        // The info screen is paused while the charge screen is in front, then resumed once the
        // test leaves the charge screen.
        info.pause();
        return Robolectric.buildActivity(Explosives.class, charge).setup().get();
    }

    /**
     * This cast assumes the latest dialog is an androidx AlertDialog; every screen step here opens
     * one.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void click(int button) {
        dialog().getButton(button).performClick();
        // The condition holds at once, so this idles the main looper exactly once and runs
        // whatever the click posted.
        waitFor(() -> true);
    }

    /** The add button, then one of its three ways. */
    private static void add(Explosives screen, int way) {
        // buttonClicked is called directly with the add button's view; the dialog it opens offers
        // the three ways as its three buttons.
        screen.buttonClicked(screen.findViewById(R.id.fab));
        click(way);
    }

    private static void pick(int item) {
        ListView items = dialog().getListView();
        // Selects the entry by position, with a null view and the position also passed as its id.
        items.performItemClick(null, item, item);
    }

    private static void typeQuantity(Explosives screen, int row, String qty) {
        // Idles first so that a row added by a dialog that just closed is bound before its view
        // holder is looked up.
        waitFor(() -> true);
        RecyclerView rows = screen.findViewById(R.id.explosives_recyclerView);
        ((EditText) rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.explosive_quantity)).setText(qty);
    }

    private static String rows(Explosives screen) {
        StringBuilder out = new StringBuilder();
        // One line per row: type, name and quantity, with the quantity printed as a decimal, as in
        // "bulk ANFO 38.5".
        for (EaQ e : screen.mEaQ) out.append(e.mytype).append(' ').append(e.name).append(' ').append(e.qty).append('\n');
        return out.toString();
    }

    private static JSONObject serverHole(String nu) throws Exception {
        // Reads the holes straight from the server's API rather than through the app, and returns
        // null when no hole has that Nu.
        JSONArray holes = new JSONArray(get("getBoreholesAppJson&blast=201"));
        for (int i = 0; i < holes.length(); i++) if (holes.getJSONObject(i).getString("Nu").equals(nu)) return holes.getJSONObject(i);
        return null;
    }

    @Test
    public void chargesAHoleAndSavesIt() throws Exception {
        Explosives screen = openCharge(0);
        assertEquals("bulk ANFO 38.5\nbooster Booster 400g 1.0\n", rows(screen));
        typeQuantity(screen, 0, "30");

        add(screen, AlertDialog.BUTTON_NEGATIVE); // by hand
        ((EditText) dialog().findViewById(R.id.et_username)).setText("Gel 90x600");
        ((Spinner) dialog().findViewById(R.id.spinner)).setSelection(1);
        waitFor(() -> true);
        assertEquals(View.VISIBLE, dialog().findViewById(R.id.et_cartWeight).getVisibility());
        ((EditText) dialog().findViewById(R.id.et_cartWeight)).setText("3");
        click(AlertDialog.BUTTON_POSITIVE);
        // Four cartridges of 3 kg each appear later as 12.0, so the screen stores a cartridge row
        // as its count times its weight.
        typeQuantity(screen, 2, "4"); // four cartridges of 3 kg

        add(screen, AlertDialog.BUTTON_POSITIVE); // from the cloud list
        pick(0);
        click(AlertDialog.BUTTON_POSITIVE);
        // In this second dialog, the negative button keeps the pick for this hole only; the
        // positive button adds it to every hole.
        click(AlertDialog.BUTTON_NEGATIVE); // this hole only
        typeQuantity(screen, 3, "5");

        // swipe the booster away
        RecyclerView list = screen.findViewById(R.id.explosives_recyclerView);
        // The swipe callback is private to ItemTouchHelper, so it is read by reflection from the
        // list's first item decoration, then swiped on row 1, the booster.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);
        ((ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0)))
                .onSwiped(list.findViewHolderForAdapterPosition(1), ItemTouchHelper.LEFT);
        click(AlertDialog.BUTTON_POSITIVE);
        // Once the booster is deleted, the cloud pick moves up from row 3 to row 2.
        assertEquals("bulk ANFO 30.0\ncartridge Gel 90x600 12.0\nbulk Heavy ANFO 70/30 5.0\n", rows(screen));

        screen.onBackPressed();
        info.resume();
        shadowOf(info.get()).clickMenuItem(R.id.action_saveBorehole);
        waitFor(() -> TestSupport.screenText(info.get()).contains("Borehole 1 saved on the server"));
        JSONObject hole = serverHole("1");
        // TEB is the bulk total: 30 of ANFO plus 5 of Heavy ANFO gives 35. TEC holds the cartridge
        // row's 12.
        assertEquals(35.0, hole.getDouble("TEB"), 1e-6);
        assertEquals(12.0, hole.getDouble("TEC"), 1e-6);
        // EaQ arrives as a JSON string inside the hole; entry 1 is the cartridge row and keeps its
        // 3 kg weight.
        JSONArray eaq = new JSONArray(hole.getString("EaQ"));
        assertEquals(3, eaq.length());
        assertEquals("Gel 90x600", eaq.getJSONObject(1).getString("name"));
        assertEquals(3.0, eaq.getJSONObject(1).getDouble("weight"), 1e-6);
    }

    @Test
    public void aCloudPickForAllHolesIsOfferedOnTheNextHole() throws Exception {
        Explosives screen = openCharge(0);
        add(screen, AlertDialog.BUTTON_POSITIVE);
        pick(1);
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_POSITIVE); // to all holes
        // The cloud pick is added last, with a quantity of 0.0.
        assertTrue(rows(screen).endsWith("cartridge Emulite 50x400 0.0\n"));

        screen.onBackPressed();
        Explosives next = openCharge(3);
        // The hole at row 3 shows only that row, so the pick reached a hole whose charge screen
        // had not been opened.
        assertEquals("cartridge Emulite 50x400 0.0\n", rows(next));
    }

    @Test
    public void addsTheListSharedUnderACode() throws Exception {
        Explosives screen = openCharge(3);
        // With no share code saved yet, the shared way first asks for a code.
        add(screen, AlertDialog.BUTTON_NEUTRAL); // shared, no code saved yet
        ((EditText) dialog().findViewById(R.id.et_share_code)).setText("QRY-7731");
        click(AlertDialog.BUTTON_POSITIVE);
        // The list fetched under the code opens in a new dialog, and the test waits until both of
        // its entries are there.
        waitFor(() -> dialog().getListView() != null && dialog().getListView().getCount() == 2);
        pick(1);
        click(AlertDialog.BUTTON_POSITIVE);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("booster Pentolite booster 250g 0.0\n", rows(screen));

        // the saved code opens its kept list again, without the network
        add(screen, AlertDialog.BUTTON_NEUTRAL);
        // The count is checked at once, with no wait, so the list must come from what the first
        // fetch stored.
        assertEquals(2, dialog().getListView().getCount());
    }
}
