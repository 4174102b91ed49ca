/*
 * Covers the company login screen: launcher forwarding past finished steps, the startup update
 * check with and without a network, online and offline sign-in, the storage-permission dialogs and
 * the refresh action. Tests share process-wide state such as CompanyLoginActivity.appStarting and
 * BaseActivity's internet flag, so each sets what it needs after fresh(). Some tests stop the mock
 * server; the @After method calls TestSupport.server() so later tests find one running. Requests
 * are checked against the server log between mark() and requestsSince().
 */
package com.garbevia.bestring.setup;

import static com.garbevia.bestring.setup.SetupFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.CompanyLoginActivity;
import com.garbevia.bestring.activities.LocationGroupListActivity;
import com.garbevia.bestring.activities.UserLoginActivity;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.daos.CompanyDao;
import com.garbevia.bestring.utils.AndroidKeyczarReader;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs S-J1..S-J5 and S-J10: start, company sign-in online and offline, startup checks, refresh. */
@RunWith(RobolectricTestRunner.class)
public class CompanyLoginTest {

    @After
    public void serverBackUp() {
        TestSupport.server();
    }

    @Test
    public void launcherSkipsTheScreensAlreadyDone() {
        fresh();
        LocationGroupListActivity groups = groupList();

        // Once a company is signed in, the launcher screen finishes in onCreate and hands over to
        // the furthest step reached. Before a group is chosen, that step is the group list, which
        // also gets RUN_REFRESH.
        assertTrue(create(CompanyLoginActivity.class, launcherIntent()).isFinishing());
        Intent toGroups = awaitStarted(LocationGroupListActivity.class);
        assertTrue(toGroups.getBooleanExtra(EXTRA + "APP_STARTING", false));
        assertTrue(toGroups.getBooleanExtra(EXTRA + "RUN_REFRESH", false));

        // After a group is chosen, the launcher forwards to user login instead, still with
        // APP_STARTING but with no RUN_REFRESH extra at all.
        clickRow(list(groups), rowOf(list(groups), FESTIVAL));
        awaitStarted(UserLoginActivity.class);
        assertTrue(create(CompanyLoginActivity.class, launcherIntent()).isFinishing());
        Intent toUsers = awaitStarted(UserLoginActivity.class);
        assertTrue(toUsers.getBooleanExtra(EXTRA + "APP_STARTING", false));
        assertFalse(toUsers.hasExtra(EXTRA + "RUN_REFRESH"));
    }

