package com.garbevia.bestring.webservices.responses;

/**
 * Response of the cloud tab list sync for one menu and location group.
 */
public class CloudTabListResponse extends FCSResponse<CloudTabListContent> {

}
