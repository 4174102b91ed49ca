/*
 * Immutable result built through three chained constructors. Each shorter one passes defaults on
 * to the next: the message becomes null, then both station flags become false.
 */
package com.garbevia.bestring.printutils;

/**
 * Result emitted by the ReceiptPrinterManager jobs: the outcome type, the error message (null on
 * success) and, for kitchen and bar jobs, which of the two stations still need printing on retry.
 */
public class ProcessPrintingJobResult {

    private final PrintingJobResult type;
    private final String message;
    /**
     * Only the four-argument constructor can set these flags; the other two constructors always
     * leave both false.
     */
    private final boolean printKitchenFailed;
    private final boolean printBarFailed;

    public ProcessPrintingJobResult(PrintingJobResult type) {
        // The same as new ProcessPrintingJobResult(type, null, false, false).
        this(type, null);
    }

    public ProcessPrintingJobResult(PrintingJobResult type, String message) {
        this(type, message, false, false);
    }

    public ProcessPrintingJobResult(PrintingJobResult type, String message, boolean printKitchenFailed, boolean printBarFailed) {
        this.type = type;
        this.message = message;
        this.printKitchenFailed = printKitchenFailed;
        this.printBarFailed = printBarFailed;
    }

    public PrintingJobResult getType() {
        return type;
    }

    public boolean isPrintKitchenFailed() {
        return printKitchenFailed;
    }

    public boolean isPrintBarFailed() {
        return printBarFailed;
    }
}
