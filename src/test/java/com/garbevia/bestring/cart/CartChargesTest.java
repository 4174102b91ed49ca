/*
 * Robolectric tests of the cart's extra charges and exits: coupons, fixed and manager-set tips,
 * gratuity, service fee and what leaving the cart does. Each test builds a fresh cart through
 * CartFixtures, drives the screen and its dialogs by clicking views, then checks the shown totals.
 * After paying, it also checks the order JSON, either kept in the batch store or received by
 * StandInServer. ShoppingCart is a singleton shared by the screen and the tests, so assertions
 * read coupon, tab and item state from it directly. Dialogs are found by class name through
 * TestSupport.dialog and must be open before their buttons are clicked.
 */
package com.garbevia.bestring.cart;

import static com.garbevia.bestring.cart.CartFixtures.cart;
import static com.garbevia.bestring.cart.CartFixtures.click;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.cart.CartFixtures.str;
import static com.garbevia.bestring.cart.CartFixtures.text;
import static com.garbevia.bestring.cart.CartFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ListView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.MenuActivity;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.enums.TaxType;
import com.garbevia.bestring.models.ShoppingCart;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

/** Issue 8, O-J12..J15, J17, J32: coupon, tip, gratuity, service fee, close out, leaving. */
@RunWith(RobolectricTestRunner.class)
public class CartChargesTest {

    /**
     * Opens the coupon list and picks the coupon at row, passing row as both position and id. The
     * row must be a laid-out child of the list, or getChildAt gives null. In these tests row 0 is
     * the $5 coupon and row 1 the $10 one.
     */
    private static void pickCoupon(ShoppingCartActivity cart, int row) {
        click(cart, R.id.btn_apply_coupon);
        Dialog coupons = dialog(cart, "CouponDialog");
        ListView list = coupons.findViewById(R.id.coupon_list);
        list.performItemClick(list.getChildAt(row), row, row);
        click(coupons, R.id.btn_ok);
    }

    /** The coupon discounts on the items of a sent or batched order. */
    private static List<JsonObject> couponDiscounts(JsonObject order) {
        List<JsonObject> discounts = new ArrayList<>();
        // Walks every item's discounts array and keeps those whose type field is the string "5".
        // An item with no discounts array makes getAsJsonArray return null, and the loop then
        // throws.
        for (JsonElement item : order.getAsJsonArray("items")) {
            for (JsonElement discount : item.getAsJsonObject().getAsJsonArray("discounts")) {
                if ("5".equals(str(discount.getAsJsonObject(), "type"))) {
                    discounts.add(discount.getAsJsonObject());
                }
            }
        }
        return discounts;
    }

    @Test
    public void aCouponIsSpreadOverTheRegularLinesAndEachLineTaxIsRoundedOnce() {
        // $5 off 16.00: wine 9.00 - 2.81, beer 7.00 - 2.19 = 11.00; tax 0.4952 -> 0.50 and
        // 0.3848 -> 0.38 (not 0.385 -> 0.39).
        ShoppingCartActivity cart = cart(CartFixtures.FESTIVAL, CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU,
                "House Wine", 1, "Draft Beer", 1);
        // Row 0 takes $5 off, split over the lines in proportion to price: 5 × 9/16 = 2.8125 →
        // 2.81 on the wine and 5 × 7/16 = 2.1875 → 2.19 on the beer. The 8% tax is then taken on
        // each discounted line.
        pickCoupon(cart, 0);
        assertEquals("$11.00", text(cart, R.id.subtotal));
        assertEquals("$0.88", text(cart, R.id.total_tax));
        assertEquals("$11.88", text(cart, R.id.order_total));
        // The picked coupon stays on the ShoppingCart singleton after the dialog closes, and 401
        // is the id its row carries.
        assertEquals(401, ShoppingCart.getInstance().getCoupon().getId());
        assertFalse("one coupon per order", cart.findViewById(R.id.btn_apply_coupon).isEnabled());

        // Paying by cash with the fast-cash button ends in the payment-complete dialog. The order
        // is then checked as stored in the batch store, read back by CartFixtures.batchedOrder.
        click(cart, R.id.btn_cash);
        click(dialog(cart, "CashCalculatorInputDialog"), R.id.btn_fast_cash);
        dialog(cart, "PaymentCompleteDialog");
        JsonObject order = CartFixtures.batchedOrder();
        // Tax and grand total in the stored order match what the screen showed, within a tenth of
        // a cent.
        assertEquals(0.88, CartFixtures.num(order, "taxesTotal"), 0.001);
        assertEquals(11.88, CartFixtures.num(order, "grandTotal"), 0.001);
    }

