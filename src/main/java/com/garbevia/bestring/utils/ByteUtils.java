/*
 * Two standalone hex string helpers with no shared state.
 */
package com.garbevia.bestring.utils;

/**
 * Helpers for hex strings: byte order reversal of tag UIDs and bytes to hex for the EMV reader.
 */
public class ByteUtils {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Reverses the byte order of a hex string, two characters per byte: "04A1B2C3" gives
     * "C3B2A104". The case of the digits is kept.
     */
    public static String reverseByteString(String hex) {
        StringBuilder reversed = new StringBuilder(hex.length());
        // Walks back two characters at a time; with an odd length the first character is taken
        // alone, so "ABC" gives "BCA".
        for (int end = hex.length(); end > 0; end -= 2) {
            reversed.append(hex, Math.max(0, end - 2), end);
        }
        return reversed.toString();
    }

    /**
     * Upper-case hex of the first length bytes, two digits per byte: {0x8A, 0x02} gives "8A02".
     */
    public static String byteArrayToHexString(byte[] bytes, int length) {
        StringBuilder hex = new StringBuilder(length * 2);
        for (int i = 0; i < length; i++) {
            // Masking after the shift drops sign extension: byte 0x8A is -118, and (-118 >> 4) &
            // 0x0F is 8. A length of 0 gives an empty string.
            hex.append(HEX_DIGITS[(bytes[i] >> 4) & 0x0F]);
            hex.append(HEX_DIGITS[bytes[i] & 0x0F]);
        }
        return hex.toString();
    }
}
