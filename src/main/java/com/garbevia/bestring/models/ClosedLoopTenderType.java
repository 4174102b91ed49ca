/*
 * Groups three closed-loop tender configurations: patron-loaded funds, which use only the shared
 * attributes, plus sponsor-loaded funds and item tokens, which have their own types. It has no
 * logic, and any of the three stays null if it is never set.
 */
package com.garbevia.bestring.models;

public class ClosedLoopTenderType {
    private GenericTenderAttributes patronLoadedFunds;
    private SponsorLoadedFundsTenderType sponsorLoadedFunds;
    private ItemTokenTenderType itemTokens;

    public SponsorLoadedFundsTenderType getSponsorLoadedFunds() {
        return sponsorLoadedFunds;
    }

    public void setSponsorLoadedFunds(SponsorLoadedFundsTenderType sponsorLoadedFunds) {
        this.sponsorLoadedFunds = sponsorLoadedFunds;
    }

    public GenericTenderAttributes getPatronLoadedFunds() {
        return patronLoadedFunds;
    }

    public void setPatronLoadedFunds(GenericTenderAttributes patronLoadedFunds) {
        this.patronLoadedFunds = patronLoadedFunds;
    }

    public ItemTokenTenderType getItemTokens() {
        return itemTokens;
    }

    public void setItemTokens(ItemTokenTenderType itemTokens) {
        this.itemTokens = itemTokens;
    }
}
