/*
 * Carries an EMV card payment between Android components through a Parcel. The superclass writes
 * the shared payment fields first and the EMV block is appended after them, so the Parcel
 * constructor has to read in that same order.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card payment by chip dip or contactless tap: the reader's encrypted online message travels in
 * emvData.
 */
public class OrderPaymentEMV extends OrderPayment {

    public static final Parcelable.Creator<OrderPaymentEMV> CREATOR = new Parcelable
            .Creator<OrderPaymentEMV>() {
        @Override
        public OrderPaymentEMV createFromParcel(Parcel in) {
            return new OrderPaymentEMV(in);
        }

        @Override
        public OrderPaymentEMV[] newArray(int size) {
            return new OrderPaymentEMV[size];
        }
    };
    private EMVData emvData;

    public OrderPaymentEMV() {
        super();
    }

    protected OrderPaymentEMV(Parcel in) {
        super(in);
        // This read must come after super(in) because a Parcel is read in sequence. A null emvData
        // written by writeParcelable comes back as null here.
        this.emvData = in.readParcelable(EMVData.class.getClassLoader());
    }

    public EMVData getEmvData() {
        return emvData;
    }

    public void setEmvData(EMVData emvData) {
        this.emvData = emvData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.emvData, flags);
    }
}
