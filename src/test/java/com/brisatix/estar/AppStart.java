/*
 * Launches the splash activity, then builds each activity that the previous one started, one after
 * another, and stops after five screens. Before each screen is read, the main looper is idled so
 * that delayed work runs first. For every screen, show collects the text of the window and of any
 * open alert dialog, prints it, and draws the window into a PNG named after the activity class.
 */
package com.brisatix.estar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.brisatix.estar.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * Starts the app from its launcher activity, with the stand-in server, and follows the activities
 * it starts by itself: each screen's text is printed and its picture written to target/screens.
 * Run it with: mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        TestSupport.server();
        TestSupport.phone(80, 0);
        Intent next = new Intent(TestSupport.context(), SplashActivity.class);
        // Ends when an activity starts nothing, or after five screens, so a screen that keeps
        // relaunching can't loop forever.
        for (int screens = 0; next != null && screens < 5; screens++) {
            Activity activity = Robolectric.buildActivity(
                    (Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
            // Runs main-looper work posted within the next 600 ms, such as delayed screen changes,
            // before the screen is captured.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
            TestSupport.waitFor(() -> false);
            show(activity);
            // Robolectric records started intents instead of launching them, so this takes the
            // next one the activity asked for.
            next = shadowOf(activity).getNextStartedActivity();
            System.out.println("next screen: " + (next == null ? "none" : next.getComponent().getClassName()));
        }
    }

    private static void show(Activity activity) throws Exception {
        String name = activity.getClass().getSimpleName();
        String text = TestSupport.text(activity.getWindow().getDecorView());
        // Only the latest dialog is added, and only while it is still showing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            text += " [dialog] " + TestSupport.text(dialog.getWindow().getDecorView());
        }
        System.out.println("== " + name + ": " + text);
        View root = activity.getWindow().getDecorView();
        // Uses the decor view's laid-out size, which setup() provides; createBitmap throws on a
        // zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Also creates target if it is missing; an activity with the same simple name overwrites
        // the earlier picture.
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
