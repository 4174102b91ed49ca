/*
 * Checked exception that carries only a message; the raster builders rethrow stream write failures
 * as it and keep only their message.
 */
package com.garbevia.bestring.printutils.exceptions;

/**
 * Thrown when a receipt bitmap cannot be turned into printer raster bytes. It is checked and not an IOException, so ReceiptPrinterManager maps it to
 * its own PrintingJobResult.
 */
public class RasterIOException extends Exception {

    public RasterIOException(String message) {
        super(message);
    }
}
