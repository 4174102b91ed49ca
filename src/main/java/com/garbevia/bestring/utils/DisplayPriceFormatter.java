/*
 * Turns BigDecimal or double amounts into display text with a fixed US number pattern, putting in
 * front the symbol chosen by the menu currency. It also gives a plain two-decimal form for fields
 * whose text is parsed again.
 */
package com.garbevia.bestring.utils;

import com.garbevia.bestring.enums.MenuCurrency;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * Formats money for display, always with two decimals and a point, whatever the device language.
 */
public class DisplayPriceFormatter {

    /**
     * Currency symbol, thousands grouping and two decimals: 1234.5 in USD gives "$1,234.50", and
     * -5 gives "-$5.00". A null currency (no menu loaded) gives the number without a symbol.
     */
    public static String format(BigDecimal amount, MenuCurrency currency) {
        // US symbols fix "." as the decimal point and "," for grouping. A new DecimalFormat is
        // built on every call because DecimalFormat is not thread-safe.
        DecimalFormat decimalFormat = new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US));
        // HALF_UP rounds 2.345 to "2.35", where DecimalFormat's default HALF_EVEN would give
        // "2.34".
        decimalFormat.setRoundingMode(RoundingMode.HALF_UP);
        String symbol = getSymbol(currency);
        // The absolute value is formatted and the sign goes in front of the symbol, so the result
        // is "-$5.00" rather than "$-5.00".
        if (amount.signum() < 0) {
            return "-" + symbol + decimalFormat.format(amount.negate());
        }
        return symbol + decimalFormat.format(amount);
    }

    public static String format(double amount, MenuCurrency currency) {
        // BigDecimal.valueOf goes through Double.toString, so 0.1 stays 0.1 instead of its long
        // binary expansion.
        return format(BigDecimal.valueOf(amount), currency);
    }

    /**
     * Two decimals, no symbol and no grouping, so the text can be parsed back as a number (the tip
     * field does): 1234.5 gives "1234.50".
     */
    public static String formatNoCurrency(BigDecimal amount) {
        // toPlainString avoids exponent notation, so 1E+3 becomes "1000.00".
        return amount.setScale(2, RoundingMode.HALF_UP).toPlainString();
    }

    private static String getSymbol(MenuCurrency currency) {
        if (currency == null) {
            return "";
        }
        // CAD shares "$" with USD, and the default branch gives "$" to any other currency.
        switch (currency) {
            case EUR:
                return "\u20AC";
            case GBP:
                return "\u00A3";
            case USD:
            case CAD:
            default:
                return "$";
        }
    }
}
