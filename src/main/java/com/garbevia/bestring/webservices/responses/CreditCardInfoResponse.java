/*
 * Binds the credit card page envelope to its nested content type, which only stores the card list
 * and the date string exactly as Gson sets them.
 */
package com.garbevia.bestring.webservices.responses;

import com.garbevia.bestring.models.CreditCard;

import java.util.List;

/**
 * Response of one page of the credit card list download: cards with Keyczar-encrypted first six
 * and last four digits, and the server date to ask from next time.
 */
public class CreditCardInfoResponse extends FCSResponse<CreditCardInfoResponse.CreditCardInfoContent> {

	/**
	 * Filled by Gson, so field names must match the JSON keys.
	 */
	public static class CreditCardInfoContent {

		private List<CreditCard> creditCards;
		/**
		 * Spelled lastUpdate, unlike the lastUpdated key of the cloud tab list; renaming either
		 * field breaks its Gson binding.
		 */
		private String lastUpdate;

		public List<CreditCard> getCreditCards() {
			return creditCards;
		}

		public void setCreditCards(List<CreditCard> creditCards) {
			this.creditCards = creditCards;
		}

		public String getLastUpdate() {
			return lastUpdate;
		}

		public void setLastUpdate(String lastUpdate) {
			this.lastUpdate = lastUpdate;
		}
	}

}
