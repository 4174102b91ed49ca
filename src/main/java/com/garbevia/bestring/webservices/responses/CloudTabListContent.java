/*
 * Plain holder with no logic: each getter returns exactly what Gson or a setter stored, so both
 * fields stay null when the JSON omits their keys.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.cloudtabs.SummarizedCloudTab;

import java.util.List;

/**
 * Cloud tabs changed since the date sent, and the server date to send next time. Filled by Gson,
 * so field names must match the JSON keys; note the key is lastUpdated here, not lastUpdate.
 */
public class CloudTabListContent {

	private List<SummarizedCloudTab> tabList;
	/**
	 * Kept as the server's string and never parsed here.
	 */
	private String lastUpdated;

	public List<SummarizedCloudTab> getTabList() {
		return tabList;
	}

	public void setTabList(List<SummarizedCloudTab> tabList) {
		this.tabList = tabList;
	}

	public String getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(String lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

}
