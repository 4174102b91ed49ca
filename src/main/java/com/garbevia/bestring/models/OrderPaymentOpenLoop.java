/*
 * Models an open-loop payment whose details object exists from construction. Those details are
 * parceled as JSON after the shared payment fields, so writeToParcel and the Parcel constructor
 * must keep that order.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A cashless-tag payment charged to the patron's stored card (open loop). openLoopInformation is
 * created with the payment, so its setters can be called at once.
 */
public class OrderPaymentOpenLoop extends OrderPayment {

    public static final Parcelable.Creator<OrderPaymentOpenLoop> CREATOR = new Parcelable
            .Creator<OrderPaymentOpenLoop>() {
        @Override
        public OrderPaymentOpenLoop createFromParcel(Parcel in) {
            return new OrderPaymentOpenLoop(in);
        }

        @Override
        public OrderPaymentOpenLoop[] newArray(int size) {
            return new OrderPaymentOpenLoop[size];
        }
    };
    private OpenLoopInformation openLoopInformation;

    public OrderPaymentOpenLoop() {
        super();
        // The Parcel constructor does not run this line, so there the object comes from the
        // decoded JSON instead. setOpenLoopInformation can still replace it with null.
        openLoopInformation = new OpenLoopInformation();
    }

    /**
     * OpenLoopInformation is not Parcelable, so it travels as its Gson JSON after the shared
     * fields.
     */
    protected OrderPaymentOpenLoop(Parcel in) {
        super(in);
        this.openLoopInformation = new Gson().fromJson(in.readString(), OpenLoopInformation.class);
    }

    public OpenLoopInformation getOpenLoopInformation() {
        return openLoopInformation;
    }

    public void setOpenLoopInformation(OpenLoopInformation openLoopInformation) {
        this.openLoopInformation = openLoopInformation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The whole object is encoded with Gson's default rules, so any transient or static fields
        // it has are not carried across.
        dest.writeString(new Gson().toJson(this.openLoopInformation));
    }
}
