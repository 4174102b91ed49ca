/*
 * Ways of sending orders, which Gson maps from "0" to "2". Each one holds the string resource id
 * of its label, returned by getStringResourceId.
 */
package com.garbevia.bestring.enums;

import com.garbevia.bestring.R;
import com.google.gson.annotations.SerializedName;

public enum OrderSendingType {
  @SerializedName("0") REAL_TIME(R.string.sending_type_real_time),
  @SerializedName("1") AUTO(R.string.sending_type_auto),
  @SerializedName("2") BATCH(R.string.sending_type_batch);

  private final int stringResourceId;

  OrderSendingType(int stringResourceId) {
    this.stringResourceId = stringResourceId;
  }

  public int getStringResourceId() {
    return stringResourceId;
  }
}
