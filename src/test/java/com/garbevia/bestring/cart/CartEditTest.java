/*
 * Robolectric tests of editing cart lines through ModifyShoppingCartItemDialog, opened by tapping
 * a row of the cart's items list. Without a code the dialog changes the quantity. Once an admin
 * code is typed, it shows a quantity of 1 and a radio group that moves that many units to a new
 * line as comp, spill, employee discount or void. Each case starts from barCart (2 Draft Beer at
 * 7.00, 1 Soda at 3.00, 8% tax), then checks the shown totals and the lines held by the
 * ShoppingCart singleton.
 */
package com.garbevia.bestring.cart;

import static com.garbevia.bestring.cart.CartFixtures.barCart;
import static com.garbevia.bestring.cart.CartFixtures.cart;
import static com.garbevia.bestring.cart.CartFixtures.click;
import static com.garbevia.bestring.TestSupport.dialog;
import static com.garbevia.bestring.cart.CartFixtures.text;
import static com.garbevia.bestring.cart.CartFixtures.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.ListView;

import com.garbevia.bestring.R;
import com.garbevia.bestring.TestSupport;
import com.garbevia.bestring.activities.ShoppingCartActivity;
import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.models.ShoppingCart;
import com.garbevia.bestring.models.ShoppingCartItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Issue 8, O-J11: change a cart line's quantity or, after the admin code, its status. */
@RunWith(RobolectricTestRunner.class)
public class CartEditTest {


    /** Taps the cart line as a user does; the edit dialog opens. */
    static Dialog editLine(ShoppingCartActivity cart, int position) {
        ListView list = cart.findViewById(R.id.items_list);
        // getChildAt only returns rows that have been laid out, so the list is given time to lay
        // out before a row is read.
        TestSupport.idle(20);
        View row = list.getChildAt(position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return dialog(cart, "ModifyShoppingCartItemDialog");
    }

    private static List<ShoppingCartItem> lines() {
        // Read from the singleton on each call, so assertions see the state after the last edit.
        return ShoppingCart.getInstance().getShoppingCartItems();
    }

    @Test
    public void quantityChangesUpdateTheTotalsAndRemovingTheLastLineClosesTheCart() {
        ShoppingCartActivity cart = barCart();
        Dialog edit = editLine(cart, 0);
        // The beer line goes from 2 to 3 units.
        click(edit, R.id.btn_increase);
        assertEquals("3", text(edit, R.id.item_quantity));
        click(edit, R.id.btn_ok);
        // 3 x 7.00 + 3.00 = 24.00 + 1.92 tax
        assertEquals("$25.92", text(cart, R.id.order_total));
        assertEquals("$24.00", text(cart, R.id.subtotal));

        // The soda at row 1 goes from 1 to 0, which removes the line: 21.00 + 1.68 tax = 22.68.
        edit = editLine(cart, 1);
        click(edit, R.id.btn_decrease);
        click(edit, R.id.btn_ok);
        assertEquals(1, lines().size());
        assertEquals("$22.68", text(cart, R.id.order_total));

        edit = editLine(cart, 0);
        // Three decreases take the remaining 3 beers to 0. Removing the last line asks for
        // confirmation before the screen closes.
        for (int i = 0; i < 3; i++) {
            click(edit, R.id.btn_decrease);
        }
        click(edit, R.id.btn_ok);
        CartFixtures.confirm();
        assertTrue("an empty cart closes the screen", cart.isFinishing());
    }

    /** Moves one Draft Beer unit to the option picked after admin code 1111. */
    private static ShoppingCartActivity moveOneBeer(int option) {
        // Each call rebuilds the cart through barCart, which reseeds and clears ShoppingCart, so
        // the four moves in the test do not affect each other.
        ShoppingCartActivity cart = barCart();
        Dialog edit = editLine(cart, 0);
        // Typing the code switches the dialog to moving units: the quantity shows 1 and the
        // options appear.
        type(edit, R.id.admin_code, "1111");
        assertEquals("1", text(edit, R.id.item_quantity));
        assertTrue(edit.findViewById(R.id.radio_group).isShown());
        click(edit, option);
        click(edit, R.id.btn_ok);
        return cart;
    }

    @Test
    public void adminCodeMovesUnitsToCompSpillEmployeeDiscountOrVoid() {
        // One beer comped: 7.00 + 3.00 = 10.00 + 0.80 tax.
        ShoppingCartActivity cart = moveOneBeer(R.id.option_comp);
        assertEquals("$10.80", text(cart, R.id.order_total));
        // The moved unit becomes a third line at index 2, beside the remaining beer at 0 and the
        // soda at 1.
        ShoppingCartItem moved = lines().get(2);
        assertEquals(ProductStatus.DISCOUNTED, moved.getStatus());
        assertEquals(DiscountType.COMPLIMENTARY, moved.getDiscounts().get(0).getType());
        assertEquals(1, lines().get(0).getQuantity());

        cart = moveOneBeer(R.id.option_spill);
        assertEquals("$10.80", text(cart, R.id.order_total));
        assertEquals(DiscountType.SPILLED, lines().get(2).getDiscounts().get(0).getType());

        // Employee discount of the bar menu: 25% off 7.00 = 5.25; 15.25 + 1.22 tax.
        cart = moveOneBeer(R.id.option_discount);
        assertEquals("$16.47", text(cart, R.id.order_total));
        assertEquals(DiscountType.EMPLOYEE_DISCOUNTED, lines().get(2).getDiscounts().get(0).getType());
        // The discount amount is the 1.75 taken off (25% of 7.00), not the 5.25 still charged.
        assertEquals(1.75, lines().get(2).getDiscounts().get(0).getAmount().doubleValue(), 0.001);

        cart = moveOneBeer(R.id.option_void);
        // Voiding also leaves 10.80, the same total as a comp or spill.
        assertEquals("$10.80", text(cart, R.id.order_total));
        assertEquals("voided lines sort first", ProductStatus.VOIDED, lines().get(0).getStatus());
    }
}
