/*
 * Declares one status only, so any other code has no constant to map to.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads and writes each status as the quoted code shown. A CREATED payment is a card kept on
 * the tab that has not been charged yet.
 */
public enum StoredCloudTabPaymentStatus {
  @SerializedName("0") CREATED
}
