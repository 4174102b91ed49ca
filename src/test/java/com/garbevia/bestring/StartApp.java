/*
 * Runs as a JUnit test so Robolectric's runner sets up the Android environment, and main invokes
 * it through JUnitCore so it can be started as a program. start boots the server on port 18080,
 * finds the launcher activity through the package manager instead of naming it, builds it to
 * resumed, lets the main looper idle for about three seconds, then prints the visible view tree
 * and renders the decor view to a PNG. The server is stopped in finally even when a step throws.
 */
package com.garbevia.bestring;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;

import standin.StandInServer;

/**
 * Starts the app the way a user does: the stand-in server comes up, the launcher activity of the
 * manifest starts under Robolectric, the main looper runs a few seconds, then the visible view tree
 * is printed and a screenshot is saved to target/start-screenshot.png (drawn by Robolectric's native
 * graphics, which has no Linux Arm build: there the picture stays blank). Not a test (run by
 * `mvn -q test-compile exec:exec@run`).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-hdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(18080);
        try {
            android.content.Context context = RuntimeEnvironment.getApplication();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Turns the manifest's class name into an activity class; asSubclass throws
            // ClassCastException if the class is not an Activity.
            Class<? extends Activity> launcher =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
            // Thirty rounds of idling plus a 100 ms sleep give about 3 seconds for background
            // work, such as server replies, to post back to the main thread and run.
            for (int i = 0; i < 30; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(100);
            }
            View root = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getName()
                    + " (" + activity.getTitle() + ")");
            print(root, "");
            // Math.max keeps both sides at least 1, since createBitmap rejects a zero width or
            // height, which a decor view that was never laid out would report.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                    Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(bitmap));
            File file = new File("target/start-screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (Exception ignored) {
                // an id made at run time has no name
            }
        }
        // Any TextView subclass, buttons and edit fields included, shows its text in quotes.
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }

    public static void main(String[] args) {
        if (!("Linux".equals(System.getProperty("os.name")) && "aarch64".equals(System.getProperty("os.arch")))) {
            // Set before runClasses so the value is in place when Robolectric creates the test
            // environment.
            System.setProperty("robolectric.graphicsMode", "NATIVE");
        }
        Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        // Exit status 0 only when every test passed, so a calling build step can detect failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
