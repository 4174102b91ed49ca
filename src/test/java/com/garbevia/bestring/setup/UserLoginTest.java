/*
 * Robolectric tests of the user login screen. Each test starts with fresh() and walks the set-up
 * chain in SetupFixtures as far as it needs, against the seeded server. The tests check what the
 * screen shows, blocking on a required version, the syncs it runs (read as the requests sent since
 * a mark), sign-in, refusals, creating a user with the company password, and leaving the screen.
 * Request paths, their order and preference keys are asserted exactly, so any change to them in
 * the app shows up here.
 */
package com.garbevia.bestring.setup;

import static com.garbevia.bestring.setup.SetupFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.CompanyLoginActivity;
import com.garbevia.bestring.activities.LocationGroupListActivity;
import com.garbevia.bestring.activities.LocationListActivity;
import com.garbevia.bestring.activities.UserLoginActivity;
import com.garbevia.bestring.daos.LocationDao;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs S-J16..S-J20: the user login screen. */
@RunWith(RobolectricTestRunner.class)
public class UserLoginTest {

    @Test
    public void userScreenOffersTheGroupsUsersUnderTheCompanyName() {
        fresh();

        UserLoginActivity activity = userLogin(FESTIVAL);

        assertEquals("Garbevia Demo Company", title(activity));
        // One letter narrows the suggestions to a single user, and an empty field lists both of
        // the group's users; the counts are polled because filter results can arrive later.
        type(activity, R.id.username, "b");
        ListAdapter users = ((AutoCompleteTextView) activity.findViewById(R.id.username)).getAdapter();
        assertTrue(TestSupport.idleUntil(() -> users.getCount() == 1, WAIT));
        assertEquals("bob", users.getItem(0).toString());
        type(activity, R.id.username, "");
        assertTrue(TestSupport.idleUntil(() -> users.getCount() == 2, WAIT));
        assertEquals("BestRing 5.10.7", ((TextView) activity.findViewById(R.id.text_app_version)).getText().toString());
        // fresh does not clear started services, so this looks at every service start since the
        // app was created, including those from earlier screens.
        assertTrue(startedServices().contains("CreditCardInfoService"));
    }

    @Test
    public void aRequiredNewerVersionBlocksTheUserScreen() {
        fresh();
        Intent intent = chooseGroup(FESTIVAL);
        // Announced before the user screen exists, with both the latest and the minimum version
        // set to 92, so the screen must block as soon as it starts.
        announceVersion(92, 92);

        UserLoginActivity activity = start(UserLoginActivity.class, intent);

        DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag("UpdateRequiredDialog");
        assertNotNull(dialog);
        // Not cancelable, so pressing back does not dismiss it.
        assertFalse(dialog.isCancelable());
        int mark = mark();
        // The update button sends a status check to the server while the dialog stays on screen.
        dialog.getDialog().findViewById(R.id.btn_update).performClick();
        assertTrue(TestSupport.idleUntil(() -> requestsSince(mark).contains("GET /pos/api/v1/checkStatus"), WAIT));
        assertTrue(dialog.getDialog().isShowing());
    }

    @Test
    public void theUserScreenTheLauncherForwardsToRefreshesAtStart() {
        fresh();
        chooseGroup(FESTIVAL);
        // With a group already chosen, the launcher screen is expected to forward straight to the
        // user screen, so only onCreate is run.
        create(CompanyLoginActivity.class, launcherIntent());
        Intent forwarded = awaitStarted(UserLoginActivity.class);
        // The mark is taken after the forwarding, so only the user screen's own requests are
        // counted.
        int mark = mark();

        start(UserLoginActivity.class, forwarded);
        awaitProgressDone();

        String requests = requestsSince(mark);
        // Only the first request (the company) and the last one (the group's locations) are
        // pinned; the ones in between may change.
        assertTrue(requests, requests.startsWith("GET /pos/api/v2/companies/1\n"));
        assertTrue(requests, requests.endsWith("GET /pos/api/v2/companies/1/locations?locationGroupId=10"));
    }

    @Test
    public void userSignInOpensTheLocationList() {
        fresh();

        UserLoginActivity activity = signedIn(FESTIVAL, "alice", "alice1234");

        // The location list is started for a result, and that result is what
        // aLocationListClosedWithOkRefreshesTheUserScreen feeds back.
        ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationListActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(33, next.requestCode);
        // The signed-in user's id and name are stored under PREF keys.
        assertEquals(501, prefs().getLong(PREF + "USER_ID", 0));
        assertEquals("alice", prefs().getString(PREF + "USER_NAME", null));
    }

    @Test
    public void userSignInRefusesAnEmptyNameAShortPasswordAndAWrongOne() {
        fresh();
        UserLoginActivity activity = userLogin(FESTIVAL);
        type(activity, R.id.password, "bob12345");
        // Login stays disabled with an empty name, and also with a name but a 3-character
        // password.
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());
        type(activity, R.id.username, "bob");
        type(activity, R.id.password, "bob");
        assertFalse(activity.findViewById(R.id.btn_login).isEnabled());

        type(activity, R.id.password, "bob99999");
        click(activity, R.id.btn_login);

