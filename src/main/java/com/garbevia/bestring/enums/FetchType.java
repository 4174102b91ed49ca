/*
 * Chooses how deep a load goes. No Gson codes are attached.
 */
package com.garbevia.bestring.enums;

/**
 * EAGER loads a model's children with it, LAZY reads its own row only.
 */
public enum FetchType {
    EAGER,
    LAZY
}
