/*
 * Helpers for the Robolectric set-up tests that drive the app's set-up screens in order: company
 * login, group list, user login, location list and menu list. fresh must run first in each test,
 * because it resets the app's statics and stores the test's server in the static field that mark,
 * requestsSince and the failure messages read. Each chain method builds on the one before it: it
 * types, clicks, and then waits in awaitStarted for the intent of the next screen. A step that
 * returns an Intent leaves it to the caller to start that screen, so a test can change state in
 * between; a step that returns an activity has already started it. Every waiting helper polls
 * TestSupport.idleUntil for up to WAIT milliseconds.
 */
package com.garbevia.bestring.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.activities.CompanyLoginActivity;
import com.garbevia.bestring.activities.LocationGroupListActivity;
import com.garbevia.bestring.activities.LocationListActivity;
import com.garbevia.bestring.activities.MenuListActivity;
import com.garbevia.bestring.activities.UserLoginActivity;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/**
 * Drives the set-up chain the way a user does (company login, group, user, location), each step
 * through the app's own screens against the stand-in server, so a test can start from the screen
 * the chain reaches.
 */
final class SetupFixtures {

    /**
     * The prefix the app puts before its preference keys (and EXTRA before its intent extra keys),
     * so tests build full keys such as PREF + "USER_ID".
     */
    static final String PREF = "com.garbevia.bestring.pref.";
    static final String EXTRA = "com.garbevia.bestring.extra.";
    /**
     * The limit in milliseconds for every poll here; when a wait runs out, idleUntil returns
     * false, and the callers turn that into a failed assertion or, in nextStarted, a null intent.
     */
    static final long WAIT = 15000;
    /**
     * Group names must match the listed rows exactly, because rowOf compares with equals.
     */
    static final String FESTIVAL = "Summer Festival";
    static final String VENUE = "Main Street Venue";
    /**
     * Both storage permissions, in this order; answerPermissions sends one result per entry, so
     * its results array has the same length of 2.
     */
    static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The server of the running test (set by fresh). */
    static StandInServer server;

    private SetupFixtures() {
    }

    /** Seeded server, no pending starts, the app's statics as after a fresh start. */
    static StandInServer fresh() {
        // Kept in a static field so the request counters and assertion messages below can reach
        // the server without passing it around.
        server = TestSupport.server();
        // Statics keep their values between tests in the same JVM, so these are reset here and not
        // left to a class reload.
        CompanyLoginActivity.appStarting = false;
        BaseActivity.setInternetConnected(false);
        BaseActivity.setOrderHandlerStatus(null);
        BaseActivity.setPosServicesStatus(null);
        // Drops intents queued earlier, so nextStarted only sees what this test starts; started
        // services are not cleared.
        shadowOf(app()).clearNextStartedActivities();
        TestSupport.enableClicks();
        // Granted up front, so a permission check by a screen succeeds without a system request.
        shadowOf(app()).grantPermissions(STORAGE);
        return server;
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences prefs() {
        return TestSupport.prefs();
    }

    static SharedPreferences permanentPrefs() {
        // Opens the private file named PREF + "PERMANENT_PREFERENCE_FILE_KEY", which is a
        // different file from prefs().
        return app().getSharedPreferences(PREF + "PERMANENT_PREFERENCE_FILE_KEY", Context.MODE_PRIVATE);
    }

    static Intent launcherIntent() {
        // The package's launcher intent is resolved from the manifest, so the first screen starts
        // as it would from the home screen.
        return app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
    }

    static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() runs create, start, post-create, resume and makes the window visible; the short
        // idle then lets work posted during those callbacks run.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        TestSupport.idle(50);
        return activity;
    }

    /** Creates the activity only, as the system does for one that finishes in onCreate. */
    static <T extends Activity> T create(Class<T> cls, Intent intent) {
        // Only onCreate runs; setup() would go on to start and resume an activity that has already
        // finished.
        return Robolectric.buildActivity(cls, intent).create().get();
    }

    /** The next intent the app started (activity or system screen), or null. */
    static Intent nextStarted() {
        // peek leaves the intent queued so that the following get takes it; if nothing arrives
        // within WAIT, get returns null.
        TestSupport.idleUntil(() -> shadowOf(app()).peekNextStartedActivity() != null, WAIT);
        return shadowOf(app()).getNextStartedActivity();
    }

