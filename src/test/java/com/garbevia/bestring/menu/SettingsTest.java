/*
 * Opens SettingsActivity the way MenuActivity does, from its action bar for a result. It then
 * checks what the settings show for the bar menu, and that an order-sending choice changed behind
 * the admin code is stored, returned to the menu and used by the next order. Each activity is
 * built from the intent the previous screen recorded, and the settings result is fed back by hand
 * with receiveResult, because Robolectric performs neither hand-off by itself. The second test
 * takes a swiped-card order through ShoppingCartActivity and expects it to be batched, not sent to
 * the server.
 */
package com.garbevia.bestring.menu;

import static com.garbevia.bestring.menu.MenuFixtures.PREF;
import static com.garbevia.bestring.menu.MenuFixtures.click;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.menu.MenuFixtures.menuItem;
import static com.garbevia.bestring.menu.MenuFixtures.openMenu;
import static com.garbevia.bestring.menu.MenuFixtures.seed;
import static com.garbevia.bestring.menu.MenuFixtures.tap;
import static com.garbevia.bestring.menu.MenuFixtures.text;
import static com.garbevia.bestring.menu.MenuFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.SettingsActivity;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import standin.StandInServer;

/** Issue 15: the settings screen opened from the menu screen (S-J25). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Card track data delivered as one swipe; the test only needs the cart screen's reader to
     * accept it.
     */
    private static final String TRACKS =
            "%B5425233430109903^LEE/ANN^3012101000000000000?;5425233430109903=3012101000000000000?";

    /** Opens the settings from the menu's action bar; returns the request the menu made. */
    private static ShadowActivity.IntentForResult openSettings(MenuActivity menu) {
        // Clearing first ensures that getNextStartedActivityForResult returns the settings
        // request, not an activity the menu started while opening.
        shadowOf(menu).clearNextStartedActivities();
        menuItem(menu, R.id.action_settings);
        ShadowActivity.IntentForResult request = shadowOf(menu).getNextStartedActivityForResult();
        assertNotNull("settings opened for a result", request);
        assertEquals(SettingsActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(2, request.requestCode);
        return request;
    }

    @Test
    public void theSettingsShowTheMenusTenderOptionsForTheLocation() {
        seed(MenuFixtures.MAIN_BAR);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, openSettings(menu).intent).setup().get();

        assertEquals("Bar Menu", settings.getSupportActionBar().getSubtitle().toString());
        // The current sending type is shown as text, while the row for changing it stays hidden
        // until the admin code is entered.
        assertEquals("Real time", text(settings, R.id.order_sending_type));
        assertEquals(View.GONE, settings.findViewById(R.id.coin_rounding_row).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.credit_card_surcharge_row).getVisibility());
        assertEquals("On", text(settings, R.id.coupon_enabled));
        assertEquals("$5 Off\n$10 Off", text(settings, R.id.coupons));
        assertEquals("On", text(settings, R.id.cashless_ol_enabled));
        assertEquals("Free Drink Token", text(settings, R.id.item_tokens));
        assertEquals("Off", text(settings, R.id.reverse_uid));
        assertEquals(View.VISIBLE, settings.findViewById(R.id.advanced_settings_row).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.order_sending_type_row).getVisibility());
    }

    @Test
    public void aChangedOrderSendingChoiceIsWhatTheNextOrderUses() {
        StandInServer server = seed(MenuFixtures.MAIN_BAR);
        // EmvSwipeReader's state is static and is set before any screen is built, so every
        // activity in this test sees the same reader settings.
        EmvSwipeReader.setConnected(false);
        EmvSwipeReader.setValidKey(true);
        MenuActivity menu = openMenu(MenuFixtures.BAR_MENU);
        ShadowActivity.IntentForResult request = openSettings(menu);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, request.intent).setup().get();

        click(settings, R.id.advanced_settings_row);
        Dialog code = dialog(settings, "AdminCodeEntryDialog");
        // 9999 is refused with an error on the code field and the sending row stays hidden; 1111
        // is accepted and reveals the row.
        type(code, R.id.admin_code, "9999");
        click(code, R.id.btn_ok);
        assertNotNull("a wrong code is refused", ((EditText) code.findViewById(R.id.admin_code)).getError());
        assertEquals(View.GONE, settings.findViewById(R.id.order_sending_type_row).getVisibility());
        type(code, R.id.admin_code, "1111");
        click(code, R.id.btn_ok);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.order_sending_type_row).getVisibility());

        Spinner sending = settings.findViewById(R.id.order_sending_type_spinner);
        // Position 3 is shown as Batch and stored as the value 3; idle lets the spinner's
        // selection listener run.
        sending.setSelection(3);
        TestSupport.idle(50);
        assertEquals(3, TestSupport.prefs().getInt(PREF + "ORDER_SENDING_SETUP", 0));
        assertEquals("Batch", text(settings, R.id.order_sending_type));
        Intent result = shadowOf(settings).getResultIntent();
        // The result flags the menu as updated; receiveResult hands it to the menu as the system
        // would once the settings close.
        assertTrue(result.getBooleanExtra(MenuActivity.ARG_MENU_UPDATED, false));
        shadowOf(menu).receiveResult(request.intent, shadowOf(settings).getResultCode(), result);

        // The next order: paid by a swiped card, it is batched instead of sent in real time.
        tap(menu, "Draft Beer", 1);
        // Pay here starts ShoppingCartActivity for a result, and the cart screen is built from
        // that recorded intent.
        click(menu, R.id.btn_pay_here);
        ShoppingCartActivity cart = Robolectric.buildActivity(ShoppingCartActivity.class,
                shadowOf(menu).getNextStartedActivityForResult().intent).setup().get();
        TestSupport.idle(20);
        // The swipe goes to the cart screen's reader; the assertion fails if the swipe was not
        // taken.
        assertTrue("the card reader runs", FCSDeviceManager.deliverCardSwipe(cart, TRACKS));
        TestSupport.idle(20);
        Dialog tip = dialog(cart, "TipDialog");
        // Choosing no receipt and the first tip percentage, then OK, completes the payment.
        click(tip, R.id.option_no_receipt);
        click(tip, R.id.btn_first_percentage);
        click(tip, R.id.btn_ok);

        BatchedOrderDao batched = new BatchedOrderDao(cart);
        // Batching finishes off the main thread, so the count is polled. With no order on the
        // server, nothing went out in real time.
        TestSupport.idleUntil(() -> batched.getBatchedOrdersCount() == 1, 10000);
        assertEquals(1, batched.getBatchedOrdersCount());
        assertEquals(0, server.getOrders().size());
    }
}
