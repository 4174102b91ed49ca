/*
 * Models a tag payment drawn from sponsor funds and moves it through a Parcel. The shared payment
 * fields go first through the superclass, then the sponsor information follows as one Gson JSON
 * string, and the Parcel constructor reads them back in the same order.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

/**
 * A cashless-tag payment drawn from funds a sponsor loaded on the tag. The caller sets
 * sponsorLoadedFundsInformation; it is null on a new payment.
 */
public class OrderPaymentSponsorLoadedFunds extends OrderPayment {

    public static final Parcelable.Creator<OrderPaymentSponsorLoadedFunds> CREATOR = new Parcelable
            .Creator<OrderPaymentSponsorLoadedFunds>() {
        @Override
        public OrderPaymentSponsorLoadedFunds createFromParcel(Parcel in) {
            return new OrderPaymentSponsorLoadedFunds(in);
        }

        @Override
        public OrderPaymentSponsorLoadedFunds[] newArray(int size) {
            return new OrderPaymentSponsorLoadedFunds[size];
        }
    };
    private SponsorLoadedFundsInformation sponsorLoadedFundsInformation;

    public OrderPaymentSponsorLoadedFunds() {
        super();
    }

    /**
     * SponsorLoadedFundsInformation is not Parcelable, so it travels as its Gson JSON after the
     * shared fields.
     */
    protected OrderPaymentSponsorLoadedFunds(Parcel in) {
        super(in);
        // If the payment was parceled before the caller set the information, the stored text is
        // "null", and this assignment leaves the field null again.
        this.sponsorLoadedFundsInformation = new Gson().fromJson(in.readString(), SponsorLoadedFundsInformation.class);
    }

    public SponsorLoadedFundsInformation getSponsorLoadedFundsInformation() {
        return sponsorLoadedFundsInformation;
    }

    public void setSponsorLoadedFundsInformation(SponsorLoadedFundsInformation sponsorLoadedFundsInformation) {
        this.sponsorLoadedFundsInformation = sponsorLoadedFundsInformation;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A string is written even when the information is null, so the reader always finds
        // exactly one string after the shared fields.
        dest.writeString(new Gson().toJson(this.sponsorLoadedFundsInformation));
    }
}
