/*
 * Holds one menu's receipt settings as read from JSON and lets a print job take its own copy
 * before changing counts. Gson maps ReceiptType to and from the strings given in @SerializedName.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.TenderType;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * How a menu's receipts are offered and printed: which tenders get a printed receipt, the choice
 * selected by default, the number of copies, and the texts and logo printed on them.
 */
public class ReceiptOptions extends BaseModel implements Cloneable {

    /**
     * The receipt choice selected when the customer is asked
     */
    public enum ReceiptType {
        /**
         * Gson reads and writes this constant as the string "0", not as its name. Reordering the
         * constants does not change the mapping, but changing a serialized name breaks parsing of
         * stored or server data.
         */
        @SerializedName("0") PRINT,
        @SerializedName("1") EMAIL,
        @SerializedName("2") NO_RECEIPT
    }

    /**
     * The ID of the menu these options belong to
     */
    private long menuId;

    /**
     * Whether printed receipts are offered at all
     */
    private boolean enabled;

    /**
     * The tenders a printed receipt is offered for
     */
    private List<TenderType> printableTenders;

    /**
     * Null when the JSON has no default or holds a value none of the serialized names match,
     * because Gson's enum adapter yields null for unknown strings.
     */
    private ReceiptType defaultReceiptType;

    /**
     * Stored as given. Nothing here rejects zero or negative counts, so the printing code decides
     * what they mean.
     */
    private int customerCopies;

    private int merchantCopies;

    private String header;

    private String footer;

    private String address1;

    private String address2;

    /**
     * The logo as a base64 encoded image, or empty for none
     */
    private String logo;

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<TenderType> getPrintableTenders() {
        return printableTenders;
    }

    public void setPrintableTenders(List<TenderType> printableTenders) {
        this.printableTenders = printableTenders;
    }

    public ReceiptType getDefaultReceiptType() {
        return defaultReceiptType;
    }

    public void setDefaultReceiptType(ReceiptType defaultReceiptType) {
        this.defaultReceiptType = defaultReceiptType;
    }

    public int getCustomerCopies() {
        return customerCopies;
    }

    public void setCustomerCopies(int customerCopies) {
        this.customerCopies = customerCopies;
    }

    public int getMerchantCopies() {
        return merchantCopies;
    }

    public void setMerchantCopies(int merchantCopies) {
        this.merchantCopies = merchantCopies;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getFooter() {
        return footer;
    }

    public void setFooter(String footer) {
        this.footer = footer;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /**
     * A shallow copy, so the copy counts can be changed for one print job. The printable tender
     * list is shared with this object.
     */
    @Override
    public ReceiptOptions clone() {
        try {
            // The cast holds because super.clone returns an object of this object's runtime class.
            return (ReceiptOptions) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen since the class implements Cloneable. It is rethrown unchecked so
            // callers of clone need no try block.
            throw new AssertionError(e);
        }
    }
}
