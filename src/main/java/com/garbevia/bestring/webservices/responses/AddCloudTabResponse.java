package com.garbevia.bestring.webservices.responses;

/**
 * Response of the cloud tab creation, carrying the ids the server gave the new tab.
 */
public class AddCloudTabResponse extends FCSResponse<AddCloudTabContent> {

}
