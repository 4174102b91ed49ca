/*
 * Gson maps each method to its quoted code, so SIGNATURE travels as "0" and NO_VALIDATION as "2".
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * How the cardholder is verified on a chip payment.
 */
public enum ChipCardValidationType {
    @SerializedName("0") SIGNATURE,
    @SerializedName("1") PIN,
    @SerializedName("2") NO_VALIDATION
}
