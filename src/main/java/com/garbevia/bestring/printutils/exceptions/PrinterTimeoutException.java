/*
 * Checked exception that carries only a message; Seiko connection failures and a Star printer
 * still offline after the job both become it.
 */
package com.garbevia.bestring.printutils.exceptions;

/**
 * Thrown when the receipt printer cannot be reached in time or does not confirm the end of a job. It is checked and not an IOException, so ReceiptPrinterManager maps it to
 * its own PrintingJobResult.
 */
public class PrinterTimeoutException extends Exception {

    public PrinterTimeoutException(String message) {
        super(message);
    }
}
