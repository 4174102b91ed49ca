/*
 * Robolectric tests for the menu screen's bottom bar: the order note button, the clear button and
 * the pay button. Each test calls seed first and then openMenu on the bar menu, adds products by
 * tapping cells, and then clicks a bar button. Each one checks both the texts and enabled states
 * the bar shows and the ShoppingCart singleton behind it. That cart is shared by every test in the
 * run, and seed empties it so no earlier test leaks in. The pay test also follows
 * FCSDeviceManager's lights flag while the cart screen is open and after it returns.
 */
package com.garbevia.bestring.menu;

import static com.garbevia.bestring.menu.MenuFixtures.cell;
import static com.garbevia.bestring.menu.MenuFixtures.click;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.menu.MenuFixtures.openMenu;
import static com.garbevia.bestring.menu.MenuFixtures.seed;
import static com.garbevia.bestring.menu.MenuFixtures.tap;
import static com.garbevia.bestring.menu.MenuFixtures.text;
import static com.garbevia.bestring.menu.MenuFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.tools.devices.FCSDeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Issue 7: the bottom bar of the menu screen (O-J8 order note, O-J9 clear, O-J10 go to pay). */
@RunWith(RobolectricTestRunner.class)
public class MenuCartBarTest {

    @Test
    public void theOrderNoteIsKeptShownAndSentWithTheOrder() throws Exception {
        // seed has to run before openMenu, because it empties the shared cart and syncs the menus
        // that the screen loads by id.
        seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        tap(menu, "Soda", 1);

        click(menu, R.id.btn_order_note);
        Dialog note = dialog(menu, "OrderNoteDialog");
        // The spaces around the text check trimming: "  Table 5, no ice " comes back as "Table 5,
        // no ice" on the button, in the cart, and in the order that generateOrder builds.
        type(note, R.id.order_note, "  Table 5, no ice ");
        click(note, R.id.btn_ok);
        assertEquals("Table 5, no ice", text(menu, R.id.btn_order_note));
        assertEquals("Table 5, no ice", ShoppingCart.getInstance().getOrderNote());
        assertEquals("Table 5, no ice", ShoppingCart.getInstance().generateOrder(menu).getOrderNote());

        // The dialog is opened again to show that it is filled with the note already stored.
        click(menu, R.id.btn_order_note);
        note = dialog(menu, "OrderNoteDialog");
        assertEquals("the note is offered again", "Table 5, no ice", text(note, R.id.order_note));
        type(note, R.id.order_note, "changed");
        // Cancel throws away the typed "changed", so the cart keeps the earlier note.
        click(note, R.id.btn_cancel);
        assertEquals("cancel keeps the note", "Table 5, no ice", ShoppingCart.getInstance().getOrderNote());

        click(menu, R.id.btn_order_note);
        note = dialog(menu, "OrderNoteDialog");
        // A note of one space trims to empty, the cart stores null, and the button goes back to
        // its "Order note" label.
        type(note, R.id.order_note, " ");
        click(note, R.id.btn_ok);
        assertNull("an empty note is none", ShoppingCart.getInstance().getOrderNote());
        assertEquals("Order note", text(menu, R.id.btn_order_note));
    }

    @Test
    public void clearEmptiesTheCartAndResetsTheBar() {
        seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        tap(menu, "Draft Beer", 2);
        // The note is set on the cart directly rather than through the dialog, so clear is shown
        // to drop it however it got there.
        ShoppingCart.getInstance().setOrderNote("Table 9");

        click(menu, R.id.btn_clear);

        assertTrue(ShoppingCart.getInstance().getShoppingCartItems().isEmpty());
        assertNull(ShoppingCart.getInstance().getOrderNote());
        // After clear the bar shows zero items and $0.00, the pay button is disabled, and the
        // cell's counter reads 0 and is disabled.
        assertEquals("Pay here: 0 items", text(menu, R.id.btn_pay_here_items));
        assertEquals("$0.00", text(menu, R.id.btn_pay_here_total));
        assertFalse(menu.findViewById(R.id.btn_pay_here).isEnabled());
        assertEquals("Order note", text(menu, R.id.btn_order_note));
        assertEquals("0", text(cell(menu, "Draft Beer"), R.id.product_count));
        assertFalse(cell(menu, "Draft Beer").findViewById(R.id.product_count).isEnabled());
    }

    @Test
    public void payHereOpensTheCartScreenWithTheReaderLightsKeptOn() {
        seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        // The flag is turned off first, so the true read after the click can only come from
        // opening the cart screen.
        FCSDeviceManager.setKeepACSLightsOn(false);
        tap(menu, "Draft Beer", 1);

        click(menu, R.id.btn_pay_here);

        // The cart screen is started for a result with request code 1; the result below is what
        // turns the lights flag back off.
        ShadowActivity.IntentForResult cart = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(ShoppingCartActivity.class.getName(), cart.intent.getComponent().getClassName());
        assertEquals(1, cart.requestCode);
        assertTrue(FCSDeviceManager.isKeepACSLightsOn());

        // A RESULT_CANCELED return with no data is enough to switch the flag off again.
        shadowOf(menu).receiveResult(cart.intent, Activity.RESULT_CANCELED, null);
        assertFalse("back from the cart the lights go off", FCSDeviceManager.isKeepACSLightsOn());
    }
}
