/*
 * Holds a card's masked number parts, expiry, email, status and owning location group as plain
 * fields with no checks. Month and year are strings, so a value like "07" keeps the leading zero
 * that an int would drop.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.CreditCardStatus;

/**
 * A card known to a location group: downloaded from the server's stored-card list, or saved
 * locally as DECLINED after a declined order so the same card is refused next time. Only the
 * first six and last four digits of the number are kept.
 */
public class CreditCard extends BaseModel {

    /**
     * The first six and last four digits are stored apart, and no field holds the full number.
     */
    private String firstSix;
    private String lastFour;
    private String expiryMonth;
    private String expiryYear;
    private String email;
    /**
     * Null until set, and a card with no status is neither ACTIVE nor DECLINED.
     */
    private CreditCardStatus status;
    /**
     * Ties the card to one location group. The value is 0 when unset.
     */
    private long locationGroupId;

    public String getFirstSix() {
        return firstSix;
    }

    public void setFirstSix(String firstSix) {
        this.firstSix = firstSix;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public String getExpiryMonth() {
        return expiryMonth;
    }

    public void setExpiryMonth(String expiryMonth) {
        this.expiryMonth = expiryMonth;
    }

    public String getExpiryYear() {
        return expiryYear;
    }

    public void setExpiryYear(String expiryYear) {
        this.expiryYear = expiryYear;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public CreditCardStatus getStatus() {
        return status;
    }

    public void setStatus(CreditCardStatus status) {
        this.status = status;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }
}
