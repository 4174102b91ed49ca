/*
 * Carries the card data of one chip or contactless read between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor must keep the same field order, because a
 * Parcel holds values without names. CREATOR is how Android rebuilds the object on the receiving
 * side. The public empty constructor and the setters fill the data after a read.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.enums.PANCaptureMethod;

/**
 * Card data of a chip or contactless read: the encrypted online message (Base64) and its KSN for
 * the server, plus the masked PAN, card type and expiry kept for receipts and the decline list.
 * panCaptureMethod is set only for contactless reads.
 */
public class EMVData implements Parcelable {

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Parcelable.Creator<EMVData> CREATOR = new Parcelable.Creator<EMVData>() {
        @Override
        public EMVData createFromParcel(Parcel in) {
            return new EMVData(in);
        }

        @Override
        public EMVData[] newArray(int size) {
            return new EMVData[size];
        }
    };
    private String onlineMessageKsn;
    private String encOnlineMessage;
    private String maskedPAN;
    private CreditCardType type;
    private String expirationMonth;
    private String expirationYear;
    private PANCaptureMethod panCaptureMethod;

    public EMVData() {
    }

    /**
     * Reads in the order writeToParcel writes.
     */
    protected EMVData(Parcel in) {
        this.onlineMessageKsn = in.readString();
        this.encOnlineMessage = in.readString();
        this.maskedPAN = in.readString();
        // The enums go through writeSerializable, which also carries null, so a read with no card
        // type or capture method comes back as null.
        this.type = (CreditCardType) in.readSerializable();
        this.expirationMonth = in.readString();
        this.expirationYear = in.readString();
        this.panCaptureMethod = (PANCaptureMethod) in.readSerializable();
    }

    public String getOnlineMessageKsn() {
        return onlineMessageKsn;
    }

    public void setOnlineMessageKsn(String onlineMessageKsn) {
        this.onlineMessageKsn = onlineMessageKsn;
    }

    public String getEncOnlineMessage() {
        return encOnlineMessage;
    }

    public void setEncOnlineMessage(String encOnlineMessage) {
        this.encOnlineMessage = encOnlineMessage;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
    }

    public CreditCardType getType() {
        return type;
    }

    public void setType(CreditCardType type) {
        this.type = type;
    }

    public String getExpirationMonth() {
        return expirationMonth;
    }

    public void setExpirationMonth(String expirationMonth) {
        this.expirationMonth = expirationMonth;
    }

    public String getExpirationYear() {
        return expirationYear;
    }

    public void setExpirationYear(String expirationYear) {
        this.expirationYear = expirationYear;
    }

    public PANCaptureMethod getPanCaptureMethod() {
        return panCaptureMethod;
    }

    public void setPanCaptureMethod(PANCaptureMethod panCaptureMethod) {
        this.panCaptureMethod = panCaptureMethod;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are among the written values.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A new field must be written here and read at the same position in the Parcel
        // constructor; a mismatch shifts every later value.
        dest.writeString(this.onlineMessageKsn);
        dest.writeString(this.encOnlineMessage);
        dest.writeString(this.maskedPAN);
        dest.writeSerializable(this.type);
        dest.writeString(this.expirationMonth);
        dest.writeString(this.expirationYear);
        dest.writeSerializable(this.panCaptureMethod);
    }
}
