/*
 * Stores one marker per synced list for a single companyId and locationGroupId pair. The markers
 * are plain strings; nothing here parses or compares them, so their format is whatever is set.
 */
package com.garbevia.bestring.models;

/**
 * The server's "last update" markers of one company and location group, sent back on the next
 * sync of users, stored cards and cashless tags so that only changes are downloaded.
 */
public class LastUpdatedDate extends BaseModel {

    private long companyId;
    private long locationGroupId;
    /**
     * Each marker has its own setter, so one list's marker can change without touching the others.
     */
    private String usersDate;
    private String creditCardListDate;
    private String cashlessTagListDate;

    public long getCompanyId() {
        return companyId;
    }

    public void setCompanyId(long companyId) {
        this.companyId = companyId;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public String getUsersDate() {
        return usersDate;
    }

    public void setUsersDate(String usersDate) {
        this.usersDate = usersDate;
    }

    public String getCreditCardListDate() {
        return creditCardListDate;
    }

    public void setCreditCardListDate(String creditCardListDate) {
        this.creditCardListDate = creditCardListDate;
    }

    public String getCashlessTagListDate() {
        return cashlessTagListDate;
    }

    public void setCashlessTagListDate(String cashlessTagListDate) {
        this.cashlessTagListDate = cashlessTagListDate;
    }
}
