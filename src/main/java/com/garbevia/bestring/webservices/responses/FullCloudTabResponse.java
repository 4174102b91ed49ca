package com.garbevia.bestring.webservices.responses;

/**
 * Response of the single cloud tab download.
 */
public class FullCloudTabResponse extends FCSResponse<FullCloudTabContent> {

}
