/*
 * Stores one discount's type, amounts, percentage and order, plus ids that tie it to a coupon,
 * promotion, tag or token. All BigDecimal fields start at zero, so sums over a line's discounts
 * need no null checks for fields never set. Sorting uses only sequence, so discounts are ordered
 * by when they were applied, not by size.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.DiscountType;

import java.math.BigDecimal;

/**
 * One discount applied to a cart line or order item. amount is the discount as recorded (for a
 * coupon, the whole coupon amount), amountRedeemed and digitalAmountRedeemed are the part taken
 * off this line at regular and digital prices. The natural order is by sequence.
 */
public class OrderItemDiscount implements Comparable<OrderItemDiscount> {

    private DiscountType type;
    private BigDecimal amount = BigDecimal.ZERO;
    private BigDecimal amountRedeemed = BigDecimal.ZERO;
    private BigDecimal digitalAmountRedeemed = BigDecimal.ZERO;
    /**
     * Starts at zero like the amounts, so a discount with only an amount set reads as 0 percent.
     */
    private BigDecimal percentage = BigDecimal.ZERO;
    /**
     * Defaults to 0, so discounts made without setSequence tie with each other and with any
     * discount at sequence 0.
     */
    private int sequence;
    /**
     * A new discount is the current one. Tabs keep older discounts as history with current false.
     */
    private boolean current = true;
    /**
     * Coupon id for coupon discounts, promotion id for token discounts.
     */
    private long appliedPromotionId;
    /**
     * Id of the cashless tag whose tokens paid for a token discount.
     */
    private long appliedWristbandId;
    /**
     * Id of the ItemToken spent on a token discount (not the promotion id, despite the name).
     */
    private long appliedCashlessTagPromotionId;

    public DiscountType getType() {
        return type;
    }

    public void setType(DiscountType type) {
        this.type = type;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getAmountRedeemed() {
        return amountRedeemed;
    }

    public void setAmountRedeemed(BigDecimal amountRedeemed) {
        this.amountRedeemed = amountRedeemed;
    }

    public BigDecimal getDigitalAmountRedeemed() {
        return digitalAmountRedeemed;
    }

    public void setDigitalAmountRedeemed(BigDecimal digitalAmountRedeemed) {
        this.digitalAmountRedeemed = digitalAmountRedeemed;
    }

    public BigDecimal getPercentage() {
        return percentage;
    }

    public void setPercentage(BigDecimal percentage) {
        this.percentage = percentage;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isCurrent() {
        return current;
    }

    public void setCurrent(boolean current) {
        this.current = current;
    }

    public long getAppliedPromotionId() {
        return appliedPromotionId;
    }

    public void setAppliedPromotionId(long appliedPromotionId) {
        this.appliedPromotionId = appliedPromotionId;
    }

    public long getAppliedWristbandId() {
        return appliedWristbandId;
    }

    public void setAppliedWristbandId(long appliedWristbandId) {
        this.appliedWristbandId = appliedWristbandId;
    }

    public long getAppliedCashlessTagPromotionId() {
        return appliedCashlessTagPromotionId;
    }

    public void setAppliedCashlessTagPromotionId(long appliedCashlessTagPromotionId) {
        this.appliedCashlessTagPromotionId = appliedCashlessTagPromotionId;
    }

    /**
     * Lower sequence first, so after sorting get(0) is the first discount applied.
     */
    @Override
    public int compareTo(OrderItemDiscount other) {
        // Integer.compare avoids the overflow that subtracting two ints could cause. For example,
        // sequences 2, 0, 1 sort to 0, 1, 2. Equal sequences compare as 0 and keep their order
        // under a stable sort such as Collections.sort.
        return Integer.compare(sequence, other.getSequence());
    }
}
