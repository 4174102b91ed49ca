package com.garbevia.bestring.cart;

import static com.garbevia.bestring.cart.CartFixtures.cart;
import static com.garbevia.bestring.cart.CartFixtures.click;
import static com.garbevia.bestring.cart.CartFixtures.dialog;
import static com.garbevia.bestring.cart.CartFixtures.payment;
import static com.garbevia.bestring.cart.CartFixtures.receivedOrder;
import static com.garbevia.bestring.cart.CartFixtures.text;
import static com.garbevia.bestring.cart.CartFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.models.HistoricalOrder;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.StandInServer;

/** Issue 9, O-J18..J22, J28, S-J36: card payments keyed, swiped, dipped, stored, declined. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    /** Bar menu: 2 Draft Beer + 1 Soda = 18.36. */
    private static ShoppingCartActivity barCart() {
        return cart(CartFixtures.FESTIVAL, CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, "Draft Beer", 2, "Soda", 1);
    }

    private static Dialog keyCard(ShoppingCartActivity cart, String number, String month, String year) {
        click(cart, R.id.btn_manual_cc);
        Dialog entry = dialog(cart, "CreditCardEntryDialog");
        type(entry, R.id.card_number, number);
        type(entry, R.id.expiration_month, month);
        type(entry, R.id.expiration_year, year);
        type(entry, R.id.cardholder_name, "Ann Lee");
        click(entry, R.id.btn_ok);
        return entry;
    }

    /** Picks "no receipt" and the first percentage (15%) in the tip dialog and confirms. */
    private static void tipFifteenPercent(ShoppingCartActivity cart) {
        Dialog tip = dialog(cart, "TipDialog");
        click(tip, R.id.option_no_receipt);
        click(tip, R.id.btn_first_percentage);
        click(tip, R.id.btn_ok);
    }

    @Test
    public void aKeyedCardWithTipAndSignatureIsSentInRealTime() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity cart = barCart();
        keyCard(cart, "4532 0151 1283 0366", "12", "30");
        tipFifteenPercent(cart);
        CartFixtures.sign(cart);

        JsonObject received = receivedOrder(server, 1);
        assertEquals("APPROVED", received.get("paymentResult").getAsString());
        JsonObject payment = payment(received.getAsJsonObject("order"), 0);
        assertEquals("2", payment.get("type").getAsString());
        // 18.36 + 15% tip of 18.36 (2.75)
        assertEquals(21.11, payment.get("amount").getAsDouble(), 0.001);
        assertEquals(2.75, payment.get("tip").getAsDouble(), 0.001);
        assertEquals("453201", payment.getAsJsonObject("creditCardInfo").get("firstSix").getAsString());
        assertEquals("0366", payment.getAsJsonObject("creditCardInfo").get("lastFour").getAsString());
        assertFalse(payment.get("signature").getAsString().isEmpty());
        assertEquals("$21.11", text(dialog(cart, "PaymentCompleteDialog"), R.id.grand_total));
        List<HistoricalOrder> history = new HistoricalOrderDao(cart).getPastOrders(CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, 10, 0);
        assertEquals(OrderStatus.PROCESSED, history.get(0).getStatus());
    }

    @Test
    public void invalidOrExpiredKeyedCardsAreRefusedByTheValidation() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity cart = barCart();
        Dialog entry = keyCard(cart, "4532015112830367", "12", "30");
        assertEquals(cart.getString(R.string.cc_error_invalid_card), CartFixtures.alertMessage());
        CartFixtures.confirm();
        assertTrue("the entry stays open", entry.isShowing());
        type(entry, R.id.card_number, "4532015112830366");
        type(entry, R.id.expiration_year, "20");
        click(entry, R.id.btn_ok);
        assertEquals(cart.getString(R.string.cc_error_expired), CartFixtures.alertMessage());
        assertFalse(CartFixtures.showing(cart, "TipDialog"));
        assertEquals(0, server.getOrders().size());
    }
}
