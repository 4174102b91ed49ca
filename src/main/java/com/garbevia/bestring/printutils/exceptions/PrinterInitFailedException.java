/*
 * Checked exception that carries only a message; StarPrinterUtils.print throws it when the printer
 * reports offline at the start of a checked block.
 */
package com.garbevia.bestring.printutils.exceptions;

/**
 * Thrown when the receipt printer cannot be made ready for a job (offline before anything was sent). It is checked and not an IOException, so ReceiptPrinterManager maps it to
 * its own PrintingJobResult.
 */
public class PrinterInitFailedException extends Exception {

    public PrinterInitFailedException(String message) {
        super(message);
    }
}
