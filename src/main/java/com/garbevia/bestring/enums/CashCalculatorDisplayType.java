/*
 * Gson reads and writes each display type as its quoted code, not as the constant name.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Which cash calculator the cart opens: an amount entry field or tender buttons.
 */
public enum CashCalculatorDisplayType {
    @SerializedName("0") INPUT,
    @SerializedName("1") BUTTONS
}
