/*
 * Drives each of the five set-up screens, from company login to menu list, under Robolectric and
 * checks the toolbar actions they share: the wifi icon, the batched-order badge and the update
 * item. Every test starts from fresh(). Then everyScreen walks the real sign-in chain and keeps
 * each activity it starts, so one later broadcast reaches all five at once. Heartbeat and
 * batch-count changes are simulated by writing BaseActivity's static statuses or by sending the
 * app's broadcasts. The main looper is then idled briefly so receivers run before icons, badges
 * and dialogs are read.
 */
package com.garbevia.bestring.setup;

import static com.garbevia.bestring.setup.SetupFixtures.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.activities.CompanyLoginActivity;
import com.garbevia.bestring.activities.LocationGroupListActivity;
import com.garbevia.bestring.activities.LocationListActivity;
import com.garbevia.bestring.activities.MenuListActivity;
import com.garbevia.bestring.activities.UserLoginActivity;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.enums.ServerStatus;
import com.garbevia.bestring.models.BatchedOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

/** Jobs S-J6..S-J9: the action bar of every set-up screen. */
@RunWith(RobolectricTestRunner.class)
public class ActionBarTest {

    @Test
    public void everyScreenStartsTheBackgroundServicesWhenResumed() {
        fresh();
        everyScreen(screen -> {
            // everyScreen calls startedServices() just before it starts each screen, so this list
            // holds only the services that screen started when it resumed.
            List<String> services = startedServices();
            for (String service : new String[] {"BatchedOrderUploadService", "VoidedOrderUploadService", "HeartbeatService"}) {
                assertTrue(screen.getLocalClassName() + " " + services, services.contains(service));
            }
        });
    }

    @Test
    public void wifiIconFollowsTheHeartbeatOnEveryScreenAndOpensItsInfo() {
        fresh();
        // The consumer is empty because this test only needs the live activities.
        List<Activity> screens = everyScreen(screen -> { });

        // Internet plus two UP statuses gives the plain wifi icon. A DOWN POS status with internet
        // still up switches to the no-internet variant.
        heartbeat(true, ServerStatus.UP, ServerStatus.UP);
        assertIcons(screens, R.drawable.ic_action_wifi_on);
        heartbeat(true, ServerStatus.UP, ServerStatus.DOWN);
        assertIcons(screens, R.drawable.ic_action_wifi_on_no_internet);

        // Dropping the active network and sending CONNECTIVITY_ACTION simulates a lost connection.
        // The bare startedServices() call first discards earlier starts, so the next list holds
        // only what the broadcast caused.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        startedServices();
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.idle(50);
        assertIcons(screens, R.drawable.ic_action_wifi_off);
        List<String> restarted = startedServices();
        // Each live screen restarts HeartbeatService and nothing else. The set check collapses
        // duplicates, while the size check expects at least one start per screen, so five or more
        // here.
        assertEquals(Collections.singleton("HeartbeatService"), new HashSet<>(restarted));
        assertTrue(restarted.size() >= screens.size());

        // The dialog reads the statuses left by the last heartbeat() call, so it still reports
        // connected, UP and DOWN although the icon has gone off.
        for (Activity screen : screens) {
            View info = dialogView(screen, R.id.action_wifi, "HeartbeatInfoDialog");
            assertEquals(string(R.string.heartbeat_internet_connected), text(info, R.id.internet_status));
            assertEquals("UP", text(info, R.id.order_handler_status));
            assertEquals("DOWN", text(info, R.id.pos_services_status));
        }
    }

    @Test
    public void batchBadgeCountsTheStoredOrdersOnEveryScreenAndOpensTheBatches() {
        fresh();
        // The two orders are stored before any screen starts, so the first badge on each screen
        // must come from the stored rows and read "2".
        BatchedOrderDao batchedOrders = new BatchedOrderDao(app());
        for (String orderId : new String[] {"A-1", "A-2"}) {
            BatchedOrder order = new BatchedOrder();
            order.setOrderId(orderId);
            order.setOrderJson("{}");
            batchedOrders.save(order);
        }
        List<Activity> screens = everyScreen(screen -> { });
        assertBadges(screens, "2");

        // A broadcast count replaces the badge text without touching storage. A count of 0 hides
        // the badge as INVISIBLE, keeping its space, instead of showing "0".
        batchCountChanged(3);
        assertBadges(screens, "3");
        batchCountChanged(0);
        for (Activity screen : screens) {
            assertEquals(View.INVISIBLE, badge(screen).getVisibility());
        }

        // The dialog total is still "2" after broadcasts of 3 and 0, so it counts the stored
        // orders, not the last broadcast value.
        for (Activity screen : screens) {
            // This item has a custom action view, so the click goes to that view rather than
            // through menu().
            item(screen, R.id.action_batched_orders).getActionView().performClick();
            TestSupport.idle(50);
            DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag("BatchesInfoDialog");
            assertEquals("2", text(dialog.getDialog().getWindow().getDecorView(), R.id.batched_orders_total));
            dialog.dismiss();
        }
    }

