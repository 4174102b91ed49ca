/*
 * Shared test plumbing: one lazily started StandInServer per test JVM, reset on each request so
 * every test begins from the same seed data, plus helpers that pump the Robolectric main looper
 * while asynchronous Volley and Rx replies arrive. The tests call server() in setUp and then wait
 * on idleUntil, idle or dialog instead of advancing the looper by hand. dialog and showing look up
 * platform DialogFragments by tag. prefs opens the app's preference file by its literal name.
 */
package com.garbevia.bestring;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * Shared by the tests: the stand-in server (one per test JVM, on the port of R.string.server_url,
 * set back to its seed for each test) and a main looper that runs while Volley and Rx answer.
 */
public final class TestSupport {

    /**
     * Shared by every test in the JVM and guarded by the synchronized server() and stopServer();
     * null means no server is running.
     */
    private static StandInServer server;

    private TestSupport() {
    }

    /** The stand-in server, started on first use and reset to its seed data. */
    public static synchronized StandInServer server() {
        if (server == null) {
            // Android's Uri.getPort gives -1 when the URL has no explicit port, so server_url must
            // name its port for the server to listen where the app connects.
            int port = Uri.parse(context().getString(R.string.server_url)).getPort();
            server = StandInServer.start(port);
        }
        // Reset on every call, not only after start, so each test that calls server() sees seed
        // data even when the server survives from an earlier test.
        server.reset();
        return server;
    }

    /** Stops the stand-in server (connection refused from now on); server() starts it anew. */
    public static synchronized void stopServer() {
        if (server != null) {
            server.stop();
            // Clearing the field makes the next server() call start a new instance instead of
            // reusing the stopped one.
            server = null;
        }
    }

    /**
     * ButterKnife ignores clicks until a message it posts has run; a test that ends right after a
     * click leaves that message unrun for the next test.
     */
    public static void enableClicks() {
        try {
            // The field name must match the library's static flag; if it is renamed or removed,
            // the test fails with an AssertionError instead of going on with clicks silently
            // ignored.
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            // A static field, so the receiver is null.
            enabled.set(null, true);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The app's main preference file. */
    public static SharedPreferences prefs() {
        // The literal must equal the name the app uses, or tests would write settings the app
        // never reads.
        return context().getSharedPreferences("com.garbevia.bestring.pref.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            // The condition is checked after each idle and before the deadline, so even a timeout
            // of 0 runs the looper once and tests the condition once.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The 20 ms pause gives background threads time to post their replies before the
                // looper is run again.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before returning false so callers further up
                // still see it.
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }

    /** The dialog of the platform DialogFragment shown under this tag, waited for. */
    public static Dialog dialog(Activity activity, String tag) {
        // The result is ignored here; the assertNotNull below reports a missing dialog, while a
        // fragment that exists but is not showing is still returned.
        idleUntil(() -> showing(activity, tag), 10000);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("dialog " + tag + " shown", fragment);
        return fragment.getDialog();
    }

    /** Whether the platform DialogFragment under this tag is showing now. */
    public static boolean showing(Activity activity, String tag) {
        // Each poll runs the looper for about 20 ms first, so pending show transactions are
        // applied before the fragment is looked up.
        idle(20);
        DialogFragment fragment = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        return fragment != null && fragment.getDialog() != null && fragment.getDialog().isShowing();
    }

    /** Runs the main looper for the given time. */
    public static void idle(long millis) {
        // The condition is never true, so this returns only after the deadline has passed, running
        // the looper for at least the given time.
        idleUntil(() -> false, millis);
    }
}
