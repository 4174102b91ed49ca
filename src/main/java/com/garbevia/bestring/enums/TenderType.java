/*
 * Tender types that Gson maps from their numeric strings, each with a display name. Several types
 * share one name: every credit variant shows "Credit Card", and both cash types show "Cash".
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

public enum TenderType {
  @SerializedName("0") CASH("Cash"),
  @SerializedName("1") FAST_CASH("Cash"),
  @SerializedName("2") CREDIT_MANUAL("Credit Card"),
  @SerializedName("3") CREDIT_SWIPE("Credit Card"),
  @SerializedName("4") CREDIT_DIP("Credit Card"),
  /**
   * CREDIT_TAP is sent as "9" but is declared before OPEN_LOOP ("5"), so the ordinal and the wire
   * value differ from here on.
   */
  @SerializedName("9") CREDIT_TAP("Credit Card"),
  @SerializedName("5") OPEN_LOOP("Open Loop"),
  @SerializedName("6") SPONSOR_LOADED_FUNDS("Sponsor Loaded Funds"),
  @SerializedName("7") PATRON_LOADED_FUNDS("Patron Loaded Funds"),
  @SerializedName("8") @Deprecated COUPON_VARIABLE_VALUE("Coupon"),
  @SerializedName("11") NO_PAYMENT_NEEDED(""),
  @SerializedName("999") STORED_CREDIT_SWIPE("Credit Card");

  private final String displayName;

  TenderType(String displayName) {
    this.displayName = displayName;
  }

  public String getDisplayName() {
    return displayName;
  }
}
