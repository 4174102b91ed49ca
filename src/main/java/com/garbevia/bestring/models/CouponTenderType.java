/*
 * Keeps both forms of the accepted coupons: the raw id text and the parsed id list. Nothing here
 * keeps the two in step, so setting one leaves the other as it was.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * Coupon tender settings. The server sends the coupons accepted on the menu as comma-separated
 * ids; TenderTypeOptionsDao keeps that text and parses it into couponIds.
 */
public class CouponTenderType extends GenericTenderAttributes {
    private String allowedCoupons;
    private List<Long> couponIds;

    public String getAllowedCoupons() {
        return allowedCoupons;
    }

    public void setAllowedCoupons(String allowedCoupons) {
        this.allowedCoupons = allowedCoupons;
    }

    public List<Long> getCouponIds() {
        return couponIds;
    }

    public void setCouponIds(List<Long> couponIds) {
        this.couponIds = couponIds;
    }
}
