package com.garbevia.bestring.webservices.responses;

/**
 * Response of the order void call. Its content has the payment result and result message of the
 * void.
 */
public class VoidOrderResponse extends FCSResponse<ProcessPaymentResponseContent> {

}
