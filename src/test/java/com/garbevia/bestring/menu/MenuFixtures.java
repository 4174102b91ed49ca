/*
 * Shared set-up and view lookups for the menu-screen tests. seed resets the server that
 * TestSupport returns and applies the caller's edits to it. It then empties the ShoppingCart
 * singleton, rewrites the app preferences, and runs three DownloadUtils syncs in turn, waiting on
 * each. openMenu then builds MenuActivity with the menu id extra. The lookups measure and lay out
 * a list at a fixed size so that its rows exist, then match rows by their shown text. Every click
 * or tap helper idles the main looper afterwards, so the state that follows is visible to the next
 * assertion.
 */
package com.garbevia.bestring.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.volley.VolleyError;
import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.BaseActivity;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.utils.DownloadUtils;
import com.garbevia.bestring.webservices.responses.FCSResponse;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import standin.StandInServer;

/**
 * Menu-screen set-up: the seed company's group, menus and locations synced through the app's own
 * DownloadUtils calls, the menu screen opened with MENU_ID as the menu list opens it, and small
 * look-ups of its cells, dialogs and started screens.
 */
final class MenuFixtures {

    /**
     * Prefix put before every preference key written below; other tests read and check keys under
     * the same prefix.
     */
    static final String PREF = "com.garbevia.bestring.pref.";
    /**
     * Ids of the location group, its two locations and its two menus; seed takes a location id and
     * openMenu takes a menu id.
     */
    static final long FESTIVAL = 10;
    static final long MAIN_BAR = 101;
    static final long FOOD_COURT = 102;
    static final long BAR_MENU = 1000;
    static final long FOOD_MENU = 1001;

    private MenuFixtures() {
    }

    /**
     * Stand-in reset; user alice signed in at the location of the group; the group, its menus and
     * locations synced the way the set-up screens sync them. Edits run on the server first.
     */
    @SafeVarargs
    static StandInServer seed(long locationId, Consumer<StandInServer>... serverEdits) {
        StandInServer server = TestSupport.server();
        // Edits are applied before any sync, so the synced group, menus and locations already
        // include them.
        for (Consumer<StandInServer> edit : serverEdits) {
            edit.accept(server);
        }
        // The cart is a process-wide singleton, so its items and its menu are reset here rather
        // than being left from an earlier test.
        ShoppingCart.getInstance().clear();
        ShoppingCart.getInstance().setMenu(null);
        BaseActivity.setInternetConnected(true);
        // Queued screen starts are dropped so started() only sees starts made by the current test.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        TestSupport.enableClicks();
        // clear() comes first so keys changed by an earlier test, such as a removed LOCATION_ID,
        // don't carry over; commit() writes at once, before the syncs read the values.
        TestSupport.prefs().edit().clear()
                .putLong(PREF + "COMPANY_ID", 1)
                .putLong(PREF + "TABLET_ID", 7001)
                .putLong(PREF + "LOCATION_GROUP_ID", FESTIVAL)
                .putLong(PREF + "LOCATION_ID", locationId)
                .putLong(PREF + "USER_ID", 501)
                .putString(PREF + "USER_NAME", "alice")
                .commit();
        // The three syncs run one after another, and each waits for its own outcome before the
        // next one starts.
        sync(listener -> DownloadUtils.syncLocationGroups(TestSupport.context(), 1, listener));
        sync(listener -> DownloadUtils.syncMenus(TestSupport.context(), 1, FESTIVAL, listener));
        sync(listener -> DownloadUtils.syncLocations(TestSupport.context(), 1, FESTIVAL, listener));
        return server;
    }

    /**
     * Lets each DownloadUtils call be passed as a lambda that takes the listener sync builds.
     */
    private interface Step {
        void run(DownloadUtils.DownloadListener listener);
    }

    /**
     * Runs one sync and fails the test unless it succeeds: success stores "OK", a server error
     * stores its message, and a Volley error stores its string form. The assertion then shows
     * whichever of these arrived, or null if no callback fired during the wait.
     */
    private static void sync(Step step) {
        AtomicReference<String> outcome = new AtomicReference<>();
        step.run(new DownloadUtils.DownloadListener() {
            @Override
            public void onDownloadSuccessful(FCSResponse response) {
                outcome.set("OK");
            }

            @Override
            public void onDownloadError(FCSResponse response) {
                outcome.set(response.message);
            }

            @Override
            public void onDownloadError(VolleyError error) {
                outcome.set(String.valueOf(error));
            }
        });
        TestSupport.idleUntil(() -> outcome.get() != null, 10000);
        assertEquals("sync", "OK", outcome.get());
    }

