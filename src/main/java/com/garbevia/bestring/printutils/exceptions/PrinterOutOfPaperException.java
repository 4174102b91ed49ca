/*
 * Checked exception that carries only a message; both printer utilities throw it when the status
 * shows the receipt paper empty.
 */
package com.garbevia.bestring.printutils.exceptions;

/**
 * Thrown when the receipt printer reports that it is out of paper. It is checked and not an IOException, so ReceiptPrinterManager maps it to
 * its own PrintingJobResult.
 */
public class PrinterOutOfPaperException extends Exception {

    public PrinterOutOfPaperException(String message) {
        super(message);
    }
}
