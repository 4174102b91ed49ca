/*
 * Stateless card helpers used around payments. Swipe validation chains brand detection, length,
 * cardholder name, expiry and service code checks, and returns the first failing
 * CreditCardValidationResult. The three findCreditCard overloads build an example CreditCard from
 * each reader's data, decrypting the expiry with the bundled Keyczar keys where the data is
 * encrypted, and ask CreditCardDao for a match. calculateSurcharge sets each payment's surcharge,
 * and adjustSurchargeTotal then folds the payments into the order totals, so it runs after the
 * payments' surcharges are set.
 */
package com.garbevia.bestring.utils;

import android.content.Context;
import android.util.Log;

import com.garbevia.bestring.daos.CreditCardDao;
import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.CreditCardValidationResult;
import com.garbevia.bestring.models.CreditCard;
import com.garbevia.bestring.models.CreditCardInfo;
import com.garbevia.bestring.models.EmvSwipeData;
import com.garbevia.bestring.models.Order;
import com.garbevia.bestring.models.OrderPayment;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.keyczar.Crypter;
import org.keyczar.exceptions.KeyczarException;

/**
 * Card checks (type by number prefix, Luhn, length, expiry, service code, known test numbers),
 * masking, the local card list lookup and the card surcharge.
 */
public class CreditCardUtils {

    private static final String TAG = CreditCardUtils.class.getSimpleName();

    /**
     * Published test numbers of the card brands. A swipe of one of them is refused as TEST_CARD.
     */
    private static final List<String> TEST_CARD_NUMBERS = Arrays.asList(
            "4111111111111111",
            "4012888888881881",
            "4222222222222",
            "4242424242424242",
            "5555555555554444",
            "5105105105105100",
            "2223003122003222",
            "378282246310005",
            "371449635398431",
            "378734493671000",
            "6011111111111117",
            "6011000990139424");

    /**
     * Looks the card up in the local card list of the location group by first six, last four and
     * expiry. The expiry of a CreditCardInfo is Keyczar ciphertext and is decrypted first; if that
     * fails the card is looked up without it. Null when the card is not in the list.
     */
    public static CreditCard findCreditCard(Context context, long locationGroupId, CreditCardInfo creditCardInfo) {
        CreditCard example = new CreditCard();
        example.setLocationGroupId(locationGroupId);
        example.setFirstSix(creditCardInfo.getFirstSix());
        example.setLastFour(creditCardInfo.getLastFour());
        try {
            // A Crypter is built for each lookup, so the key set is read from the "keys" assets
            // folder every time.
            Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
            // The month is decrypted before the year. If the month fails, neither is set; if only
            // the year fails, the month stays set.
            example.setExpiryMonth(crypter.decrypt(creditCardInfo.getEncryptedExpirationMonth()));
            example.setExpiryYear(crypter.decrypt(creditCardInfo.getEncryptedExpirationYear()));
        } catch (KeyczarException e) {
            Log.e(TAG, "Unable to decrypt expiry date", e);
        }
        return new CreditCardDao(context).findOneByExample(example);
    }

    /**
     * Same lookup for a magnetic-head swipe.
     */
    public static CreditCard findCreditCard(Context context, long locationGroupId, EncryptedPaymentData paymentData) {
        CreditCard example = new CreditCard();
        example.setLocationGroupId(locationGroupId);
        example.setFirstSix(paymentData.getFirstSix());
        example.setLastFour(paymentData.getLastFour());
        try {
            // Same decryption and partial-failure behaviour as the CreditCardInfo overload.
            Crypter crypter = new Crypter(new AndroidKeyczarReader(context.getResources(), "keys"));
            example.setExpiryMonth(crypter.decrypt(paymentData.getEncryptedExpirationMonth()));
            example.setExpiryYear(crypter.decrypt(paymentData.getEncryptedExpirationYear()));
        } catch (KeyczarException e) {
            Log.e(TAG, "Unable to decrypt expiry date", e);
        }
        return new CreditCardDao(context).findOneByExample(example);
    }

