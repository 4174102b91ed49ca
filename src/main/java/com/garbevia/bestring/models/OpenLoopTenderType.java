/*
 * Adds a surcharge flag and percentage to the signed tender settings it inherits.
 */
package com.garbevia.bestring.models;

/**
 * Open loop (the card linked to a cashless tag) tender settings, with its own surcharge.
 */
public class OpenLoopTenderType extends SignedTenderAttributes {
    private boolean surchargeEnabled;
    /**
     * Has its own setter apart from the flag, so a percentage can stay set while surchargeEnabled
     * is false.
     */
    private double surchargePercentage;

    public boolean isSurchargeEnabled() {
        return surchargeEnabled;
    }

    public void setSurchargeEnabled(boolean surchargeEnabled) {
        this.surchargeEnabled = surchargeEnabled;
    }

    public double getSurchargePercentage() {
        return surchargePercentage;
    }

    public void setSurchargePercentage(double surchargePercentage) {
        this.surchargePercentage = surchargePercentage;
    }
}
