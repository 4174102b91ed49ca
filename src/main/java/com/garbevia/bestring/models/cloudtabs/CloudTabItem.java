/*
 * Snapshots one cart line into the shape the cloud-tab server takes. The constructor copies the
 * product data from the line's product and the status, prices and tax from the line's own getters.
 * There are no setters, so the copied values stay as they were when the item was built.
 */
package com.garbevia.bestring.models.cloudtabs;

import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.enums.ProductStatus;
import com.garbevia.bestring.models.OrderItemDiscount;
import com.garbevia.bestring.models.ShoppingCartItem;

import java.math.BigDecimal;
import java.util.List;

/**
 * One line of a cloud tab as the server keeps it. Sent when a tab is created or updated, and read
 * back in the full cloud tab. price is the product price without tax; extendedFinalPrice is the
 * unit price after discounts, unrounded; totalPrice and tax are for the whole quantity.
 */
public class CloudTabItem {
    private long id;
    private long productId;
    private ProductClass productClass;
    private String customDescription;
    private double taxRate;
    private BigDecimal price;
    private ProductStatus status;
    private List<OrderItemDiscount> discounts;
    private BigDecimal extendedFinalPrice;
    private int quantity;
    private BigDecimal totalPrice;
    private BigDecimal tax;

    /**
     * Built from a cart line or a tab product; the id is the line's own, 0 for a line the server
     * has not seen yet. The discount list is shared with the line.
     */
    public CloudTabItem(ShoppingCartItem shoppingCartItem) {
        id = shoppingCartItem.getId();
        // getProduct() is called five times, so it must not return null, or construction fails
        // with a NullPointerException.
        productId = shoppingCartItem.getProduct().getId();
        productClass = shoppingCartItem.getProduct().getProductClass();
        // The product's display name is what goes out as customDescription.
        customDescription = shoppingCartItem.getProduct().getDisplayName();
        taxRate = shoppingCartItem.getProduct().getTaxRate();
        price = shoppingCartItem.getProduct().getPrice();
        // The status comes from the cart line, not from the product.
        status = shoppingCartItem.getStatus();
        discounts = shoppingCartItem.getDiscounts();
        // The cart's getUnitPrice fills the server's extendedFinalPrice; the two sides use
        // different names for the same value.
        extendedFinalPrice = shoppingCartItem.getUnitPrice();
        quantity = shoppingCartItem.getQuantity();
        // Total and tax are copied, not recomputed from quantity, so they match the line at
        // construction time; later changes to the cart line need a new CloudTabItem.
        totalPrice = shoppingCartItem.getTotalPrice();
        tax = shoppingCartItem.getTotalTax();
    }

    public long getId() {
        return id;
    }

    public long getProductId() {
        return productId;
    }

    public ProductClass getProductClass() {
        return productClass;
    }

    public String getCustomDescription() {
        return customDescription;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public ProductStatus getStatus() {
        return status;
    }

    public List<OrderItemDiscount> getDiscounts() {
        return discounts;
    }

    public BigDecimal getExtendedFinalPrice() {
        return extendedFinalPrice;
    }

    public int getQuantity() {
        return quantity;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public BigDecimal getTax() {
        return tax;
    }
}
