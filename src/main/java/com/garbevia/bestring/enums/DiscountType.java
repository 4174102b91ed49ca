/*
 * Kinds of discount, which Gson maps from the numeric strings "0" to "8". Each kind holds the
 * string resource id of its label, which getStringResourceId returns.
 */
package com.garbevia.bestring.enums;

import com.garbevia.bestring.R;
import com.google.gson.annotations.SerializedName;

public enum DiscountType {
  @SerializedName("0") COMPLIMENTARY(R.string.discount_type_comp),
  @SerializedName("1") SPILLED(R.string.discount_type_spill),
  @SerializedName("2") EMPLOYEE_DISCOUNTED(R.string.discount_type_employee_discount),
  @SerializedName("3") TAB_DISCOUNTED(R.string.discount_type_tab_discount),
  @SerializedName("4") TOKEN_DISCOUNTED(R.string.discount_type_token_discount),
  @SerializedName("5") COUPON_DISCOUNTED(R.string.discount_type_coupon_discount),
  @SerializedName("6") CASH_DISCOUNTED(R.string.discount_type_cash_discount),
  /**
   * NO_DISCOUNT holds 0, which is not a valid resource id, so a caller must check for it before
   * looking up a label.
   */
  @SerializedName("7") NO_DISCOUNT(0),
  @SerializedName("8") COMBO_DISCOUNTED(R.string.discount_type_combo_discount);

  private final int stringResourceId;

  DiscountType(int stringResourceId) {
    this.stringResourceId = stringResourceId;
  }

  public int getStringResourceId() {
    return stringResourceId;
  }
}
