/*
 * Robolectric tests for the screens the menu screen starts and for the state it leaves behind when
 * it does. Each test opens the bar menu and acts through the tab button or an action-bar item. It
 * then reads the next start from the activity's shadow and checks the target class, extras and
 * request code. Where the screen leaves, the test also checks that it is finishing, that the
 * ShoppingCart singleton has lost its menu or items, and which preferences remain. The past-orders
 * start also turns FCSDeviceManager's lights flag on until its result comes back.
 */
package com.garbevia.bestring.menu;

import static com.garbevia.bestring.menu.MenuFixtures.PREF;
import static com.garbevia.bestring.menu.MenuFixtures.alert;
import static com.garbevia.bestring.menu.MenuFixtures.click;
import static com.garbevia.bestring.menu.MenuFixtures.confirm;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.menu.MenuFixtures.menuItem;
import static com.garbevia.bestring.menu.MenuFixtures.openMenu;
import static com.garbevia.bestring.menu.MenuFixtures.seed;
import static com.garbevia.bestring.menu.MenuFixtures.started;
import static com.garbevia.bestring.menu.MenuFixtures.startedClass;
import static com.garbevia.bestring.menu.MenuFixtures.tap;
import static com.garbevia.bestring.menu.MenuFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.CashlessTagLookupActivity;
import com.garbevia.bestring.activities.LocationListActivity;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.MenuListActivity;
import com.garbevia.bestring.activities.PastOrdersActivity;
import com.garbevia.bestring.activities.PrinterSetupActivity;
import com.garbevia.bestring.activities.TabsHomeActivity;
import com.garbevia.bestring.activities.UserLoginActivity;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.tools.devices.FCSDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Issue 7 (O-J31) and issue 15: the screens the menu screen opens. */
@RunWith(RobolectricTestRunner.class)
public class MenuNavigationTest {

    @Test
    public void theTabsButtonAndTheActionBarOpenTabsPastOrdersAndPrinterSetup() {
        seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        // Starts made while the screen opened are dropped, so each startedClass below reads only
        // the start made by the click before it.
        shadowOf(menu).clearNextStartedActivities();

        click(menu, R.id.btn_tab);
        assertEquals(TabsHomeActivity.class.getName(), startedClass(menu));

        menuItem(menu, R.id.action_printer_setup);
        assertEquals(PrinterSetupActivity.class.getName(), startedClass(menu));

        // The flag is switched off first so the true after opening past orders can only come from
        // that start, which uses request code 3; the returned result turns it off again.
        FCSDeviceManager.setKeepACSLightsOn(false);
        menuItem(menu, R.id.action_past_orders);
        ShadowActivity.IntentForResult pastOrders = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(PastOrdersActivity.class.getName(), pastOrders.intent.getComponent().getClassName());
        assertEquals(3, pastOrders.requestCode);
        assertTrue(FCSDeviceManager.isKeepACSLightsOn());
        shadowOf(menu).receiveResult(pastOrders.intent, Activity.RESULT_CANCELED, null);
        assertFalse(FCSDeviceManager.isKeepACSLightsOn());
    }

    @Test
    public void changingMenuOrLocationOrUserLeavesWithTheCartEmptied() {
        seed(MenuFixtures.MAIN_BAR);
        // Built by hand to add PREVIOUS_ACTIVITY_CLOSED; with that extra set, changing menu starts
        // the menu list with STAY_OPEN set to true.
        Intent fromClosedList = new Intent(TestSupport.context(), MenuActivity.class)
                .putExtra("com.garbevia.bestring.extra.MENU_ID", MenuFixtures.BAR_MENU)
                .putExtra("com.garbevia.bestring.extra.PREVIOUS_ACTIVITY_CLOSED", true);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, fromClosedList).setup().get();
        tap(menu, "Soda", 1);
        // Changing menu empties the cart, clears its menu and finishes the screen.
        menuItem(menu, R.id.action_change_menu);
        Intent list = started(menu);
        assertEquals(MenuListActivity.class.getName(), list.getComponent().getClassName());
        assertTrue(list.getBooleanExtra("com.garbevia.bestring.extra.STAY_OPEN", false));
        assertTrue(menu.isFinishing());
        assertNull(ShoppingCart.getInstance().getMenu());
        assertTrue(ShoppingCart.getInstance().getShoppingCartItems().isEmpty());

        menu = openMenu(MenuFixtures.BAR_MENU);
        // Changing location removes LOCATION_ID from the preferences and sets CLOSE_LOCATION_LIST
        // on the screen's result before finishing.
        menuItem(menu, R.id.action_change_location);
        Intent locations = started(menu);
        assertEquals(LocationListActivity.class.getName(), locations.getComponent().getClassName());
        assertFalse(TestSupport.prefs().contains(PREF + "LOCATION_ID"));
        assertTrue(shadowOf(menu).getResultIntent().getBooleanExtra("com.garbevia.bestring.extra.CLOSE_LOCATION_LIST", false));
        assertTrue(menu.isFinishing());

        // LOCATION_ID is put back, since the previous step removed it, before the screen is opened
        // again.
        TestSupport.prefs().edit().putLong(PREF + "LOCATION_ID", MenuFixtures.MAIN_BAR).commit();
        menu = openMenu(MenuFixtures.BAR_MENU);
        // Switching user starts the login screen with RUN_REFRESH set and clears the cart's menu.
        menuItem(menu, R.id.action_switch_tablet_user);
        Intent login = started(menu);
        assertEquals(UserLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("com.garbevia.bestring.extra.RUN_REFRESH", false));
        assertTrue(menu.isFinishing());
        assertNull(ShoppingCart.getInstance().getMenu());
    }

    @Test
    public void backAsksBeforeLeavingTheMenu() {
        seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);

        // Back only shows the alert; the screen keeps running until the positive button is
        // pressed, which finishes it and clears the cart's menu.
        menuItem(menu, R.id.action_back);
        assertEquals(menu.getString(R.string.dialog_menu_message), MenuFixtures.message(alert()));
        assertFalse(menu.isFinishing());
        confirm(alert());

        assertTrue(menu.isFinishing());
        assertNull(ShoppingCart.getInstance().getMenu());
    }

    @Test
    public void theCashlessLookupIsShownForACashlessMenuAndNeedsTheCashlessCode() {
        seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        // Idles once more before the toolbar's items are read.
        TestSupport.idle(20);
        Toolbar toolbar = menu.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_cashless_lookup).isVisible());
        shadowOf(menu).clearNextStartedActivities();

        menuItem(menu, R.id.action_cashless_lookup);
        // The lookup item first asks for a code in a dialog rather than opening the lookup screen.
        Dialog code = dialog(menu, "AdminCodeEntryDialog");
        // A code the dialog rejects leaves an error on the field and starts no screen; the same
        // dialog is then used again.
        type(code, R.id.admin_code, "1111");
        click(code, R.id.btn_ok);
        assertNotNull("the admin code is not the cashless code", ((EditText) code.findViewById(R.id.admin_code)).getError());
        assertNull(shadowOf(menu).getNextStartedActivity());

        // With "2222" the dialog accepts the code and starts the lookup screen.
        type(code, R.id.admin_code, "2222");
        click(code, R.id.btn_ok);
        assertEquals(CashlessTagLookupActivity.class.getName(), startedClass(menu));
    }
}
