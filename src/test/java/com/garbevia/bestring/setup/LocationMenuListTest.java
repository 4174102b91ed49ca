/*
 * Covers picking a location and the menu list that follows. This includes the direct jumps when
 * only one location or menu exists, opening a menu for a result, refresh, an inactive user, and
 * the ways of leaving the list. The menu list forwards at once when its location has one menu, so
 * tests that need it open pass STAY_OPEN through menuList. Results between the location list and
 * the menu list are fed by hand through the shadow activities.
 */
package com.garbevia.bestring.setup;

import static com.garbevia.bestring.setup.SetupFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.LocationListActivity;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.MenuListActivity;
import com.garbevia.bestring.activities.UserLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Picking a location, and jobs S-J21..S-J24: the menu list. */
@RunWith(RobolectricTestRunner.class)
public class LocationMenuListTest {

    @After
    public void serverBackUp() {
        TestSupport.server();
    }

    @Test
    public void choosingOneOfTheUsersLocationsSavesItAndOpensItsMenus() {
        fresh();
        LocationListActivity activity = locationList();
        ListView list = list(activity);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Summer Festival: choose a location", title(activity));

        clickRow(list, rowOf(list, "Food Court"));

        // The location list starts the menu list for a result, so it shows up in the shadow's
        // for-result queue rather than through awaitStarted.
        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MenuListActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(102, prefs().getLong(PREF + "LOCATION_ID", 0));
    }

    @Test
    public void aUserWithASingleLocationGoesStraightToItsMenus() {
        fresh();

        // carol, signing in to VENUE, has a single location, so the list shows that one row and
        // forwards to its menus at once.
        LocationListActivity activity = start(LocationListActivity.class, signIn(VENUE, "carol", "carol123"));

        assertEquals(1, list(activity).getAdapter().getCount());
        awaitStarted(MenuListActivity.class);
        assertEquals(201, prefs().getLong(PREF + "LOCATION_ID", 0));
    }

    @Test
    public void theOnlyMenuOfTheLocationOpensDirectly() {
        fresh();

        // Without STAY_OPEN, Main Bar's only menu opens directly. The list finishes and marks this
        // with PREVIOUS_ACTIVITY_CLOSED.
        MenuListActivity activity = start(MenuListActivity.class, chooseLocation("Main Bar"));

        assertTrue(activity.isFinishing());
        Intent menu = awaitStarted(MenuActivity.class);
        assertEquals(1000, menu.getLongExtra(EXTRA + "MENU_ID", 0));
        assertTrue(menu.getBooleanExtra(EXTRA + "PREVIOUS_ACTIVITY_CLOSED", false));
    }

    @Test
    public void aTappedMenuOpensForAResult() {
        fresh();
        MenuListActivity activity = stayingMenuList("Food Court");
        assertEquals("Summer Festival - alice", title(activity));
        assertEquals("Food Menu", row(list(activity), 0));

        // Unlike the single-menu jump, a tap keeps the list open and starts the menu for a result.
        clickRow(list(activity), 0);

        IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MenuActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(1, next.requestCode);
        assertEquals(1001, next.intent.getLongExtra(EXTRA + "MENU_ID", 0));
    }

    @Test
    public void refreshRevalidatesTheGroupLocationAndUser() {
        fresh();
        MenuListActivity activity = stayingMenuList("Main Bar");
        int mark = mark();

        menu(activity, R.id.action_refresh);
        awaitProgressDone();

        String requests = requestsSince(mark);
        // startsWith is used because the users request ends with a lastUpdate value that varies.
        // Only the order company, menus, locations, users is fixed.
        assertTrue(requests, requests.startsWith("GET /pos/api/v2/companies/1\n"
                + "GET /pos/api/v5/companies/1/menus?locationGroupId=10\n"
                + "GET /pos/api/v2/companies/1/locations?locationGroupId=10\n"
                + "GET /pos/api/v2/companies/1/users?locationGroupId=10&lastUpdate="));
        assertFalse(activity.isFinishing());
        assertEquals("Bar Menu", row(list(activity), 0));
    }

