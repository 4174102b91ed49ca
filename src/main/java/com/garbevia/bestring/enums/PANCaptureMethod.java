/*
 * CONTACTLESS_CHIP travels as "0" and CONTACTLESS_SWIPE as "1", whatever order the constants are
 * declared in.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * How the card number of a contactless EMV read was captured. Gson reads and writes each method
 * as the quoted code shown.
 */
public enum PANCaptureMethod {
    @SerializedName("0") CONTACTLESS_CHIP,
    @SerializedName("1") CONTACTLESS_SWIPE
}
