/*
 * Parses a raw magnetic-stripe swipe, validates it, and holds the card fields encrypted with a
 * Keyczar Crypter, plus the first six and last four digits, the card type and a validation status
 * in clear. The constructor does all the work: it loads the keys, wraps the raw data in CCData,
 * picks track 1 or 2 with getValidTrack, then runs the matching process method. That method checks
 * the number, expiry and service code, then encrypts. A failed check only sets status and returns,
 * leaving the encrypted fields null, so callers should read getStatus() before using the getters.
 */
package com.garbevia.bestring.utils;

import android.content.Context;
import android.util.Log;

import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.tools.model.CCData;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

public class EncryptedPaymentData {

    private static final String TAG = EncryptedPaymentData.class.getSimpleName();

    private enum Track {
        TRACK_1,
        TRACK_2
    }

    private String encryptedCardholderName;
    private String encryptedNumber;
    private String encryptedExpirationMonth;
    private String encryptedExpirationYear;
    private String encryptedTrack1;
    private String encryptedTrack2;
    private String encryptedTrack3;
    private String encryptedRawCardData;

    private String lastFour;
    private String firstSix;

    /**
     * Set by the first failing check, or by the service code check when every earlier step passed.
     * It is VALID only when that check passed; an encryption failure afterwards turns it into
     * INVALID_CARD.
     */
    private CreditCardValidationResult status;

    private CreditCardType cardType;

    /**
     * Loaded from the "keys" resource path through AndroidKeyczarReader. If loading fails, the
     * exception goes to Crashlytics and this field stays null.
     */
    private Crypter crypto;

