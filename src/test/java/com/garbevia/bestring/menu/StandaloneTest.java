/*
 * Covers entering and leaving the kiosk welcome screen from the menu. standaloneMenu seeds a bar
 * menu the server marks as standalone, opens it, and clears the started-activity queue, so
 * started() in each test sees only what that test triggered. Starting the kiosk and leaving the
 * welcome screen both need the manager code, and the admin code is refused for both. The custom
 * tablet id dialog stores the id trimmed and has the menu start the welcome screen.
 */
package com.garbevia.bestring.menu;

import static com.garbevia.bestring.menu.MenuFixtures.PREF;
import static com.garbevia.bestring.menu.MenuFixtures.click;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.menu.MenuFixtures.menuItem;
import static com.garbevia.bestring.menu.MenuFixtures.openMenu;
import static com.garbevia.bestring.menu.MenuFixtures.seed;
import static com.garbevia.bestring.menu.MenuFixtures.started;
import static com.garbevia.bestring.menu.MenuFixtures.tap;
import static com.garbevia.bestring.menu.MenuFixtures.text;
import static com.garbevia.bestring.menu.MenuFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.standalone.WelcomeActivity;
import com.garbevia.bestring.dialogs.standalone.CustomTabletIdDialog;
import com.garbevia.bestring.models.ShoppingCart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Issue 16: the standalone (kiosk) mode (O-J30, S-J26) as far as this version has it: the welcome
 * screen behind the manager code, and leaving it. The kiosk's ordering, checkout and thank-you
 * screens are not part of this version.
 */
@RunWith(RobolectricTestRunner.class)
public class StandaloneTest {

    /** The bar menu, allowed in standalone mode on the server, opened on the menu screen. */
    private static MenuActivity standaloneMenu() {
        // standaloneEnabled is set on the server's copy before it is stored; the tests expect the
        // start-standalone action to be visible with this flag.
        seed(MenuFixtures.MAIN_BAR, server -> server.editMenu(MenuFixtures.BAR_MENU,
                menu -> menu.addProperty("standaloneEnabled", true)));
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        shadowOf(menu).clearNextStartedActivities();
        return menu;
    }

    /**
     * Types into the dialog's code field and presses OK; callers reuse one dialog, so a refused
     * code leaves it open for another try.
     */
    private static void enterCode(Dialog dialog, String code) {
        type(dialog, R.id.admin_code, code);
        click(dialog, R.id.btn_ok);
    }

    @Test
    public void theManagerCodeOpensTheBrandedWelcomeWithAnEmptyCart() {
        MenuActivity menu = standaloneMenu();
        Toolbar toolbar = menu.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.action_start_standalone).isVisible());
        // A product is put in the cart before starting, so the test can show the kiosk begins with
        // an empty cart.
        tap(menu, "Soda", 1);

        menuItem(menu, R.id.action_start_standalone);
        Dialog code = dialog(menu, "AdminCodeEntryDialog");
        // 1111, the code the settings accept, is refused here and nothing starts; 3333 then opens
        // the welcome screen.
        enterCode(code, "1111");
        assertNotNull("the admin code is not the manager code", ((EditText) code.findViewById(R.id.admin_code)).getError());
        assertNull(shadowOf(menu).getNextStartedActivity());
        enterCode(code, "3333");

        Intent welcomeIntent = started(menu);
        assertEquals(WelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());
        assertTrue(ShoppingCart.getInstance().getShoppingCartItems().isEmpty());
        // Starting the kiosk does not finish the menu activity.
        assertFalse("the menu stays under the kiosk", menu.isFinishing());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, welcomeIntent).setup().get();
        assertEquals(welcome.getString(R.string.standalone_welcome_message_default), text(welcome, R.id.welcome_message));
        // Both the default message and the default background are asserted, the background through
        // the resource id its drawable was created from.
        assertEquals(R.drawable.standalone_welcome_default,
                shadowOf(welcome.findViewById(R.id.standalone_welcome).getBackground()).getCreatedFromResId());
    }

    @Test
    public void leavingTheWelcomeNeedsTheManagerCode() {
        MenuActivity menu = standaloneMenu();
        // The welcome screen is built directly from an intent; the back press is what asks for the
        // code.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class,
                new Intent(menu, WelcomeActivity.class)).setup().get();

        welcome.onBackPressed();
        Dialog code = dialog(welcome, "AdminCodeEntryDialog");
        enterCode(code, "0000");
        // 0000 keeps the kiosk running, and only 3333 finishes it.
        assertFalse("a wrong code keeps the kiosk", welcome.isFinishing());
        enterCode(code, "3333");
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void theCustomTabletIdIsStoredAndTheMenuStartsTheKiosk() {
        MenuActivity menu = standaloneMenu();
        // An id is stored first so the dialog has to prefill it.
        TestSupport.prefs().edit().putString(PREF + "TABLET_CUSTOM_ID", "K1").commit();
        // Nothing in this version opens the dialog; it is shown on the menu screen, its listener.
        CustomTabletIdDialog.newInstance().show(menu.getFragmentManager(), "CustomTabletIdDialog");
        Dialog tabletId = dialog(menu, "CustomTabletIdDialog");
        assertEquals("the stored id is offered", "K1", text(tabletId, R.id.custom_tablet_id));

        // The typed id has surrounding spaces and is stored trimmed; OK also makes the menu start
        // the welcome screen.
        type(tabletId, R.id.custom_tablet_id, " Kiosk 2 ");
        click(tabletId, R.id.btn_ok);

        assertEquals("Kiosk 2", TestSupport.prefs().getString(PREF + "TABLET_CUSTOM_ID", null));
        assertEquals(WelcomeActivity.class.getName(), started(menu).getComponent().getClassName());
    }
}
