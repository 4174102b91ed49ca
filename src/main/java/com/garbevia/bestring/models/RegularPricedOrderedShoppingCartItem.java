/*
 * Couples a cart line with a BigDecimal price that is used only for ranking. Every element needs
 * that price set before the list is sorted.
 */
package com.garbevia.bestring.models;

import java.math.BigDecimal;

/**
 * A regular-priced cart line paired with its display price, so the lines can be sorted before item
 * tokens are applied. The natural order is by display price, highest first, so tokens go to the
 * most expensive items.
 */
public class RegularPricedOrderedShoppingCartItem implements Comparable<RegularPricedOrderedShoppingCartItem> {

    private ShoppingCartItem shoppingCartItem;
    private BigDecimal displayPrice;

    public ShoppingCartItem getShoppingCartItem() {
        return shoppingCartItem;
    }

    public void setShoppingCartItem(ShoppingCartItem shoppingCartItem) {
        this.shoppingCartItem = shoppingCartItem;
    }

    public BigDecimal getDisplayPrice() {
        return displayPrice;
    }

    public void setDisplayPrice(BigDecimal displayPrice) {
        this.displayPrice = displayPrice;
    }

    @Override
    public int compareTo(RegularPricedOrderedShoppingCartItem other) {
        // Comparing other against this reverses the order, so prices 5.00 and 3.50 sort as 5.00
        // then 3.50. BigDecimal.compareTo ignores scale, so 2.0 and 2.00 tie. A null price throws
        // NullPointerException.
        return other.getDisplayPrice().compareTo(displayPrice);
    }
}