    @Test
    public void aCouponCoveringTheCartClosesOutAZeroBalance() {
        // $10 off a 3.24 soda: nothing left to pay, so Close Out replaces Cash.
        StandInServer server = TestSupport.server();
        // Soda is 3.00 before tax, which makes 3.24 with the 8% tax and nothing off.
        ShoppingCartActivity cart = cart(CartFixtures.FESTIVAL, CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, "Soda", 1);
        // Row 1 is the $10 coupon, more than the 3.24 total, so the balance is zero and the Cash
        // button is hidden.
        pickCoupon(cart, 1);
        assertEquals("$0.00", text(cart, R.id.order_total));
        assertFalse(cart.findViewById(R.id.btn_cash).isShown());

        click(cart, R.id.btn_close_out);
        dialog(cart, "PaymentCompleteDialog");
        // The order is read straight from StandInServer's received list. get(0) relies on it
        // having arrived by the time the payment-complete dialog showed.
        JsonObject order = server.getOrders().get(0).getAsJsonObject("order");
        // The single payment carries type code "11", and the order names coupon 402, the id of row
        // 1.
        assertEquals("11", str(CartFixtures.payment(order, 0), "type"));
        assertEquals(402, order.getAsJsonObject("coupon").get("id").getAsLong());
        // Only the soda's 3.00 is redeemed, not the coupon's full 10.00. The coupon is capped at
        // the pre-tax price, and the order total still ends at 0.00, so the 0.24 tax goes too.
        JsonObject discount = couponDiscounts(order).get(0);
        assertEquals("the soda's price is what the coupon took", 3.00, CartFixtures.num(discount, "amountRedeemed"), 0.001);
        assertEquals(3.00, CartFixtures.num(discount, "digitalAmountRedeemed"), 0.001);
        assertEquals("APPROVED", str(server.getOrders().get(0), "paymentResult"));
    }

    @Test
    public void theCentLeftOverFromSplittingACouponKeepsTheRedeemedSharesAtTheCouponAmount() {
        // $10 off 16.00: wine 9.00 -> 5.625 -> 5.63, beer 7.00 -> 4.375 -> 4.38, 10.01 in all; the
        // extra cent goes back on the wine (3.38) and off its share (5.62).
        ShoppingCartActivity cart = cart(CartFixtures.FESTIVAL, CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU,
                "House Wine", 1, "Draft Beer", 1);
        pickCoupon(cart, 1);
        // Subtotal is 16.00 - 10.00 = 6.00, and the rounded shares 5.62 + 4.38 sum back to exactly
        // the coupon amount.
        assertEquals("$6.00", text(cart, R.id.subtotal));

        click(cart, R.id.btn_cash);
        click(dialog(cart, "CashCalculatorInputDialog"), R.id.btn_fast_cash);
        dialog(cart, "PaymentCompleteDialog");
        // Sums the coupon discounts over every item of the batched order. Both redeemed fields
        // must total 10.00, not the 10.01 that plain rounding of 5.625 and 4.375 would give.
        double redeemed = 0;
        double digitalRedeemed = 0;
        for (JsonObject discount : couponDiscounts(CartFixtures.batchedOrder())) {
            redeemed += CartFixtures.num(discount, "amountRedeemed");
            digitalRedeemed += CartFixtures.num(discount, "digitalAmountRedeemed");
        }
        assertEquals(10.00, redeemed, 0.001);
        assertEquals(10.00, digitalRedeemed, 0.001);
    }

