/*
 * Holds one sponsor's grant on a tag: the amount first loaded, what is left of it, the sponsor and
 * an e-mail, plus the inherited id, which alone sets the spending order through compareTo.
 */
package com.garbevia.bestring.models.cashless;

import com.garbevia.bestring.models.BaseModel;

import java.math.BigDecimal;

/**
 * Money a sponsor loaded on a cashless tag. Sorted by id, so the funds loaded first are spent
 * first. cashlessTagId links the row to its tag in the local database.
 */
public class SponsorLoadedFunds extends BaseModel implements Comparable<SponsorLoadedFunds> {
    private long cashlessTagId;
    private long sponsorId;
    /**
     * Both amounts start at zero, not null, and nothing here keeps balance at or below
     * originalAmount.
     */
    private BigDecimal originalAmount = BigDecimal.ZERO;
    private BigDecimal balance = BigDecimal.ZERO;
    private String email;

    public long getCashlessTagId() {
        return cashlessTagId;
    }

    public void setCashlessTagId(long cashlessTagId) {
        this.cashlessTagId = cashlessTagId;
    }

    public long getSponsorId() {
        return sponsorId;
    }

    public void setSponsorId(long sponsorId) {
        this.sponsorId = sponsorId;
    }

    public BigDecimal getOriginalAmount() {
        return originalAmount;
    }

    public void setOriginalAmount(BigDecimal originalAmount) {
        this.originalAmount = originalAmount;
    }

    public BigDecimal getBalance() {
        return balance;
    }

    public void setBalance(BigDecimal balance) {
        this.balance = balance;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Override
    public int compareTo(SponsorLoadedFunds other) {
        // Long.compare avoids the overflow that subtracting two longs and casting to int could
        // give; ids 3 and 7 give a negative result, so id 3 sorts first. Equal ids give 0 whatever
        // the amounts or sponsors.
        return Long.compare(getId(), other.getId());
    }
}
