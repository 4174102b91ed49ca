/*
 * Builds an update request from a fetched CloudTab in one step. The constructor copies the tab's
 * id, name, status and totals, plus the tablet and user ids passed in. The two item lists start
 * empty and are filled through the lists their getters return. timestamp stays 0 until
 * setTimestamp is called, and every other field is fixed after construction.
 */
package com.garbevia.bestring.models.cloudtabs;

import com.garbevia.bestring.enums.TabStatus;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Body of the request that updates a cloud tab: the tab's status and totals as they are now,
 * which tablet and user made the change, and the changed lines split into lines the server already
 * has (itemsToUpdate) and new lines (itemsToCreate). The caller fills both lists and sets the
 * timestamp just before sending.
 */
public class CloudTabToUpdate {
    private long id;
    private String name;
    private TabStatus tabStatus;
    private BigDecimal subtotal;
    private BigDecimal taxesTotal;
    private BigDecimal serviceFee;
    private int serviceFeeRate;
    private BigDecimal serviceFeeTax;
    private double serviceFeeTaxRate;
    private BigDecimal tip;
    private BigDecimal grandTotal;
    private int totalItemsCount;
    /**
     * updatedAt is the fetched tab's own value, while timestamp is the time of this change; the
     * two are kept in separate fields.
     */
    private long updatedAt;
    private long tabletId;
    private long userId;
    private long timestamp;
    /**
     * Created empty here, so callers add to the returned list rather than replacing it; a list
     * left empty sends no lines of that kind.
     */
    private List<CloudTabItem> itemsToUpdate = new ArrayList<>();
    private List<CloudTabItem> itemsToCreate = new ArrayList<>();

    /**
     * Totals are computed from the tab's products, so the tab must hold its final products and a
     * menu must be loaded in the cart. updatedAt is the version of the tab that was fetched.
     */
    public CloudTabToUpdate(CloudTab cloudTab, long tabletId, long userId) {
        id = cloudTab.getId();
        name = cloudTab.getName();
        tabStatus = cloudTab.getStatus();
        // The tab's items total is sent as subtotal.
        subtotal = cloudTab.getItemsTotal();
        taxesTotal = cloudTab.getTaxesTotal();
        serviceFee = cloudTab.getServiceFee();
        serviceFeeRate = cloudTab.getServiceFeeRate();
        serviceFeeTax = cloudTab.getServiceFeeTax();
        serviceFeeTaxRate = cloudTab.getServiceFeeTaxRate();
        // getTips fills the single tip field.
        tip = cloudTab.getTips();
        grandTotal = cloudTab.getGrandTotal();
        // The tab's products counter is sent as totalItemsCount.
        totalItemsCount = cloudTab.getProductsCounter();
        updatedAt = cloudTab.getUpdatedAt();
        this.tabletId = tabletId;
        this.userId = userId;
    }

    public List<CloudTabItem> getItemsToUpdate() {
        return itemsToUpdate;
    }

    public List<CloudTabItem> getItemsToCreate() {
        return itemsToCreate;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
