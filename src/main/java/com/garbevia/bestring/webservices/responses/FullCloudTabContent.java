/*
 * Plain data holder for one cloud tab, with a getter and a setter for every field and no logic
 * between them. serviceFee and tip start at BigDecimal.ZERO, so until they are set they read as
 * zero rather than null. The other fields take Java defaults: 0 for numbers and null for
 * references. items and payments are stored and returned as the same list objects, so a change
 * made through either side is seen by both.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.enums.CloudTabIcon;
import com.garbevia.bestring.enums.TabStatus;
import com.garbevia.bestring.models.StoredCloudTabPayment;
import com.garbevia.bestring.models.cloudtabs.CloudTabItem;

import java.math.BigDecimal;
import java.util.List;

public class FullCloudTabContent {

	private long id;
	private long orderId;
	private String orderTabletGeneratedId;
	private String name;
	private long openTimestamp;
	private TabStatus tabStatus;
	private String orderNote;
	
	/**
	 * The fee amount is a BigDecimal, while its tax values are doubles and its rate an int;
	 * nothing here converts between them or keeps them consistent.
	 */
	private BigDecimal serviceFee = BigDecimal.ZERO;
	private int serviceFeeRate;
	private double serviceFeeTax;
	private double serviceFeeTaxRate;
	
	/**
	 * Starts at zero like serviceFee; setTip accepts any value, including null, without checks.
	 */
	private BigDecimal tip = BigDecimal.ZERO;
	
	/**
	 * Stored independently of items; nothing here derives it from the list size, so the two can
	 * disagree.
	 */
	private int totalItemsCount;
	private CloudTabIcon icon;
	
	/**
	 * Both lists stay null until their setters run, so callers must handle a missing list.
	 */
	private List<CloudTabItem> items;
	private List<StoredCloudTabPayment> payments;

    private long updatedAt;
	
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	public long getOrderId() {
		return orderId;
	}
	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}
	public String getOrderTabletGeneratedId() {
		return orderTabletGeneratedId;
	}
	public void setOrderTabletGeneratedId(String orderTabletGeneratedId) {
		this.orderTabletGeneratedId = orderTabletGeneratedId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public long getOpenTimestamp() {
		return openTimestamp;
	}
	public void setOpenTimestamp(long openTimestamp) {
		this.openTimestamp = openTimestamp;
	}
	public TabStatus getTabStatus() {
		return tabStatus;
	}
	public void setTabStatus(TabStatus tabStatus) {
		this.tabStatus = tabStatus;
	}
	public String getOrderNote() {
		return orderNote;
	}
	public void setOrderNote(String orderNote) {
		this.orderNote = orderNote;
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
	public double getServiceFeeTax() {
		return serviceFeeTax;
	}
	public void setServiceFeeTax(double serviceFeeTax) {
		this.serviceFeeTax = serviceFeeTax;
	}
	public double getServiceFeeTaxRate() {
		return serviceFeeTaxRate;
	}
	public void setServiceFeeTaxRate(double serviceFeeTaxRate) {
		this.serviceFeeTaxRate = serviceFeeTaxRate;
	}
	public BigDecimal getTip() {
		return tip;
	}
	public void setTip(BigDecimal tip) {
		this.tip = tip;
	}
	public int getTotalItemsCount() {
		return totalItemsCount;
	}
	public void setTotalItemsCount(int totalItemsCount) {
		this.totalItemsCount = totalItemsCount;
	}
	public CloudTabIcon getIcon() {
		return icon;
	}
	public void setIcon(CloudTabIcon icon) {
		this.icon = icon;
	}
	public List<CloudTabItem> getItems() {
		return items;
	}
	public void setItems(List<CloudTabItem> items) {
		this.items = items;
	}
	public List<StoredCloudTabPayment> getPayments() {
		return payments;
	}
	public void setPayments(List<StoredCloudTabPayment> payments) {
		this.payments = payments;
	}

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
