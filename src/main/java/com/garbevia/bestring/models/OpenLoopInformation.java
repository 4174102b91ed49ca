/*
 * Plain holder with getters and setters and no checks on any value.
 */
package com.garbevia.bestring.models;

/**
 * The cashless tag data an open-loop payment carries to the server: which tag paid, the patron's
 * stored card profile, and the encrypted PIN that was verified.
 */
public class OpenLoopInformation {
    /**
     * A primitive, so an unset tag id reads as 0.
     */
    private long cashlessTagId;
    private String uid;
    private String patronCreditCardPaymentProfileId;
    /**
     * Held as the string it is set to; this class does no encryption or checking of its own.
     */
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

    public String getPatronCreditCardPaymentProfileId() {
        return patronCreditCardPaymentProfileId;
    }

    public void setPatronCreditCardPaymentProfileId(String patronCreditCardPaymentProfileId) {
        this.patronCreditCardPaymentProfileId = patronCreditCardPaymentProfileId;
    }

    public String getPin() {
        return pin;
    }

    public void setPin(String pin) {
        this.pin = pin;
    }
}
