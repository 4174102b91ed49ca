/*
 * BAR_AND_KITCHEN is its own constant, not a combination of KITCHEN and BAR, so it travels as "3".
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Which order printer a product goes to: none, the kitchen, the bar, or both. Gson maps the
 * quoted codes 0–3.
 */
public enum PrinterType {
    @SerializedName("0") NONE,
    @SerializedName("1") KITCHEN,
    @SerializedName("2") BAR,
    @SerializedName("3") BAR_AND_KITCHEN
}
