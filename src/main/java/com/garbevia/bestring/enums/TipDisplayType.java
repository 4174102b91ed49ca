/*
 * Which tip controls to show, which Gson maps from the numeric strings "0" to "2".
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

public enum TipDisplayType {
  @SerializedName("0") CASH_BUTTONS_AND_PERCENTAGE_BUTTONS,
  @SerializedName("1") ENTRY_FIELD_AND_PERCENTAGE_BUTTONS,
  @SerializedName("2") PERCENTAGE_BUTTONS_ONLY
}
