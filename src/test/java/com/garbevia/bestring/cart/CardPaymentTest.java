package com.garbevia.bestring.cart;

import static com.garbevia.bestring.cart.CartFixtures.alertMessage;
import static com.garbevia.bestring.cart.CartFixtures.barCart;
import static com.garbevia.bestring.cart.CartFixtures.click;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.cart.CartFixtures.num;
import static com.garbevia.bestring.cart.CartFixtures.payment;
import static com.garbevia.bestring.cart.CartFixtures.receivedOrder;
import static com.garbevia.bestring.cart.CartFixtures.sentPayment;
import static com.garbevia.bestring.cart.CartFixtures.str;
import static com.garbevia.bestring.cart.CartFixtures.text;
import static com.garbevia.bestring.cart.CartFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.bbpos.bbdevice.BBDeviceController;
import com.bbpos.bbdevice.BBDeviceController.CheckCardResult;
import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.daos.BatchedOrderDao;
import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.enums.FetchType;
import com.garbevia.bestring.enums.CreditCardEntryType;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.services.CreditCardInfoService;
import com.garbevia.bestring.utils.EncryptedPaymentData;
import com.garbevia.tools.devices.FCSDeviceManager;
import com.garbevia.tools.devices.impl.EmvSwipeReader;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Hashtable;

import standin.StandInServer;

/** Issue 9, O-J18..J22, J28, S-J34/J36: card payments keyed, swiped, dipped, stored, declined. */
@RunWith(RobolectricTestRunner.class)
public class CardPaymentTest {

    /**
     * Card reader track data used whole, cut at ';' to give track 1 alone, and with substrings
     * replaced to give an expired card or a different card number.
     */
    private static final String TRACKS =
            "%B5425233430109903^LEE/ANN^3012101000000000000?;5425233430109903=3012101000000000000?";
    /** Chip data from the reader: expiry, KSN, encrypted message, masked PAN, AIP. */
    private static final String CHIP_TLV = "5F2403301231C00AFFFF9876543210E00001C2040A0B0C0D"
            + "C408476173FFFFFF011982025C00";

    /**
     * The static connected flag would otherwise carry into the next test and send its Credit
     * button through the chip dialog.
     */
    @After
    public void disconnectTheChipReader() {
        EmvSwipeReader.setConnected(false);
    }

    /**
     * Returns the entry dialog so a test can correct its fields and press OK again after a
     * validation refusal.
     */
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

    /** "No receipt" and a 15% tip in the tip dialog. */
    private static void tipFifteenPercent(ShoppingCartActivity cart) {
        Dialog tip = dialog(cart, "TipDialog");
        click(tip, R.id.option_no_receipt);
        // The first percentage button gives the 15% the tests expect: 18.36 × 0.15 = 2.754, sent
        // as a 2.75 tip.
        click(tip, R.id.btn_first_percentage);
        click(tip, R.id.btn_ok);
    }

    /**
     * The map a reader swipe delivers; its masked number and expiry are what the swipe tests find
     * in emvSwipeData and on screen ("12/30").
     */
    private static HashMap<String, String> readerSwipe() {
        HashMap<String, String> data = new HashMap<>();
        data.put("maskedPAN", "476173XXXXXX0119");
        data.put("cardholderName", "LEE/ANN");
        data.put("expiryDate", "3012");
        data.put("serviceCode", "101");
        data.put("ksn", "FFFF9876543210E00001");
        return data;
    }

    @Test
    public void aKeyedCardWithTipAndSignatureIsSentInRealTime() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity cart = barCart();
        keyCard(cart, "4532 0151 1283 0366", "12", "30");
        tipFifteenPercent(cart);
        CartFixtures.sign(cart);

