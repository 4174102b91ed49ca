/*
 * Data view of a card stored on a cloud tab, filled from JSON. The digits and the expiry stay
 * strings, so leading zeros survive.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.StoredCloudTabPaymentStatus;

/**
 * A card kept on a cloud tab by the server, as it comes in the full cloud tab. The expiration date
 * reads "MM/YY"; the card number itself is never sent, only its first six and last four digits.
 */
public class StoredCloudTabPayment {
    private long id;
    /**
     * Null when the JSON omits the status or holds a value the enum does not map.
     */
    private StoredCloudTabPaymentStatus status;
    /**
     * Likewise null for a card type that CreditCardType cannot map, because Gson turns unknown
     * enum values into null.
     */
    private CreditCardType creditCardType;
    /**
     * Kept as a String, since a value such as "012345" would lose its leading zero if stored as a
     * number.
     */
    private String firstSixDigits;
    private String lastFourDigits;
    /**
     * The "MM/YY" text is not parsed here. Code that checks expiry must split the month and year
     * itself.
     */
    private String expirationDate;
    private String nameOnCard;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public StoredCloudTabPaymentStatus getStatus() {
        return status;
    }

    public void setStatus(StoredCloudTabPaymentStatus status) {
        this.status = status;
    }

    public CreditCardType getCreditCardType() {
        return creditCardType;
    }

    public void setCreditCardType(CreditCardType creditCardType) {
        this.creditCardType = creditCardType;
    }

    public String getFirstSixDigits() {
        return firstSixDigits;
    }

    public void setFirstSixDigits(String firstSixDigits) {
        this.firstSixDigits = firstSixDigits;
    }

    public String getLastFourDigits() {
        return lastFourDigits;
    }

    public void setLastFourDigits(String lastFourDigits) {
        this.lastFourDigits = lastFourDigits;
    }

    public String getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(String expirationDate) {
        this.expirationDate = expirationDate;
    }

    public String getNameOnCard() {
        return nameOnCard;
    }

    public void setNameOnCard(String nameOnCard) {
        this.nameOnCard = nameOnCard;
    }
}
