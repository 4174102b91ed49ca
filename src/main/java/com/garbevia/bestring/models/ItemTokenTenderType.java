/*
 * Adds to the enabled flag the promotions whose item tokens this tender accepts, in both raw and
 * parsed form.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * Item token tender settings. The server sends the promotions whose tokens are accepted as comma-
 * separated ids; TenderTypeOptionsDao keeps that text and parses it into promotionIds.
 */
public class ItemTokenTenderType extends GenericTenderAttributes {
    /**
     * Set separately from promotionIds. Nothing here keeps the two in step, so set both whenever
     * one changes.
     */
    private String allowedPromotions;
    private List<Long> promotionIds;

    public String getAllowedPromotions() {
        return allowedPromotions;
    }

    public void setAllowedPromotions(String allowedPromotions) {
        this.allowedPromotions = allowedPromotions;
    }

    public List<Long> getPromotionIds() {
        return promotionIds;
    }

    public void setPromotionIds(List<Long> promotionIds) {
        this.promotionIds = promotionIds;
    }
}
