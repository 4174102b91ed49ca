/*
 * Plain model of an item-token row, holding its tag link, its promotion, the remaining count and
 * an email. The row's own id is handled by BaseModel.
 */
package com.garbevia.bestring.models.cashless;

import com.garbevia.bestring.models.BaseModel;

/**
 * Tokens on a cashless tag that each pay for one item of a promotion. The quantity is what is
 * left; cashlessTagId links the row to its tag in the local database.
 */
public class ItemToken extends BaseModel {
    private long cashlessTagId;
    private long promotionId;
    /**
     * Nothing here stops the count going below 0, so code that redeems tokens must check it before
     * decrementing.
     */
    private int quantity;
    /**
     * Stored as given and may be null.
     */
    private String email;

    public long getCashlessTagId() {
        return cashlessTagId;
    }

    public void setCashlessTagId(long cashlessTagId) {
        this.cashlessTagId = cashlessTagId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
