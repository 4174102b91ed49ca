/*
 * REGULAR is ordinal 0, LOCAL 1 and CLOUD 2. No Gson codes are attached.
 */
package com.garbevia.bestring.enums;

/**
 * Kind of a historical order: a regular order, or the close of a local or a cloud tab. Stored by
 * ordinal, so the order must stay stable.
 */
public enum HistoricalOrderType {
    REGULAR,
    LOCAL,
    CLOUD
}
