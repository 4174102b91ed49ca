/*
 * Data for one component of a combo order item. It holds the prices, tax and modifiers of that
 * part, plus the discounts that record how the combo price reduced it.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.PrinterType;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * One part of a combo order item. price is the part's suggested price, finalPrice its share of the
 * combo price, and priceChange the part's upcharge for the whole quantity; the gap between price
 * and finalPrice is recorded as a COMBO_DISCOUNTED discount.
 */
public class SubOrderItem {

    private long productId;
    private int quantity;
    private String customDescription;
    private PrinterType printerType;
    /**
     * Worked example: an upcharge of 1.00 on a part with quantity 2 is stored here as 2.00, since
     * this value covers the whole quantity.
     */
    private BigDecimal priceChange;
    private BigDecimal price;
    /**
     * Worked example: with a price of 5.00 and a finalPrice of 3.50, the 1.50 gap is what the
     * COMBO_DISCOUNTED discount records.
     */
    private BigDecimal finalPrice;
    private BigDecimal totalPrice;
    private BigDecimal tax;
    /**
     * Unlike the money fields, this is a double. Combining it with BigDecimal amounts through
     * BigDecimal.valueOf keeps the decimal form instead of its binary expansion.
     */
    private double taxRate;
    /**
     * Starts empty and has no setter, so callers add discounts to the list returned by
     * getDiscounts instead of replacing it.
     */
    private List<OrderItemDiscount> discounts = new ArrayList<>();
    /**
     * Unlike discounts, this starts null, so readers must check it before iterating.
     */
    private List<OrderItemModifier> modifiers;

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

    public String getCustomDescription() {
        return customDescription;
    }

    public void setCustomDescription(String customDescription) {
        this.customDescription = customDescription;
    }

    public PrinterType getPrinterType() {
        return printerType;
    }

    public void setPrinterType(PrinterType printerType) {
        this.printerType = printerType;
    }

    public BigDecimal getPriceChange() {
        return priceChange;
    }

    public void setPriceChange(BigDecimal priceChange) {
        this.priceChange = priceChange;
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

    public List<OrderItemDiscount> getDiscounts() {
        return discounts;
    }

    public List<OrderItemModifier> getModifiers() {
        return modifiers;
    }

    public void setModifiers(List<OrderItemModifier> modifiers) {
        this.modifiers = modifiers;
    }

    /**
     * The line printed under the combo item: the part's name.
     */
    public String getDescriptionToPrint() {
        // Returns customDescription unchanged, so it is null when no description was set.
        return customDescription;
    }
}
