/*
 * Pairs each tab icon with a drawable resource id, which getIconResourceId hands to the tab list.
 */
package com.garbevia.bestring.enums;

import com.garbevia.bestring.R;
import com.google.gson.annotations.SerializedName;

/**
 * The icon a cloud tab shows in the tab list: the brand of the card kept on the tab, or cash when
 * there is none. Gson maps each icon to the quoted code; the local database stores the ordinal.
 */
public enum CloudTabIcon {
  @SerializedName("0") CASH(R.drawable.ic_cash),
  @SerializedName("1") VISA(R.drawable.ic_visa),
  @SerializedName("2") MASTER_CARD(R.drawable.ic_mastercard),
  @SerializedName("3") AMERICAN_EXPRESS(R.drawable.ic_amex),
  @SerializedName("4") DISCOVER(R.drawable.ic_discover);

  /**
   * Set once by the constant's constructor. Reordering the constants would change which icon
   * stored ordinals read back as.
   */
  private final int iconResourceId;

  CloudTabIcon(int iconResourceId) {
    this.iconResourceId = iconResourceId;
  }

  public int getIconResourceId() {
    return iconResourceId;
  }
}
