/*
 * Extends OrderPayment with one Parcelable field, which is parcelled after the parent's fields.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A card payment swiped on the BBPOS reader: the reader's encrypted swipe data travels in
 * emvSwipeData.
 */
public class OrderPaymentAnywhereCommerce extends OrderPayment {

    /**
     * A CREATOR of its own, so unparcelling a value written by this class builds this subclass
     * rather than the parent.
     */
    public static final Parcelable.Creator<OrderPaymentAnywhereCommerce> CREATOR = new Parcelable
            .Creator<OrderPaymentAnywhereCommerce>() {
        @Override
        public OrderPaymentAnywhereCommerce createFromParcel(Parcel in) {
            return new OrderPaymentAnywhereCommerce(in);
        }

        @Override
        public OrderPaymentAnywhereCommerce[] newArray(int size) {
            return new OrderPaymentAnywhereCommerce[size];
        }
    };
    private EmvSwipeData emvSwipeData;

    public OrderPaymentAnywhereCommerce() {
        super();
    }

    protected OrderPaymentAnywhereCommerce(Parcel in) {
        // Parent fields come first, matching writeToParcel, where super writes before
        // emvSwipeData; changing either order misreads the Parcel.
        super(in);
        // Passing the class loader of EmvSwipeData lets the Parcel find that class when rebuilding
        // the value.
        this.emvSwipeData = in.readParcelable(EmvSwipeData.class.getClassLoader());
    }

    public EmvSwipeData getEmvSwipeData() {
        return emvSwipeData;
    }

    public void setEmvSwipeData(EmvSwipeData emvSwipeData) {
        this.emvSwipeData = emvSwipeData;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.emvSwipeData, flags);
    }
}
