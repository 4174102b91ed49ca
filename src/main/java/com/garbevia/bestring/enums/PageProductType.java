/*
 * Gson reads PRODUCT from "0" and PRODUCT_GROUP from "1", not from the constant names.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * What a cell on a menu page shows: a single product or a product group chosen by attributes.
 */
public enum PageProductType {
    @SerializedName("0") PRODUCT,
    @SerializedName("1") PRODUCT_GROUP
}
