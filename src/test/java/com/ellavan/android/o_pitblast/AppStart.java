/*
 * Launches the app the way the Android launcher would and records what it shows, for a person to
 * look at rather than for a check. start first starts the test server. It then resolves the
 * package's launcher activity through the package manager and builds and sets it up with
 * Robolectric. After pending work has run, it prints the screen text and draws the decor view into
 * a PNG under target.
 */
package com.ellavan.android.o_pitblast;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, as Android does: the launcher activity, with the
 * stand-in server running. Prints the texts on screen and writes target/app-start.png. Asserts
 * nothing; the README's start command runs it, the test run does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        TestSupport.server();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(launcher, 0).get(0);
        // The class comes from the name resolved for the launcher intent, so a different launcher
        // activity needs no change here; asSubclass throws at once if that name is not an
        // Activity.
        Class<? extends Activity> main = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(main, launcher.setClassName(info.activityInfo.packageName,
                info.activityInfo.name)).setup().get();
        // The condition is already true, so this call only gives pending callbacks, such as the
        // server reply, a turn before the screen is read.
        TestSupport.waitFor(() -> true);

        System.out.println("Started " + main.getName() + ", on screen:");
        System.out.println(TestSupport.screenText(activity));

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, and NATIVE graphics mode makes the draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/app-start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + png.getAbsolutePath());
    }
}
