/*
 * Plain row object for a tab summary: the inherited id plus order id, name, icon, total, item
 * count, status, lock flag, menu and location group. Each field has a getter and setter and no
 * logic. Primitive fields default to 0 or false and object fields to null.
 */
package com.garbevia.bestring.models.cloudtabs;

import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.BaseModel;

/**
 * The local copy of a cloud tab's summary, kept in CLOUD_TAB for the tab list and the tab count.
 * The id is the server's tab id. locked is set while this or another tablet holds the tab.
 */
public class SummarizedCloudTab extends BaseModel {
    /**
     * Distinct from the inherited id, which holds the tab id; keep the two apart when mapping
     * rows.
     */
    private long orderId;
    private String name;
    private CloudTabIcon icon;
    /**
     * A double, while the tab request types use BigDecimal, so moving a total into it goes through
     * binary floating point.
     */
    private double grandTotal;
    private int totalItemsCount;
    private TabStatus status;
    /**
     * Defaults to false, so a newly built summary reads as unlocked until setLocked(true) is
     * called.
     */
    private boolean locked;
    /**
     * menuId and locationGroupId carry the same ids that CloudTabToCreate sends when the tab is
     * opened.
     */
    private long menuId;
    private long locationGroupId;

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public CloudTabIcon getIcon() {
        return icon;
    }

    public void setIcon(CloudTabIcon icon) {
        this.icon = icon;
    }

    public double getGrandTotal() {
        return grandTotal;
    }

    public void setGrandTotal(double grandTotal) {
        this.grandTotal = grandTotal;
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public void setTotalItemsCount(int totalItemsCount) {
        this.totalItemsCount = totalItemsCount;
    }

    public TabStatus getStatus() {
        return status;
    }

    public void setStatus(TabStatus status) {
        this.status = status;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public long getMenuId() {
        return menuId;
    }

    public void setMenuId(long menuId) {
        this.menuId = menuId;
    }

    public long getLocationGroupId() {
        return locationGroupId;
    }

    public void setLocationGroupId(long locationGroupId) {
        this.locationGroupId = locationGroupId;
    }
}
