/*
 * Holds the fields a card reader reports for one swipe, all as strings, and carries them between
 * Android components as a Parcelable. An instance is filled from a decoded key-value map, from a
 * Parcel, or through setters. The map constructor, the Parcel constructor and setMaskedPAN all
 * derive the card type from maskedPAN through CreditCardUtils, while setType writes it directly.
 * writeToParcel and the Parcel constructor must list the same fields in the same order, because
 * Parcel strings are read back by position only. The rest are accessors plus helpers that slice
 * the expiry date and build a tab label.
 */
package com.garbevia.bestring.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.garbevia.bestring.enums.CreditCardType;
import com.garbevia.bestring.utils.CreditCardUtils;

import java.util.Map;

public class EmvSwipeData implements Parcelable {
    private String cardDataMacAlgorithmIdAndMacDOL;
    private String cardholderName;
    private String data;
    private String encTrack1;
    private String encTrack2;
    private String encTrack3;
    private String encTracks;
    private String encWorkingKey;
    private String expiryDate;
    private String finalMessage;
    private String firstSubsidiaryAccountNumber;
    private String formatID;
    private String ksn;
    private String mac;
    private String maskedPAN;
    private String PAN;
    private String partialTrack;
    private String productType;
    private String randomNumber;
    private String secondSubsidiaryAccountNumber;
    private String serviceCode;
    private String track1Length;
    private String track1Status;
    private String track2Length;
    private String track2Status;
    private String track3Length;
    private String track3Status;
    private String trackEncoding;
    /**
     * Neither the map nor the Parcel carries this field; it is recomputed from maskedPAN by both
     * constructors and by setMaskedPAN. A value set with setType therefore lasts only until the
     * next setMaskedPAN and is not kept across parcelling.
     */
    private CreditCardType type;

    /**
     * Leaves every field null, including type. setMaskedPAN is the setter that also fills type.
     */
    public EmvSwipeData() {
    }

    /**
     * Copies each value from the decoded map by its exact key, including the upper-case "PAN". A
     * key missing from the map leaves its field null rather than failing. The type is derived last
     * because it depends on maskedPAN having been read.
     */
    public EmvSwipeData(Map<String, String> decoded) {
        this.cardDataMacAlgorithmIdAndMacDOL = decoded.get("cardDataMacAlgorithmIdAndMacDOL");
        this.cardholderName = decoded.get("cardholderName");
        this.data = decoded.get("data");
        this.encTrack1 = decoded.get("encTrack1");
        this.encTrack2 = decoded.get("encTrack2");
        this.encTrack3 = decoded.get("encTrack3");
        this.encTracks = decoded.get("encTracks");
        this.encWorkingKey = decoded.get("encWorkingKey");
        this.expiryDate = decoded.get("expiryDate");
        this.finalMessage = decoded.get("finalMessage");
        this.firstSubsidiaryAccountNumber = decoded.get("firstSubsidiaryAccountNumber");
        this.formatID = decoded.get("formatID");
        this.ksn = decoded.get("ksn");
        this.mac = decoded.get("mac");
        this.maskedPAN = decoded.get("maskedPAN");
        this.PAN = decoded.get("PAN");
        this.partialTrack = decoded.get("partialTrack");
        this.productType = decoded.get("productType");
        this.randomNumber = decoded.get("randomNumber");
        this.secondSubsidiaryAccountNumber = decoded.get("secondSubsidiaryAccountNumber");
        this.serviceCode = decoded.get("serviceCode");
        this.track1Length = decoded.get("track1Length");
        this.track1Status = decoded.get("track1Status");
        this.track2Length = decoded.get("track2Length");
        this.track2Status = decoded.get("track2Status");
        this.track3Length = decoded.get("track3Length");
        this.track3Status = decoded.get("track3Status");
        this.trackEncoding = decoded.get("trackEncoding");
        this.type = CreditCardUtils.getCreditCardType(this.maskedPAN);
    }