    @Test
    public void aUserKeptOnlyOnTheTabletIsSentBackToTheUserLogin() throws Exception {
        fresh();
        UserLoginActivity users = userLogin(FESTIVAL);
        // With the server stopped, zed gets through after the alert but is stored with USER_ID 0.
        // The saved location-list intent is replayed after the second fresh().
        TestSupport.stopServer();
        type(users, R.id.username, "zed");
        type(users, R.id.password, "demo1234");
        click(users, R.id.btn_login);
        press(awaitAlert(), AlertDialog.BUTTON_POSITIVE);
        Intent toLocations = awaitStarted(LocationListActivity.class);
        assertEquals(0, prefs().getLong(PREF + "USER_ID", -1));
        fresh();

        LocationListActivity locations = start(LocationListActivity.class, toLocations);
        clickRow(list(locations), rowOf(list(locations), "Main Bar"));
        start(MenuListActivity.class, awaitStarted(MenuListActivity.class).putExtra(EXTRA + "STAY_OPEN", true));

        // The menu list rejects this user with the inactive-user alert. Confirming it returns to
        // user login with RUN_REFRESH.
        AlertDialog alert = awaitAlert();
        assertEquals(string(R.string.dlg_msg_inactive_user), message(alert));
        press(alert, AlertDialog.BUTTON_POSITIVE);
        assertTrue(awaitStarted(UserLoginActivity.class).getBooleanExtra(EXTRA + "RUN_REFRESH", false));
    }

    @Test
    public void changeLocationBackAndLogoutLeaveTheMenuList() {
        fresh();
        LocationListActivity locations = locationList();
        clickRow(list(locations), rowOf(list(locations), "Main Bar"));
        IntentForResult toMenus = shadowOf(locations).getNextStartedActivityForResult();
        MenuListActivity menus = menuList(new Intent(toMenus.intent));
        // Clears the starts left by setup so awaitStarted finds the change-location intent.
        shadowOf(app()).clearNextStartedActivities();

        menu(menus, R.id.action_change_location);
        Intent again = awaitStarted(LocationListActivity.class);
        assertTrue(again.getBooleanExtra(EXTRA + "STAY_OPEN", false));
        assertTrue(menus.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(menus).getResultCode());
        // The menu list's result is delivered by hand, and the location list reacts by finishing
        // with CLOSE_LOCATION_LIST set.
        shadowOf(locations).receiveResult(toMenus.intent, Activity.RESULT_OK, shadowOf(menus).getResultIntent());
        assertTrue(locations.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(locations).getResultCode());
        assertTrue(shadowOf(locations).getResultIntent().getBooleanExtra(EXTRA + "CLOSE_LOCATION_LIST", false));

        MenuListActivity back = menuList(new Intent(toMenus.intent));
        menu(back, R.id.action_back);
        assertTrue(back.isFinishing());
        assertFalse(prefs().contains(PREF + "LOCATION_ID"));

        // Back already cleared LOCATION_ID, so a value is put back to show that logout clears it
        // too.
        prefs().edit().putLong(PREF + "LOCATION_ID", 101).apply();
        menu(menuList(new Intent(toMenus.intent)), R.id.action_logout);
        assertTrue(awaitStarted(UserLoginActivity.class).getBooleanExtra(EXTRA + "RUN_REFRESH", false));
        assertFalse(prefs().contains(PREF + "LOCATION_ID"));
    }

    /** alice's menu list of the location, kept open (as when coming back from a menu), synced. */
    private static MenuListActivity stayingMenuList(String location) {
        // menuList adds STAY_OPEN and waits for the sync, so the list is ready to use once
        // returned.
        return menuList(chooseLocation(location));
    }

    private static MenuListActivity menuList(Intent intent) {
        MenuListActivity activity = start(MenuListActivity.class, intent.putExtra(EXTRA + "STAY_OPEN", true));
        awaitProgressDone();
        return activity;
    }
}
