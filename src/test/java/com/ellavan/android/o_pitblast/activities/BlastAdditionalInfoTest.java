/*
 * Robolectric tests of the BlastAdditionalInfo screen for blast 201, reached from project 101's
 * blast list, then the hole list's menu. A test fills the truck name, the weights in and out, the
 * density, a comment and one photo, then leaves the screen, which is when the data is saved.
 * Online, the data and the picture go to the server; offline, after the blast is saved on the
 * device, the data goes into the blast's details file. Further tests cover a weight that cannot be
 * read as a number, and a photo whose result arrives after the screen is recreated.
 */
package com.ellavan.android.o_pitblast.activities;

import static com.ellavan.android.o_pitblast.TestSupport.get;
import static com.ellavan.android.o_pitblast.TestSupport.next;
import static com.ellavan.android.o_pitblast.TestSupport.row;
import static com.ellavan.android.o_pitblast.TestSupport.screenText;
import static com.ellavan.android.o_pitblast.TestSupport.server;
import static com.ellavan.android.o_pitblast.TestSupport.signIn;
import static com.ellavan.android.o_pitblast.TestSupport.takePicture;
import static com.ellavan.android.o_pitblast.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BlastAdditionalInfoTest {

    /**
     * Kept so tests can check which pictures the server holds.
     */
    StandInServer server;

    @Before
    public void start() {
        server = server();
        signIn(RuntimeEnvironment.getApplication(), false);
    }

    /** Project 101 and its blast list. */
    private static BlastList openBlasts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(main, R.id.recyclerview_project, 0).performClick();
        return next(main, BlastList.class).get();
    }

    /** Blast 201 from the list (its six holes shown), then its additional info from the menu. */
    private static ActivityController<BlastAdditionalInfo> openInfo(BlastList blasts) {
        row(blasts, R.id.recyclerview_blast, 0).performClick();
        BoreholesList holes = next(blasts, BoreholesList.class).get();
        // Waits for row 5, the sixth hole, so the hole list is fully loaded before the menu is
        // used.
        row(holes, R.id.borehole_recyclerView, 5);
        shadowOf(holes).clickMenuItem(R.id.action_blastAddInfo);
        return next(holes, BlastAdditionalInfo.class);
    }

    private static String fill(Activity activity, String truck) throws Exception {
        ((EditText) activity.findViewById(R.id.et_blast_add_info_truck_name)).setText(truck);
        ((EditText) activity.findViewById(R.id.et_blast_add_info_truck_weight_in)).setText("13500");
        ((EditText) activity.findViewById(R.id.et_blast_add_info_truck_weight_out)).setText("13210,5");
        ((EditText) activity.findViewById(R.id.et_blast_add_info_density)).setText("1,15");
        ((EditText) activity.findViewById(R.id.et_blast_add_info_comment)).setText("Wet holes lined");
        // Takes a 1200 by 1600 picture through the first image tile and returns the name of the
        // first entry in picturesList.
        takePicture(activity, row(activity, R.id.rv_blast_add_info_images, 0).findViewById(R.id.iv_picture), 1200, 1600);
        return ((BlastAdditionalInfo) activity).picturesList.get(0).name;
    }

    private static void assertShown(Activity activity, String truck) {
        String shown = screenText(activity);
        for (String value : new String[] {truck, "13500", "13210.5", "1.15", "Wet holes lined"}) {
            assertTrue(shown, shown.contains(value + "\n"));
        }
        // Once one picture is in, the image list's adapter reports two items.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.rv_blast_add_info_images)).getAdapter().getItemCount());
    }

    @Test
    public void savedOnlineAndShownNextTime() throws Exception {
        ActivityController<BlastAdditionalInfo> controller = openInfo(openBlasts());
        // The server's starting information for blast 201 is shown before any edit.
        assertTrue(screenText(controller.get()).contains("Truck 7\n12000\n11885.5\n0.85\nPattern 4 x 4 m, dry bench\n"));
        String name = fill(controller.get(), "Truck 9");
        // Destroying the screen saves it; the wait holds until the server has the picture under
        // its name.
        controller.pause().stop().destroy();
        waitFor(() -> server.pictures.containsKey(name));

        BlastList blasts = openBlasts();
        BlastAdditionalInfo again = openInfo(blasts).get();
        // Each try builds a new info screen from the same blast list, for at most 20 tries before
        // assertShown decides.
        for (int i = 0; i < 20 && !screenText(again).contains("Truck 9"); i++) {
            again = openInfo(blasts).get(); // the info is posted beside the picture: it may come later
        }
        assertShown(again, "Truck 9");
        row(again, R.id.rv_blast_add_info_images, 0).findViewById(R.id.iv_close).performClick();
        // Closing the image on the reopened screen removes the picture from the server as well.
        waitFor(() -> !server.pictures.containsKey(name));
    }

    @Test
    public void savedOfflineIntoTheBlastFile() throws Exception {
        BlastList blasts = openBlasts();
        // Selection mode, ticking blast 201 and the save menu store the blast on the device; the
        // files sit under userId 17, project 101, blast 201.
        shadowOf(blasts).clickMenuItem(R.id.action_select);
        row(blasts, R.id.recyclerview_blast, 0).findViewById(R.id.cb_blast).performClick();
        shadowOf(blasts).clickMenuItem(R.id.action_save);
        File details = new File(blasts.getFilesDir(), "17/101/201_details");
        waitFor(() -> details.exists() && new File(blasts.getFilesDir(), "17/101/201").exists());
        // Flipping the switch takes the blast list offline, so the info screen reads and writes
        // the device files.
        blasts.findViewById(R.id.online_switch).performClick();

        ActivityController<BlastAdditionalInfo> controller = openInfo(blasts);
        assertTrue(screenText(controller.get()).contains("Truck 7\n"));
        fill(controller.get(), "Truck 3");
        controller.pause().stop().destroy();
        // The truck name is written to the details file under the key tName.
        assertTrue(new String(Files.readAllBytes(details.toPath()), "UTF-8").contains("\"tName\":\"Truck 3\""));
        assertShown(openInfo(blasts).get(), "Truck 3");
        // No picture reached the server, so the offline save sent nothing.
        assertTrue(server.pictures.isEmpty());
    }

    @Test
    public void aPartialNumberKeepsTheOtherEdits() throws Exception {
        ActivityController<BlastAdditionalInfo> controller = openInfo(openBlasts());
        ((EditText) controller.get().findViewById(R.id.et_blast_add_info_comment)).setText("Wet holes lined");
        ((EditText) controller.get().findViewById(R.id.et_blast_add_info_truck_weight_in)).setText("-");
        ((EditText) controller.get().findViewById(R.id.et_blast_add_info_truck_weight_out)).setText("12.5");
        controller.pause().stop().destroy();
        // Polls the server up to 100 times, 50 ms apart, which gives about 5 seconds.
        for (int i = 0; i < 100 && !get("getAdditionalInformation&blastId=201").contains("Wet holes lined"); i++) {
            Thread.sleep(50);
        }
        assertTrue(get("getAdditionalInformation&blastId=201").contains("Wet holes lined"));
        assertTrue(get("getAdditionalInformation&blastId=201").contains("12.5"));
    }

    @Test
    public void aPhotoTakenWhileTheScreenIsRecreatedIsKept() throws Exception {
        ActivityController<BlastAdditionalInfo> controller = openInfo(openBlasts());
        row(controller.get(), R.id.rv_blast_add_info_images, 0).findViewById(R.id.iv_picture).performClick();
        // The tap only asks for the camera; the test writes the file itself, under the uuid-based
        // name, into the pictures folder.
        String name = controller.get().uuid + ".jpg";
        try (OutputStream out = new FileOutputStream(new File(controller.get().getFilesDir(), "pictures/" + name))) {
            ImageIO.write(new BufferedImage(1200, 1600, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        controller.recreate();
        // The result goes to the recreated instance, so the pending picture's name must outlast
        // recreation for that file to be found.
        controller.get().onActivityResult(BlastAdditionalInfo.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, null);
        assertEquals(name, controller.get().picturesList.get(0).name);
    }
}
