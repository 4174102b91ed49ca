/*
 * Checked exception that carries only a message; both printer utilities throw it when the printer
 * status shows the cover open.
 */
package com.garbevia.bestring.printutils.exceptions;

/**
 * Thrown when the receipt printer reports its cover open. It is checked and not an IOException, so ReceiptPrinterManager maps it to
 * its own PrintingJobResult.
 */
public class PrinterCoverOpenException extends Exception {

    public PrinterCoverOpenException(String message) {
        super(message);
    }
}
