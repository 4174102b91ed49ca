/*
 * Cashless tag states, which Gson reads and writes as the numeric string in each SerializedName.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

public enum CashlessTagStatus {
  @SerializedName("0") AVAILABLE,
  @SerializedName("1") IN_USE,
  @SerializedName("2") DO_NOT_USE_DECLINED,
  @SerializedName("3") DO_NOT_USE_DE_REGISTERED,
  @SerializedName("4") DISABLED
}