    /** The tip dialog that the fixed tip row opens after the manager code. */
    private static Dialog managerTipDialog(ShoppingCartActivity cart) {
        // Tapping the fixed tip row asks for a code first. The test types 3333, and pressing OK
        // then opens TipDialog.
        click(cart, R.id.gratuity_layout);
        Dialog code = dialog(cart, "AdminCodeEntryDialog");
        type(code, R.id.admin_code, "3333");
        click(code, R.id.btn_ok);
        return dialog(cart, "TipDialog");
    }

    @Test
    public void theCardTotalCarriesTheFixedTipOfTheCardPricesUntilAManagerClearsIt() {
        // The seed has no menu with tax by payment type, so the venue menu gets it here as the
        // server would send it: tax included for cash, added for cards. Cash 12.00 + 18% = 2.16;
        // card 12.00 + 10% tax = 13.20 + 18% = 2.38, 15.58.
        CartFixtures.seed(CartFixtures.VENUE, CartFixtures.VENUE_BAR);
        // The menu is opened before the tax switches are set, so they change the ShoppingCart's
        // menu object in memory. The cart screen started by payHere then computes with them.
        MenuActivity menu = CartFixtures.openMenu(CartFixtures.VENUE_MENU);
        ShoppingCart.getInstance().getMenu().setTaxByPaymentTypeEnabled(true);
        ShoppingCart.getInstance().getMenu().setCashTaxType(TaxType.INCLUSIVE);
        ShoppingCart.getInstance().getMenu().setDigitalTaxType(TaxType.EXCLUSIVE);
        CartFixtures.tapProduct(menu, "Cocktail", 1);
        ShoppingCartActivity cart = CartFixtures.payHere(menu);
        assertEquals("Cash: $12.00", text(cart, R.id.cash_order_total));
        assertEquals("Card: $15.58", text(cart, R.id.digital_order_total));

        // Clearing the tip in the manager dialog takes the 2.38 out of the card total, leaving the
        // taxed 13.20.
        Dialog tip = managerTipDialog(cart);
        click(tip, R.id.btn_clear);
        click(tip, R.id.btn_ok);
        assertEquals("Card: $13.20", text(cart, R.id.digital_order_total));
    }

    @Test
    public void aManagerReplacesTheFixedTip() {
        // Venue group: fixed tip 18% of a 12.00 cocktail (tax included) = 2.16.
        ShoppingCartActivity cart = cart(CartFixtures.VENUE, CartFixtures.VENUE_BAR, CartFixtures.VENUE_MENU, "Cocktail", 1);
        // Tip 2.16 on 12.00 makes 14.16, with no tax added because the venue menu includes it.
        assertEquals("$2.16", text(cart, R.id.gratuity));
        assertEquals("$14.16", text(cart, R.id.order_total));

        Dialog tip = managerTipDialog(cart);
        click(tip, R.id.btn_clear);
        // The second percentage on 12.00 gives 2.40, that is 20%, and the cleared 2.16 is not
        // added on top.
        click(tip, R.id.btn_second_percentage);
        assertEquals("$2.40", text(tip, R.id.tip_value));
        assertEquals("the cleared fixed tip is out of the total", "$14.40", text(tip, R.id.grand_total));
        click(tip, R.id.btn_ok);
        assertEquals("$2.40", text(cart, R.id.gratuity));
        assertEquals("$14.40", text(cart, R.id.order_total));
    }

