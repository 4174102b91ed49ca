/*
 * Extends a batched order with one extra field, the void reason, so a voided order can go anywhere
 * a BatchedOrder is accepted.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.VoidReason;

/**
 * An order whose void still has to be sent to the server, queued like a batched order, with the
 * reason of the void.
 */
public class VoidedOrder extends BatchedOrder {

    /**
     * Null until the caller sets it.
     */
    private VoidReason voidReason;

    public VoidReason getVoidReason() {
        return voidReason;
    }

    public void setVoidReason(VoidReason voidReason) {
        this.voidReason = voidReason;
    }
}
