/*
 * Groups a tag's closed-loop balances: one patron-loaded funds record plus lists of sponsor-loaded
 * funds and item tokens, reached only through getters and setters.
 */
package com.garbevia.bestring.models.cashless;

import java.util.List;

public class ClosedLoop {
    private PatronLoadedFunds patronLoadedFunds;
    private List<SponsorLoadedFunds> sponsorLoadedFunds;
    private List<ItemToken> itemTokens;

    public PatronLoadedFunds getPatronLoadedFunds() {
        return patronLoadedFunds;
    }

    public void setPatronLoadedFunds(PatronLoadedFunds patronLoadedFunds) {
        this.patronLoadedFunds = patronLoadedFunds;
    }

    public List<SponsorLoadedFunds> getSponsorLoadedFunds() {
        return sponsorLoadedFunds;
    }

    /**
     * Stores the caller's list itself, not a copy, so later edits to that list show through the
     * getter; null is kept as null.
     */
    public void setSponsorLoadedFunds(List<SponsorLoadedFunds> sponsorLoadedFunds) {
        this.sponsorLoadedFunds = sponsorLoadedFunds;
    }

    public List<ItemToken> getItemTokens() {
        return itemTokens;
    }

    public void setItemTokens(List<ItemToken> itemTokens) {
        this.itemTokens = itemTokens;
    }
}
