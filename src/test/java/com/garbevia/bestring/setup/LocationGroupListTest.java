/*
 * Checks the location group list: its rows and texts, what choosing a group stores online and
 * offline, refresh, launcher forwarding and logout. Data comes from the mock server's demo
 * company, where FESTIVAL has id 10, the users alice and bob, two menus and two locations.
 * Offline, only a group already synced on the tablet can be chosen.
 */
package com.garbevia.bestring.setup;

import static com.garbevia.bestring.setup.SetupFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.CompanyLoginActivity;
import com.garbevia.bestring.activities.LocationGroupListActivity;
import com.garbevia.bestring.activities.UserLoginActivity;
import com.garbevia.bestring.daos.LocationDao;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.daos.UserDao;
import com.garbevia.bestring.models.User;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/** Jobs S-J11..S-J15: the location group list. */
@RunWith(RobolectricTestRunner.class)
public class LocationGroupListTest {

    @After
    public void serverBackUp() {
        TestSupport.server();
    }

    @Test
    public void listsTheCompanysGroupsByName() {
        fresh();
        LocationGroupListActivity activity = groupList();

        ListView list = list(activity);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(VENUE, row(list, 0));
        assertEquals(FESTIVAL, row(list, 1));
        assertEquals(string(R.string.text_events_and_venues), title(activity));
        // The message is the group prompt formatted with the event-or-venue text.
        assertEquals(string(R.string.activity_location_group_message, string(R.string.text_event_or_venue)),
                ((TextView) activity.findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void choosingAGroupStoresItsUsersMenusAndLocations() {
        fresh();

        // chooseGroup returns the next screen's intent. RUN_REFRESH is read with a default of
        // true, so a missing extra fails as well.
        Intent next = chooseGroup(FESTIVAL);

        assertFalse(next.getBooleanExtra(EXTRA + "RUN_REFRESH", true));
        assertEquals(10, prefs().getLong(PREF + "LOCATION_GROUP_ID", 0));
        // Choosing a group also records it as the previous group, which the company screen's
        // refresh later syncs.
        assertEquals(10, prefs().getLong(PREF + "PREVIOUS_LOCATION_GROUP_ID", 0));
        assertEquals(FESTIVAL, prefs().getString(PREF + "LOCATION_GROUP_NAME", null));
        assertTrue(prefs().getBoolean(PREF + "LOCATION_GROUP_CHOSEN", false));
        User example = new User();
        example.setCompanyId(1);
        assertEquals("[alice, bob]", names(new UserDao(app()).findByExample(example)));
        assertEquals("[Bar Menu, Food Menu]", names(new MenuDao(app()).findByLocationGroupId(10)));
        assertEquals(2, new LocationDao(app()).findByCompanyByLocationGroup(1, 10).size());
    }

    @Test
    public void offlineAGroupWithStoredDataIsRestoredAndOneWithoutShowsTheError() throws Exception {
        fresh();
        // Passing through user login once stores FESTIVAL's data. After logout and with the server
        // stopped, choosing VENUE fails, while FESTIVAL offers to restore its stored data.
        menu(userLogin(FESTIVAL), R.id.action_logout);
        awaitStarted(CompanyLoginActivity.class);
        TestSupport.stopServer();
        companyLogin("demo", "demo1234");
        LocationGroupListActivity activity = start(LocationGroupListActivity.class,
                awaitStarted(LocationGroupListActivity.class));
        ListView list = list(activity);

        clickRow(list, rowOf(list, VENUE));
        AlertDialog error = awaitAlert();
        assertEquals(string(R.string.dlg_msg_volley_no_connection), message(error));
        press(error, AlertDialog.BUTTON_POSITIVE);

        clickRow(list, rowOf(list, FESTIVAL));
        AlertDialog restore = awaitAlert();
        assertEquals(string(R.string.dlg_msg_restore_info), message(restore));
        press(restore, AlertDialog.BUTTON_POSITIVE);
        awaitStarted(UserLoginActivity.class);
        assertEquals(10, prefs().getLong(PREF + "LOCATION_GROUP_ID", 0));
        assertTrue(prefs().getBoolean(PREF + "LOCATION_GROUP_CHOSEN", false));
    }

    @Test
    public void refreshReloadsTheGroupsFromTheServer() {
        fresh();
        LocationGroupListActivity activity = groupList();
        // The refresh must move TIMESTAMP past 1 and reset ORDER_COUNTER from 7 back to 1.
        prefs().edit().putLong(PREF + "TIMESTAMP", 1).putLong(PREF + "ORDER_COUNTER", 7).apply();
        int mark = mark();

        menu(activity, R.id.action_refresh);
        awaitProgressDone();

        assertEquals("GET /pos/api/v2/companies/1", requestsSince(mark));
        assertTrue(prefs().getLong(PREF + "TIMESTAMP", 0) > 1);
        assertEquals(1, prefs().getLong(PREF + "ORDER_COUNTER", 0));
        assertEquals(2, list(activity).getAdapter().getCount());
    }

    @Test
    public void theGroupListTheLauncherForwardsToRefreshesAtStart() {
        fresh();
        groupList();
        // The launcher's forwarding intent carries RUN_REFRESH, so a group list started from it
        // syncs the company once and stays open.
        create(CompanyLoginActivity.class, launcherIntent());
        Intent forwarded = awaitStarted(LocationGroupListActivity.class);
        int mark = mark();

        LocationGroupListActivity activity = start(LocationGroupListActivity.class, forwarded);
        awaitProgressDone();

        assertEquals("GET /pos/api/v2/companies/1", requestsSince(mark));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void logoutSignsTheCompanyOut() {
        fresh();
        LocationGroupListActivity activity = groupList();

        menu(activity, R.id.action_logout);

        awaitStarted(CompanyLoginActivity.class);
        assertTrue(activity.isFinishing());
        // Logout removes these keys rather than writing false, and afterwards the launcher screen
        // no longer finishes at once.
        assertFalse(prefs().contains(PREF + "LOGGED_IN"));
        assertFalse(prefs().contains(PREF + "LOCATION_GROUP_ID"));
        assertFalse(create(CompanyLoginActivity.class, launcherIntent()).isFinishing());
    }

    private static String names(List<?> items) {
        // Items are compared by String.valueOf and sorted, so the check depends on the models'
        // toString and ignores storage order.
        return items.stream().map(String::valueOf).sorted().collect(Collectors.toList()).toString();
    }
}
