/*
 * Declares the four printer choices; adding a model at the end keeps stored ordinals valid, while
 * inserting one in the middle shifts them.
 */
package com.garbevia.bestring.printutils;

/**
 * Printer models a receipt, kitchen or bar printer can be set to. The preferences keep the
 * ordinal, and ordinal 0 (NONE) means no printer is configured, so the order must not change.
 */
public enum PrinterModel {
    NONE,
    STAR,
    SIID,
    SIIE
}
