package com.garbevia.bestring.webservices.responses;

/**
 * Response of the single menu sync. The code may be UP_TO_DATE when nothing changed.
 */
public class MenuSyncResponse extends FCSResponse<MenuSyncResponseContent> {

}
