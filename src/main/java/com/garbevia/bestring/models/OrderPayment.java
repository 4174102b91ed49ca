/*
 * Records one payment against an order, with the amount, tender type, tip, change due, surcharge
 * and coin-rounding values. Order keeps these in its payments list and subtracts each amount when
 * it works out the remaining balance. It crosses Android component boundaries as a Parcelable, and
 * writeToParcel and the Parcel constructor must keep the same field order because the Parcel is
 * read back by position.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.CoinRoundingType;
import com.garbevia.bestring.enums.TenderType;
import com.google.gson.annotations.SerializedName;

import java.math.BigDecimal;

public class OrderPayment implements Parcelable {

    /**
     * Android looks up this CREATOR to rebuild payments, including those in Order's payment list.
     */
    public static final Parcelable.Creator<OrderPayment> CREATOR = new Parcelable
            .Creator<OrderPayment>() {
        @Override
        public OrderPayment createFromParcel(Parcel in) {
            return new OrderPayment(in);
        }

        @Override
        public OrderPayment[] newArray(int size) {
            return new OrderPayment[size];
        }
    };
    protected BigDecimal amount;
    protected TenderType type;
    protected String email;
    protected BigDecimal tip;
    private String signature;
    private BigDecimal changeDue;
    private BigDecimal amountBeforeTip;
    private Order.SendType sendType;
    private String orderPaymentTabletGeneratedId;
    private double surchargePercentage;
    private BigDecimal surchargeAmount;
    private BigDecimal coinRoundedAmountLoss;

    /**
     * Gson reads and writes this field under the JSON key cashCoinRoundingType rather than the
     * field name.
     */
    @SerializedName("cashCoinRoundingType")
    private CoinRoundingType coinRoundingType;

    /**
     * Money fields start at zero and rounding at NONE, so a new payment subtracts nothing from
     * Order's balance and getTotalBeforeSurcharge can add without null; type, email, sendType and
     * signature stay null.
     */
    public OrderPayment() {
        amount = BigDecimal.ZERO;
        changeDue = BigDecimal.ZERO;
        tip = BigDecimal.ZERO;
        amountBeforeTip = BigDecimal.ZERO;
        surchargeAmount = BigDecimal.ZERO;
        coinRoundedAmountLoss = BigDecimal.ZERO;
        coinRoundingType = CoinRoundingType.NONE;
    }

    /**
     * Reads values in the same order writeToParcel wrote them; signature is not written to the
     * parcel, so it stays null after unparceling.
     */
    protected OrderPayment(Parcel in) {
        this.amount = (BigDecimal) in.readSerializable();
        this.changeDue = (BigDecimal) in.readSerializable();
        this.type = (TenderType) in.readSerializable();
        this.email = in.readString();
        this.tip = (BigDecimal) in.readSerializable();
        this.amountBeforeTip = (BigDecimal) in.readSerializable();
        this.sendType = (Order.SendType) in.readSerializable();
        this.orderPaymentTabletGeneratedId = in.readString();
        this.surchargePercentage = in.readDouble();
        this.surchargeAmount = (BigDecimal) in.readSerializable();
        this.coinRoundedAmountLoss = (BigDecimal) in.readSerializable();
        this.coinRoundingType = (CoinRoundingType) in.readSerializable();
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getChangeDue() {
        return changeDue;
    }

    public void setChangeDue(BigDecimal changeDue) {
        this.changeDue = changeDue;
    }

    public TenderType getType() {
        return type;
    }

    public void setType(TenderType type) {
        this.type = type;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public BigDecimal getTip() {
        return tip;
    }

    public void setTip(BigDecimal tip) {
        this.tip = tip;
    }

    public BigDecimal getAmountBeforeTip() {
        return amountBeforeTip;
    }

    public void setAmountBeforeTip(BigDecimal amountBeforeTip) {
        this.amountBeforeTip = amountBeforeTip;
    }

    /**
     * Adds the tip to the pre-tip amount and rounds half-up to cents: 12.345 plus 2.00 is 14.345,
     * returned as 14.35. Both fields must be non-null.
     */
    public BigDecimal getTotalBeforeSurcharge() {
        return this.amountBeforeTip.add(this.tip).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

    public Order.SendType getSendType() {
        return sendType;
    }

    public void setSendType(Order.SendType sendType) {
        this.sendType = sendType;
    }

    public String getOrderPaymentTabletGeneratedId() {
        return orderPaymentTabletGeneratedId;
    }

    public void setOrderPaymentTabletGeneratedId(String orderPaymentTabletGeneratedId) {
        this.orderPaymentTabletGeneratedId = orderPaymentTabletGeneratedId;
    }

    public double getSurchargePercentage() {
        return surchargePercentage;
    }

    public void setSurchargePercentage(double surchargePercentage) {
        this.surchargePercentage = surchargePercentage;
    }

    public BigDecimal getSurchargeAmount() {
        return surchargeAmount;
    }

    public void setSurchargeAmount(BigDecimal surchargeAmount) {
        this.surchargeAmount = surchargeAmount;
    }

    public BigDecimal getCoinRoundedAmountLoss() {
        return coinRoundedAmountLoss;
    }

    public void setCoinRoundedAmountLoss(BigDecimal coinRoundedAmountLoss) {
        this.coinRoundedAmountLoss = coinRoundedAmountLoss;
    }

    public CoinRoundingType getCoinRoundingType() {
        return coinRoundingType;
    }

    public void setCoinRoundingType(CoinRoundingType coinRoundingType) {
        this.coinRoundingType = coinRoundingType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Each write matches a read in the Parcel constructor by position, so moving one line here
     * without moving its partner misreads every later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this.amount);
        dest.writeSerializable(this.changeDue);
        dest.writeSerializable(this.type);
        dest.writeString(this.email);
        dest.writeSerializable(this.tip);
        dest.writeSerializable(this.amountBeforeTip);
        dest.writeSerializable(this.sendType);
        dest.writeString(this.orderPaymentTabletGeneratedId);
        dest.writeDouble(this.surchargePercentage);
        dest.writeSerializable(this.surchargeAmount);
        dest.writeSerializable(this.coinRoundedAmountLoss);
        dest.writeSerializable(this.coinRoundingType);
    }
}
