package com.garbevia.bestring.webservices.responses;

/**
 * Response of the real-time order upload, carrying the payment outcome.
 */
public class ProcessPaymentResponse extends FCSResponse<ProcessPaymentResponseContent> {

}
