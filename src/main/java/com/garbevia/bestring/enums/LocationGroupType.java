/*
 * EVENT is both code "0" and ordinal 0, and VENUE is both "1" and 1, so the two stored forms
 * agree.
 */
package com.garbevia.bestring.enums;

import com.google.gson.annotations.SerializedName;

/**
 * Kind of location group. Gson reads and writes each type as the quoted code shown; SQLite stores
 * the ordinal, so the order must stay stable.
 */
public enum LocationGroupType {
    @SerializedName("0") EVENT,
    @SerializedName("1") VENUE
}
