/*
 * Product statuses that Gson maps from the numeric string in each SerializedName, each holding a
 * string resource id for its label.
 */
package com.garbevia.bestring.enums;

import com.garbevia.bestring.R;
import com.google.gson.annotations.SerializedName;

public enum ProductStatus {
  /**
   * The declaration order does not follow the wire numbers, so ordinal() cannot stand in for the
   * serialized value. For example, VOIDED has ordinal 5 but is sent as "1".
   */
  @SerializedName("0") @Deprecated COMPLIMENTARY(R.string.product_status_complementary),
  @SerializedName("2") @Deprecated EMPLOYEE_DISCOUNTED(R.string.product_status_employee_discount),
  @SerializedName("3") @Deprecated SPILLED(R.string.product_status_spilled),
  @SerializedName("4") @Deprecated TAB_DISCOUNTED(R.string.product_status_tab_discount),
  @SerializedName("8") @Deprecated TOKEN_DISCOUNTED(R.string.product_status_token_discount),

  @SerializedName("1") VOIDED(R.string.product_status_voided),
  @SerializedName("5") REGULAR_PRICE(R.string.product_status_regular_price),
  /**
   * AUTOMATIC_CANCEL and DELETED hold 0, which is not a valid resource id, so callers must check
   * for it before looking up a label.
   */
  @SerializedName("6") AUTOMATIC_CANCEL(0),
  @SerializedName("7") DELETED(0),
  @SerializedName("9") @Deprecated COUPON_DISCOUNTED(R.string.product_status_coupon_discounted),
  @SerializedName("10") DISCOUNTED(R.string.product_status_discounted);

  private final int stringResourceId;

  ProductStatus(int stringResourceId) {
    this.stringResourceId = stringResourceId;
  }

  public int getStringResourceId() {
    return stringResourceId;
  }
}
