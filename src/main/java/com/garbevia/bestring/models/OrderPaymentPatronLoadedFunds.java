/*
 * Models a tag payment drawn from patron funds and moves it through a Parcel in two steps. The
 * superclass writes the shared fields, then the funds information is appended as Gson JSON, and
 * the Parcel constructor reads them back in that order. The tapped tag lives only in memory, so
 * code that needs it after a parcel round trip must set it again with setCashlessTag.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.models.cashless.CashlessTag;
import com.google.gson.Gson;

/**
 * A cashless-tag payment drawn from funds the patron loaded on the tag. patronLoadedFundsInformation
 * is created with the payment (callers only fill it in). cashlessTag is the tapped tag, kept for
 * the PIN check and the balance; it is transient, so it is neither sent to the server nor
 * parceled.
 */
public class OrderPaymentPatronLoadedFunds extends OrderPayment {

    public static final Parcelable.Creator<OrderPaymentPatronLoadedFunds> CREATOR = new Parcelable
            .Creator<OrderPaymentPatronLoadedFunds>() {
        @Override
        public OrderPaymentPatronLoadedFunds createFromParcel(Parcel in) {
            return new OrderPaymentPatronLoadedFunds(in);
        }

        @Override
        public OrderPaymentPatronLoadedFunds[] newArray(int size) {
            return new OrderPaymentPatronLoadedFunds[size];
        }
    };
    private PatronLoadedFundsInformation patronLoadedFundsInformation;
    private transient CashlessTag cashlessTag;

    public OrderPaymentPatronLoadedFunds() {
        super();
        // On this path the information object is never null. Only
        // setPatronLoadedFundsInformation(null), or a parcel holding the text "null", can make it
        // null.
        patronLoadedFundsInformation = new PatronLoadedFundsInformation();
    }

    /**
     * PatronLoadedFundsInformation is not Parcelable, so it travels as its Gson JSON after the
     * shared fields. cashlessTag comes back null.
     */
    protected OrderPaymentPatronLoadedFunds(Parcel in) {
        super(in);
        this.patronLoadedFundsInformation = new Gson().fromJson(in.readString(), PatronLoadedFundsInformation.class);
    }

    public PatronLoadedFundsInformation getPatronLoadedFundsInformation() {
        return patronLoadedFundsInformation;
    }

    public void setPatronLoadedFundsInformation(PatronLoadedFundsInformation patronLoadedFundsInformation) {
        this.patronLoadedFundsInformation = patronLoadedFundsInformation;
    }

    public CashlessTag getCashlessTag() {
        return cashlessTag;
    }

    public void setCashlessTag(CashlessTag cashlessTag) {
        this.cashlessTag = cashlessTag;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Only patronLoadedFundsInformation is appended after the shared fields. The pin string
        // travels inside that JSON exactly as it is held.
        dest.writeString(new Gson().toJson(this.patronLoadedFundsInformation));
    }
}
