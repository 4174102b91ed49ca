/*
 * Holds the ids returned when a cloud tab is created; AddCloudTabResponse carries it as its
 * content type.
 */
package com.garbevia.bestring.webservices.responses;

/**
 * Filled by Gson, so field names must match the JSON keys. Ids are 0 when the key is absent.
 */
public class AddCloudTabContent {

	private long tabId;
	private long orderId;

	public long getTabId() {
		return tabId;
	}

	public void setTabId(long tabId) {
		this.tabId = tabId;
	}

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

}
