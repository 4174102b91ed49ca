/*
 * Add new reasons only after MANUAL_VOID, so that ordinals 0 to 2 keep their meaning.
 */
package com.garbevia.bestring.enums;

/**
 * Why an order was voided. The server receives the ordinal, so the order of the constants is part
 * of the protocol: COMMUNICATION_FAILED = 0, SERVER_RESPONSE_IS_ERROR = 1, MANUAL_VOID = 2.
 */
public enum VoidReason {
    COMMUNICATION_FAILED,
    SERVER_RESPONSE_IS_ERROR,
    MANUAL_VOID
}
