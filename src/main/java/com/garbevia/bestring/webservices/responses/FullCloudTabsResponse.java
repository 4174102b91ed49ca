package com.garbevia.bestring.webservices.responses;

import java.util.List;

/**
 * Response of the download of several cloud tabs at once (merge sources).
 */
public class FullCloudTabsResponse extends FCSResponse<List<FullCloudTabContent>> {

}
