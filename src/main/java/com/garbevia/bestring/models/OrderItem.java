/*
 * Holds one order line for the server: its prices, tax, discounts, modifiers and combo parts, as
 * plain fields. getDiscountsAsString turns the discount list into display text, reading each
 * discount type's string resource through a Context. clone gives a shallow copy for building a
 * changed line. discounts always starts as an empty list; every other list is null until set.
 */
package com.garbevia.bestring.models;

import android.content.Context;

import com.garbevia.bestring.enums.DiscountType;
import com.garbevia.bestring.enums.PrinterType;
import com.garbevia.bestring.enums.ProductClass;
import com.garbevia.bestring.enums.ProductStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One line of an Order as sent to the server. price is the undiscounted unit price, finalPrice the
 * unit price charged, totalPrice and tax cover the whole quantity. A combo carries its parts in
 * subItems. addingTimestamps holds one entry per unit, in the order the units were added.
 */
public class OrderItem implements Cloneable {

    private long productId;
    private int quantity;
    private ProductClass productClass;
    private String customDescription;
    private ProductStatus status;
    /**
     * Has no setter; callers add to or clear the returned list, and it starts empty so they need
     * no null check.
     */
    private List<OrderItemDiscount> discounts = new ArrayList<>();
    private BigDecimal price;
    private BigDecimal finalPrice;
    private BigDecimal totalPrice;
    private BigDecimal tax;
    /**
     * A double, while the money fields are BigDecimal.
     */
    private double taxRate;
    private PrinterType printerType;
    /**
     * Holds one entry per unit, so its size should match quantity. setQuantity doesn't touch it,
     * so keep the two in step.
     */
    private List<Long> addingTimestamps;
    private List<OrderItemModifier> modifiers;
    private List<SubOrderItem> subItems;

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ProductClass getProductClass() {
        return productClass;
    }

    public void setProductClass(ProductClass productClass) {
        this.productClass = productClass;
    }

    public String getCustomDescription() {
        return customDescription;
    }

    public void setCustomDescription(String customDescription) {
        this.customDescription = customDescription;
    }

    public ProductStatus getStatus() {
        return status;
    }

    public void setStatus(ProductStatus status) {
        this.status = status;
    }

    public List<OrderItemDiscount> getDiscounts() {
        return discounts;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getFinalPrice() {
        return finalPrice;
    }

    public void setFinalPrice(BigDecimal finalPrice) {
        this.finalPrice = finalPrice;
    }

    public BigDecimal getTotalPrice() {
        return totalPrice;
    }

    public void setTotalPrice(BigDecimal totalPrice) {
        this.totalPrice = totalPrice;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public double getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(double taxRate) {
        this.taxRate = taxRate;
    }

    public PrinterType getPrinterType() {
        return printerType;
    }

    public void setPrinterType(PrinterType printerType) {
        this.printerType = printerType;
    }

    public List<Long> getAddingTimestamps() {
        return addingTimestamps;
    }

    public void setAddingTimestamps(List<Long> addingTimestamps) {
        this.addingTimestamps = addingTimestamps;
    }

    public List<OrderItemModifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<OrderItemModifier> modifiers) {
        this.modifiers = modifiers;
    }

    public List<SubOrderItem> getSubItems() {
        return subItems;
    }

    public void setSubItems(List<SubOrderItem> subItems) {
        this.subItems = subItems;
    }

    /**
     * Same text as ShoppingCartItem#getDiscountsAsString: one label per discount, joined by
     * newlines, with the given label standing in for a cash discount.
     */
    public String getDiscountsAsString(Context context, String cashDiscountLabel) {
        StringBuilder discountsStringBuilder = new StringBuilder();
        // The size is read once, so the list must not change while the text is built. For example,
        // [CASH_DISCOUNTED, X] gives cashDiscountLabel + "\n" + the text of X's resource, and an
        // empty list gives "".
        int size = getDiscounts().size();
        for (int i = 0; i < size; i++) {
            OrderItemDiscount discount = getDiscounts().get(i);
            // The cash discount text comes from the argument, not from a string resource, so the
            // caller decides it.
            if (discount.getType() == DiscountType.CASH_DISCOUNTED) {
                discountsStringBuilder.append(cashDiscountLabel);
            } else {
                discountsStringBuilder.append(context.getString(discount.getType().getStringResourceId()));
            }
            // Adds a newline only between labels, so none follows the last one.
            if ((i + 1) < size) {
                discountsStringBuilder.append("\n");
            }
        }
        return discountsStringBuilder.toString();
    }

    /**
     * Shallow copy: the copy shares the lists of this item, so give it its own list (as
     * setSubItems does) before changing one.
     */
    @Override
    public OrderItem clone() {
        try {
            // Object.clone copies every field value, so the copy's prices and enums match and its
            // lists are the same objects.
            return (OrderItem) super.clone();
        } catch (CloneNotSupportedException e) {
            // This can't happen because the class implements Cloneable. AssertionError turns the
            // checked exception into an unchecked one, so callers need no try block.
            throw new AssertionError(e);
        }
    }
}
