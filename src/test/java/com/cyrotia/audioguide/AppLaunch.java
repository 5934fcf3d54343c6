/*
 * Finds the app's launcher activity by asking the package manager to resolve a MAIN/LAUNCHER
 * intent for this package, then builds that activity visible. It lets the main looper run for a
 * few seconds, and if the activity has started another one, it builds that one and waits again.
 * The decor view of whichever screen ends up shown is drawn into a bitmap and written out as a
 * PNG.
 */
package com.cyrotia.audioguide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cyrotia.audioguide.testing.StandInBackend;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a launcher would, against the stand-in backend, and saves the screen it shows
 * as target/app-start.png. Run it with the README's start command; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLaunch {

    @Rule
    public StandInBackend backend = new StandInBackend();

    @Test
    public void launch() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        if (launchers.isEmpty()) throw new AssertionError("the manifest names no launcher activity");
        // Only the first match is used, and activityInfo.name must be a full class name that loads
        // as an Activity.
        Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, main).setup().visible().get();
        // Forty rounds of 100 ms give about 4 s of real time, with the main looper drained each
        // round so delayed work such as a hand-off to another screen gets to run.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        Activity shown = activity;
        // Only one hop is followed: the first activity the launcher started, if any, becomes the
        // screen to capture.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                    .setup().visible().get();
            for (int i = 0; i < 40; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        View view = shown.getWindow().getDecorView();
        // Draws the decor view at its laid-out size; the NATIVE graphics mode on the class is what
        // lets this drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/app-start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("AppLaunch: " + shown.getClass().getName() + " shown, saved target/app-start.png");
    }
}
