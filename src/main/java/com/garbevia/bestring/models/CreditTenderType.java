/*
 * Groups the three card entry routes, each with its own settings object, with one surcharge switch
 * and one rate that all three share.
 */
package com.garbevia.bestring.models;

/**
 * Credit card tender settings: keyed-in, swiped and chip payments, and the surcharge added to
 * card payments.
 */
public class CreditTenderType {
    private SignedTenderAttributes manual;
    private SignedTenderAttributes swipe;
    private CreditChipTenderAttributes chip;
    private boolean surchargeEnabled;
    /**
     * Stored as given with no range check. The rate is independent of surchargeEnabled, so it can
     * be kept while the switch is off.
     */
    private double surchargePercentage;

    public SignedTenderAttributes getManual() {
        return manual;
    }

    public void setManual(SignedTenderAttributes manual) {
        this.manual = manual;
    }

    public SignedTenderAttributes getSwipe() {
        return swipe;
    }

    public void setSwipe(SignedTenderAttributes swipe) {
        this.swipe = swipe;
    }

    public CreditChipTenderAttributes getChip() {
        return chip;
    }

    public void setChip(CreditChipTenderAttributes chip) {
        this.chip = chip;
    }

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
