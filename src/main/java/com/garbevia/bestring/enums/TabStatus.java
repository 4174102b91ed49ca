/*
 * Tab states, from regular price through paid and deleted, which Gson maps from the numeric
 * strings "0" to "7".
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

public enum TabStatus {
  @SerializedName("0") REGULAR_PRICE,
  @SerializedName("1") DISCOUNTED,
  @SerializedName("2") COMPLEMENTARY,
  @SerializedName("3") SPILLED,
  @SerializedName("4") VOIDED,
  @SerializedName("5") WALKED,
  @SerializedName("6") PAID,
  @SerializedName("7") DELETED
}
