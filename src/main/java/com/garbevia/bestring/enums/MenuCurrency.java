/*
 * Code and ordinal match for every constant: USD is "0" in JSON and 0 in the table, and GBP is "3"
 * and 3.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Currency a menu's prices are shown in. Constants are named by their ISO 4217 code; Gson maps
 * them to the quoted codes 0–3, and the MENU table stores the ordinal.
 */
public enum MenuCurrency {
    @SerializedName("0") USD,
    @SerializedName("1") CAD,
    @SerializedName("2") EUR,
    @SerializedName("3") GBP
}
