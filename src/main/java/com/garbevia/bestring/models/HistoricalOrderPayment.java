/*
 * Holds one payment of a past order as plain fields with getters and setters, and no logic.
 * Because the class is Serializable, every field must be a Serializable type or transient. The
 * enum, BigDecimal and String fields here all qualify, and a new field of any other type would
 * make serialization throw.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.TenderType;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * Summary of one payment of a historical order, linked to it by the order id. Serializable so it
 * can be handed to a dialog in its arguments.
 */
public class HistoricalOrderPayment implements Serializable {

    /**
     * Links the payment to its order by a String id, unlike the numeric sponsorId.
     */
    private String historicalOrderId;
    private TenderType type;
    /**
     * Null until set; it has no default of zero.
     */
    private BigDecimal amount;
    private String email;
    private String signature;
    private String creditCardName;
    private String creditCardLastFour;
    private String uid;
    /**
     * A primitive, so an unset sponsor reads as 0, not null.
     */
    private long sponsorId;
    private String sponsorName;

    public String getHistoricalOrderId() {
        return historicalOrderId;
    }

    public void setHistoricalOrderId(String historicalOrderId) {
        this.historicalOrderId = historicalOrderId;
    }

    public TenderType getType() {
        return type;
    }

    public void setType(TenderType type) {
        this.type = type;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public String getCreditCardName() {
        return creditCardName;
    }

    public void setCreditCardName(String creditCardName) {
        this.creditCardName = creditCardName;
    }

    public String getCreditCardLastFour() {
        return creditCardLastFour;
    }

    public void setCreditCardLastFour(String creditCardLastFour) {
        this.creditCardLastFour = creditCardLastFour;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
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
