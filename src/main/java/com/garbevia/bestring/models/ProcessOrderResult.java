/*
 * Immutable pair of a result type and an optional message. It is built once and is only read after
 * that.
 */
package com.garbevia.bestring.models;

import com.garbevia.bestring.enums.ProcessOrderResultType;

/**
 * Result of sending or batching an order. The message is the server's text for declines and
 * errors, or the EMV data (Base64) of an approved chip payment; it is null otherwise.
 */
public class ProcessOrderResult {

    private final ProcessOrderResultType type;
    private final String message;

    public ProcessOrderResult(ProcessOrderResultType type) {
        // Used when the type says everything; the message is then null.
        this(type, null);
    }

    public ProcessOrderResult(ProcessOrderResultType type, String message) {
        this.type = type;
        this.message = message;
    }

    public ProcessOrderResultType getType() {
        return type;
    }

    public String getMessage() {
        return message;
    }
}
