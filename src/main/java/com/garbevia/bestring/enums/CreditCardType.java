/*
 * Card types that Gson maps from the numeric strings "0" to "5". Each type carries the drawable
 * resource id that getIconResourceId returns for the card's icon.
 */
package com.garbevia.bestring.enums;

import com.garbevia.bestring.R;
import com.google.gson.annotations.SerializedName;

public enum CreditCardType {
  @SerializedName("0") VISA(R.drawable.ic_visa),
  @SerializedName("1") MASTER_CARD(R.drawable.ic_mastercard),
  @SerializedName("2") DISCOVER(R.drawable.ic_discover),
  @SerializedName("3") AMERICAN_EXPRESS(R.drawable.ic_amex),
  @SerializedName("4") UNKNOWN(R.drawable.ic_cash),
  @SerializedName("5") PAYPAL(R.drawable.ic_paypal);

  private final int iconResourceId;

  CreditCardType(int iconResourceId) {
    this.iconResourceId = iconResourceId;
  }

  public int getIconResourceId() {
    return iconResourceId;
  }
}
