/*
 * Robolectric tests for a hole's comment screen, each reached through comments(), which opens hole
 * 3, taps its comments button and passes the hole screen back through a one-element array so the
 * test can later save the hole from it. The tests type a comment, save the hole and reopen the
 * comments to find the text. They take a photo and check its stored size, its upload to
 * StandInServer on saving, and its removal from both the server and the hole's Pi list. They also
 * fill the photo list to five. Photo state is read through pictures(), which parses the Pi string
 * of BoreholeInfo.boreholeInfo.
 */
package com.ellavan.android.o_pitblast.activities;

import static com.ellavan.android.o_pitblast.TestSupport.next;
import static com.ellavan.android.o_pitblast.TestSupport.openHole;
import static com.ellavan.android.o_pitblast.TestSupport.row;
import static com.ellavan.android.o_pitblast.TestSupport.screenText;
import static com.ellavan.android.o_pitblast.TestSupport.server;
import static com.ellavan.android.o_pitblast.TestSupport.signIn;
import static com.ellavan.android.o_pitblast.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.R;
import com.ellavan.android.o_pitblast.TestSupport;

import java.io.File;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CommentActivityTest {

    /**
     * Set before each test from TestSupport.server(); the photo test reads its pictures map, which
     * uploads fill and delete calls empty, to see what reached the server.
     */
    StandInServer server;

    @Before
    public void start() {
        server = server();
        signIn(RuntimeEnvironment.getApplication(), false);
    }

    /** Project 101, blast 201, hole 3 and its comments, as the app opens them. */
    private static ActivityController<CommentActivity> comments(BoreholeInfo[] hole) {
        // Index 2 opens hole 3, the number saveHole expects in the saved message; the hole screen
        // goes into hole[0] because the caller still needs it after the comment screen is gone.
        hole[0] = openHole(2).get();
        hole[0].findViewById(R.id.bt_comments).performClick();
        // next() gives the controller of the comment screen the click started, so a test can also
        // pause, stop and destroy that screen.
        return next(hole[0], CommentActivity.class);
    }

    /** Saves the hole from its screen and waits for the server's answer. */
    private static void saveHole(BoreholeInfo info) {
        shadowOf(info).clickMenuItem(R.id.action_saveBorehole);
        // The save reports back asynchronously, so this polls until the hole screen shows the
        // saved-online message formatted with hole number 3.
        waitFor(() -> screenText(info).contains(info.getString(R.string.borehole_saved_online, "3")));
    }

    /** The host's camera, asked from the add tile at the end of the photos. */
    private static void takePicture(Activity activity) throws Exception {
        // The add tile is the last row, so its index is the item count minus one, which is 0 while
        // there are no photos.
        int last = ((RecyclerView) activity.findViewById(R.id.rv_images)).getAdapter().getItemCount() - 1;
        // The capture is 2000 by 1500; photoIsTakenShownAndDeleted expects the app to keep it as
        // 1000 by 750.
        TestSupport.takePicture(activity, row(activity, R.id.rv_images, last).findViewById(R.id.iv_picture), 2000, 1500);
    }

    /** Taps the first photo and waits until the full-screen view shows it. */
    private static void openPhoto(Activity activity) {
        row(activity, R.id.rv_images, 0).findViewById(R.id.iv_picture).performClick();
        // Both checks are needed: the view can exist before its image is set, and in the second
        // half of the photo test the image has to come from the server.
        waitFor(() -> activity.findViewById(R.id.photo_view) != null
                && ((ImageView) activity.findViewById(R.id.photo_view)).getDrawable() != null);
    }

    private static JSONArray pictures() throws Exception {
        // Pi holds the photos as a JSON array inside a string; the tests read each entry's name.
        return new JSONArray(BoreholeInfo.boreholeInfo.getString("Pi"));
    }

    @Test
    public void commentIsEditedAndSavedIntoTheHole() {
        BoreholeInfo[] hole = new BoreholeInfo[1];
        CommentActivity comments = comments(hole).get();
        // The same button is pressed before and after typing; the test relies on the first press
        // opening the field and the second storing the text in the hole.
        comments.findViewById(R.id.iv_edit_save).performClick();
        ((EditText) comments.findViewById(R.id.et_comment_comment)).setText("Collar washed out");
        comments.findViewById(R.id.iv_edit_save).performClick();
        saveHole(hole[0]);
        // comments(hole) opens hole 3 again and replaces hole[0], so the text has to come from the
        // reopened hole, not from the screen that was edited.
        assertTrue(screenText(comments(hole).get()).contains("Collar washed out"));
    }

    @Test
    public void photoIsTakenShownAndDeleted() throws Exception {
        BoreholeInfo[] hole = new BoreholeInfo[1];
        ActivityController<CommentActivity> controller = comments(hole);
        takePicture(controller.get());
        // The first Pi entry is the photo just taken; its name is both the local file name under
        // pictures/ and the key the server stores it by.
        String name = pictures().getJSONObject(0).getString("name");
        File local = new File(controller.get().getFilesDir(), "pictures/" + name);
        // Half of the 2000 by 1500 capture in each dimension: 2000 / 2 = 1000 and 1500 / 2 = 750.
        assertEquals(1000, ImageIO.read(local).getWidth());
        assertEquals(750, ImageIO.read(local).getHeight());
        openPhoto(controller.get());
        // The comment screen is taken through its lifecycle to destroy before the hole is saved,
        // and the server is expected to hold the picture under its name only after that save.
        controller.pause().stop().destroy();
        saveHole(hole[0]);
        waitFor(() -> server.pictures.containsKey(name));

        // Another device, without the picture: the full view comes from the photo server.
        assertTrue(local.delete());
        CommentActivity comments = comments(hole).get();
        openPhoto(comments);
        // Closing the only photo deletes it: the list falls to one row, the add tile, and the name
        // leaves both the server's pictures and the hole's Pi string.
        row(comments, R.id.rv_images, 0).findViewById(R.id.iv_close).performClick();
        waitFor(() -> ((RecyclerView) comments.findViewById(R.id.rv_images)).getAdapter().getItemCount() == 1);
        assertFalse(server.pictures.containsKey(name));
        assertFalse(BoreholeInfo.boreholeInfo.getString("Pi").contains(name));
    }

    @Test
    public void fivePhotosAtMost() throws Exception {
        // The hole screen is not kept, since this test never saves the hole.
        CommentActivity comments = comments(new BoreholeInfo[1]).get();
        for (int i = 0; i < 5; i++) {
            takePicture(comments);
        }
        assertEquals(5, pictures().length());
        // A visible close button at index 4 marks the fifth row as a photo rather than the add
        // tile; after one delete, that row's close button turns GONE, which the test reads as the
        // add tile coming back.
        assertEquals(View.VISIBLE, row(comments, R.id.rv_images, 4).findViewById(R.id.iv_close).getVisibility());
        row(comments, R.id.rv_images, 0).findViewById(R.id.iv_close).performClick();
        waitFor(() -> row(comments, R.id.rv_images, 4).findViewById(R.id.iv_close).getVisibility() == View.GONE);
    }
}