    @Test
    public void gratuityAndServiceFeeAreAddedToTheTabAndSaved() {
        // On this path the cart is saved through TabDao and opened as a tab, so service fee and
        // gratuity are written to the stored Tab as well as shown.
        CartFixtures.seed(CartFixtures.FESTIVAL, CartFixtures.MAIN_BAR);
        MenuActivity menu = CartFixtures.openMenu(CartFixtures.BAR_MENU);
        CartFixtures.tapProduct(menu, "Draft Beer", 2);
        CartFixtures.tapProduct(menu, "Soda", 1);
        ShoppingCartActivity cart = CartFixtures.tabCart(menu, null);
        long tabId = ShoppingCart.getInstance().getTab().getId();

        // Service fee 10% of 17.00 = 1.70, taxed 8% = 0.14: 17.00 + 1.50 tax + 1.70 = 20.20.
        click(cart, R.id.btn_service_fee);
        Dialog fee = dialog(cart, "ServiceFeeDialog");
        type(fee, R.id.service_fee_rate, "10");
        click(fee, R.id.btn_ok);
        assertEquals("$1.70", text(cart, R.id.service_fee));
        assertEquals("$20.20", text(cart, R.id.order_total));
        // The rate is stored on the tab as the whole number 10, not 0.10.
        assertEquals(10, CartFixtures.storedTab(tabId).getServiceFeeRate());

        // Gratuity 15% of the order total 18.50 = 2.78, and 1.00 more adds up.
        click(cart, R.id.btn_gratuity);
        Dialog gratuity = dialog(cart, "GratuityDialog");
        // The first percentage is 15%: 18.50 × 0.15 = 2.775 → 2.78.
        click(gratuity, R.id.btn_first_percentage);
        click(gratuity, R.id.btn_ok);
        // Opening the dialog again and picking the first amount adds 1.00 to the 2.78 already set
        // rather than replacing it: 3.78, and 20.20 + 3.78 = 23.98.
        click(cart, R.id.btn_gratuity);
        gratuity = dialog(cart, "GratuityDialog");
        click(gratuity, R.id.btn_first_amount);
        click(gratuity, R.id.btn_ok);
        assertEquals("$3.78", text(cart, R.id.gratuity));
        assertEquals("$23.98", text(cart, R.id.order_total));
        // The stored tab's tips equal the shown gratuity, so the gratuity is saved, not only
        // displayed.
        assertEquals(3.78, CartFixtures.storedTab(tabId).getTips().doubleValue(), 0.001);
    }

    @Test
    public void leavingTheCartRemovesTheCouponAndClearsATab() {
        ShoppingCartActivity cart = cart(CartFixtures.FESTIVAL, CartFixtures.MAIN_BAR, CartFixtures.BAR_MENU, "Draft Beer", 1);
        pickCoupon(cart, 0);
        // Going back with a coupon applied asks first. Confirming drops the coupon but keeps the
        // beer in the ShoppingCart singleton, so the item count stays 1.
        shadowOf(cart).clickMenuItem(R.id.action_back);
        assertEquals(cart.getString(R.string.dlg_msg_coupon_removed), CartFixtures.alertMessage());
        CartFixtures.confirm();
        assertTrue(cart.isFinishing());
        assertNull(ShoppingCart.getInstance().getCoupon());
        assertEquals(1, ShoppingCart.getInstance().getItemsCounter());

        // A second cart, this time opened as a tab. The menu action ends the screen with RESULT_OK
        // and a close_tabs extra set to true, and the singleton stops being a tab.
        MenuActivity menu = CartFixtures.openMenu(CartFixtures.BAR_MENU);
        CartFixtures.tapProduct(menu, "Soda", 1);
        cart = CartFixtures.tabCart(menu, null);
        shadowOf(cart).clickMenuItem(R.id.action_menu);
        assertTrue(cart.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(cart).getResultCode());
        assertTrue(shadowOf(cart).getResultIntent().getBooleanExtra("close_tabs", false));
        assertFalse(ShoppingCart.getInstance().isCurrentlyTab());
    }
}
