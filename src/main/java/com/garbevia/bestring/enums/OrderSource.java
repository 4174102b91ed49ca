/*
 * Gson uses the constant names, so renaming a constant changes the value written.
 */
package com.garbevia.bestring.enums;

/**
 * Where an order was taken: at the register (NORMAL) or on the self-service kiosk (STANDALONE).
 * With no SerializedName, Gson writes the constant names.
 */
public enum OrderSource {
    NORMAL,
    STANDALONE
}
