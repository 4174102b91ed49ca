/*
 * Holds a location group's name, type, logo and feature flags, its display names and fixed tip
 * with their on/off flags, and its promotion and coupon lists. Each flag and its value are
 * separate fields with separate setters; nothing here makes a name or a percentage depend on its
 * flag. compareTo and toString use only the name.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.LocationGroupType;

import java.util.List;

/**
 * An event or venue of a company, with its display options, its promotions and its coupons. Lists
 * sort by name, and the name is what an ArrayAdapter shows.
 */
public class LocationGroup extends BaseModel implements Comparable<LocationGroup> {

    private String name;
    private LocationGroupType type;
    private String logo;
    private boolean reverseUIDEnabled;
    private boolean userCreationEnabled;
    private boolean active;
    private boolean surchargeDisplayNameEnabled;
    /**
     * Stored apart from its flag, so a name can stay set while surchargeDisplayNameEnabled is
     * false; the same holds for the cash discount name.
     */
    private String surchargeDisplayName;
    private boolean cashDiscountDisplayNameEnabled;
    private String cashDiscountDisplayName;
    private boolean fixedTipEnabled;
    /**
     * A double, while order amounts are BigDecimal, so any money math based on it starts from a
     * floating point value.
     */
    private double fixedTipPercentage;
    private boolean forceDisableSignature;
    /**
     * Both lists are held as given, with no copy and no default. They are null until set, and
     * changes made through the getters alter this group.
     */
    private List<Promotion> promotions;
    private List<Coupon> coupons;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LocationGroupType getType() {
        return type;
    }

    public void setType(LocationGroupType type) {
        this.type = type;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    public boolean isReverseUIDEnabled() {
        return reverseUIDEnabled;
    }

    public void setReverseUIDEnabled(boolean reverseUIDEnabled) {
        this.reverseUIDEnabled = reverseUIDEnabled;
    }

    public boolean isUserCreationEnabled() {
        return userCreationEnabled;
    }

    public void setUserCreationEnabled(boolean userCreationEnabled) {
        this.userCreationEnabled = userCreationEnabled;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isSurchargeDisplayNameEnabled() {
        return surchargeDisplayNameEnabled;
    }

    public void setSurchargeDisplayNameEnabled(boolean surchargeDisplayNameEnabled) {
        this.surchargeDisplayNameEnabled = surchargeDisplayNameEnabled;
    }

    public String getSurchargeDisplayName() {
        return surchargeDisplayName;
    }

    public void setSurchargeDisplayName(String surchargeDisplayName) {
        this.surchargeDisplayName = surchargeDisplayName;
    }

    public boolean isCashDiscountDisplayNameEnabled() {
        return cashDiscountDisplayNameEnabled;
    }

    public void setCashDiscountDisplayNameEnabled(boolean cashDiscountDisplayNameEnabled) {
        this.cashDiscountDisplayNameEnabled = cashDiscountDisplayNameEnabled;
    }

    public String getCashDiscountDisplayName() {
        return cashDiscountDisplayName;
    }

    public void setCashDiscountDisplayName(String cashDiscountDisplayName) {
        this.cashDiscountDisplayName = cashDiscountDisplayName;
    }

    public boolean isFixedTipEnabled() {
        return fixedTipEnabled;
    }

    public void setFixedTipEnabled(boolean fixedTipEnabled) {
        this.fixedTipEnabled = fixedTipEnabled;
    }

    public double getFixedTipPercentage() {
        return fixedTipPercentage;
    }

    public void setFixedTipPercentage(double fixedTipPercentage) {
        this.fixedTipPercentage = fixedTipPercentage;
    }

    public boolean isForceDisableSignature() {
        return forceDisableSignature;
    }

    public void setForceDisableSignature(boolean forceDisableSignature) {
        this.forceDisableSignature = forceDisableSignature;
    }

    public List<Promotion> getPromotions() {
        return promotions;
    }

    public void setPromotions(List<Promotion> promotions) {
        this.promotions = promotions;
    }

    public List<Coupon> getCoupons() {
        return coupons;
    }

    public void setCoupons(List<Coupon> coupons) {
        this.coupons = coupons;
    }

    @Override
    public int compareTo(LocationGroup other) {
        // Case is ignored, so "main stage" and "Main Stage" tie at 0 and "bar" sorts before
        // "Main"; both names must be non-null for the comparison.
        return name.compareToIgnoreCase(other.name);
    }

    @Override
    public String toString() {
        // Returns the name alone, with no type or id added, so two groups with the same name read
        // the same in a list.
        return name;
    }
}