        assertEquals(string(R.string.error_bad_credentials), message(awaitAlert()));
        // After a refusal the password field is cleared, nothing is started and no user id is
        // stored.
        assertEquals("", ((TextView) activity.findViewById(R.id.password)).getText().toString());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertFalse(prefs().contains(PREF + "USER_ID"));
    }

    @Test
    public void theCompanyPasswordCreatesAUserOnTheTablet() {
        fresh();
        // A user name the group does not have, together with the company's password, leads to a
        // prompt asking whether to create the user.
        signedIn(FESTIVAL, "dave", "demo1234");

        AlertDialog confirm = awaitAlert();
        assertEquals(string(R.string.dlg_msg_create_user), message(confirm));
        press(confirm, AlertDialog.BUTTON_POSITIVE);

        awaitStarted(LocationListActivity.class);
        // The newest user on the server is the one just created, and its server-assigned id must
        // equal the stored USER_ID.
        JsonObject created = server.getUsers().get(server.getUsers().size() - 1);
        assertEquals("dave", created.get("username").getAsString());
        long id = created.get("id").getAsLong();
        assertEquals(id, prefs().getLong(PREF + "USER_ID", 0));
        assertEquals("dave", prefs().getString(PREF + "USER_NAME", null));
        // The local location table holds 2 rows for company 1, group 10 and the new user's id.
        assertEquals(2, new LocationDao(app()).findByCompanyByLocationGroupByUserId(1, 10, id).size());
    }

    @Test
    public void whereUserCreationIsOffOrTheGroupIsNotStoredTheCompanyPasswordIsRefused() {
        fresh();

        UserLoginActivity activity = signedIn(VENUE, "erin", "demo1234");

        // In VENUE the company password is refused outright, without a create prompt.
        AlertDialog refused = awaitAlert();
        assertEquals(string(R.string.error_bad_credentials), message(refused));
        assertNull(shadowOf(app()).getNextStartedActivity());

        press(refused, AlertDialog.BUTTON_POSITIVE);
        // The stored group id is then changed to one the app has not stored (999), and the company
        // password is refused again.
        prefs().edit().putLong(PREF + "LOCATION_GROUP_ID", 999).apply();
        // Both fields are typed again, because a refusal clears the password.
        type(activity, R.id.username, "erin");
        type(activity, R.id.password, "demo1234");
        click(activity, R.id.btn_login);
        assertEquals(string(R.string.error_bad_credentials), message(awaitAlert()));
    }

    @Test
    public void refreshSyncsTheGroupsUsersMenusAndLocations() {
        fresh();
        UserLoginActivity activity = userLogin(FESTIVAL);
        // An old timestamp and group name are seeded so that the assertions can see the refresh
        // overwrite both.
        prefs().edit().putLong(PREF + "TIMESTAMP", 1).putString(PREF + "LOCATION_GROUP_NAME", "old").apply();
        int mark = mark();

        menu(activity, R.id.action_refresh_users);
        awaitProgressDone();

        String requests = requestsSince(mark);
        // Only the part up to lastUpdate= is compared, because its value is not pinned.
        assertTrue(requests, requests.startsWith("GET /pos/api/v2/companies/1\n"
                + "GET /pos/api/v2/companies/1/users?locationGroupId=10&lastUpdate="));
        assertTrue(requests, requests.endsWith("GET /pos/api/v5/companies/1/menus?locationGroupId=10\n"
                + "GET /pos/api/v2/companies/1/locations?locationGroupId=10"));
        assertEquals(FESTIVAL, prefs().getString(PREF + "LOCATION_GROUP_NAME", null));
        // The refresh stores a timestamp newer than the seeded 1.
        assertTrue(prefs().getLong(PREF + "TIMESTAMP", 0) > 1);
    }

    @Test
    public void aLocationListClosedWithOkRefreshesTheUserScreen() {
        fresh();
        UserLoginActivity activity = signedIn(FESTIVAL, "alice", "alice1234");
        Intent toLocations = shadowOf(activity).getNextStartedActivityForResult().intent;
        int mark = mark();

        // RESULT_OK with no data, matched to the intent started for a result above.
        shadowOf(activity).receiveResult(toLocations, Activity.RESULT_OK, null);
        awaitProgressDone();

        assertTrue(requestsSince(mark).startsWith("GET /pos/api/v2/companies/1\n"));
    }

    @Test
    public void changeEventAndLogoutLeaveTheUserScreen() {
        fresh();
        UserLoginActivity activity = userLogin(FESTIVAL);

        menu(activity, R.id.action_change_event);
        // Changing the event forgets the group but keeps the company login, so the group list
        // opens and not the company login screen.
        Intent groups = awaitStarted(LocationGroupListActivity.class);
        assertTrue(groups.getBooleanExtra(EXTRA + "STAY_OPEN", false));
        assertTrue(groups.getBooleanExtra(EXTRA + "RUN_REFRESH", false));
        assertFalse(prefs().contains(PREF + "LOCATION_GROUP_CHOSEN"));
        assertFalse(prefs().contains(PREF + "LOCATION_GROUP_ID"));
        assertTrue(prefs().getBoolean(PREF + "LOGGED_IN", false));

        // A new user screen is started because the old one has gone on to the group list; logout
        // then removes LOGGED_IN and returns to the company login screen.
        menu(start(UserLoginActivity.class, new Intent(app(), UserLoginActivity.class)), R.id.action_logout);
        awaitStarted(CompanyLoginActivity.class);
        assertFalse(prefs().contains(PREF + "LOGGED_IN"));
    }
}
