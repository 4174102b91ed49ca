/*
 * Robolectric tests of the Update app menu item on the company login screen, run against the
 * server. When the server has the same version, a toast says the app is up to date. When a newer
 * APK is announced, it is downloaded into Downloads and handed to the installer through the app's
 * FileProvider. When the POS server is down, an error alert appears and no toast does. setUp
 * clears the preferences, grants the storage permissions and shows the screen; updateApp then taps
 * the item and returns the progress dialog, which must be showing at once.
 */
package com.garbevia.bestring.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.CompanyLoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;

/**
 * Issue 6, job S-J6: "Update app" on the company login screen runs DownloadUtils#checkAppStatus
 * against the POS server. A newer version comes through the S3 stand-in (stubs/: the SDK's Cognito
 * and accelerate-mode S3 hosts can't be pointed elsewhere) from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private StandInServer server;
    private CompanyLoginActivity activity;

    @Before
    public void setUp() {
        server = TestSupport.server();
        // commit and not apply, so the cleared preferences are written before the screen is built.
        TestSupport.prefs().edit().clear().commit();
        shadowOf((Application) TestSupport.context()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Reset before the screen is built, because the static keeps its value between tests in
        // one JVM.
        CompanyLoginActivity.appStarting = false;
        activity = Robolectric.buildActivity(CompanyLoginActivity.class).setup().get();
    }

    @Test
    public void sameVersionOnTheServerSaysUpToDate() {
        Dialog progress = updateApp();

        // Waits for any toast and then checks its text; updateApp has reset ShadowToast, so
        // earlier toasts do not count.
        assertTrue(TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null, 20000));
        assertEquals(activity.getString(R.string.msg_app_up_to_date), ShadowToast.getTextOfLatestToast());
        assertFalse(progress.isShowing());
        assertTrue(server.getRequests().contains("GET /pos/api/v1/checkStatus"));
    }

    @Test
    public void newerVersionIsDownloadedToDownloadsAndItsInstallStarted() throws Exception {
        // As on a device, the public folders lie in the external storage (file_paths.xml's root).
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // The server now reports version 92 with this APK key and returns the bytes it will serve
        // for it, so the saved file can be compared byte for byte.
        byte[] apk = server.announceUpdate(92, "brapks/bestring/BestRing-5.11.0.apk", 20000);
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "BestRing-5.11.0.apk");
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // Drops what the screen started before the tap.
        }

        updateApp();

        // The install intent is the first activity started after the tap, because the loop above
        // drained the queue.
        assertTrue(TestSupport.idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null, 20000));
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The data must be the FileProvider URI of the downloaded file under the app's authority,
        // with read permission granted to the installer.
        assertEquals(FileProvider.getUriForFile(activity, "com.garbevia.bestring.fileprovider", file), install.getData());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // The latest dialog is now the download progress bar, which should be left at 100 and
        // dismissed.
        ProgressDialog bar = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, bar.getProgress());
        assertFalse(bar.isShowing());
        assertTrue(server.getRequests().contains("GET /s3/brapks/bestring/BestRing-5.11.0.apk"));
    }

    @Test
    public void unreachableServerShowsTheErrorAndNoToast() {
        // Only the POS server is down; the expected alert text is formatted with status 503.
        server.setServerDown(StandInServer.POS, true);

        Dialog progress = updateApp();

        assertTrue(TestSupport.idleUntil(() -> !progress.isShowing(), 20000));
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert instanceof AlertDialog && alert.isShowing());
        TextView message = alert.findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.dlg_msg_volley_server_error, 503), message.getText().toString());
        // No toast at all, so a failure is never also reported as up to date.
        assertNull(ShadowToast.getLatestToast());
    }

    /** Taps "Update app" in the toolbar; returns the "finding updates" progress dialog. */
    private Dialog updateApp() {
        // Idles first so the screen's start-up work is done before the tap; the reset means the
        // tests' toast checks see only this tap's toasts.
        TestSupport.idle(100);
        ShadowToast.reset();
        shadowOf(activity).clickMenuItem(R.id.action_update_app);
        // Taken right after the click, before any idling, so the progress dialog must be shown by
        // the click itself.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        return progress;
    }
}
