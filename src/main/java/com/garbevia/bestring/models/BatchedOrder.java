/*
 * A plain holder with no logic. The order is kept only as text, so its contents are not available
 * without parsing orderJson.
 */
package com.garbevia.bestring.models;

/**
 * An order waiting in the local queue to be uploaded, kept as its JSON. The row id gives the queue
 * order: the lowest id is the head.
 */
public class BatchedOrder extends BaseModel {

    /**
     * The order id is kept as a String, separate from the long row id that decides the queue
     * position.
     */
    private String orderId;
    private long menuId;
    private long locationId;
    private String orderJson;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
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

    public String getOrderJson() {
        return orderJson;
    }

    public void setOrderJson(String orderJson) {
        this.orderJson = orderJson;
    }
}
