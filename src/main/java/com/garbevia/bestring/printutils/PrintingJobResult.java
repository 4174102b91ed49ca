/*
 * One success value followed by eleven failure kinds, so a success check needs to compare only
 * against SUCCESS.
 */
package com.garbevia.bestring.printutils;

/**
 * Outcome of a printing job (receipt, tab ticket, cash drawer, or kitchen and bar tickets).
 * DialogHelper#showPrinterErrorDialog picks its message from this type.
 */
public enum PrintingJobResult {
    SUCCESS,
    PORT_BUSY,
    IO_ERROR,
    DECRYPT_ERROR,
    OUT_OF_PAPER,
    COVER_OPEN,
    CONNECTION_TIMEOUT,
    RASTER_IO_ERROR,
    INIT_FAILED,
    PRINTER_OFFLINE,
    CUPS_TIMEOUT,
    UNKNOWN
}
