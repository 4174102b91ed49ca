/*
 * Four constants with no fields or methods; only their identity matters, so a new kind of receipt
 * needs a new constant.
 */
package com.garbevia.bestring.printutils;

/**
 * Which receipt ReceiptBitmapUtils#buildBitmapReceipt renders: the customer or merchant copy of a
 * paid order, the summary of a tab, or the items of a tab.
 */
public enum ReceiptCopyType {
    CUSTOMER_COPY,
    MERCHANT_COPY,
    TAB_SUMMARY,
    TAB_ITEMS
}
