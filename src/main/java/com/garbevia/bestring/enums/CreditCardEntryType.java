/*
 * CREDIT_MANUAL travels as "0" and CREDIT_SWIPE_UNENCRYPTED_HEAD as "1". Gson uses the annotation
 * rather than the ordinal, so reordering the constants leaves those codes unchanged.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * How the card data of a CreditCardInfo was captured: typed in by hand, or swiped on the
 * unencrypted magnetic head. Gson reads and writes each type as the quoted code shown.
 */
public enum CreditCardEntryType {
    @SerializedName("0") CREDIT_MANUAL,
    @SerializedName("1") CREDIT_SWIPE_UNENCRYPTED_HEAD
}
