/*
 * Each placement carries a Gson code and a description suffix that begins with a space. For
 * example, "Sauce" followed by LEFT_HALF's text reads "Sauce on Left Half".
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Where a modifier applies. The text is the suffix of the modifier's description; the whole
 * product adds nothing.
 */
public enum ModifierPlacement {
    @SerializedName("0") WHOLE(""),
    @SerializedName("1") ON_SIDE(" on the Side"),
    @SerializedName("2") LEFT_HALF(" on Left Half"),
    @SerializedName("3") RIGHT_HALF(" on Right Half");

    private final String text;

    ModifierPlacement(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