    @Test
    public void startupChecksForUpdatesOnceTheInternetIsUp() {
        fresh();
        // appStarting is static, so it must be set before start(). It is expected back at false
        // once the startup check has run.
        CompanyLoginActivity.appStarting = true;
        // Setting the internet flag directly lets the check run at once instead of waiting for a
        // heartbeat.
        BaseActivity.setInternetConnected(true);
        int mark = mark();

        start(CompanyLoginActivity.class, launcherIntent());

        assertTrue(TestSupport.idleUntil(() -> string(R.string.msg_app_up_to_date)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())), WAIT));
        assertTrue(requestsSince(mark).contains("GET /pos/api/v1/checkStatus"));
        assertFalse(CompanyLoginActivity.appStarting);
    }

    @Test
    public void withoutInternetTheUpdateCheckWaitsThirtySecondsUnlessCancelled() {
        fresh();
        // With no active network the screen shows a waiting dialog. Idling past the 30-second wait
        // (31 s) still leads to the status request.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        CompanyLoginActivity.appStarting = true;
        int mark = mark();
        start(CompanyLoginActivity.class, launcherIntent());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(TestSupport.idleUntil(() -> requestsSince(mark).contains("GET /pos/api/v1/checkStatus"), WAIT));

        // Second round: cancelling the wait dialog suppresses the check even though the internet
        // is then reported up and the wait elapses.
        CompanyLoginActivity.appStarting = true;
        int cancelled = mark();
        start(CompanyLoginActivity.class, launcherIntent());
        Dialog wait = ShadowDialog.getLatestDialog();
        wait.findViewById(R.id.btn_cancel).performClick();
        BaseActivity.setInternetConnected(true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        TestSupport.idle(1000);

        assertFalse(wait.isShowing());
        // An empty string means no request at all reached the server after the mark.
        assertEquals("", requestsSince(cancelled));
    }

    @Test
    public void companySignInSavesTheCompanyAndOpensTheGroupList() throws Exception {
        fresh();
        int mark = mark();

        companyLogin("demo", "demo1234");

        // A fresh sign-in starts the group list with no extras, unlike the launcher's forwarding
        // intents.
        assertNull(awaitStarted(LocationGroupListActivity.class).getExtras());
        assertTrue(requestsSince(mark).contains("GET /pos/api/v2/companies"));
        assertTrue(prefs().getBoolean(PREF + "LOGGED_IN", false));
        assertEquals(1, prefs().getLong(PREF + "COMPANY_ID", 0));
        assertEquals("Garbevia Demo Company", prefs().getString(PREF + "COMPANY_NAME", null));
        assertEquals(7001, prefs().getLong(PREF + "TABLET_ID", 0));
        assertEquals(1, prefs().getLong(PREF + "ORDER_COUNTER", 0));
        assertTrue(prefs().getLong(PREF + "TIMESTAMP", 0) > 0);
        // The username is stored encrypted with the app's keyczar keys and decrypts back. The
        // password is stored in a form this crypter cannot decrypt and that does not contain the
        // plain text.
        Crypter crypter = new Crypter(new AndroidKeyczarReader(app().getResources(), "keys"));
        assertEquals("demo", crypter.decrypt(prefs().getString(PREF + "COMPANY_USERNAME", null)));
        String savedPassword = prefs().getString(PREF + "COMPANY_PASSWORD", null);
        assertThrows(KeyczarException.class, () -> crypter.decrypt(savedPassword));
        assertFalse(savedPassword.contains("demo1234"));
        assertEquals("Garbevia Demo Company", new CompanyDao(app()).findAll().get(0).getName());
    }

    @Test
    public void companyLoginRefusesEmptyFieldsAndAWrongPassword() {
        fresh();
        CompanyLoginActivity activity = start(CompanyLoginActivity.class, launcherIntent());
        View login = activity.findViewById(R.id.btn_login);
        // The login button is enabled only while both fields are non-empty; clearing either one
        // disables it again.
        type(activity, R.id.username, "demo");
        assertFalse(login.isEnabled());
        type(activity, R.id.password, "x");
        assertTrue(login.isEnabled());
        type(activity, R.id.username, "");
        assertFalse(login.isEnabled());

        // A wrong password shows the auth-failure alert, leaves LOGGED_IN unset and starts no
        // activity.
        companyLogin("demo", "wrong-password");

        AlertDialog alert = awaitAlert();
        assertEquals(string(R.string.dlg_msg_volley_auth_failure), message(alert));
        assertFalse(prefs().getBoolean(PREF + "LOGGED_IN", false));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void offlineSignInAcceptsOnlyTheSavedCredentials() throws Exception {
        fresh();
        // Logging out from the group list keeps the saved credentials, which the offline sign-in
        // below relies on once the server is stopped.
        menu(groupList(), R.id.action_logout);
        awaitStarted(CompanyLoginActivity.class);
        TestSupport.stopServer();

        // Offline, any password other than the saved one fails with the no-connection message, not
        // an auth failure.
        companyLogin("demo", "demo9999");
        assertEquals(string(R.string.dlg_msg_volley_no_connection), message(awaitAlert()));
        assertFalse(prefs().getBoolean(PREF + "LOGGED_IN", false));

        companyLogin("demo", "demo1234");
        awaitStarted(LocationGroupListActivity.class);
        assertTrue(prefs().getBoolean(PREF + "LOGGED_IN", false));
    }

    @Test
    public void storagePermissionAnswersLeadToARequestAgainTheAppSettingsOrTheUpdateCheck() {
        fresh();
        // With storage denied, the screen asks at start; answerPermissions feeds each answer back.
        shadowOf(app()).denyPermissions(STORAGE);
        CompanyLoginActivity activity = start(CompanyLoginActivity.class, launcherIntent());

        // While the rationale flag is true, a denial shows the "needed" dialog. Once the flag is
        // false, a denial shows the "denied" dialog, whose button opens the app's details
        // settings.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog rationale = awaitAlert();
        assertEquals(string(R.string.dlg_msg_storage_permission_needed), message(rationale));
        press(rationale, AlertDialog.BUTTON_POSITIVE);

        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        answerPermissions(activity, PackageManager.PERMISSION_DENIED);
        AlertDialog denied = awaitAlert();
        assertEquals(string(R.string.dlg_msg_storage_permission_denied), message(denied));
        press(denied, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, nextStarted().getAction());

        int mark = mark();
        // Granting both storage permissions goes on to the update check.
        activity.onRequestPermissionsResult(1, STORAGE,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(TestSupport.idleUntil(() -> requestsSince(mark).contains("GET /pos/api/v1/checkStatus"), WAIT));

        // An interrupted request comes back with empty arrays and goes on to the update check.
        int interrupted = mark();
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(TestSupport.idleUntil(() -> requestsSince(interrupted).contains("GET /pos/api/v1/checkStatus"), WAIT));
    }

    @Test
    public void companyScreenRefreshSyncsTheGroupChosenBefore() {
        fresh();
        // Logging out after FESTIVAL was chosen leaves that group remembered, so the company
        // screen's refresh syncs it, with locationGroupId 10.
        menu(userLogin(FESTIVAL), R.id.action_logout);
        CompanyLoginActivity company = start(CompanyLoginActivity.class, awaitStarted(CompanyLoginActivity.class));
        // TIMESTAMP is forced to 1 so the test can see the refresh write a newer one.
        prefs().edit().putLong(PREF + "TIMESTAMP", 1).apply();
        int mark = mark();

        menu(company, R.id.action_refresh);
        awaitProgressDone();

        String requests = requestsSince(mark);
        // The trailing newline pins the bare company request, apart from its users, menus and
        // locations sub-paths.
        assertTrue(requests, requests.contains("GET /pos/api/v2/companies/1\n"));
        assertTrue(requests, requests.contains("GET /pos/api/v2/companies/1/users?locationGroupId=10"));
        assertTrue(requests, requests.contains("GET /pos/api/v5/companies/1/menus?locationGroupId=10"));
        assertTrue(requests, requests.contains("GET /pos/api/v2/companies/1/locations?locationGroupId=10"));
        assertTrue(prefs().getLong(PREF + "TIMESTAMP", 0) > 1);
    }

    @Test
    public void companyScreenRefreshWithoutACompanyOnlyChecksForUpdates() {
        fresh();
        CompanyLoginActivity company = start(CompanyLoginActivity.class, launcherIntent());
        int mark = mark();

        // With no company signed in, refresh sends only the status request, and the toast shows
        // the app is up to date.
        menu(company, R.id.action_refresh);

        assertTrue(TestSupport.idleUntil(() -> string(R.string.msg_app_up_to_date)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())), WAIT));
        assertEquals("GET /pos/api/v1/checkStatus", requestsSince(mark));
    }
}
