/*
 * Robolectric tests of the ScanHelper laser scan codes screen. Codes are added through the add
 * button's dialog, then edited or deleted through the dialog a long press opens. The tests check
 * what the screen shows, that the codes are still there on a new instance, that the clear menu
 * empties them, and that the send menu posts them to the server. Every helper idles the main
 * looper and then acts on the latest dialog, so the next step always sees the dialog the previous
 * click opened.
 */
package com.ellavan.android.o_pitblast;

import static com.ellavan.android.o_pitblast.TestSupport.screenText;
import static com.ellavan.android.o_pitblast.TestSupport.server;
import static com.ellavan.android.o_pitblast.TestSupport.signIn;
import static com.ellavan.android.o_pitblast.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import server.StandInServer;

/** The laser scan codes screen, started on its own as the manifest declares it. */
@RunWith(RobolectricTestRunner.class)
public class ScanHelperTest {

    /**
     * Kept so the mail test can read the mails the server recorded.
     */
    StandInServer server;

    @Before
    public void start() {
        server = server();
        signIn(RuntimeEnvironment.getApplication(), false);
    }

    private static ScanHelper open() {
        ScanHelper screen = Robolectric.buildActivity(ScanHelper.class).setup().get();
        // Idles once so that the stored codes are loaded and shown before the test reads the
        // screen.
        waitFor(() -> true);
        return screen;
    }

    private static AlertDialog dialog() {
        // Idles before the lookup so that a dialog opened by the previous click is already the
        // latest one.
        waitFor(() -> true);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Fills the open add or edit dialog (type is the spinner position) and presses OK. */
    private static void fill(String code, String face, int type) {
        AlertDialog dialog = dialog();
        ((EditText) dialog.findViewById(R.id.et_scanCode)).setText(code);
        ((EditText) dialog.findViewById(R.id.et_face)).setText(face);
        ((Spinner) dialog.findViewById(R.id.sp_scanType)).setSelection(type);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static void add(ScanHelper screen, String code, String face, int type) {
        screen.findViewById(R.id.fab).performClick();
        fill(code, face, type);
    }

    /** Long-presses a row and answers its dialog with the given button. */
    private static void press(ScanHelper screen, int row, int button) {
        RecyclerView rows = screen.findViewById(R.id.rv_games);
        rows.getChildAt(row).performClick();
        // A short click comes before the long press; the long press opens a dialog whose neutral
        // button edits the row and whose positive button deletes it.
        rows.getChildAt(row).performLongClick();
        dialog().getButton(button).performClick();
    }

    @Test
    public void addsEditsAndDeletesCodesKeptAcrossStarts() {
        ScanHelper screen = open();
        assertTrue(screenText(screen).contains("No scan codes yet"));
        add(screen, "12", "1", 0);
        add(screen, "7", "2", 3);
        add(screen, "5", "1", 1);
        // After the title, each row shows its code, type and face. The order is 5, 12, 7, which is
        // not the order the codes were added.
        assertEquals("Laser Helper\n5\nToe\n1\n12\nCrest\n1\n7\nFace\n2\n", screenText(screen));

        // Row 0 is code 5, so the edit dialog opens filled with 5 and turns it into 15, Toe, face
        // 1.
        press(screen, 0, AlertDialog.BUTTON_NEUTRAL);
        assertEquals("5", ((EditText) dialog().findViewById(R.id.et_scanCode)).getText().toString());
        fill("15", "1", 1);
        // Row 2 is now code 7, which is deleted.
        press(screen, 2, AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> true);
        assertEquals("Laser Helper\n12\nCrest\n1\n15\nToe\n1\n", screenText(screen));

        // A new instance shows the same rows, so the codes are stored rather than held only by the
        // first instance.
        ScanHelper again = open();
        assertEquals("Laser Helper\n12\nCrest\n1\n15\nToe\n1\n", screenText(again));
        shadowOf(again).clickMenuItem(R.id.action_clear);
        waitFor(() -> true);
        assertTrue(screenText(again).contains("No scan codes yet"));
        // Even a fresh start after clearing shows the empty text, so the clear menu also empties
        // the stored codes.
        assertTrue(screenText(open()).contains("No scan codes yet"));
    }

    @Test
    public void sendsTheCodesByMail() {
        ScanHelper screen = open();
        add(screen, "12", "1", 0);
        add(screen, "5", "2", 1);
        shadowOf(screen).clickMenuItem(R.id.action_sendMail);
        // Waits until the screen's sendEmail control is enabled, then expects the confirmation
        // text.
        waitFor(() -> screen.sendEmail.isEnabled());
        assertTrue(screenText(screen).contains("Email Sent"));
        assertEquals(1, server.mails.size());
        JsonObject mail = server.mails.get(0);
        assertEquals("sendMail.php", mail.get("call").getAsString());
        assertEquals("surveyor@vendor.example", mail.get("email").getAsString());
        // The codes are sent as one JSON string: code and face as numbers even though they were
        // typed as text, and each type's name and color alongside.
        assertEquals("[{\"code\":12,\"face\":1,\"type\":\"Crest\",\"color\":\"#F44336\"},"
                + "{\"code\":5,\"face\":2,\"type\":\"Toe\",\"color\":\"#E91E63\"}]", mail.get("scan_codes").getAsString());
    }

    @Test
    public void aCodeWithoutAFaceIsRefused() {
        ScanHelper screen = open();
        add(screen, "12", "", 0);
        // An empty face leaves the dialog open, and the next fill writes into that same dialog.
        assertTrue(dialog().isShowing());
        fill("12", "3", 0);
        // Only one row results, so the refused attempt added nothing.
        assertEquals("Laser Helper\n12\nCrest\n3\n", screenText(screen));
    }
}
