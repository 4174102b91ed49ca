/*
 * Drives the cart's cash flow end to end under Robolectric. A fixture builds the cart, and the
 * cash button opens the calculator dialog. A tender is typed or picked, and the payment-complete
 * dialog follows. Each test then reads the outcome back from what the app produced: the order
 * queued locally, the stored order history, the orders the StandInServer received, and the
 * activity's result. Cash orders are expected to be queued, not sent, so the server only sees one
 * after the upload service is started by hand.
 */
package com.garbevia.bestring.cart;

import static com.garbevia.bestring.cart.CartFixtures.assertPayment;
import static com.garbevia.bestring.cart.CartFixtures.batchedOrder;
import static com.garbevia.bestring.cart.CartFixtures.barCart;
import static com.garbevia.bestring.cart.CartFixtures.cart;
import static com.garbevia.bestring.cart.CartFixtures.click;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.cart.CartFixtures.num;
import static com.garbevia.bestring.cart.CartFixtures.payment;
import static com.garbevia.bestring.cart.CartFixtures.str;
import static com.garbevia.bestring.cart.CartFixtures.text;
import static com.garbevia.bestring.cart.CartFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.daos.HistoricalOrderDao;
import com.garbevia.bestring.enums.OrderStatus;
import com.garbevia.bestring.models.HistoricalOrder;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.services.BatchedOrderUploadService;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;


import standin.StandInServer;

/** Issue 8, O-J16/J17/J25/J27: cash with both calculators, close out, completing the order. */
@RunWith(RobolectricTestRunner.class)
public class CashPaymentTest {

