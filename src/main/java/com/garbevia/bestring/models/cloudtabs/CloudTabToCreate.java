/*
 * Mutable request body that the caller fills through setters before sending; nothing here is
 * computed or checked. It carries the ids of where and by whom the tab was opened, the tab's
 * display data, the money totals as BigDecimal, and the item and payment lists. Object fields that
 * are never set stay null and numbers stay 0, so a forgotten setter sends a null or a zero instead
 * of failing. The lists are stored as given, not copied.
 */
package com.garbevia.bestring.models.cloudtabs;

import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.TabStatus;

import java.math.BigDecimal;
import java.util.List;

/**
 * Body of the request that creates a cloud tab from the cart: the tab, its items and, when a card
 * was swiped, the card payment kept on it. tabletGeneratedId is the tablet's own id for the tab's
 * order.
 */
public class CloudTabToCreate {
    /**
     * A string, unlike the long ids that follow.
     */
    private String tabletGeneratedId;
    /**
     * tabletId, userId, menuId, locationId and locationGroupId are plain longs and default to 0
     * when not set.
     */
    private long tabletId;
    private long userId;
    private long menuId;
    private long locationId;
    private long locationGroupId;
    private String name;
    private String orderNote;
    /**
     * Status at creation; CloudTabToUpdate sends the same TabStatus type again with each change.
     */
    private TabStatus tabStatus;
    private CloudTabIcon icon;
    /**
     * Stored as the caller gives it; no unit conversion happens here.
     */
    private long openTimestamp;
    /**
     * subtotal, taxesTotal, serviceFee, serviceFeeTax and grandTotal are BigDecimal values passed
     * through with whatever scale the caller used.
     */
    private BigDecimal subtotal;
    private BigDecimal taxesTotal;
    private BigDecimal serviceFee;
    /**
     * The fee rate is held as an int, so it cannot carry a fraction, while the fee's tax rate is a
     * double like CloudTabItem's taxRate.
     */
    private int serviceFeeRate;
    private BigDecimal serviceFeeTax;
    private double serviceFeeTaxRate;
    private BigDecimal grandTotal;
    /**
     * Set on its own; nothing here ties it to items.size() or to the sum of item quantities.
     */
    private int totalItemsCount;
    /**
     * Each CloudTabItem carries its own totals, and the tab totals above are not derived from this
     * list here.
     */
    private List<CloudTabItem> items;
    /**
     * Stays null if setPayments is never called.
     */
    private List<CloudTabPayment> payments;

    public String getTabletGeneratedId() {
        return tabletGeneratedId;
    }

    public void setTabletGeneratedId(String tabletGeneratedId) {
        this.tabletGeneratedId = tabletGeneratedId;
    }

    public long getTabletId() {
        return tabletId;
    }

    public void setTabletId(long tabletId) {
        this.tabletId = tabletId;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public long getLocationId() {
        return locationId;
    }

    public void setLocationId(long locationId) {
        this.locationId = locationId;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOrderNote() {
        return orderNote;
    }

    public void setOrderNote(String orderNote) {
        this.orderNote = orderNote;
    }

    public TabStatus getTabStatus() {
        return tabStatus;
    }

    public void setTabStatus(TabStatus tabStatus) {
        this.tabStatus = tabStatus;
    }

    public CloudTabIcon getIcon() {
        return icon;
    }

    public void setIcon(CloudTabIcon icon) {
        this.icon = icon;
    }

    public long getOpenTimestamp() {
        return openTimestamp;
    }

    public void setOpenTimestamp(long openTimestamp) {
        this.openTimestamp = openTimestamp;
    }

    public BigDecimal getSubtotal() {
        return subtotal;
    }

    public void setSubtotal(BigDecimal subtotal) {
        this.subtotal = subtotal;
    }

    public BigDecimal getTaxesTotal() {
        return taxesTotal;
    }

    public void setTaxesTotal(BigDecimal taxesTotal) {
        this.taxesTotal = taxesTotal;
    }

    public BigDecimal getServiceFee() {
        return serviceFee;
    }

    public void setServiceFee(BigDecimal serviceFee) {
        this.serviceFee = serviceFee;
    }

    public int getServiceFeeRate() {
        return serviceFeeRate;
    }

    public void setServiceFeeRate(int serviceFeeRate) {
        this.serviceFeeRate = serviceFeeRate;
    }

    public BigDecimal getServiceFeeTax() {
        return serviceFeeTax;
    }

    public void setServiceFeeTax(BigDecimal serviceFeeTax) {
        this.serviceFeeTax = serviceFeeTax;
    }

    public double getServiceFeeTaxRate() {
        return serviceFeeTaxRate;
    }

    public void setServiceFeeTaxRate(double serviceFeeTaxRate) {
        this.serviceFeeTaxRate = serviceFeeTaxRate;
    }

    public BigDecimal getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(BigDecimal grandTotal) {
        this.grandTotal = grandTotal;
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public void setTotalItemsCount(int totalItemsCount) {
        this.totalItemsCount = totalItemsCount;
    }

    public List<CloudTabItem> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list itself, so later changes to that list show up in this body.
     */
    public void setItems(List<CloudTabItem> items) {
        this.items = items;
    }

    public List<CloudTabPayment> getPayments() {
        return payments;
    }

    /**
     * Keeps the caller's list itself, like setItems.
     */
    public void setPayments(List<CloudTabPayment> payments) {
        this.payments = payments;
    }
}