    /** Opens the menu screen on the menu, as the menu list does. */
    static MenuActivity openMenu(long menuId) {
        Intent intent = new Intent(TestSupport.context(), MenuActivity.class);
        intent.putExtra("com.garbevia.bestring.extra.MENU_ID", menuId);
        // setup() takes the activity through create, start and resume; the idle afterwards lets
        // work the screen posted, such as loading the menu, finish.
        MenuActivity activity = Robolectric.buildActivity(MenuActivity.class, intent).setup().get();
        TestSupport.idle(20);
        return activity;
    }

    /** The product cells of the grid, laid out. */
    static List<View> cells(Activity activity) {
        // The grid is given an exact 1200 by 1600 size and laid out, because an adapter-backed
        // list only creates its row views when it is laid out.
        ViewGroup grid = activity.findViewById(R.id.product_list);
        grid.measure(View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1200, 1600);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            cells.add(grid.getChildAt(i));
        }
        return cells;
    }

    /** Names of the cells shown (blank cells as ""). */
    static List<String> cellNames(Activity activity) {
        List<String> names = new ArrayList<>();
        for (View cell : cells(activity)) {
            names.add(text(cell, R.id.product_name));
        }
        return names;
    }

    static View cell(Activity activity, String name) {
        for (View cell : cells(activity)) {
            // The first cell whose name matches is returned; combo cells have "" as their name, so
            // a blank name matches the first of them.
            if (name.equals(text(cell, R.id.product_name))) {
                return cell;
            }
        }
        // The failure lists the names that are shown, so a misspelt or missing product is easy to
        // see.
        throw new AssertionError("No product cell " + name + " in " + cellNames(activity));
    }

    /** Taps the cell's product button once per unit. */
    static void tap(Activity activity, String name, int units) {
        for (int i = 0; i < units; i++) {
            // The cell is looked up again before every tap, and the looper is idled once after all
            // the taps rather than between them.
            cell(activity, name).findViewById(R.id.btn_product).performClick();
        }
        TestSupport.idle(20);
    }

    /** The category row of the list showing this name. */
    static View category(Activity activity, String name) {
        // Laid out at 400 by 1600 for the same reason as the grid, so the category rows exist to
        // be searched.
        ViewGroup list = activity.findViewById(R.id.category_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 1600);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (name.equals(text(row, R.id.category_name))) {
                return row;
            }
        }
        throw new AssertionError("No category " + name);
    }

    /**
     * The text helpers cast to TextView, so an id that names some other kind of view fails with a
     * ClassCastException.
     */
    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Sets the text directly with no key events, which is enough for dialogs that read the field
     * when OK is pressed.
     */
    static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /**
     * Asserts the view is enabled before clicking, because performClick on a disabled view would
     * do nothing and the test would go on without noticing.
     */
    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue("enabled: " + activity.getResources().getResourceEntryName(id), view.isEnabled());
        view.performClick();
        TestSupport.idle(20);
    }

    /**
     * Dialog buttons are clicked without the enabled check.
     */
    static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        TestSupport.idle(20);
    }

    /** Picks an action-bar item, as a user does. */
    static void menuItem(Activity activity, int id) {
        // Idles first so the action-bar menu exists; clickMenuItem returns false if no item with
        // the id was handled, which fails the test.
        TestSupport.idle(20);
        assertTrue(shadowOf(activity).clickMenuItem(id));
        TestSupport.idle(20);
    }

    /** The latest alert of DialogHelper (an androidx AlertDialog), which must be showing. */
    static AlertDialog alert() {
        // Waits for the latest dialog to be a showing AlertDialog; if the wait ends without one,
        // the assertion after it reports the failure.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing(), 10000);
        Dialog latest = ShadowDialog.getLatestDialog();
        assertTrue("an alert is showing", latest instanceof AlertDialog && latest.isShowing());
        return (AlertDialog) latest;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Presses the alert's positive button. */
    static void confirm(AlertDialog alert) {
        alert.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle(20);
    }

    /** The next screen the activity asked for, by class name. */
    static Intent started(Activity activity) {
        // Each call takes the next queued start, so calling it twice returns two different starts;
        // if nothing was started, the test fails.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        return intent;
    }

    static String startedClass(Activity activity) {
        return started(activity).getComponent().getClassName();
    }
}