        assertEquals("APPROVED", str(receivedOrder(server, 1), "paymentResult"));
        JsonObject payment = sentPayment(server);
        // Type "2" is the keyed payment; the swipe tests expect "3" and the chip test "4".
        assertEquals("2", str(payment, "type"));
        // 18.36 + 15% tip of 18.36 (2.75)
        assertEquals(21.11, num(payment, "amount"), 0.001);
        assertEquals(2.75, num(payment, "tip"), 0.001);
        // firstSix is taken from the keyed number with its spaces gone: "4532 0151..." gives
        // "453201".
        assertEquals("453201", str(payment.getAsJsonObject("creditCardInfo"), "firstSix"));
        assertFalse(str(payment, "signature").isEmpty());
        // The complete dialog shows the grand total with the tip, 18.36 + 2.75 = 21.11.
        assertEquals("$21.11", text(dialog(cart, "PaymentCompleteDialog"), R.id.grand_total));
        assertEquals(OrderStatus.PROCESSED, new HistoricalOrderDao(cart)
                .getPastOrders(CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, 10, 0).get(0).getStatus());
    }

    @Test
    public void invalidOrExpiredCardsKeyedOrSwipedAreRefusedByTheValidation() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity cart = barCart();
        // This number differs from the valid one only in its last digit, and validation refuses it
        // before any tip or order step.
        Dialog entry = keyCard(cart, "4532015112830367", "12", "30");
        assertEquals(cart.getString(R.string.cc_error_invalid_card), alertMessage());
        CartFixtures.confirm();
        // The entry dialog stays open after the alert, so the same dialog is corrected and
        // submitted again below.
        assertTrue("the entry stays open", entry.isShowing());
        type(entry, R.id.card_number, "4532015112830366");
        // With a valid number, year "20" makes the same entry fail as expired instead.
        type(entry, R.id.expiration_year, "20");
        click(entry, R.id.btn_ok);
        assertEquals(cart.getString(R.string.cc_error_expired), alertMessage());
        CartFixtures.confirm();
        click(entry, R.id.btn_cancel);

        // A swipe holding only the start of track 1 is reported as a bad swipe.
        FCSDeviceManager.deliverCardSwipe(cart, "%B5425233430109903^LEE/ANN");
        assertEquals(cart.getString(R.string.cc_error_bad_swipe), alertMessage());
        CartFixtures.confirm();
        FCSDeviceManager.deliverCardSwipe(cart, TRACKS.replace("30121", "20121"));
        assertEquals(cart.getString(R.string.cc_error_expired), alertMessage());
        // No validation failure above reached the tip dialog or sent anything to the server.
        assertFalse(TestSupport.showing(cart, "TipDialog"));
        assertEquals(0, server.getOrders().size());
    }

    @Test
    public void aMagTekSwipeIsEncryptedAndPaysByCard() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity cart = barCart();
        assertTrue("the card reader runs", FCSDeviceManager.deliverCardSwipe(cart, TRACKS));
        tipFifteenPercent(cart);

        JsonObject payment = sentPayment(server);
        assertEquals("3", str(payment, "type"));
        JsonObject card = payment.getAsJsonObject("creditCardInfo");
        assertEquals("542523", str(card, "firstSix"));
        assertEquals("9903", str(card, "lastFour"));
        // The number and track 1 must not reach the server as plain text; only firstSix and
        // lastFour are readable.
        assertFalse("the number travels encrypted", str(card, "number").contains("5425233430109903"));
        assertFalse(str(card, "track1").contains("LEE/ANN"));
        dialog(cart, "PaymentCompleteDialog");
    }

    @Test
    public void aMagTekSwipeWithTrack1AloneIsAcceptedAndPaysByCard() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity cart = barCart();
        // The substring stops before ';', so only track 1 is delivered, and the card number is
        // still read from it.
        assertTrue(FCSDeviceManager.deliverCardSwipe(cart, TRACKS.substring(0, TRACKS.indexOf(';'))));
        tipFifteenPercent(cart);

        assertEquals("542523", str(sentPayment(server).getAsJsonObject("creditCardInfo"), "firstSix"));
    }

    @Test
    public void aSwipeOnTheCardReaderOutsideTheDialogPaysByCard() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity cart = barCart();
        // The swipe is delivered with no payment dialog open; true means the reader was running
        // and took it.
        assertTrue(FCSDeviceManager.deliverEmvSwipe(cart, CheckCardResult.MSR, readerSwipe()));
        TestSupport.idle(20);
        assertEquals("12/30", text(cart, R.id.cc_expiration));
        tipFifteenPercent(cart);

        JsonObject payment = sentPayment(server);
        assertEquals("3", str(payment, "type"));
        assertEquals("476173XXXXXX0119", str(payment.getAsJsonObject("emvSwipeData"), "maskedPAN"));
        assertEquals(21.11, num(payment, "amount"), 0.001);
        dialog(cart, "PaymentCompleteDialog");
        assertEquals("0119", new HistoricalOrderDao(cart, FetchType.EAGER)
                .getPastOrders(CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, 10, 0).get(0)
                .getPayments().get(0).getCreditCardLastFour());
    }

    /**
     * Kept so a test can pause and resume the cart that emvDialog built; each call of emvDialog
     * replaces it.
     */
    private static ActivityController<ShoppingCartActivity> emvCart;

    /** Bar cart with the chip reader connected: Credit, 15% tip, and the EMV dialog's reader. */
    private static EmvSwipeReader.BestRingEMVListener emvDialog(ShoppingCartActivity[] cart) {
        // The reader is marked connected before the menu and cart open; Credit then leads through
        // the tip dialog to the EMV dialog.
        CartFixtures.seed(CartFixtures.FESTIVAL, CartFixtures.MAIN_BAR);
        EmvSwipeReader.setConnected(true);
        MenuActivity menu = CartFixtures.openMenu(CartFixtures.BAR_MENU);
        CartFixtures.tapProduct(menu, "Draft Beer", 2);
        CartFixtures.tapProduct(menu, "Soda", 1);
        // Pay here starts the cart; building it from the started intent gives it the extras the
        // menu screen put in.
        menu.findViewById(R.id.btn_pay_here).performClick();
        emvCart = Robolectric.buildActivity(ShoppingCartActivity.class,
                org.robolectric.Shadows.shadowOf(menu).getNextStartedActivity()).setup();
        // The activity goes back through the array because the method's return value is the reader
        // listener.
        cart[0] = emvCart.get();
        click(cart[0], R.id.btn_credit);
        tipFifteenPercent(cart[0]);
        dialog(cart[0], "EMVDialog");
        // The dialog attaches its listener to the reader asynchronously, so the test waits for it
        // and then idles 200 ms more for the reader to start.
        TestSupport.idleUntil(() -> FCSDeviceManager.getEmvSwipeReader().getEMVListener() != null, 5000);
        TestSupport.idle(200);
        return FCSDeviceManager.getEmvSwipeReader().getEMVListener();
    }

    @Test
    public void aChipCardIsApprovedThroughTheEmvDialog() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity[] cart = new ShoppingCartActivity[1];
        EmvSwipeReader.BestRingEMVListener reader = emvDialog(cart);
        // The callbacks follow the order a chip reader uses: waiting for a card, the amount
        // request (answered with 21.11), the final confirm (answered once the customer signs),
        // then online processing of the chip data.
        reader.onWaitingForCard(BBDeviceController.CheckCardMode.SWIPE_OR_INSERT_OR_TAP);
        reader.onRequestSetAmount();
        assertEquals("21.11", EmvSwipeReader.getEmvSwipeController().getAmount());
        reader.onRequestFinalConfirm();
        CartFixtures.sign(cart[0]);
        assertEquals(Boolean.TRUE, EmvSwipeReader.getEmvSwipeController().getFinalConfirmResult());
        // The chip data goes to the server as emvData, and the issuer's answer is handed back to
        // the reader as the online process result checked at the end.
        reader.onRequestOnlineProcess(CHIP_TLV);

        JsonObject payment = sentPayment(server);
        assertEquals("4", str(payment, "type"));
        assertEquals("476173FFFFFF0119", str(payment.getAsJsonObject("emvData"), "maskedPAN"));
        assertEquals(21.11, num(payment, "amount"), 0.001);
        dialog(cart[0], "PaymentCompleteDialog");
        assertEquals("the issuer's answer goes back to the card", "8A023030",
                EmvSwipeReader.getEmvSwipeController().getOnlineProcessResult());
    }

    @Test
    public void aBadSwipeInTheEmvDialogRestartsTheReaderAndASwipeThenPays() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity[] cart = new ShoppingCartActivity[1];
        EmvSwipeReader.BestRingEMVListener reader = emvDialog(cart);
        // A bad swipe in the dialog shows the bad-swipe alert; after it is confirmed, the reader
        // is running again, which the true delivery result shows.
        reader.onReturnCheckCardResult(CheckCardResult.BAD_SWIPE, new Hashtable<>());
        assertEquals(cart[0].getString(R.string.cc_error_bad_swipe), alertMessage());
        CartFixtures.confirm();
        assertTrue("the reader runs again", FCSDeviceManager.deliverEmvSwipe(cart[0], CheckCardResult.NONE, new HashMap<>()));

        reader.onReturnCheckCardResult(CheckCardResult.MSR, new Hashtable<>(readerSwipe()));
        assertEquals("476173XXXXXX0119", str(sentPayment(server).getAsJsonObject("emvSwipeData"), "maskedPAN"));
        dialog(cart[0], "PaymentCompleteDialog");
    }

    @Test
    public void theEmvDialogTakesACardAgainAfterItsScreenWasPaused() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity[] cart = new ShoppingCartActivity[1];
        emvDialog(cart);
        // Pausing and resuming the cart screen detaches the dialog's listener and attaches it
        // again, so the listener is fetched afresh below.
        emvCart.pause().resume();
        TestSupport.idle(50);

        EmvSwipeReader.BestRingEMVListener reader = FCSDeviceManager.getEmvSwipeReader().getEMVListener();
        assertNotNull("the dialog listens to the reader again", reader);
        assertTrue("the reader runs again", FCSDeviceManager.deliverEmvSwipe(cart[0], CheckCardResult.NONE, new HashMap<>()));
        reader.onReturnCheckCardResult(CheckCardResult.MSR, new Hashtable<>(readerSwipe()));
        assertEquals("476173XXXXXX0119", str(sentPayment(server).getAsJsonObject("emvSwipeData"), "maskedPAN"));
    }

    @Test
    public void aTabIsChargedToItsStoredCard() {
        // The stored card sync runs as a service start command; the test waits until the card DAO
        // holds at least one card.
        StandInServer server = CartFixtures.seed(CartFixtures.FESTIVAL, CartFixtures.MAIN_BAR);
        // The stored card list (seed card 411111..1111, 12/30) synced as the user screen starts it.
        Robolectric.buildService(CreditCardInfoService.class).create().startCommand(0, 1);
        TestSupport.idleUntil(() -> new CreditCardDao(TestSupport.context()).findAll().size() > 0, 10000);
        MenuActivity menu = CartFixtures.openMenu(CartFixtures.BAR_MENU);
        CartFixtures.tapProduct(menu, "Draft Beer", 2);
        CartFixtures.tapProduct(menu, "Soda", 1);
        // The card data a tab keeps from a swipe, built as the app builds it.
        EncryptedPaymentData data = new EncryptedPaymentData(menu, TRACKS.replace("5425233430109903", "4111110900001111"));
        CreditCardInfo card = new CreditCardInfo();
        card.setCardholderName(data.getEncryptedCardHolderName());
        card.setType(data.getCardType());
        card.setNumber(data.getEncryptedNumber());
        card.setFirstSix(data.getFirstSix());
        card.setLastFour(data.getLastFour());
        card.setEncryptedExpirationMonth(data.getEncryptedExpirationMonth());
        card.setEncryptedExpirationYear(data.getEncryptedExpirationYear());
        card.setTrack1(data.getEncryptedTrack1());
        card.setEntryType(CreditCardEntryType.CREDIT_SWIPE_UNENCRYPTED_HEAD);
        ShoppingCartActivity cart = CartFixtures.tabCart(menu, card);
        // The tab's id is kept to check after payment that the paid tab was removed from storage.
        long tabId = ShoppingCart.getInstance().getTab().getId();
        assertTrue(text(cart, R.id.cc_number).endsWith("1111"));

        click(cart, R.id.btn_credit);
        tipFifteenPercent(cart);
        JsonObject payment = sentPayment(server);
        assertEquals("3", str(payment, "type"));
        assertEquals("411111", str(payment.getAsJsonObject("creditCardInfo"), "firstSix"));
        // The e-mail on the payment comes from the stored card, not from a receipt dialog.
        assertEquals("the stored card's e-mail", "good.card@example.com", str(payment, "email"));
        assertEquals(21.11, num(payment, "amount"), 0.001);
        dialog(cart, "PaymentCompleteDialog");
        assertNull("the paid tab is gone", CartFixtures.storedTab(tabId));
    }

    @Test
    public void aDeclinedCardIsRememberedAndRefusedNextTime() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity cart = barCart();
        keyCard(cart, "4000000000000002", "01", "29");
        tipFifteenPercent(cart);
        CartFixtures.sign(cart);
        assertEquals("DECLINED", str(receivedOrder(server, 1), "paymentResult"));
        assertEquals(cart.getString(R.string.dlg_msg_order_declined), alertMessage());
        CartFixtures.confirm();

        // The second entry of the same card is refused on the device: no tip dialog opens and the
        // server's order count stays at one.
        keyCard(cart, "4000000000000002", "01", "29");
        assertEquals(cart.getString(R.string.cc_error_declined), alertMessage());
        assertFalse(TestSupport.showing(cart, "TipDialog"));
        assertEquals(1, server.getOrders().size());
    }

    /** Pays the bar cart with a keyed card under the given ORDER_SENDING_SETUP. */
    private static ShoppingCartActivity keyedCardPayment(StandInServer server, int sendingSetup, boolean orderServerDown) {
        ShoppingCartActivity cart = barCart();
        // In the tests below, 3 queues the order with the server up, 2 queues it when orders are
        // down, and 1 refuses it.
        TestSupport.prefs().edit().putInt("com.garbevia.bestring.pref.ORDER_SENDING_SETUP", sendingSetup).commit();
        server.setServerDown(StandInServer.ORDERS, orderServerDown);
        keyCard(cart, "4532015112830366", "12", "30");
        tipFifteenPercent(cart);
        CartFixtures.sign(cart);
        return cart;
    }

    @Test
    public void batchModeAndAutoModeWithTheServerDownQueueTheCardOrder() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity cart = keyedCardPayment(server, 3, false);
        dialog(cart, "PaymentCompleteDialog");
        // In batch mode the order is queued locally instead of sent, and its payment keeps the
        // keyed type "2".
        assertEquals("2", str(payment(CartFixtures.batchedOrder(), 0), "type"));

        cart = keyedCardPayment(server, 2, true);
        dialog(cart, "PaymentCompleteDialog");
        // Both payments sit in the batch queue, and the server has received no order even after it
        // comes back up.
        assertEquals(2, new BatchedOrderDao(cart).getBatchedOrdersCount());
        server.setServerDown(StandInServer.ORDERS, false);
        assertEquals(0, server.getOrders().size());
    }

    @Test
    public void realTimeModeWithTheServerDownRefusesTheOrder() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity cart = keyedCardPayment(server, 1, true);
        // A real-time send failure shows the network error and leaves the cart as it was: no
        // batched order, total still 18.36, three items.
        assertEquals(cart.getString(R.string.error_volley_error), alertMessage());
        CartFixtures.confirm();
        server.setServerDown(StandInServer.ORDERS, false);
        assertFalse(TestSupport.showing(cart, "PaymentCompleteDialog"));
        assertNull(CartFixtures.batchedOrder());
        assertEquals("$18.36", text(cart, R.id.order_total));
        assertEquals(3, ShoppingCart.getInstance().getItemsCounter());
    }

    @Test
    public void aVenueSwipeCarriesTheFixedTipTheSurchargeAndTheEmailedReceipt() {
        // Venue menu (auto sending): a 12.00 cocktail, fixed tip 18% = 2.16, card surcharge 3% of
        // 14.16 = 0.4248, rounded at each step (0.425, then 0.43); no tip dialog, so the receipt
        // options come next; signatures are off.
        StandInServer server = TestSupport.server();
        // One 12.00 cocktail: 12.00 + 2.16 tip + 0.43 surcharge = 14.59, the amount the receipt
        // dialog, the payment and the order must all carry.
        ShoppingCartActivity cart = CartFixtures.cart(CartFixtures.VENUE, CartFixtures.VENUE_BAR, CartFixtures.VENUE_MENU, "Cocktail", 1);
        FCSDeviceManager.deliverCardSwipe(cart, TRACKS);
        // The swipe alone reaches the receipt options, because this menu's fixed tip skips the tip
        // dialog.
        Dialog receipt = dialog(cart, "ReceiptOptionsDialog");
        assertEquals("$14.59", text(receipt, R.id.amount));
        click(receipt, R.id.option_email);
        type(receipt, R.id.email_address_input, "ann@example.com");
        click(receipt, R.id.btn_ok);

        JsonObject order = receivedOrder(server, 1).getAsJsonObject("order");
        JsonObject payment = payment(order, 0);
        assertEquals("ann@example.com", str(payment, "email"));
        assertEquals(2.16, num(payment, "tip"), 0.001);
        assertEquals(0.43, num(payment, "surchargeAmount"), 0.001);
        assertEquals(14.59, num(payment, "amount"), 0.001);
        assertEquals(14.59, num(order, "grandTotal"), 0.001);
        assertEquals("$14.59", text(dialog(cart, "PaymentCompleteDialog"), R.id.grand_total));
    }
}
