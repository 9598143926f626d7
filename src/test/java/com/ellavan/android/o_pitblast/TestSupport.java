package com.ellavan.android.o_pitblast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.ellavan.android.o_pitblast.activities.BlastList;
import com.ellavan.android.o_pitblast.activities.BoreholeInfo;
import com.ellavan.android.o_pitblast.activities.BoreholesList;
import com.ellavan.android.o_pitblast.activities.MainActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

/** What the tests share: the stand-in server, a signed-in session, waiting for the main looper. */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Starts the stand-in server once and gives it its starting data again. FileProvider keeps its
     * roots across tests, each of which has its own files folder, and the Snackbar queue keeps the
     * last test's Snackbar, whose timeout went with that test's looper: both are forgotten here too.
     */
    public static StandInServer server() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(),
                "com.google.android.material.snackbar.SnackbarManager"), "snackbarManager", null);
        StandInServer server = StandInServer.start();
        server.reset();
        return server;
    }

    /** The session LoginActivity leaves behind, pointed at the stand-in server. */
    public static void signIn(Context context, boolean trial) {
        context.getSharedPreferences("vault", Context.MODE_PRIVATE).edit()
                .putString("userId", "17")
                .putString("email", "surveyor@vendor.example")
                .putString("name", "Sam Surveyor")
                .putString("company", "Quarry Co")
                .putBoolean("trial", trial)
                .putString("local_ip", "http://localhost")
                .commit();
    }

    /** Idles the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Builds and starts the screen that the given one started last, as Android would. */
    public static <T extends Activity> ActivityController<T> next(Activity from, Class<T> screen) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** The row at that position of a RecyclerView, once it is laid out. */
    public static View row(Activity activity, int list, int position) {
        RecyclerView view = activity.findViewById(list);
        view.scrollToPosition(position);
        waitFor(() -> !view.hasPendingAdapterUpdates() && view.findViewHolderForAdapterPosition(position) != null);
        return view.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The stand-in's answer to APIBlasts.php?p=<call>. */
    public static String get(String call) throws Exception {
        try (InputStream in = new URL("http://localhost/myserver/APIBlasts.php?p=" + call).openStream()) {
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * Blast 201 as activities.BlastList opens it: the project's blast list cached, and, offline, the
     * blast saved on the device first. Returns once its holes are shown.
     */
    public static BoreholesList openBlast(boolean offline) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        JSONArray blasts = new JSONArray(get("listalljson&project=101&clave=YOUR_API_KEY&user=surveyor@vendor.example"));
        fileManager files = new fileManager(app);
        files.saveBlastList(blasts, "17", "101");
        if (offline) {
            files.requestAndSave("201", "101", "17", "surveyor@vendor.example");
            waitFor(() -> new File(app.getFilesDir(), "17/101/201").exists());
        }
        Intent intent = new Intent(app, BoreholesList.class).putExtra("projectId", "101").putExtra("userId", "17")
                .putExtra("offline", String.valueOf(offline)).putExtra("blastInfo", blasts.getJSONObject(0).toString());
        BoreholesList list = Robolectric.buildActivity(BoreholesList.class, intent).setup().get();
        waitFor(() -> list.findViewById(R.id.tv_charge_info).getVisibility() == View.VISIBLE);
        return list;
    }

    /** Project 101, blast 201 and the hole at that row, as the app opens them after login. */
    public static ActivityController<BoreholeInfo> openHole(int position) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        row(main, R.id.recyclerview_project, 0).performClick();
        BlastList blasts = next(main, BlastList.class).get();
        row(blasts, R.id.recyclerview_blast, 0).performClick();
        BoreholesList holes = next(blasts, BoreholesList.class).get();
        row(holes, R.id.borehole_recyclerView, position).performClick();
        return next(holes, BoreholeInfo.class);
    }

    /** The host's camera: a tap on the tile asks it, and it writes a picture where the app asked. */
    public static void takePicture(Activity activity, View tile, int width, int height) throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        tile.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        Uri out = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The provider's "pictures" root is files/pictures/.
        assertEquals("com.ellavan.android.o_pitblast.fileprovider", out.getAuthority());
        try (OutputStream stream = new FileOutputStream(new File(activity.getFilesDir(), out.getPath()))) {
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", stream);
        }
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null);
    }

    /** Every text shown in the activity's window, Snackbars included, one per line. */
    public static String screenText(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