    /**
     * Same lookup for a BBPOS swipe; the first six and last four come from the masked PAN, which
     * keeps them in clear, and the expiry (YYMM) is in clear too.
     */
    public static CreditCard findCreditCard(Context context, long locationGroupId, EmvSwipeData swipeData) {
        String maskedPAN = swipeData.getMaskedPAN();
        CreditCard example = new CreditCard();
        example.setLocationGroupId(locationGroupId);
        // Needs a PAN of at least six characters. validateWalkerC2XData rejects anything shorter
        // than 10, so running it first keeps both substrings in range and apart.
        example.setFirstSix(maskedPAN.substring(0, 6));
        example.setLastFour(maskedPAN.substring(maskedPAN.length() - 4));
        example.setExpiryMonth(swipeData.getExpiryMonth());
        example.setExpiryYear(swipeData.getExpiryYear());
        return new CreditCardDao(context).findOneByExample(example);
    }

    /**
     * Sets the payment's surcharge from its total before surcharge (amount before tip plus tip,
     * in cents) and its percentage, rounded half up to cents, and makes the amount that total plus
     * the surcharge. Example: 23.00 at 3.5% gives 0.81 and an amount of 23.81. Calling it again
     * gives the same result.
     */
    public static void calculateSurcharge(OrderPayment payment) {
        BigDecimal totalBeforeSurcharge = payment.getTotalBeforeSurcharge();
        // The scale follows the operands: 23.00 × 3.5 is 80.500 at scale 3, dividing by one
        // hundred keeps scale 3 and gives 0.805, and setScale rounds half up to 0.81.
        BigDecimal surchargeAmount = totalBeforeSurcharge
                .multiply(BigDecimal.valueOf(payment.getSurchargePercentage()))
                .divide(Constants.BIG_DECIMAL_HUNDRED, BigDecimal.ROUND_HALF_UP)
                .setScale(2, BigDecimal.ROUND_HALF_UP);
        payment.setSurchargeAmount(surchargeAmount);
        // Built from the total before surcharge and never from the current amount, which is why a
        // second call does not add the surcharge twice.
        payment.setAmount(totalBeforeSurcharge.add(surchargeAmount));
    }

    /**
     * Makes the order's surcharge total the sum of its payments' surcharges and moves the grand
     * total by the change, so the grand total includes every surcharge once even if this runs
     * twice on the same order.
     */
    public static void adjustSurchargeTotal(Order order) {
        BigDecimal surchargeTotal = BigDecimal.ZERO;
        for (OrderPayment payment : order.getPayments()) {
            // Sums every payment's surcharge; with no payments the total is zero.
            surchargeTotal = surchargeTotal.add(payment.getSurchargeAmount());
        }
        // Must run before setSurchargeTotal because it removes the old surcharge total. A grand
        // total of 100.81 with an old surcharge of 0.81 and payments summing to 1.20 gives 100.81
        // - 0.81 + 1.20 = 101.20.
        order.setGrandTotal(order.getGrandTotal().subtract(order.getSurchargeTotal()).add(surchargeTotal));
        order.setSurchargeTotal(surchargeTotal);
    }

    /**
     * Card brand from the leading digits (IIN ranges), so a masked PAN or the first six digits are
     * enough: 4 Visa; 51–55 and 2221–2720 Mastercard; 34, 37 American Express; 6011, 622126–622925,
     * 644–649 and 65 Discover. Anything else, or null, is UNKNOWN.
     */
    public static CreditCardType getCreditCardType(String number) {
        if (number == null) {
            return CreditCardType.UNKNOWN;
        }
        // getPrefix gives -1 when the number is too short or that span is not all digits, and -1
        // falls outside every range below. A masked PAN such as 411111******1111 is therefore
        // still matched by its leading digits.
        int prefix2 = getPrefix(number, 2);
        int prefix3 = getPrefix(number, 3);
        int prefix4 = getPrefix(number, 4);
        int prefix6 = getPrefix(number, 6);
        // Visa is recognised by its first character alone, before any range check.
        if (number.startsWith("4")) {
            return CreditCardType.VISA;
        } else if ((prefix2 >= 51 && prefix2 <= 55) || (prefix4 >= 2221 && prefix4 <= 2720)) {
            return CreditCardType.MASTER_CARD;
        } else if (prefix2 == 34 || prefix2 == 37) {
            return CreditCardType.AMERICAN_EXPRESS;
        } else if (prefix4 == 6011 || prefix2 == 65 || (prefix3 >= 644 && prefix3 <= 649)
                || (prefix6 >= 622126 && prefix6 <= 622925)) {
            return CreditCardType.DISCOVER;
        }
        return CreditCardType.UNKNOWN;
    }

