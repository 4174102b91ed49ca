// Stand-in for the BBPOS device SDK (com.bbpos.bbdevice, BBPOS Walker C2X reader): not the real
// SDK. No device is driven; the calls the app makes are recorded so a test can read them.
package com.bbpos.bbdevice;

import java.util.Hashtable;
import java.util.Locale;

/**
 * Stand-in for the BBPOS reader controller, reached through
 * {@code EmvSwipeReader.getEmvSwipeController()}. It keeps the last amount set, the last online
 * process result and the last final-confirm answer.
 */
public class BBDeviceController {

    public enum CheckCardMode {
        SWIPE,
        INSERT,
        TAP,
        SWIPE_OR_INSERT,
        SWIPE_OR_TAP,
        INSERT_OR_TAP,
        SWIPE_OR_INSERT_OR_TAP
    }

    public enum CheckCardResult {
        NONE,
        ICC,
        NOT_ICC,
        BAD_SWIPE,
        MSR,
        TAP_CARD_DETECTED
    }

    public enum TransactionType {
        /**
         * Only GOODS here, unlike the SDK's enum, which has further transaction types.
         */
        GOODS
    }

    public enum TransactionResult {
        APPROVED,
        TERMINATED,
        DECLINED,
        CANCEL
    }

    public enum Error {
        BLUETOOTH_PERMISSION_DENIED,
        CASHBACK_NOT_SUPPORTED,
        CHANNEL_BUFFER_FULL,
        CMD_NOT_AVAILABLE,
        COMM_LINK_UNINITIALIZED,
        DEVICE_BUSY,
        FAIL_TO_START_AUDIO,
        FAIL_TO_START_BT,
        FAIL_TO_START_SERIAL,
        HARDWARE_NOT_SUPPORTED,
        INPUT_INVALID,
        INPUT_INVALID_FORMAT,
        INPUT_OUT_OF_RANGE,
        INVALID_FUNCTION_IN_CURRENT_CONNECTION_MODE,
        COMM_ERROR,
        UNKNOWN,
        USB_DEVICE_NOT_FOUND,
        USB_DEVICE_PERMISSION_DENIED,
        USB_NOT_SUPPORTED,
        VOLUME_WARNING_NOT_ACCEPTED
    }

    public enum DisplayText {
        APPROVED,
        APPROVED_PLEASE_SIGN,
        CALL_YOUR_BANK,
        CARD_INSERTED,
        CARD_REMOVED,
        DECLINED,
        ENTER_AMOUNT,
        ENTER_PIN,
        INCORRECT_PIN,
        INSERT_CARD,
        NOT_ACCEPTED,
        PIN_OK,
        PLEASE_WAIT,
        REMOVE_CARD,
        USE_MAG_STRIPE,
        TRY_AGAIN,
        REFER_TO_YOUR_PAYMENT_DEVICE,
        TRANSACTION_TERMINATED,
        PROCESSING,
        LAST_PIN_TRY,
        SELECT_ACCOUNT,
        AUTHORISING,
        INSERT_OR_SWIPE_CARD,
        INSERT_SWIPE_OR_TRY_ANOTHER_CARD,
        MULTIPLE_CARDS_DETECTED,
        TIMEOUT,
        APPLICATION_EXPIRED,
        FINAL_CONFIRM,
        SHOW_THANK_YOU,
        NOT_ICC_CARD,
        PIN_TRY_LIMIT_EXCEEDED,
        PRESENT_CARD,
        PRESENT_CARD_AGAIN
    }

    public enum CurrencyCharacter {
        /**
         * Only DOLLAR here, unlike the SDK's enum, which holds many more currency characters.
         */
        DOLLAR
    }

    private String amount;
    private String onlineProcessResult;
    private Boolean finalConfirmResult;

    /**
     * Keeps the amount for the pending transaction. Always accepted by the stand-in.
     */
    public boolean setAmount(String amount, String cashbackAmount, String currencyCode,
                             TransactionType transactionType, CurrencyCharacter[] currencyCharacters) {
        this.amount = amount;
        return true;
    }

    public void cancelSetAmount() {
        amount = null;
    }

    /**
     * This stub only clears the kept amount, unlike the SDK, which stops card detection on the
     * reader.
     */
    public void cancelCheckCard() {
        amount = null;
    }

    /**
     * The result is only stored, so no transaction result ever follows, unlike the SDK, where the
     * reader acts on it and reports back through the listener.
     */
    public void sendOnlineProcessResult(String tlv) {
        onlineProcessResult = tlv;
    }

    /**
     * The answer is only stored and nothing is sent to a reader, unlike the SDK.
     */
    public void sendFinalConfirmResult(boolean isConfirmed) {
        finalConfirmResult = isConfirmed;
    }

    public String getAmount() {
        return amount;
    }

    public String getOnlineProcessResult() {
        return onlineProcessResult;
    }

    public Boolean getFinalConfirmResult() {
        return finalConfirmResult;
    }

    /**
     * Decodes a hex BER-TLV string. Every tag is stored under its lower-case hex tag (for example
     * "5f24", "82") with its value as upper-case hex; constructed tags are also opened and their
     * inner tags stored the same way. The reader's own tags are also stored under the names the
     * reader uses: C0 as "onlineMessageKsn", C2 as "encOnlineMessage" and C4 as "maskedPAN".
     * Decoding stops at the first incomplete element.
     */
    public static Hashtable<String, String> decodeTlv(String tlv) {
        Hashtable<String, String> result = new Hashtable<>();
        decode(tlv.trim().toUpperCase(Locale.US), result);
        return result;
    }

    private static void decode(String hex, Hashtable<String, String> result) {
        int i = 0;
        int end = hex.length() - hex.length() % 2;
        while (i + 4 <= end) {
            int tagStart = i;
            int first = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            if ((first & 0x1F) == 0x1F) {
                int next;
                do {
                    if (i + 2 > end) {
                        return;
                    }
                    next = Integer.parseInt(hex.substring(i, i + 2), 16);
                    i += 2;
                } while ((next & 0x80) != 0);
            }
            String tag = hex.substring(tagStart, i).toLowerCase(Locale.US);
            if (i + 2 > end) {
                return;
            }
            int length = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            if ((length & 0x80) != 0) {
                int count = length & 0x7F;
                if (i + count * 2 > end) {
                    return;
                }
                length = count == 0 ? 0 : Integer.parseInt(hex.substring(i, i + count * 2), 16);
                i += count * 2;
            }
            if (i + length * 2 > end) {
                return;
            }
            String value = hex.substring(i, i + length * 2);
            i += length * 2;
            result.put(tag, value);
            if ("c0".equals(tag)) {
                result.put("onlineMessageKsn", value);
            } else if ("c2".equals(tag)) {
                result.put("encOnlineMessage", value);
            } else if ("c4".equals(tag)) {
                result.put("maskedPAN", value);
            }
            if ((first & 0x20) != 0) {
                decode(value, result);
            }
        }
    }
}
