/*
 * Plain data holder that a sponsor-loaded-funds payment carries as Gson JSON. Every field, the
 * sponsor name included, is written into that JSON.
 */
package com.garbevia.bestring.models;

/**
 * The cashless tag data a sponsor-loaded-funds payment carries: which tag and which sponsor funds
 * paid, and the sponsor's name for receipts.
 */
public class SponsorLoadedFundsInformation {
    /**
     * Unset long ids stay 0, and 0 is written out rather than left out.
     */
    private long cashlessTagId;
    private String uid;
    private long sponsorLoadedFundsId;
    private long sponsorId;
    /**
     * Kept next to sponsorId so the name travels with the payment and needs no later lookup.
     */
    private String sponsorName;

    public long getCashlessTagId() {
        return cashlessTagId;
    }

    public void setCashlessTagId(long cashlessTagId) {
        this.cashlessTagId = cashlessTagId;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public long getSponsorLoadedFundsId() {
        return sponsorLoadedFundsId;
    }

    public void setSponsorLoadedFundsId(long sponsorLoadedFundsId) {
        this.sponsorLoadedFundsId = sponsorLoadedFundsId;
    }

    public long getSponsorId() {
        return sponsorId;
    }

    public void setSponsorId(long sponsorId) {
        this.sponsorId = sponsorId;
    }

    public String getSponsorName() {
        return sponsorName;
    }

    public void setSponsorName(String sponsorName) {
        this.sponsorName = sponsorName;
    }
}
