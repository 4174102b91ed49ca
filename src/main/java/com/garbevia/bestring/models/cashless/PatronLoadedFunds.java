/*
 * Holds a patron's loaded balance on one tag beside the inherited id, with plain accessors and no
 * checks.
 */
package com.garbevia.bestring.models.cashless;

import com.garbevia.bestring.models.BaseModel;

import java.math.BigDecimal;

/**
 * Money the patron loaded on a cashless tag. The id is the server's; cashlessTagId links the row
 * to its tag in the local database.
 */
public class PatronLoadedFunds extends BaseModel {
    private long cashlessTagId;
    /**
     * Starts at zero rather than null, so a row whose setBalance was never called reads as zero;
     * setBalance itself accepts any value, including null.
     */
    private BigDecimal balance = BigDecimal.ZERO;

    public long getCashlessTagId() {
        return cashlessTagId;
    }

    public void setCashlessTagId(long cashlessTagId) {
        this.cashlessTagId = cashlessTagId;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }
}