    /**
     * Rebuilds an instance written by writeToParcel, reading the strings in the same order.
     * Adding, removing or reordering a read here without the matching change there shifts every
     * later value into the wrong field. type is recomputed from the restored maskedPAN, since it
     * is never written.
     */
    protected EmvSwipeData(Parcel in) {
        this.cardDataMacAlgorithmIdAndMacDOL = in.readString();
        this.cardholderName = in.readString();
        this.data = in.readString();
        this.encTrack1 = in.readString();
        this.encTrack2 = in.readString();
        this.encTrack3 = in.readString();
        this.encTracks = in.readString();
        this.encWorkingKey = in.readString();
        this.expiryDate = in.readString();
        this.finalMessage = in.readString();
        this.firstSubsidiaryAccountNumber = in.readString();
        this.formatID = in.readString();
        this.ksn = in.readString();
        this.mac = in.readString();
        this.maskedPAN = in.readString();
        this.PAN = in.readString();
        this.partialTrack = in.readString();
        this.productType = in.readString();
        this.randomNumber = in.readString();
        this.secondSubsidiaryAccountNumber = in.readString();
        this.serviceCode = in.readString();
        this.track1Length = in.readString();
        this.track1Status = in.readString();
        this.track2Length = in.readString();
        this.track2Status = in.readString();
        this.track3Length = in.readString();
        this.track3Status = in.readString();
        this.trackEncoding = in.readString();
        this.type = CreditCardUtils.getCreditCardType(this.maskedPAN);
    }

    /**
     * Returns 0 because the object holds only strings and no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes the 28 string fields in the fixed order the Parcel constructor reads them. type is
     * left out because the reader derives it again.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.cardDataMacAlgorithmIdAndMacDOL);
        dest.writeString(this.cardholderName);
        dest.writeString(this.data);
        dest.writeString(this.encTrack1);
        dest.writeString(this.encTrack2);
        dest.writeString(this.encTrack3);
        dest.writeString(this.encTracks);
        dest.writeString(this.encWorkingKey);
        dest.writeString(this.expiryDate);
        dest.writeString(this.finalMessage);
        dest.writeString(this.firstSubsidiaryAccountNumber);
        dest.writeString(this.formatID);
        dest.writeString(this.ksn);
        dest.writeString(this.mac);
        dest.writeString(this.maskedPAN);
        dest.writeString(this.PAN);
        dest.writeString(this.partialTrack);
        dest.writeString(this.productType);
        dest.writeString(this.randomNumber);
        dest.writeString(this.secondSubsidiaryAccountNumber);
        dest.writeString(this.serviceCode);
        dest.writeString(this.track1Length);
        dest.writeString(this.track1Status);
        dest.writeString(this.track2Length);
        dest.writeString(this.track2Status);
        dest.writeString(this.track3Length);
        dest.writeString(this.track3Status);
        dest.writeString(this.trackEncoding);
    }

    public String getCardDataMacAlgorithmIdAndMacDOL() {
        return cardDataMacAlgorithmIdAndMacDOL;
    }

    public void setCardDataMacAlgorithmIdAndMacDOL(String cardDataMacAlgorithmIdAndMacDOL) {
        this.cardDataMacAlgorithmIdAndMacDOL = cardDataMacAlgorithmIdAndMacDOL;
    }

    public String getCardholderName() {
        return cardholderName;
    }

    public void setCardholderName(String cardholderName) {
        this.cardholderName = cardholderName;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getEncTrack1() {
        return encTrack1;
    }

    public void setEncTrack1(String encTrack1) {
        this.encTrack1 = encTrack1;
    }

    public String getEncTrack2() {
        return encTrack2;
    }

    public void setEncTrack2(String encTrack2) {
        this.encTrack2 = encTrack2;
    }

    public String getEncTrack3() {
        return encTrack3;
    }

    public void setEncTrack3(String encTrack3) {
        this.encTrack3 = encTrack3;
    }

    public String getEncTracks() {
        return encTracks;
    }

    public void setEncTracks(String encTracks) {
        this.encTracks = encTracks;
    }

    public String getEncWorkingKey() {
        return encWorkingKey;
    }

    public void setEncWorkingKey(String encWorkingKey) {
        this.encWorkingKey = encWorkingKey;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * Takes characters 2 and 3 of expiryDate, so the value is treated as year digits followed by
     * month digits. For example, a four-character value ending in "09" yields "09". expiryDate
     * must be non-null and at least 4 characters long, or substring throws.
     */
    public String getExpiryMonth() {
        return expiryDate.substring(2,4);
    }

