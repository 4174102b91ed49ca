/*
 * Covers paying with a wristband. Each test seeds a location, syncs the bands locally, fills the
 * cart and opens it, then delivers a tag read to the cart. Depending on the menu, a tip dialog and
 * a PIN dialog follow. The balance is drawn from sponsor funds, then own funds, with any shortfall
 * left to the open loop or to cash. Results are checked both in the order the server received and
 * in the band's local copy, which the payment is expected to reduce.
 */
package com.garbevia.bestring.cart;

import static com.garbevia.bestring.cart.CartFixtures.assertPayment;
import static com.garbevia.bestring.cart.CartFixtures.click;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.cart.CartFixtures.num;
import static com.garbevia.bestring.cart.CartFixtures.payment;
import static com.garbevia.bestring.cart.CartFixtures.receivedOrder;
import static com.garbevia.bestring.cart.CartFixtures.str;
import static com.garbevia.bestring.cart.CartFixtures.text;
import static com.garbevia.bestring.cart.CartFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.enums.TipDisplayType;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.cashless.CashlessTag;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Issue 10 O-J23 and issue 8 O-J24: wristband payments, split with cash, the PIN check. */
@RunWith(RobolectricTestRunner.class)
public class CashlessPaymentTest {

    /** Seed wristband 601: PIN 1234, 2 drink tokens, 20.00 sponsor, 50.00 own funds, open loop. */
    private static final String TAG_601 = "04A1B2C3D4E5F6";
    /** Seed wristband 602: PIN 5678, 5.00 own funds, open loop declined. */
    private static final String TAG_602 = "04B2C3D4E5F6A7";

    /**
     * Set by cartWithBands, so a test must build its cart through it before reading the server.
     */
    private StandInServer server;

    /**
     * The bands are synced before the cart opens, so that a later tap finds them.
     */
    private ShoppingCartActivity cartWithBands(long location, long menuId, String product, int units) {
        server = CartFixtures.seed(CartFixtures.FESTIVAL, location);
        MenuActivity menu = CartFixtures.openMenu(menuId);
        CartFixtures.syncWristbands(menu);
        CartFixtures.tapProduct(menu, product, units);
        return CartFixtures.payHere(menu);
    }

    /** The wristband's own (patron loaded) funds as kept locally. */
    private static double ownFunds(String uid) {
        // Reads the local copy, not the server's, so it shows what the device deducted.
        return CartFixtures.localTag(uid).getClosedLoop().getPatronLoadedFunds().getBalance().doubleValue();
    }

    private static void tap(ShoppingCartActivity cart, String uid) {
        // idle after the read lets the dialogs it triggers appear before the test looks them up.
        assertTrue("the UHF reader runs", FCSDeviceManager.deliverUHFTag(cart, uid));
        TestSupport.idle(50);
    }

    private static void enterPin(ShoppingCartActivity cart, String pin) {
        Dialog pinDialog = dialog(cart, "PinVerificationDialog");
        type(pinDialog, R.id.pin_input, pin);
        click(pinDialog, R.id.btn_ok);
    }

    @Test
    public void aWristbandPaysWithTokensSponsorFundsOwnFundsAndOpenLoop() {
        // 12 Draft Beer: 2 free by token, 10 x 7.00 + 8% = 75.60; sponsor 20.00, own funds 50.00,
        // open loop the last 5.60.
        ShoppingCartActivity cart = cartWithBands(CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, "Draft Beer", 12);
        tap(cart, TAG_601);
        Dialog tip = dialog(cart, "TipDialog");
        click(tip, R.id.option_no_receipt);
        click(tip, R.id.btn_ok);
        enterPin(cart, "1234");

        // Wristband orders go to the server at once, and its reply carries the payment result. The
        // three payments come in order: sponsor 20.00, own funds 50.00, then open loop 5.60,
        // summing to 75.60.
        assertEquals("APPROVED", str(receivedOrder(server, 1), "paymentResult"));
        JsonObject sent = receivedOrder(server, 1).getAsJsonObject("order");
        assertEquals(3, sent.getAsJsonArray("payments").size());
        assertPayment(payment(sent, 0), "6", 20.00);
        assertPayment(payment(sent, 1), "7", 50.00);
        assertPayment(payment(sent, 2), "5", 5.60);
        dialog(cart, "PaymentCompleteDialog");

        CashlessTag band = CartFixtures.localTag(TAG_601);
        assertEquals(0, band.getClosedLoop().getItemTokens().get(0).getQuantity());
        assertEquals(0.0, band.getClosedLoop().getSponsorLoadedFunds().get(0).getBalance().doubleValue(), 0.001);
        assertEquals(0.0, ownFunds(TAG_601), 0.001);
        // The token spend also shows on the server's copy of the band.
        assertEquals(0, server.getWristband(TAG_601).getAsJsonObject("closedLoop").getAsJsonArray("itemTokens")
                .get(0).getAsJsonObject().get("quantity").getAsInt());
    }