    @Test
    public void aNewerVersionShowsTheUpdateItemOnEveryScreenThatChecksForUpdatesOncePermitted() {
        fresh();
        List<Activity> screens = everyScreen(screen -> { });
        // Before any version announcement the update item stays hidden on all five screens.
        for (Activity screen : screens) {
            assertFalse(item(screen, R.id.action_update_app).isVisible());
        }

        announceVersion(92, 91);

        for (Activity screen : screens) {
            assertTrue(screen.getLocalClassName(), item(screen, R.id.action_update_app).isVisible());
        }
        // The first announced number is the one kept in the permanent prefs as the available
        // version code.
        assertEquals(92, permanentPrefs().getInt(PREF + "VERSION_CODE_AVAILABLE", 0));
        // mark() notes a point in the server's request log; requestsSince(mark) later returns only
        // the requests made after it, one per line.
        int mark = mark();
        // With storage denied, tapping update on the location list (index 3) first asks for
        // permission. Once it is granted, exactly one status request follows, along with the
        // up-to-date toast.
        shadowOf(app()).denyPermissions(STORAGE);
        menu(screens.get(3), R.id.action_update_app);
        answerPermissions(screens.get(3), PackageManager.PERMISSION_GRANTED);
        assertTrue(TestSupport.idleUntil(() -> string(R.string.msg_app_up_to_date)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())), WAIT));
        assertEquals("GET /pos/api/v1/checkStatus", requestsSince(mark));

        // An interrupted request comes back with empty arrays and goes on to the update check.
        int interrupted = mark();
        screens.get(3).onRequestPermissionsResult(1, new String[0], new int[0]);
        assertTrue(TestSupport.idleUntil(() -> requestsSince(interrupted).contains("GET /pos/api/v1/checkStatus"), WAIT));
    }

    /**
     * Walks the chain and leaves each screen showing: company login (signed out), group list, user
     * login, location list, menu list; onEach runs right after each screen has started.
     */
    private static List<Activity> everyScreen(Consumer<Activity> onEach) {
        List<Activity> screens = new ArrayList<>();
        // Clears earlier service starts so the first screen's onEach sees only its own.
        startedServices();
        screens.add(start(CompanyLoginActivity.class, launcherIntent()));
        onEach.accept(screens.get(0));

        // Each later screen is started by the one before it: awaitStarted picks up the intent that
        // screen issued, and start() launches the activity from it.
        companyLogin("demo", "demo1234");
        screens.add(next(LocationGroupListActivity.class, onEach));
        clickRow(list(screens.get(1)), rowOf(list(screens.get(1)), FESTIVAL));
        screens.add(next(UserLoginActivity.class, onEach));
        type(screens.get(2), R.id.username, "alice");
        type(screens.get(2), R.id.password, "alice1234");
        click(screens.get(2), R.id.btn_login);
        screens.add(next(LocationListActivity.class, onEach));
        clickRow(list(screens.get(3)), rowOf(list(screens.get(3)), "Main Bar"));
        // STAY_OPEN stops the menu list from jumping straight to Main Bar's only menu and
        // finishing, so it stays in the list of live screens.
        Intent toMenus = awaitStarted(MenuListActivity.class).putExtra(EXTRA + "STAY_OPEN", true);
        startedServices();
        screens.add(start(MenuListActivity.class, toMenus));
        onEach.accept(screens.get(4));
        // Waits for the menu list's sync, so no request or dialog from it leaks into the test's
        // own checks.
        awaitProgressDone();
        return screens;
    }

    /**
     * Does the same three steps that everyScreen writes out inline for the first and last screens:
     * take the started intent, clear the service log, start the activity.
     */
    private static Activity next(Class<? extends Activity> cls, Consumer<Activity> onEach) {
        Intent intent = awaitStarted(cls);
        startedServices();
        Activity activity = start(cls, intent);
        onEach.accept(activity);
        return activity;
    }

    /** What HeartbeatService stores and broadcasts after a round. */
    private static void heartbeat(boolean internet, ServerStatus orderHandler, ServerStatus posServices) {
        // These statuses are static on BaseActivity, so every live screen reads the same values
        // when the broadcast arrives.
        BaseActivity.setInternetConnected(internet);
        BaseActivity.setOrderHandlerStatus(orderHandler);
        BaseActivity.setPosServicesStatus(posServices);
        app().sendBroadcast(new Intent("com.garbevia.bestring.broadcast.BROADCAST_HEARTBEAT"));
        TestSupport.idle(50);
    }

    private static void batchCountChanged(long count) {
        Intent intent = new Intent("com.garbevia.bestring.broadcast.BATCHED_COUNT_CHANGED");
        intent.putExtra(EXTRA + "BATCHED_ORDERS_COUNT", count);
        intent.setPackage(app().getPackageName());
        app().sendBroadcast(intent);
        TestSupport.idle(50);
    }

    private static MenuItem item(Activity screen, int id) {
        // Reads the item from the menu of the screen's R.id.toolbar view; findItem gives null when
        // that menu has no such id.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private static TextView badge(Activity screen) {
        return item(screen, R.id.action_batched_orders).getActionView().findViewById(R.id.batched_orders_count);
    }

    private static void assertBadges(List<Activity> screens, String count) {
        for (Activity screen : screens) {
            assertEquals(View.VISIBLE, badge(screen).getVisibility());
            assertEquals(screen.getLocalClassName(), count, badge(screen).getText().toString());
        }
    }

    private static void assertIcons(List<Activity> screens, int drawableId) {
        for (Activity screen : screens) {
            // The icon is compared by the resource id its drawable was created from, which the
            // Robolectric shadow records.
            assertEquals(screen.getLocalClassName(), drawableId,
                    shadowOf(item(screen, R.id.action_wifi).getIcon()).getCreatedFromResId());
        }
    }

    /** Taps the menu item and returns the view of the dialog fragment it shows. */
    private static View dialogView(Activity screen, int itemId, String tag) {
        menu(screen, itemId);
        TestSupport.idle(50);
        DialogFragment dialog = (DialogFragment) screen.getFragmentManager().findFragmentByTag(tag);
        assertTrue(dialog.getDialog().isShowing());
        // The decor view is taken before dismiss(), and the caller reads its texts afterwards.
        View view = dialog.getDialog().getWindow().getDecorView();
        dialog.dismiss();
        return view;
    }

    private static String text(View parent, int id) {
        // Throws ClassCastException if the id is not a TextView, and NullPointerException if the
        // view is absent.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
