/*
 * Holds the accepted sponsors twice, as raw text and as a parsed id list. Setting one does not
 * update the other.
 */
package com.garbevia.bestring.models;

import java.util.List;

/**
 * Sponsor loaded funds tender settings. The server sends the accepted sponsors as comma-separated
 * ids ("1,2"); TenderTypeOptionsDao keeps that text and parses it into sponsorIds.
 */
public class SponsorLoadedFundsTenderType extends GenericTenderAttributes {
    private String allowedSponsors;
    /**
     * Null until set; nothing in this class derives it from allowedSponsors.
     */
    private List<Long> sponsorIds;

    public String getAllowedSponsors() {
        return allowedSponsors;
    }

    public void setAllowedSponsors(String allowedSponsors) {
        this.allowedSponsors = allowedSponsors;
    }

    public List<Long> getSponsorIds() {
        return sponsorIds;
    }

    public void setSponsorIds(List<Long> sponsorIds) {
        this.sponsorIds = sponsorIds;
    }
}
