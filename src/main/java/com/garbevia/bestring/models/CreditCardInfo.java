/*
 * Holds one card's details, with the number, cardholder name and expiry parts stored as
 * ciphertext, and turns them into display text on demand. Each display method builds a Keyczar
 * Crypter from the "keys" key set in app resources, decrypts only the fields it needs, and returns
 * an empty string on any KeyczarException. getTabName is built on getNameForDisplay, so it shares
 * that fallback.
 */
package com.garbevia.bestring.models;

import android.content.Context;

import com.garbevia.bestring.enums.CreditCardEntryType;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.utils.AndroidKeyczarReader;
import com.garbevia.bestring.utils.CreditCardUtils;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

public class CreditCardInfo {
    private String firstSix;
    /**
     * getTabName uses this value exactly as stored, with no decryption step, unlike the fields the
     * display methods decrypt.
     */
    private String lastFour;
    private String number;
    private String expirationMonth;
    private String expirationYear;
    private String cardholderName;
    private CreditCardType type;
    private String track1;
    private String track2;
    private String track3;
    private String rawData;
    private CreditCardEntryType entryType;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getLastFour() {
        return lastFour;
    }

    public void setLastFour(String lastFour) {
        this.lastFour = lastFour;
    }

    public String getFirstSix() {
        return firstSix;
    }

    public void setFirstSix(String firstSix) {
        this.firstSix = firstSix;
    }

    /**
     * Returns the stored ciphertext; getExpirationForDisplay is the way to get readable text.
     */
    public String getEncryptedExpirationMonth() {
        return expirationMonth;
    }

    public void setEncryptedExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public String getEncryptedExpirationYear() {
        return expirationYear;
    }

    public void setEncryptedExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public CreditCardType getType() {
        return type;
    }

    public void setType(CreditCardType type) {
        this.type = type;
    }

    public String getTrack1() {
        return track1;
    }

    public void setTrack1(String track1) {
        this.track1 = track1;
    }

    public String getTrack2() {
        return track2;
    }

    public void setTrack2(String track2) {
        this.track2 = track2;
    }

    public String getTrack3() {
        return track3;
    }

    public void setTrack3(String track3) {
        this.track3 = track3;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public CreditCardEntryType getEntryType() {
        return entryType;
    }

    public void setEntryType(CreditCardEntryType entryType) {
        this.entryType = entryType;
    }

    /**
     * Decrypts the full number and passes the plain text to CreditCardUtils.maskCreditCardNumber.
     * The key set is loaded again on every call.
     */
    public String getMaskedNumber(Context context) {
        try {
            Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
            return CreditCardUtils.maskCreditCardNumber(crypter.decrypt(number));
        } catch (KeyczarException e) {
            return "";
        }
    }

    public String getNameForDisplay(Context context) {
        try {
            Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
            return crypter.decrypt(cardholderName);
        } catch (KeyczarException e) {
            return "";
        }
    }

    /**
     * Decrypts month and year separately and joins them with "/". If either decryption fails, the
     * result is empty rather than partial.
     */
    public String getExpirationForDisplay(Context context) {
        try {
            Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
            return crypter.decrypt(expirationMonth) + "/" + crypter.decrypt(expirationYear);
        } catch (KeyczarException e) {
            return "";
        }
    }

    /**
     * Splits the decrypted name at its first space and swaps the halves, then appends the stored
     * last four. "Given Family" with lastFour 1234 gives "Family, Given - 1234". "Given Middle
     * Family" gives "Middle Family, Given - 1234". A name with no space, including the empty
     * fallback from a failed decryption, is kept whole, so a failure yields " - 1234".
     */
    public String getTabName(Context context) {
        String nameForDisplay = getNameForDisplay(context);
        int spaceIndex = nameForDisplay.indexOf(" ");
        String formatedName = spaceIndex != -1 ? nameForDisplay.substring(spaceIndex + 1, nameForDisplay.length()) + ", " + nameForDisplay.substring(0, spaceIndex) : nameForDisplay;
        return formatedName + " - " + getLastFour();
    }
}
