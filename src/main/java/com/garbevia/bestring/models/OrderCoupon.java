/*
 * Two fields, id and amount, with plain accessors.
 */
package com.garbevia.bestring.models;

import java.math.BigDecimal;

/**
 * The coupon applied to an order: only its id and amount go to the server.
 */
public class OrderCoupon {

    private long id;
    /**
     * Null until set, unlike the discount amounts, which start at zero.
     */
    private BigDecimal amount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }
}
