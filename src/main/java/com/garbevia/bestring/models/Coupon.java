/*
 * Holds a coupon's id, name, amount and location group, and carries them through a Parcel via
 * CREATOR. Parcel has no direct writer for BigDecimal, so the amount travels as a Serializable.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;

/**
 * A fixed-amount coupon of a location group that can be applied to an order.
 */
public class Coupon extends BaseModel implements Parcelable {

    private String name;

    /**
     * The amount taken off the order
     */
    private BigDecimal amount;

    /**
     * The ID of the location group this coupon belongs to
     */
    private long locationGroupId;

    public Coupon() {

    }

    /**
     * Creates a coupon from a parcel, reading the fields in the order writeToParcel writes them.
     */
    public Coupon(Parcel in) {
        setId(in.readLong());
        setName(in.readString());
        // The cast matches writeSerializable below. A null amount is written and read back as
        // null.
        setAmount((BigDecimal) in.readSerializable());
        setLocationGroupId(in.readLong());
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Fields are written in the order id, name, amount, group id, and the parcel constructor
        // reads them in that same order. A change to one side needs the same change on the other,
        // or later fields read the wrong bytes.
        parcel.writeLong(getId());
        parcel.writeString(getName());
        parcel.writeSerializable(getAmount());
        parcel.writeLong(getLocationGroupId());
    }

    /**
     * This public static CREATOR lets Android rebuild coupons, and arrays of them, from a Parcel.
     */
    public static final Parcelable.Creator<Coupon> CREATOR = new Parcelable.Creator<Coupon>() {

        @Override
        public Coupon createFromParcel(Parcel in) {
            return new Coupon(in);
        }

        @Override
        public Coupon[] newArray(int size) {
            return new Coupon[size];
        }
    };
}
