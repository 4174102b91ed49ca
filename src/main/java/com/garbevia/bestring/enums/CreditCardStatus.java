/*
 * The codes come from the annotations, not the ordinals, so the JSON form survives any reordering
 * of the constants.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Status of a card kept in the local card list. A DECLINED card is refused before any order is
 * built. Gson reads and writes each status as the quoted code shown.
 */
public enum CreditCardStatus {
    @SerializedName("0") ACTIVE,
    @SerializedName("1") DECLINED
}
