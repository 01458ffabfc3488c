/*
 * Runs the app from its launcher Intent as a Robolectric test and saves what each screen draws.
 * Every activity is built and set up from the Intent that started it, the main looper is drained,
 * its decor view is drawn into a bitmap and written as a numbered PNG, and the next activity the
 * app started becomes the next screen. The loop ends when nothing new was started or after five
 * screens.
 */
package com.elvotia.nanoapp;

import static com.elvotia.nanoapp.Backend.app;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): launches the manifest's launcher activity under Robolectric, through
 * NanoApplication as Android would, follows each screen that the app opens by itself, and writes a
 * PNG of each to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test public void start() throws Exception {
        Intent next = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // screen is also the file prefix, so a second screen of class X is saved as 2-X.png; the
        // cap of five stops a screen that keeps relaunching from looping forever.
        for (int screen = 1; next != null && screen <= 5; screen++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // The decor view's size comes from the qualifiers in @Config; a zero width or height
            // would make createBitmap throw, and NATIVE graphics mode makes draw produce real
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/screens", screen + "-" + type.getSimpleName() + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, out));
            }
            System.out.println("screen " + screen + ": " + type.getSimpleName() + " -> " + png.getAbsolutePath());
            // Only the first queued started activity is followed; any others stay in the queue.
            next = shadowOf(app()).getNextStartedActivity();
        }
    }
}
