/*
 * Plain data holder that is filled field by field and carried inside a patron-loaded-funds payment
 * as Gson JSON, so every field here ends up in that JSON.
 */
package com.garbevia.bestring.models;

/**
 * The cashless tag data a patron-loaded-funds payment carries: which tag and which patron funds
 * paid, and the encrypted PIN that was verified.
 */
public class PatronLoadedFundsInformation {
    /**
     * A long cannot be null, so an unset id stays 0 and 0 is what the JSON carries.
     */
    private long cashlessTagId;
    private String uid;
    private long patronLoadedFundsId;
    private String pin;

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

    public long getPatronLoadedFundsId() {
        return patronLoadedFundsId;
    }

    public void setPatronLoadedFundsId(long patronLoadedFundsId) {
        this.patronLoadedFundsId = patronLoadedFundsId;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