    /**
     * Every character but the last four becomes '*': "4111111111111111" gives
     * "************1111".
     */
    public static String maskCreditCardNumber(String number) {
        // Numbers of four characters or fewer are returned unchanged, because visibleFrom is then
        // 0.
        int visibleFrom = Math.max(0, number.length() - 4);
        StringBuilder masked = new StringBuilder(number.length());
        for (int i = 0; i < visibleFrom; i++) {
            masked.append('*');
        }
        masked.append(number.substring(visibleFrom));
        return masked.toString();
    }

    /**
     * Checks a BBPOS swipe: masked PAN present with a known brand and a valid length, a cardholder
     * name field (none means a temporary card; a blank one is left to the caller, which asks for a
     * tab name), an expiry date that has not passed, and, when the reader
     * gives one, an accepted service code.
     */
    public static CreditCardValidationResult validateWalkerC2XData(EmvSwipeData swipeData) {
        String maskedPAN = swipeData.getMaskedPAN();
        // Below 10 characters there is no room for a separate first six and last four, so the
        // input counts as a bad swipe.
        if (maskedPAN == null || maskedPAN.length() < 10) {
            return CreditCardValidationResult.BAD_SWIPE;
        }
        // The checks run in a fixed order and the first failure is returned, so a card with an
        // unknown brand is never tested for expiry.
        CreditCardType type = getCreditCardType(maskedPAN);
        if (type == CreditCardType.UNKNOWN) {
            return CreditCardValidationResult.UNKNOWN_TYPE;
        }
        if (!isLengthValid(maskedPAN.length(), type)) {
            return CreditCardValidationResult.INVALID_CARD;
        }
        // Only null means a temporary card; an empty name passes on to the expiry check.
        if (swipeData.getCardholderName() == null) {
            return CreditCardValidationResult.TEMPORAL_CARD;
        }
        CreditCardValidationResult expirationResult = isExpirationDateValid(swipeData.getExpiryDate());
        if (expirationResult != CreditCardValidationResult.VALID) {
            return expirationResult;
        }
        // The service code is optional; when present, its result, VALID or a specific refusal, is
        // the final answer.
        if (swipeData.getServiceCode() != null) {
            return validateServiceCode(swipeData.getServiceCode());
        }
        return CreditCardValidationResult.VALID;
    }

    /**
     * Expiry as YYMM. Not four digits or a month outside 01–12 is MALFORMED_EXPIRATION_DATE; a
     * month before the current one is EXPIRED (a card is good to the end of its month).
     */
    public static CreditCardValidationResult isExpirationDateValid(String expirationDate) {
        // matches needs the whole string to be exactly four digits, so "123" and "12345" are both
        // malformed.
        if (expirationDate == null || !expirationDate.matches("[0-9]{4}")) {
            return CreditCardValidationResult.MALFORMED_EXPIRATION_DATE;
        }
        int month = Integer.parseInt(expirationDate.substring(2, 4));
        if (month < 1 || month > 12) {
            return CreditCardValidationResult.MALFORMED_EXPIRATION_DATE;
        }
        Calendar now = Calendar.getInstance();
        // Builds the current month as YYMM. Calendar.MONTH counts from 0, hence the + 1, so the
        // seventh month gives MM = 7. Comparing YYMM as integers follows calendar order within one
        // century, and a card whose YYMM equals the current value is still valid.
        int currentYearMonth = (now.get(Calendar.YEAR) % 100) * 100 + now.get(Calendar.MONTH) + 1;
        if (Integer.parseInt(expirationDate) < currentYearMonth) {
            return CreditCardValidationResult.EXPIRED;
        }
        return CreditCardValidationResult.VALID;
    }