    /**
     * Takes the first two characters, the year part of the same layout getExpiryMonth relies on.
     * The same null and length requirements apply.
     */
    public String getExpiryYear() {
        return expiryDate.substring(0,2);
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getFinalMessage() {
        return finalMessage;
    }

    public void setFinalMessage(String finalMessage) {
        this.finalMessage = finalMessage;
    }

    public String getFirstSubsidiaryAccountNumber() {
        return firstSubsidiaryAccountNumber;
    }

    public void setFirstSubsidiaryAccountNumber(String firstSubsidiaryAccountNumber) {
        this.firstSubsidiaryAccountNumber = firstSubsidiaryAccountNumber;
    }

    public String getFormatID() {
        return formatID;
    }

    public void setFormatID(String formatID) {
        this.formatID = formatID;
    }

    public String getKsn() {
        return ksn;
    }

    public void setKsn(String ksn) {
        this.ksn = ksn;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMaskedPAN() {
        return maskedPAN;
    }

    /**
     * Also re-derives type from the new value, which makes this the only setter with a side
     * effect.
     */
    public void setMaskedPAN(String maskedPAN) {
        this.maskedPAN = maskedPAN;
        this.type = CreditCardUtils.getCreditCardType(this.maskedPAN);
    }

    public String getPAN() {
        return PAN;
    }

    public void setPAN(String PAN) {
        this.PAN = PAN;
    }

    public String getPartialTrack() {
        return partialTrack;
    }

    public void setPartialTrack(String partialTrack) {
        this.partialTrack = partialTrack;
    }

    public String getProductType() {
        return productType;
    }

    public void setProductType(String productType) {
        this.productType = productType;
    }

    public String getRandomNumber() {
        return randomNumber;
    }

    public void setRandomNumber(String randomNumber) {
        this.randomNumber = randomNumber;
    }

    public String getSecondSubsidiaryAccountNumber() {
        return secondSubsidiaryAccountNumber;
    }

    public void setSecondSubsidiaryAccountNumber(String secondSubsidiaryAccountNumber) {
        this.secondSubsidiaryAccountNumber = secondSubsidiaryAccountNumber;
    }

    public String getServiceCode() {
        return serviceCode;
    }

    public void setServiceCode(String serviceCode) {
        this.serviceCode = serviceCode;
    }

    public String getTrack1Length() {
        return track1Length;
    }

    public void setTrack1Length(String track1Length) {
        this.track1Length = track1Length;
    }

    public String getTrack1Status() {
        return track1Status;
    }

    public void setTrack1Status(String track1Status) {
        this.track1Status = track1Status;
    }

    public String getTrack2Length() {
        return track2Length;
    }

    public void setTrack2Length(String track2Length) {
        this.track2Length = track2Length;
    }

    public String getTrack2Status() {
        return track2Status;
    }

    public void setTrack2Status(String track2Status) {
        this.track2Status = track2Status;
    }

    public String getTrack3Length() {
        return track3Length;
    }

    public void setTrack3Length(String track3Length) {
        this.track3Length = track3Length;
    }

    public String getTrack3Status() {
        return track3Status;
    }

    public void setTrack3Status(String track3Status) {
        this.track3Status = track3Status;
    }

    public String getTrackEncoding() {
        return trackEncoding;
    }

    public void setTrackEncoding(String trackEncoding) {
        this.trackEncoding = trackEncoding;
    }

    public CreditCardType getType() {
        return type;
    }

    public void setType(CreditCardType type) {
        this.type = type;
    }

    /**
     * Builds a label from the cardholder name and the last four characters of maskedPAN. The name
     * is trimmed and each "/" becomes ", ", so "LAST/FIRST " becomes "LAST, FIRST", and with a
     * masked number ending in 4321 the result is "LAST, FIRST - 4321". Both fields must be
     * non-null and maskedPAN at least four characters long, or the call throws.
     */
    public String getTabName() {
        String tabName = cardholderName.trim().replace("/", ", ");
        tabName += " - " + maskedPAN.substring(maskedPAN.length() - 4, maskedPAN.length());
        return tabName;
    }

    /**
     * Required by Android's Parcelable contract. createFromParcel delegates to the protected
     * Parcel constructor, and newArray returns a typed array of the requested size with null
     * entries.
     */
    public static final Creator<EmvSwipeData> CREATOR = new Creator<EmvSwipeData>() {
        @Override
        public EmvSwipeData createFromParcel(Parcel in) {
            return new EmvSwipeData(in);
        }

        @Override
        public EmvSwipeData[] newArray(int size) {
            return new EmvSwipeData[size];
        }
    };
}
