/*
 * Pairs an order item with a timestamp so that a list of units can be sorted by natural order.
 */
package com.garbevia.bestring.models;

/**
 * One unit of an order item on an ungrouped kitchen or bar ticket, stamped with the time that unit
 * was added to the cart. The natural order is by that time, oldest first.
 */
public class PrintSortedOrderItem implements Comparable<PrintSortedOrderItem> {

    private long addingTimestamp;
    private OrderItem orderItem;

    public long getAddingTimestamp() {
        return addingTimestamp;
    }

    public void setAddingTimestamp(long addingTimestamp) {
        this.addingTimestamp = addingTimestamp;
    }

    public OrderItem getOrderItem() {
        return orderItem;
    }

    public void setOrderItem(OrderItem orderItem) {
        this.orderItem = orderItem;
    }

    @Override
    public int compareTo(PrintSortedOrderItem other) {
        // Long.compare avoids the overflow that subtracting two timestamps and casting the result
        // to int could cause. Equal timestamps compare as 0, so their relative order is left to
        // the sort.
        return Long.compare(addingTimestamp, other.getAddingTimestamp());
    }
}
