/*
 * Builds a fixed snapshot of a modifier for one order line. The constructor copies the id, action
 * and placement, builds the description and rounds the price once. There are no setters, so
 * nothing changes after construction.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.ModifierAction;
import com.garbevia.bestring.enums.ModifierPlacement;

import java.math.BigDecimal;

/**
 * A modifier as it is sent with an order item or combo part. The price is the modifier's price
 * change per unit with any inclusive tax taken out, at six decimals; the item's own prices already
 * contain it.
 */
public class OrderItemModifier {

    private long modifierId;
    private ModifierAction action;
    private ModifierPlacement placement;
    private String description;
    private BigDecimal price;
    private int quantity;
    private double taxRate;

    /**
     * Copies the modifier for a line of the given quantity. The description is built now, e.g.
     * "No " + "Sauce" + " on the Side", so the modifier needs its action, trait and placement.
     */
    public OrderItemModifier(Modifier modifier, double taxRate, int quantity) {
        this.modifierId = modifier.getId();
        this.action = modifier.getAction();
        this.placement = modifier.getPlacement();
        this.description = modifier.toDescriptionString();
        // Rounds to six decimal places, half up, so the sent value always has the same scale; for
        // example, 0.4545454 becomes 0.454545 and 0.1234565 becomes 0.123457.
        this.price = modifier.getAdjustedPriceChange(taxRate).setScale(6, BigDecimal.ROUND_HALF_UP);
        this.quantity = quantity;
        // Stores the same rate used to compute the price, so the price can be read back together
        // with the rate that produced it.
        this.taxRate = taxRate;
    }

    public long getModifierId() {
        return modifierId;
    }

    public ModifierAction getAction() {
        return action;
    }

    public ModifierPlacement getPlacement() {
        return placement;
    }

    public String getDescription() {
        return description;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }

    public double getTaxRate() {
        return taxRate;
    }

    /**
     * The line printed under the item on receipts and kitchen or bar tickets: the description
     * alone, since the item's price already includes the modifier.
     */
    public String getDescriptionToPrint() {
        return description;
    }
}
