/*
 * Gives each modifier action a fixed code for Gson and the word that starts its description. The
 * trailing space is already part of that word, so a trait name can be appended directly with no
 * separator.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * What a modifier does to its trait. The text is the prefix of the modifier's description, as in
 * "No " + "Sauce".
 */
public enum ModifierAction {
    @SerializedName("0") ADD("Add "),
    @SerializedName("1") NO("No "),
    @SerializedName("2") EXTRA("Extra "),
    @SerializedName("3") LIGHT("Light ");

    private final String text;

    ModifierAction(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