    @Test
    public void aWrongPinIsRefusedAndTheRightOnePaysFromOwnFunds() {
        // Food menu: own funds only, no tip; a 12.96 burger.
        ShoppingCartActivity cart = cartWithBands(CartFixtures.FOOD_COURT, CartFixtures.FOOD_MENU, "Burger", 1);
        // The lower-case form of TAG_601's UID must still find that band.
        tap(cart, "04a1b2c3d4e5f6");
        enterPin(cart, "4321");
        Dialog pinDialog = dialog(cart, "PinVerificationDialog");
        // A wrong PIN keeps the dialog open with an error, and the retry goes into the same
        // dialog.
        assertEquals(cart.getString(R.string.err_pin_incorrect), text(pinDialog, R.id.pin_error));
        assertTrue(pinDialog.isShowing());
        enterPin(cart, "1234");

        dialog(cart, "PaymentCompleteDialog");
        // This payment is queued, not sent. 50.00 of own funds minus the 12.96 burger leaves
        // 37.04.
        JsonObject payment = payment(CartFixtures.batchedOrder(), 0);
        assertPayment(payment, "7", 12.96);
        assertEquals(37.04, ownFunds(TAG_601), 0.001);
    }

    @Test
    public void ownFundsPayPartAndCashPaysTheRest() {
        // 2 Draft Beer + nothing else: 15.12; wristband 602 holds 5.00 and no usable open loop.
        ShoppingCartActivity cart = cartWithBands(CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, "Draft Beer", 2);
        tap(cart, TAG_602);
        // The band pays its 5.00 at once and the payments list appears. 15.12 (2 x 7.00 plus 8
        // percent) minus 5.00 leaves 10.12 as the order total.
        assertTrue(cart.findViewById(R.id.payments_view).isShown());
        assertEquals("$10.12", text(cart, R.id.order_total));

        click(cart, R.id.btn_cash);
        Dialog calculator = dialog(cart, "CashCalculatorInputDialog");
        type(calculator, R.id.amount_entry, "20");
        click(calculator, R.id.btn_ok);

        // The band already paid, so the cash remainder reaches the server with it as one order,
        // band payment first. 20.00 tendered against 10.12 gives 9.88 change.
        JsonObject order = receivedOrder(server, 1).getAsJsonObject("order");
        assertPayment(payment(order, 0), "7", 5.00);
        assertPayment(payment(order, 1), "0", 10.12);
        assertEquals("$9.88", text(dialog(cart, "PaymentCompleteDialog"), R.id.change_due));
        assertEquals(0.0, ownFunds(TAG_602), 0.001);
    }

    @Test
    public void anUnknownWristbandIsReportedNotFound() {
        ShoppingCartActivity cart = cartWithBands(CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, "Soda", 1);
        tap(cart, "04FFFFFFFFFFFF");
        // A UID not in the local list yields an alert that names it.
        assertEquals(cart.getString(R.string.dlg_msg_uid_not_found, "04FFFFFFFFFFFF"), CartFixtures.alertMessage());
    }

    @Test
    public void aTypedTipKeepsTheSponsorFundsOffTheTotal() {
        // 10 Draft Beer as below: 40.48 is left after the sponsor; a typed 5.00 tip makes 45.48.
        ShoppingCartActivity cart = cartWithBands(CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, "Draft Beer", 10);
        // The tip display is switched on the shared cart's menu after the cart opens but before
        // the tap, so the tip dialog offers the typed entry field.
        ShoppingCart.getInstance().getMenu().getTipSettings()
                .setDisplayType(TipDisplayType.ENTRY_FIELD_AND_PERCENTAGE_BUTTONS);
        tap(cart, TAG_601);
        Dialog tip = dialog(cart, "TipDialog");
        // 10 beers less 2 by token is 8 x 7.00 = 56.00. Adding 8 percent gives 60.48, and the
        // 20.00 sponsor funds leave 40.48.
        assertEquals("$40.48", text(tip, R.id.grand_total));
        type(tip, R.id.tip_amount, "5");
        assertEquals("$45.48", text(tip, R.id.grand_total));
    }

    @Test
    public void aTipBeyondTheOwnFundsGoesToTheOpenLoop() {
        // 10 Draft Beer: 2 by token, 8 x 7.00 + 8% = 60.48; sponsor 20.00 leaves 40.48 for the
        // 50.00 own funds. A 10.00 tip makes 50.48: own funds pay 50.00, the open loop 0.48.
        ShoppingCartActivity cart = cartWithBands(CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, "Draft Beer", 10);
        tap(cart, TAG_601);
        Dialog tip = dialog(cart, "TipDialog");
        click(tip, R.id.option_no_receipt);
        click(tip, R.id.btn_third_amount);
        click(tip, R.id.btn_third_amount);
        // The tip value reads 10.00 after the second press.
        assertEquals("$10.00", text(tip, R.id.tip_value));
        click(tip, R.id.btn_ok);
        enterPin(cart, "1234");

        JsonObject order = receivedOrder(server, 1);
        assertEquals("APPROVED", str(order, "paymentResult"));
        JsonObject sent = order.getAsJsonObject("order");
        assertEquals(3, sent.getAsJsonArray("payments").size());
        // Own funds pay 50.00: 40.48 of the order plus 9.52 of the tip. The open loop covers the
        // last 0.48 of tip. The grand total, 70.48, is 60.48 plus the 10.00 tip, with the sponsor
        // share counted in.
        assertPayment(payment(sent, 1), "7", 50.00);
        assertEquals(9.52, num(payment(sent, 1), "tip"), 0.001);
        assertPayment(payment(sent, 2), "5", 0.48);
        assertEquals(10.00, num(sent, "tip"), 0.001);
        assertEquals(70.48, num(sent, "grandTotal"), 0.001);
        dialog(cart, "PaymentCompleteDialog");
        assertEquals(0.0, ownFunds(TAG_601), 0.001);
    }
}
