/*
 * Open-loop states that Gson maps from the numeric strings "0" to "3".
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

public enum OpenLoopStatus {
  @SerializedName("0") INACTIVE,
  @SerializedName("1") ACTIVE,
  @SerializedName("2") DECLINED,
  @SerializedName("3") DE_REGISTERED
}
