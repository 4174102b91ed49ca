/*
 * Adds only the owning tab's id to a cart line; every other field and behavior comes from
 * ShoppingCartItem.
 */
package com.garbevia.bestring.models;

/**
 * A cart line stored on a tab (local tabs in TAB_PRODUCTS, cloud tabs on the server); tabId is the
 * tab it belongs to, 0 while it has not been attached.
 */
public class TabProduct extends ShoppingCartItem {
    private long tabId;

    public long getTabId() {
        return tabId;
    }

    public void setTabId(long tabId) {
        this.tabId = tabId;
    }
}
