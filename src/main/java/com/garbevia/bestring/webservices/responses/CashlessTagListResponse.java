package com.garbevia.bestring.webservices.responses;

/**
 * Response of one page of the cashless tag list download.
 */
public class CashlessTagListResponse extends FCSResponse<CashlessTagListContent> {

}