    /**
     * Three-digit service code of the magnetic stripe (ISO/IEC 7813). First digit: 1, 2, 5, 6 are
     * bank cards, 7 a private (closed-loop) card, 9 a test card, others malformed. Third digit: 3
     * ATM only, 4 cash only, 0 and 5 need a PIN, 8 and 9 malformed; 1, 2, 6, 7 are accepted.
     */
    public static CreditCardValidationResult validateServiceCode(String serviceCode) {
        if (serviceCode == null || !serviceCode.matches("[0-9]{3}")) {
            return CreditCardValidationResult.MALFORMED_SERVICE_CODE;
        }
        // The first digit is judged before the third, so "903" is TEST_CARD and not ATM_CARD; the
        // second digit is never examined.
        switch (serviceCode.charAt(0)) {
            case '1':
            case '2':
            case '5':
            case '6':
                break;
            case '7':
                return CreditCardValidationResult.CLOSED_LOOP;
            case '9':
                return CreditCardValidationResult.TEST_CARD;
            default:
                return CreditCardValidationResult.MALFORMED_SERVICE_CODE;
        }
        // For example, "201" is VALID, "120" is PIN_REQUIRED and "104" is CASH_ONLY_CARD.
        switch (serviceCode.charAt(2)) {
            case '3':
                return CreditCardValidationResult.ATM_CARD;
            case '4':
                return CreditCardValidationResult.CASH_ONLY_CARD;
            case '0':
            case '5':
                return CreditCardValidationResult.PIN_REQUIRED;
            case '8':
            case '9':
                return CreditCardValidationResult.MALFORMED_SERVICE_CODE;
            default:
                return CreditCardValidationResult.VALID;
        }
    }

    /**
     * Luhn (mod 10) check of a string of digits.
     */
    public static boolean checkLuhn(String number) {
        int sum = 0;
        boolean doubleDigit = false;
        // Doubles every second digit from the right, starting with the second-to-last; subtracting
        // 9 from a doubled digit above 9 adds its two digits. For "79927398713" the undoubled
        // digits sum to 42 and the doubled ones to 28, a total of 70, so it passes.
        for (int i = number.length() - 1; i >= 0; i--) {
            // Characters are taken as digits without a check, and the empty string sums to 0 and
            // returns true.
            int digit = number.charAt(i) - '0';
            if (doubleDigit) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
            doubleDigit = !doubleDigit;
        }
        return sum % 10 == 0;
    }

    /**
     * Number lengths per brand: Visa 13, 16 or 19; Mastercard and PayPal 16; American Express 15;
     * Discover 16 to 19. UNKNOWN has no valid length.
     */
    public static boolean isLengthValid(int length, CreditCardType type) {
        // Any type not listed here, UNKNOWN included, falls through to false.
        switch (type) {
            case VISA:
                return length == 13 || length == 16 || length == 19;
            case MASTER_CARD:
            case PAYPAL:
                return length == 16;
            case AMERICAN_EXPRESS:
                return length == 15;
            case DISCOVER:
                return length >= 16 && length <= 19;
            default:
                return false;
        }
    }

    /**
     * Exact match against the full numbers in TEST_CARD_NUMBERS, so a masked or spaced number
     * never matches.
     */
    public static boolean isTestCreditCard(String number) {
        return TEST_CARD_NUMBERS.contains(number);
    }

    /**
     * The first length characters as a number, or -1 when they are not all digits.
     */
    private static int getPrefix(String number, int length) {
        // The whole span must be digits. For "411111******1111", getPrefix with 6 is 411111 and
        // with 4 is 4111, and with a length of 20 it is -1. Callers pass lengths up to 6, so
        // parseInt cannot overflow.
        if (number.length() < length || !number.substring(0, length).matches("[0-9]+")) {
            return -1;
        }
        return Integer.parseInt(number.substring(0, length));
    }
}