    public EncryptedPaymentData(final Context context, String rawCardData) {

        try {
            crypto = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
        } catch (KeyczarException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        CCData card = new CCData(rawCardData);

        Track validTrack = getValidTrack(card);

        // Only one track is processed. getValidTrack prefers a well-formed track 1 and falls back
        // to track 2.
        if (validTrack != null && validTrack == Track.TRACK_1) {
            processTrack1(card);
        } else if (validTrack != null && validTrack == Track.TRACK_2) {
            processTrack2(card);
        }
    }

    public String getEncryptedCardHolderName() {
        return encryptedCardholderName;
    }

    public String getEncryptedNumber() {
        return encryptedNumber;
    }

    public String getEncryptedExpirationMonth() {
        return encryptedExpirationMonth;
    }

    public String getEncryptedExpirationYear() {
        return encryptedExpirationYear;
    }

    public String getEncryptedTrack1() {
        return encryptedTrack1;
    }

    public String getEncryptedTrack2() {
        return encryptedTrack2;
    }

    public String getEncryptedTrack3() {
        return encryptedTrack3;
    }

    public String getEncryptedRawCardData() {
        return encryptedRawCardData;
    }

    public CreditCardValidationResult getStatus() {
        return status;
    }

    public String getLastFour() {
        return lastFour;
    }

    public String getFirstSix() {
        return firstSix;
    }

    public CreditCardType getCardType() {
        return cardType;
    }

    // Track 1 layout: %B<number>^<name>^<YYMM><service code>...
    private void processTrack1(CCData card) {
        String track1 = card.getTrack1();

        // getValidTrack has already ensured exactly two carets. The number runs from just after
        // "%B" to the first caret with spaces removed; a "%%B" prefix also works because indexOf
        // finds the "%B" inside it.
        int firstHat = track1.indexOf("^");
        int secondHat = track1.indexOf("^", firstHat + 1);
        String number = track1.substring(track1.indexOf("%B") + 2, firstHat);
        number = number.replaceAll(" ", "");

        if (isValidNumber(number)) {

            String name = track1.substring(firstHat + 1, secondHat).trim();
            // A blank name field marks the card TEMPORAL_CARD and nothing is encrypted.
            if (name.isEmpty()) {
                status = CreditCardValidationResult.TEMPORAL_CARD;
                return;
            }

            String firstName = "";
            String lastName;

            // "DOE/JOHN" gives last name "DOE" and first name "JOHN". Without a slash, the last
            // space splits the name, so "JOHN DOE" gives the same result. A single word becomes
            // the last name, with an empty first name.
            int delimiterPosition = name.indexOf("/");

            if (delimiterPosition > -1) {
                firstName = name.substring(delimiterPosition + 1).trim();
                lastName = name.substring(0, delimiterPosition);
            } else {
                delimiterPosition = name.lastIndexOf(" ");
                if (delimiterPosition > -1) {
                    lastName = name.substring(delimiterPosition + 1).trim();
                    firstName = name.substring(0, delimiterPosition);
                } else {
                    lastName = name;
                }
            }

            // Extra slashes stay in the first name after the first split; "DOE/JOHN/MR" gives
            // first name "JOHN/MR", which becomes "JOHN MR" here.
            firstName = firstName.replace('/', ' ');

            // The four characters after the second caret are YYMM, and the next three are the
            // service code. For example, "2512" gives year "25" and month "12" in the fields
            // encrypted below.
            String expirationDate = track1.substring(secondHat + 1, secondHat + 5);

            CreditCardValidationResult expirationDateValid = CreditCardUtils.isExpirationDateValid(expirationDate);
            if (expirationDateValid != CreditCardValidationResult.VALID) {
                status = expirationDateValid;
                return;
            }

            String serviceCode = track1.substring(secondHat + 5, secondHat + 8);
            status = CreditCardUtils.validateServiceCode(serviceCode);

            if (status == CreditCardValidationResult.VALID) {
                try {
                    encryptedNumber = crypto.encrypt(number);

                    // isValidNumber guarantees at least 13 digits, so both substrings are in
                    // range. These two values are the only number parts kept unencrypted.
                    lastFour = number.substring(number.length() - 4, number.length());
                    firstSix = number.substring(0, 6);

                    encryptedCardholderName = crypto.encrypt(firstName + " " + lastName);
                    encryptedExpirationMonth = crypto.encrypt(expirationDate.substring(2, 4));
                    encryptedExpirationYear = crypto.encrypt(expirationDate.substring(0, 2));

                    encryptedTrack1 = crypto.encrypt(card.getTrack1());

                    if (card.getTrack2() != null && !card.getTrack2().trim().isEmpty()) {
                        encryptedTrack2 = crypto.encrypt(card.getTrack2());
                    } else {
                        encryptedTrack2 = null;
                    }

                    if (card.getTrack3() != null && !card.getTrack3().trim().isEmpty()) {
                        encryptedTrack3 = crypto.encrypt(card.getTrack3());
                    } else {
                        encryptedTrack3 = null;
                    }

                    // The raw data is the tracks joined in order, with a missing track 2 or 3
                    // adding nothing.
                    encryptedRawCardData = crypto.encrypt(card.getTrack1() + (card.getTrack2() != null ? card.getTrack2() : "") + (card.getTrack3() != null ? card.getTrack3() : ""));
                } catch (KeyczarException e) {
                    Log.e(TAG, "Error encrypting credit card data", e);
                    status = CreditCardValidationResult.INVALID_CARD;
                }
            }
        }
    }

    /**
     * Track 2 layout is ;<number>=<YYMM><service code>...? with the number between the leading
     * sentinel and '=', and the rest up to the first '?'. Track 2 has no name field, so the
     * cardholder name is encrypted as a single space, and track 1 and track 3 stay null.
     */
    private void processTrack2(CCData card) {
        String track2 = card.getTrack2();

        int delimiterPosition = track2.indexOf("=");
        int end = track2.indexOf("?");

        String number = track2.substring(1, delimiterPosition);
        String rest = track2.substring(delimiterPosition + 1, end);

        if (isValidNumber(number)) {

            String expirationDate = rest.substring(0, 4);

            CreditCardValidationResult expirationDateValid = CreditCardUtils.isExpirationDateValid(expirationDate);
            if (expirationDateValid != CreditCardValidationResult.VALID) {
                status = expirationDateValid;
                return;
            }

            String serviceCode = rest.substring(4, 7);
            status = CreditCardUtils.validateServiceCode(serviceCode);

            if (status == CreditCardValidationResult.VALID) {
                try {
                    encryptedNumber = crypto.encrypt(number);

                    lastFour = number.substring(number.length() - 4, number.length());
                    firstSix = number.substring(0, 6);

                    encryptedCardholderName = crypto.encrypt(" ");
                    encryptedExpirationMonth = crypto.encrypt(expirationDate.substring(2, 4));
                    encryptedExpirationYear = crypto.encrypt(expirationDate.substring(0, 2));

                    encryptedTrack2 = crypto.encrypt(card.getTrack2());

                    encryptedRawCardData = crypto.encrypt(card.getTrack2());
                } catch (KeyczarException e) {
                    Log.e(TAG, "Error encrypting credit card data", e);
                    status = CreditCardValidationResult.INVALID_CARD;
                }
            }
        }
    }

    /**
     * Null tracks are treated as empty. A track 1 framed by '%' and '?' is chosen even over a
     * valid track 2, so a framed but malformed track 1 rejects the card without trying track 2. It
     * is INVALID_CARD unless it has exactly two carets, and NON_BANK_CARD unless it starts with %B
     * or %%B. If neither track is framed, the swipe is a BAD_SWIPE.
     */
    private Track getValidTrack(CCData card) {
        String track1 = card.getTrack1() == null ? "" : card.getTrack1();
        String track2 = card.getTrack2() == null ? "" : card.getTrack2();

        if (!track1.isEmpty() && track1.startsWith("%") && track1.endsWith("?")) {
            if (charCount('^', track1) != 2) {
                status = CreditCardValidationResult.INVALID_CARD;
                return null;
            }
            if (!track1.startsWith("%B") && !track1.startsWith("%%B")) {
                status = CreditCardValidationResult.NON_BANK_CARD;
                return null;
            }

            return Track.TRACK_1;
        } else if (!track2.isEmpty() && track2.startsWith(";") && track2.endsWith("?")) {
            return Track.TRACK_2;
        } else {
            status = CreditCardValidationResult.BAD_SWIPE;
            return null;
        }
    }

    private int charCount(char c, String haystack) {
        int count = 0;
        for (int i = 0; i < haystack.length(); i++) {
            if (haystack.charAt(i) == c)
                count++;
        }
        return count;
    }

    /**
     * Checks run in this order, each setting its own status on failure. First: digits only, more
     * than 12 digits, and passing Luhn. Then: a known card type, then a valid length for that
     * type, then not a test number. cardType is set as soon as it is found, even if a later check
     * fails.
     */
    private boolean isValidNumber(String number) {
        if(!number.matches("[0-9]+") || number.length() <= 12 || !CreditCardUtils.checkLuhn(number)){
            status = CreditCardValidationResult.INVALID_CARD;
            return false;
        }

        cardType = CreditCardUtils.getCreditCardType(number);

        if(cardType == CreditCardType.UNKNOWN){
            status = CreditCardValidationResult.UNKNOWN_TYPE;
            return false;
        }

        if (!CreditCardUtils.isLengthValid(number.length(), cardType)) {
            status = CreditCardValidationResult.INVALID_CARD;
            return false;
        }

        if(CreditCardUtils.isTestCreditCard(number)){
            status = CreditCardValidationResult.TEST_CARD;
            return false;
        }

        return true;
    }
}
