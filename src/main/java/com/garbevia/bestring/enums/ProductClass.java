/*
 * Codes and ordinals line up (REGULAR 0, CUSTOM 1, COMBO 2), so a product's JSON code and its
 * stored ordinal agree.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Kind of product: a plain product, an open-price product whose price and name are entered at the
 * register, or a combo made of selections. Stored by ordinal in the PRODUCT table.
 */
public enum ProductClass {
    @SerializedName("0") REGULAR,
    @SerializedName("1") CUSTOM,
    @SerializedName("2") COMBO
}
