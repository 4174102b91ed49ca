/*
 * Returns the ShoppingCartItem total price for a product and quantity minus a discount value, with
 * no rounding or clamping at zero.
 */
package com.garbevia.bestring.utils;

import com.garbevia.bestring.models.Product;
import com.garbevia.bestring.models.ShoppingCartItem;

import java.math.BigDecimal;

public class MathUtils {

    public static BigDecimal getDiscountDifference(BigDecimal discountValue, Product product, int quantity){
        ShoppingCartItem item = new ShoppingCartItem();
        item.setProduct(product);
        item.setQuantity(quantity);

        return item.getTotalPrice().subtract(discountValue);
    }


}