    @Test
    public void cashInputRefusesTooLittleCashThenShowsTheChangeAndBatchesTheOrder() {
        // The bar cart totals 18.36, which is a 17.00 subtotal plus 1.36 tax, or 8 percent.
        ShoppingCartActivity cart = barCart();
        assertEquals("$18.36", text(cart, R.id.order_total));
        assertEquals("$17.00", text(cart, R.id.subtotal));
        assertEquals("$1.36", text(cart, R.id.total_tax));

        click(cart, R.id.btn_cash);
        Dialog calculator = dialog(cart, "CashCalculatorInputDialog");
        assertEquals("$18.36", text(calculator, R.id.total));
        // 18.30 is six cents short of 18.36, so OK must stay disabled. Typing 20 below replaces
        // the entry and enables OK.
        type(calculator, R.id.amount_entry, "18.3");
        assertFalse("less cash than the total is refused", calculator.findViewById(R.id.btn_ok).isEnabled());
        type(calculator, R.id.amount_entry, "20");
        // 20.00 tendered minus 18.36 due gives 1.64 change.
        assertEquals("$1.64", text(calculator, R.id.change_due));
        click(calculator, R.id.btn_ok);

        Dialog done = dialog(cart, "PaymentCompleteDialog");
        assertEquals("$18.36", text(done, R.id.grand_total));
        assertEquals("$1.64", text(done, R.id.change_due));
        JsonObject order = batchedOrder();
        // The order is read from the local batch while the server has still received nothing.
        assertEquals("cash is batched, not sent", 0, TestSupport.server().getOrders().size());
        assertPayment(payment(order, 0), "0", 18.36);
        assertEquals(1.64, num(payment(order, 0), "changeDue"), 0.001);
        // Reads the newest stored order for the bar location and menu, fetching up to 10 rows from
        // offset 0. It is tied to the batched JSON by order id.
        HistoricalOrder stored = new HistoricalOrderDao(cart).getPastOrders(CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, 10, 0).get(0);
        assertEquals(OrderStatus.BATCHED, stored.getStatus());
        assertEquals(str(order, "orderId"), stored.getOrderId());

        // Closing the complete dialog finishes the cart with RESULT_OK and empties the shared
        // ShoppingCart singleton.
        click(done, R.id.btn_ok);
        assertTrue(cart.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
        assertEquals(0, ShoppingCart.getInstance().getItemsCounter());
    }

    @Test
    public void buttonsCalculatorTakesTheCashDiscountAndRoundsDownToTheNickel() {
        // Food menu: Burger 12.00 + 8% tax = 12.96; cash 3% off = 11.64 + 0.93 = 12.57, rounded
        // down to the nickel = 12.55 (loss 0.02). Tenders offered: 12.55, 13, 15, 20, 50, 100.
        ShoppingCartActivity cart = cart(CartFixtures.FESTIVAL, CartFixtures.FOOD_COURT, CartFixtures.FOOD_MENU, "Burger", 1);
        assertEquals("$12.96", text(cart, R.id.order_total));
        assertEquals("Cash $12.55", text(cart, R.id.btn_cash));

        click(cart, R.id.btn_cash);
        Dialog calculator = dialog(cart, "CashCalculatorInputDialog");
        assertEquals("$12.55", text(calculator, R.id.total));
        assertEquals("$13.00", text(calculator, R.id.btn_amount_2));
        assertEquals("$20.00", text(calculator, R.id.btn_amount_4));
        // The fourth tender button holds 20.00, so the change is 20.00 minus the discounted 12.55.
        click(calculator, R.id.btn_amount_4);
        assertEquals("$7.45", text(calculator, R.id.change_due));
        click(calculator, R.id.btn_ok);

        assertEquals("$7.45", text(dialog(cart, "PaymentCompleteDialog"), R.id.change_due));
        JsonObject order = batchedOrder();
        // The payment records the rounded cash amount, 12.55, while the order's grand total keeps
        // the unrounded 12.57. The 0.02 gap is carried as the rounding loss.
        assertEquals(12.55, num(payment(order, 0), "amount"), 0.001);
        assertEquals(0.02, num(payment(order, 0), "coinRoundedAmountLoss"), 0.001);
        assertEquals("1", str(payment(order, 0), "cashCoinRoundingType"));
        assertEquals(12.57, num(order, "grandTotal"), 0.001);
    }

    @Test
    public void fastCashTakesTheExactAmount() {
        ShoppingCartActivity cart = barCart();
        click(cart, R.id.btn_cash);
        // Fast cash tenders exactly the total, so there is no change and the change row is hidden.
        click(dialog(cart, "CashCalculatorInputDialog"), R.id.btn_fast_cash);
        Dialog done = dialog(cart, "PaymentCompleteDialog");
        assertFalse("no change to hand back", done.findViewById(R.id.change_due_layout).isShown());
        JsonObject payment = payment(batchedOrder(), 0);
        assertPayment(payment, "1", 18.36);
    }

    @Test
    public void anEmailTypedAfterTheScreenWasRecreatedReachesTheCalculator() {
        CartFixtures.seed(CartFixtures.FESTIVAL, CartFixtures.MAIN_BAR);
        MenuActivity menu = CartFixtures.openMenu(CartFixtures.BAR_MENU);
        CartFixtures.tapProduct(menu, "Draft Beer", 1);
        menu.findViewById(R.id.btn_pay_here).performClick();
        // The cart is built from the intent the menu started, through a controller kept here, so
        // that recreate below can rebuild the same activity.
        ActivityController<ShoppingCartActivity> controller = Robolectric.buildActivity(
                ShoppingCartActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        click(controller.get(), R.id.btn_cash);
        click(dialog(controller.get(), "CashCalculatorInputDialog"), R.id.btn_email);
        dialog(controller.get(), "EmailDialog");

        // recreate destroys and rebuilds the activity, so the email dialog is looked up again on
        // the new instance. The address typed there must still reach the calculator dialog of that
        // instance.
        ShoppingCartActivity cart = controller.recreate().get();
        Dialog email = dialog(cart, "EmailDialog");
        type(email, R.id.email_address_text, "ann@example.com");
        click(email, R.id.btn_ok);
        assertEquals("ann@example.com", text(dialog(cart, "CashCalculatorInputDialog"), R.id.btn_email));
    }

    @Test
    public void anEmailedReceiptTravelsWithTheBatchedOrderToTheServer() {
        StandInServer server = TestSupport.server();
        ShoppingCartActivity cart = barCart();
        click(cart, R.id.btn_cash);
        Dialog calculator = dialog(cart, "CashCalculatorInputDialog");
        type(calculator, R.id.amount_entry, "20");
        click(calculator, R.id.btn_email);
        Dialog email = dialog(cart, "EmailDialog");
        type(email, R.id.email_address_text, "ann@example.com");
        click(email, R.id.btn_ok);
        // Once the email dialog closes, the calculator's email button shows the entered address.
        assertEquals("ann@example.com", text(calculator, R.id.btn_email));
        click(calculator, R.id.btn_ok);
        dialog(cart, "PaymentCompleteDialog");

        // The upload the order manager asked for sends the batch to the order server.
        Intent upload;
        // Started services are drained in start order, skipping any that is not the batched upload
        // service, until its intent is found.
        do {
            upload = shadowOf(cart).getNextStartedService();
        } while (!BatchedOrderUploadService.class.getName().equals(upload.getComponent().getClassName()));
        // Runs the upload service once by hand with that intent, so the batched order reaches the
        // server.
        Robolectric.buildService(BatchedOrderUploadService.class, upload).create().startCommand(0, 1);
        JsonObject received = CartFixtures.receivedOrder(server, 1).getAsJsonObject("order");
        // The address entered from the calculator is carried on the first payment of the order as
        // received.
        assertEquals("ann@example.com", str(payment(received, 0), "email"));
    }
}
