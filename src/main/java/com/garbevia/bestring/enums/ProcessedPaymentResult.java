/*
 * Only these two names are matched, so renaming either one changes which strings parse.
 */
package com.garbevia.bestring.enums;

/**
 * Outcome of a payment as the order server reports it. With no SerializedName, Gson reads the
 * constant names; any other value reads as null.
 */
public enum ProcessedPaymentResult {
    APPROVED,
    DECLINED
}
