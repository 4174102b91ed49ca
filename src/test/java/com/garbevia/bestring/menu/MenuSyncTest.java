/*
 * Checks the menu screen's sync action against the StandInServer. A confirmed sync stores and
 * shows the server's edited menu, and it also clears the cart and the stored order-sending choice.
 * A user the server does not know raises the toolbar warning, and a server that is down leaves the
 * stored menu as it was. The server's copy is edited only after the screen has loaded the old one,
 * so each change can be traced to the sync alone.
 */
package com.garbevia.bestring.menu;

import static com.garbevia.bestring.menu.MenuFixtures.PREF;
import static com.garbevia.bestring.menu.MenuFixtures.alert;
import static com.garbevia.bestring.menu.MenuFixtures.cell;
import static com.garbevia.bestring.menu.MenuFixtures.confirm;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.menu.MenuFixtures.menuItem;
import static com.garbevia.bestring.menu.MenuFixtures.message;
import static com.garbevia.bestring.menu.MenuFixtures.openMenu;
import static com.garbevia.bestring.menu.MenuFixtures.seed;
import static com.garbevia.bestring.menu.MenuFixtures.tap;
import static com.garbevia.bestring.menu.MenuFixtures.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.daos.MenuDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.models.Menu;
import com.garbevia.bestring.models.ShoppingCart;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Issue 7: syncing the menu from its screen (O-J29) and the top-bar warning it raises (X). */
@RunWith(RobolectricTestRunner.class)
public class MenuSyncTest {

    /**
     * Looks the menu up by example with an eager fetch, so it reflects the database rather than
     * the ShoppingCart's copy.
     */
    private static Menu storedBarMenu() {
        Menu example = new Menu();
        example.setId(MenuFixtures.BAR_MENU);
        return new MenuDao(TestSupport.context(), FetchType.EAGER).findOneByExample(example);
    }

    /**
     * The warning is an item in the toolbar's menu; it counts as raised only while that item is
     * visible.
     */
    private static boolean warningShown(MenuActivity menu) {
        Toolbar toolbar = menu.findViewById(R.id.toolbar);
        return toolbar.getMenu().findItem(R.id.action_warning).isVisible();
    }

    /** The server renames the bar menu and raises the draft beer's price. */
    private static void editBarMenu(StandInServer server) {
        server.editMenu(MenuFixtures.BAR_MENU, menu -> {
            menu.addProperty("name", "Late Bar Menu");
            for (JsonElement product : menu.getAsJsonArray("products")) {
                JsonObject object = product.getAsJsonObject();
                // Only the product with id 10001 is repriced; the assertions later read that new
                // price in the Draft Beer cell.
                if (object.get("id").getAsLong() == 10001) {
                    object.addProperty("price", 7.50);
                }
            }
        });
    }

    @Test
    public void syncingStoresTheServersMenuAndShowsIt() {
        StandInServer server = seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        // A cart item and a stored sending choice are set up first, so the test can show that the
        // sync drops both.
        tap(menu, "Draft Beer", 1);
        TestSupport.prefs().edit().putInt(PREF + "ORDER_SENDING_SETUP", 3).commit();
        editBarMenu(server);

        // The sync first asks the user to confirm emptying the cart; success is reported in a
        // second alert.
        menuItem(menu, R.id.action_sync_menu);
        AlertDialog warning = alert();
        assertEquals(menu.getString(R.string.dlg_msg_clear_cart_warning), message(warning));
        confirm(warning);
        assertEquals(menu.getString(R.string.dlg_msg_sync_menu_success), message(alert()));

        assertEquals("Late Bar Menu", storedBarMenu().getName());
        assertEquals("$7.50", text(cell(menu, "Draft Beer"), R.id.product_price));
        assertEquals("Late Bar Menu - alice", menu.getSupportActionBar().getTitle().toString());
        assertEquals("Late Bar Menu", ShoppingCart.getInstance().getMenu().getName());
        assertTrue("the cart was emptied", ShoppingCart.getInstance().getShoppingCartItems().isEmpty());
        assertFalse("the local sending choice is dropped", TestSupport.prefs().contains(PREF + "ORDER_SENDING_SETUP"));
        assertFalse(warningShown(menu));
    }

    @Test
    public void aUserUnknownToTheServerRaisesTheTopBarWarning() {
        seed(MenuFixtures.MAIN_BAR);
        // A user created only on the tablet has id 0.
        TestSupport.prefs().edit().putLong(PREF + "USER_ID", 0).commit();
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        assertFalse(warningShown(menu));

        menuItem(menu, R.id.action_sync_menu);
        // The warning appears only after the sync's work finishes, so the test polls for up to
        // 10000 ms instead of asserting at once.
        TestSupport.idleUntil(() -> warningShown(menu), 10000);
        assertTrue(warningShown(menu));

        // The alert left by the sync is dismissed before the warning action is tapped, and the tap
        // opens a dialog explaining the invalid user.
        confirm(alert());
        menuItem(menu, R.id.action_warning);
        assertEquals(menu.getString(R.string.msg_error_invalid_user), message(dialog(menu, "TopBarMessageDialog")));
    }

    @Test
    public void aSyncTheServerCannotAnswerKeepsTheStoredMenu() {
        StandInServer server = seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        editBarMenu(server);
        // Only the POS service is taken down, and the alert text must carry the 503 status it
        // answers with.
        server.setServerDown(StandInServer.POS, true);

        menuItem(menu, R.id.action_sync_menu);

        assertTrue(message(alert()), message(alert()).contains("503"));
        // Both the database copy and the grid keep the old name and price.
        assertEquals("Bar Menu", storedBarMenu().getName());
        assertEquals("$7.00", text(cell(menu, "Draft Beer"), R.id.product_price));
    }
}
