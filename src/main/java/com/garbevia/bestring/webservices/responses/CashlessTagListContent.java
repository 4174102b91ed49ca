/*
 * Holds one server reply of cashless tags, together with the date to send on the next request.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.cashless.CashlessTag;

import java.util.List;

/**
 * One page of cashless tags and the server date to ask from next time. Filled by Gson, so field
 * names must match the JSON keys.
 */
public class CashlessTagListContent {

	/**
	 * Gson leaves this null, not an empty list, when the key is absent.
	 */
	private List<CashlessTag> cashlessTagList;
	/**
	 * Kept as the text the server sent; nothing here parses it.
	 */
	private String lastUpdate;

	public List<CashlessTag> getCashlessTagList() {
		return cashlessTagList;
	}

	public void setCashlessTagList(List<CashlessTag> cashlessTagList) {
		this.cashlessTagList = cashlessTagList;
	}

	public String getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(String lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

}
