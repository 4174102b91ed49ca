/*
 * Holds a card payment's details and moves them through a Parcel. The superclass writes its shared
 * fields, then creditCardInfo is appended as one JSON string, and the Parcel constructor reads
 * them back in that same order.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A card payment whose data was typed in or read by the magnetic head: the card details travel
 * Keyczar-encrypted in creditCardInfo.
 */
public class OrderPaymentMagTek extends OrderPayment {

    public static final Parcelable.Creator<OrderPaymentMagTek> CREATOR = new Parcelable
            .Creator<OrderPaymentMagTek>() {
        @Override
        public OrderPaymentMagTek createFromParcel(Parcel in) {
            return new OrderPaymentMagTek(in);
        }

        @Override
        public OrderPaymentMagTek[] newArray(int size) {
            return new OrderPaymentMagTek[size];
        }
    };
    private CreditCardInfo creditCardInfo;

    /**
     * creditCardInfo stays null until the caller sets it.
     */
    public OrderPaymentMagTek() {
        super();
    }

    /**
     * CreditCardInfo is not Parcelable, so it travels as its Gson JSON after the shared fields.
     */
    protected OrderPaymentMagTek(Parcel in) {
        super(in);
        this.creditCardInfo = new Gson().fromJson(in.readString(), CreditCardInfo.class);
    }

    public CreditCardInfo getCreditCardInfo() {
        return creditCardInfo;
    }

    public void setCreditCardInfo(CreditCardInfo creditCardInfo) {
        this.creditCardInfo = creditCardInfo;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A new Gson is built for each write. A null creditCardInfo becomes the text "null", which
        // fromJson turns back into null on the reading side.
        dest.writeString(new Gson().toJson(this.creditCardInfo));
    }
}
