/*
 * Each rounding choice carries its coin value as an exact BigDecimal, so money math never passes
 * through binary floating point.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

/**
 * Smallest coin a cash total is rounded down to. NONE keeps whole cents, so its denomination is
 * one cent; no denomination is zero, because totals are divided by it.
 */
public enum CoinRoundingType {
    /**
     * Built from strings so each value keeps scale 2, for example "0.10" stays 0.10. A double 0.1
     * would carry binary error into the division.
     */
    @SerializedName("0") NONE(new BigDecimal("0.01")),
    @SerializedName("1") NICKEL(new BigDecimal("0.05")),
    @SerializedName("2") DIME(new BigDecimal("0.10")),
    @SerializedName("3") QUARTER(new BigDecimal("0.25")),
    @SerializedName("4") HALF_DOLLAR(new BigDecimal("0.50")),
    @SerializedName("5") DOLLAR(new BigDecimal("1.00"));

    private final BigDecimal denomination;

    CoinRoundingType(BigDecimal denomination) {
        this.denomination = denomination;
    }

    public BigDecimal getDenomination() {
        return denomination;
    }
}
