/*
 * Carries the outcome of one processed payment as four plain fields, each with a getter and setter
 * that store and return values unchanged with no validation; references left unset read as null
 * and the id as 0.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.enums.ProcessedPaymentResult;

public class ProcessPaymentResponseContent {

	private long paymentId;
	private ProcessedPaymentResult paymentResult;
	private String resultMessage;
	private String emvData;
	
	public long getPaymentId() {
		return paymentId;
	}
	
	public void setPaymentId(long paymentId) {
		this.paymentId = paymentId;
	}
	
	public ProcessedPaymentResult getPaymentResult() {
		return paymentResult;
	}
	
	public void setPaymentResult(ProcessedPaymentResult paymentResult) {
		this.paymentResult = paymentResult;
	}
	
	public String getResultMessage() {
		return resultMessage;
	}
	
	public void setResultMessage(String resultMessage) {
		this.resultMessage = resultMessage;
	}

	public String getEmvData() {
		return emvData;
	}

	public void setEmvData(String emvData) {
		this.emvData = emvData;
	}
	
}