    /** Answers the storage permission request the activity has just made, as the system does. */
    static void answerPermissions(Activity activity, int result) {
        Intent request = nextStarted();
        // The permission request shows up as a started activity with this action; the assertion
        // fails if the app started something else first.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", request.getAction());
        // The same result goes to both permissions, so passing PackageManager.PERMISSION_DENIED
        // denies both and PERMISSION_GRANTED grants both.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", STORAGE)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {result, result});
        // The activity receives this as the reply to the request intent it started.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        TestSupport.idle(50);
    }

    /** Waits for the next activity the app starts and checks its class. */
    static Intent awaitStarted(Class<? extends Activity> cls) {
        Intent intent = nextStarted();
        // On failure the message holds every request so far and the latest dialog, which shows
        // where the chain stopped, for example on an error alert.
        assertNotNull("nothing started, waiting for " + cls.getSimpleName() + " " + server.getRequests()
                + " " + ShadowDialog.getLatestDialog(), intent);
        // Compares full class names, so a same-named screen in another package does not pass.
        assertTrue("started " + intent, intent.getComponent() != null
                && intent.getComponent().getClassName().equals(cls.getName()));
        return intent;
    }

    /**
     * setText still notifies TextWatchers, and that is what the login button's enabled state and
     * the user name suggestions react to in these tests.
     */
    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Clicks and lets ButterKnife's click debouncing re-enable itself on the main looper. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        TestSupport.idle(50);
    }

    static void clickRow(ListView list, int position) {
        // Builds a fresh row view from the adapter instead of looking for a laid-out child, so a
        // row can be clicked before the list has laid it out.
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, list.getAdapter().getItemId(position));
    }

    static String row(ListView list, int position) {
        // Relies on each adapter item's toString being the text the row shows; rowOf matches on
        // this string.
        return list.getAdapter().getItem(position).toString();
    }

    static String title(Activity activity) {
        // Expects every screen to have a Toolbar with id toolbar; valueOf turns a missing title
        // into "null" instead of throwing.
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return String.valueOf(toolbar.getTitle());
    }

    static void menu(Activity activity, int id) {
        // Robolectric hands a menu item with this id to the activity's menu selection handling, as
        // if it were picked from the toolbar.
        shadowOf(activity).clickMenuItem(id);
    }

    /** Waits until the latest dialog is no showing progress dialog (a sync chain has ended). */
    static void awaitProgressDone() {
        // Only the latest dialog counts, so a progress dialog still showing under a newer alert
        // passes as done, and so does the case where no dialog exists (null).
        assertTrue("still in progress", TestSupport.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return !(dialog instanceof ProgressDialog && dialog.isShowing());
        }, WAIT));
    }

    static ListView list(Activity activity) {
        // Picks the list id by screen type; any other activity is assumed to be the menu list, so
        // a screen without R.id.list_menu gives null.
        int id = activity instanceof LocationGroupListActivity ? R.id.list_location_group
                : activity instanceof LocationListActivity ? R.id.list_location : R.id.list_menu;
        return activity.findViewById(id);
    }

    /** Waits for an OK/Cancel style alert of DialogHelper and returns it. */
    static AlertDialog awaitAlert() {
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), WAIT);
        // The wait's false return on timeout is ignored, so the assertion repeats the check and
        // names the dialog that was there instead.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue("no alert showing: " + dialog, dialog instanceof AlertDialog && dialog.isShowing());
        return (AlertDialog) dialog;
    }

    static String message(Dialog dialog) {
        // Throws a NullPointerException if the dialog has no view with android.R.id.message.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void press(AlertDialog dialog, int which) {
        // Expects AlertDialog.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL; any other value
        // gives null and this line throws.
        dialog.getButton(which).performClick();
        TestSupport.idle(50);
    }

    static String string(int id, Object... args) {
        // Formats through the app's resources, so the expected texts match what the screens show.
        return app().getString(id, args);
    }

    /** How many requests the stand-in server has received so far. */
    static int mark() {
        // Take the mark just before the action under test, so that requestsSince(mark) holds only
        // that action's calls.
        return server.getRequests().size();
    }

    /** The requests received since the mark, one "METHOD /path?query" a line. */
    static String requestsSince(int mark) {
        List<String> all = server.getRequests();
        // With 4 requests at the mark and 7 now, this joins entries 4 to 6; a mark larger than the
        // list throws.
        return String.join("\n", all.subList(mark, all.size()));
    }

    // The chain, one screen after the other.

    /** Launcher screen with the company's user name and password typed and login pressed. */
    static CompanyLoginActivity companyLogin(String username, String password) {
        CompanyLoginActivity activity = start(CompanyLoginActivity.class, launcherIntent());
        type(activity, R.id.username, username);
        type(activity, R.id.password, password);
        // Returns right after the click; the login answer arrives asynchronously, so callers wait
        // for whatever the login starts.
        click(activity, R.id.btn_login);
        return activity;
    }

    /** Company demo signed in online: the group list it opens. */
    static LocationGroupListActivity groupList() {
        companyLogin("demo", "demo1234");
        // The group list exists only as an intent until start builds it from the intent the login
        // screen started.
        return start(LocationGroupListActivity.class, awaitStarted(LocationGroupListActivity.class));
    }

    /** The row showing the text. */
    static int rowOf(ListView list, String text) {
        // Scans the rows in order and returns the first exact match; no match fails the test with
        // the missing text instead of returning -1.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (row(list, i).equals(text)) {
                return i;
            }
        }
        throw new AssertionError(text + " not listed");
    }

    /** The group of the given name chosen on the group list and synced. */
    static Intent chooseGroup(String group) {
        ListView list = list(groupList());
        // The user login screen is started only after the group has been handled, and awaitStarted
        // waits up to WAIT for it.
        clickRow(list, rowOf(list, group));
        return awaitStarted(UserLoginActivity.class);
    }

    static UserLoginActivity userLogin(String group) {
        return start(UserLoginActivity.class, chooseGroup(group));
    }

    /** The user's name and password typed on the user login screen of the group, login pressed. */
    static UserLoginActivity signedIn(String group, String username, String password) {
        UserLoginActivity activity = userLogin(group);
        type(activity, R.id.username, username);
        type(activity, R.id.password, password);
        // Returns before the answer comes back, so a test can check a refusal or a create-user
        // prompt from here; signIn waits for the location list instead.
        click(activity, R.id.btn_login);
        return activity;
    }

    /** User signed in on the user login screen of the group: the location list it opens. */
    static Intent signIn(String group, String username, String password) {
        signedIn(group, username, password);
        return awaitStarted(LocationListActivity.class);
    }

    /** alice signed in at Summer Festival: the location list. */
    static LocationListActivity locationList() {
        return start(LocationListActivity.class, signIn(FESTIVAL, "alice", "alice1234"));
    }

    /** alice at Summer Festival chose the location of the given name: the menu list it opens. */
    static Intent chooseLocation(String location) {
        ListView list = list(locationList());
        clickRow(list, rowOf(list, location));
        return awaitStarted(MenuListActivity.class);
    }

    /** The version broadcast VolleyManager sends after each server answer. */
    static void announceVersion(int apkVersion, int minApkVersion) {
        Intent intent = new Intent("com.garbevia.bestring.broadcast.APP_VERSION_CODE_RECEIVED");
        intent.putExtra(EXTRA + "APP_VERSION_CODE", apkVersion);
        intent.putExtra(EXTRA + "MIN_APP_VERSION", minApkVersion);
        // setPackage limits delivery to this app's receivers.
        intent.setPackage(app().getPackageName());
        app().sendBroadcast(intent);
        // Lets the receivers run before the caller checks the screen.
        TestSupport.idle(50);
    }

    /** Names of the services the app asked to start since the last call. */
    static List<String> startedServices() {
        List<String> names = new ArrayList<>();
        Intent intent;
        // getNextStartedService removes each intent it returns, so calling this again right away
        // gives an empty list.
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            // The greedy pattern removes everything up to the last dot, so
            // a.b.CreditCardInfoService becomes CreditCardInfoService.
            names.add(intent.getComponent().getShortClassName().replaceAll(".*\\.", ""));
        }
        return names;
    }

}
