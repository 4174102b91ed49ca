/*
 * PROCESSED is ordinal 0 and VOID_SENT is 5. New statuses go after VOID_SENT so stored ordinals
 * keep their meaning.
 */
package com.garbevia.bestring.enums;

/**
 * Status of an order kept in the order history. Stored by ordinal, so the order must stay stable.
 */
public enum OrderStatus {
    PROCESSED,
    BATCHED,
    SENT,
    VOIDED,
    VOID_BATCHED,
    VOID_SENT
}
