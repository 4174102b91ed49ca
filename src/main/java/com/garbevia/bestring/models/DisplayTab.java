/*
 * Holds the values the tab list shows for one tab, built from either a local tab or a cloud tab,
 * with a plain getter and setter for each. copy duplicates a row, and compareTo orders rows.
 * Because the class is Serializable, every field type must stay Serializable or be marked
 * transient, or serializing a row throws.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.TabStatus;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * One row of the tab list: a summary of a local tab (local = true) or of a cloud tab. Local tabs
 * show the brand of their card data; cloud tabs show their icon and their lock state. Sorted by
 * name, ignoring case, with unnamed tabs first.
 */
public class DisplayTab implements Serializable, Comparable<DisplayTab> {
    private long id;
    private String tabName;
    private TabStatus status;
    /**
     * Starts at zero rather than null, so a row built without a total still shows and sums as 0.
     */
    private BigDecimal grandTotal = BigDecimal.ZERO;
    private int totalItemsCount;
    private boolean local;
    private boolean locked;
    private boolean checked;
    private CreditCardInfo magtekPayment;
    private EmvSwipeData emvPayment;
    private CloudTabIcon icon;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getTabName() {
        return tabName;
    }

    public void setTabName(String tabName) {
        this.tabName = tabName;
    }

    public TabStatus getStatus() {
        return status;
    }

    public void setStatus(TabStatus status) {
        this.status = status;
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

    public boolean isLocal() {
        return local;
    }

    public void setLocal(boolean local) {
        this.local = local;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public CreditCardInfo getMagtekPayment() {
        return magtekPayment;
    }

    public void setMagtekPayment(CreditCardInfo magtekPayment) {
        this.magtekPayment = magtekPayment;
    }

    public EmvSwipeData getEmvPayment() {
        return emvPayment;
    }

    public void setEmvPayment(EmvSwipeData emvPayment) {
        this.emvPayment = emvPayment;
    }

    public CloudTabIcon getIcon() {
        return icon;
    }

    public void setIcon(CloudTabIcon icon) {
        this.icon = icon;
    }

    /**
     * A new DisplayTab with the same values; the card data objects are shared, not copied.
     */
    public DisplayTab copy() {
        // Every field is passed on, checked included. grandTotal is an immutable BigDecimal, so
        // sharing it can't change the original row's total.
        DisplayTab copy = new DisplayTab();
        copy.setId(id);
        copy.setTabName(tabName);
        copy.setStatus(status);
        copy.setGrandTotal(grandTotal);
        copy.setTotalItemsCount(totalItemsCount);
        copy.setLocal(local);
        copy.setLocked(locked);
        copy.setChecked(checked);
        copy.setMagtekPayment(magtekPayment);
        copy.setEmvPayment(emvPayment);
        copy.setIcon(icon);
        return copy;
    }

    @Override
    public int compareTo(DisplayTab other) {
        // Unnamed tabs sort before named ones, and two unnamed tabs tie; for example, null against
        // "Bar" gives -1, and "Bar" against null gives 1.
        if (tabName == null) {
            return other.getTabName() == null ? 0 : -1;
        }
        if (other.getTabName() == null) {
            return 1;
        }
        // Case is ignored, so "bar" and "Bar" tie at 0, and "apple" sorts before "Bar" even though
        // plain compareTo would put 'B' before 'a'.
        return tabName.compareToIgnoreCase(other.getTabName());
    }
}
