/*
 * Cash tender settings on top of the shared tender attributes: calculator display type, a
 * fast-cash flag, coin rounding and a cash discount. Gson fills it from JSON by field name, except
 * for the two annotated fields. It holds no logic, and each setter only assigns.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.CashCalculatorDisplayType;
import com.garbevia.bestring.enums.CoinRoundingType;
import com.google.gson.annotations.SerializedName;

public class CashTenderType extends GenericTenderAttributes {
    private CashCalculatorDisplayType displayType;
    private boolean fastCashEnabled;

    /**
     * Gson reads this field from the JSON key "cashCoinRoundingEnabled". Renaming the field keeps
     * deserialization working, but changing the annotation does not.
     */
    @SerializedName("cashCoinRoundingEnabled")
    private boolean coinRoundingEnabled;

    /**
     * Read from the JSON key "cashCoinRoundingType". Gson leaves it null when the incoming value
     * matches no enum constant.
     */
    @SerializedName("cashCoinRoundingType")
    private CoinRoundingType coinRoundingType;

    private boolean cashDiscountEnabled;
    /**
     * Stored as given, with no range check here. It is independent of cashDiscountEnabled, so
     * callers must check that flag themselves.
     */
    private double cashDiscountPercentage;

    public boolean isFastCashEnabled() {
        return fastCashEnabled;
    }

    public void setFastCashEnabled(boolean fastCashEnabled) {
        this.fastCashEnabled = fastCashEnabled;
    }

    public CashCalculatorDisplayType getDisplayType() {
        return displayType;
    }

    public void setDisplayType(CashCalculatorDisplayType displayType) {
        this.displayType = displayType;
    }

    public boolean isCoinRoundingEnabled() {
        return coinRoundingEnabled;
    }

    public void setCoinRoundingEnabled(boolean coinRoundingEnabled) {
        this.coinRoundingEnabled = coinRoundingEnabled;
    }

    public CoinRoundingType getCoinRoundingType() {
        return coinRoundingType;
    }

    public void setCoinRoundingType(CoinRoundingType coinRoundingType) {
        this.coinRoundingType = coinRoundingType;
    }

    public boolean isCashDiscountEnabled() {
        return cashDiscountEnabled;
    }

    public void setCashDiscountEnabled(boolean cashDiscountEnabled) {
        this.cashDiscountEnabled = cashDiscountEnabled;
    }

    public double getCashDiscountPercentage() {
        return cashDiscountPercentage;
    }

    public void setCashDiscountPercentage(double cashDiscountPercentage) {
        this.cashDiscountPercentage = cashDiscountPercentage;
    }
}
