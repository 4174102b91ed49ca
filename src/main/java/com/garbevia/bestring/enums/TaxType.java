/*
 * EXCLUSIVE must stay first, because ordinal 0 is also what a stored null tax type reads back as.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * How tax relates to a displayed price: added on top, already included, or not charged. MenuDao
 * stores a null menu tax type as ordinal 0, which reads back as EXCLUSIVE.
 */
public enum TaxType {
    @SerializedName("0") EXCLUSIVE,
    @SerializedName("1") INCLUSIVE,
    @SerializedName("2") NO_TAX
}
