/*
 * Drives a Seiko printer through an SDK PrinterManager that the caller owns. connectPrinter must
 * succeed before print or openCashDrawer, and disconnectPrinter ends the session. Receipts go
 * through SeikoPrinterRasterBitmap, and the SDK status bits are turned into this app's checked
 * exceptions.
 */
package com.garbevia.bestring.printutils.seiko;

import android.graphics.Bitmap;

import com.garbevia.bestring.printutils.exceptions.PrinterCoverOpenException;
import com.garbevia.bestring.printutils.exceptions.PrinterOutOfPaperException;
import com.garbevia.bestring.printutils.exceptions.PrinterTimeoutException;
import com.garbevia.bestring.printutils.exceptions.RasterIOException;
import com.seikoinstruments.sdk.thermalprinter.PrinterException;
import com.seikoinstruments.sdk.thermalprinter.PrinterManager;

/**
 * Connects to a Seiko printer through the SDK's PrinterManager and sends it receipt bitmaps and the
 * cash drawer command. The caller connects once, sends its jobs, and disconnects.
 */
public class SeikoPrinterUtils {

    /**
     * Printable width in dots; wider bitmaps are scaled down to it, which gives 72 bytes per
     * raster row.
     */
    private static final int PRINTABLE_WIDTH = 576;
    // ESC @: initialize the printer.
    private static final byte[] INITIALIZE = {27, 64};
    // GS V 65 0: feed to the cutting position and cut.
    private static final byte[] CUT_PAPER = {29, 86, 65, 0};
    // ESC p 0 25 250: pulse on drawer kick-out pin 2 for 50 ms, then 500 ms off.
    private static final byte[] OPEN_CASH_DRAWER = {27, 112, 0, 25, (byte) 250};

    /**
     * A printer that cannot be connected to is reported as a connection timeout.
     */
    public static void connectPrinter(PrinterManager printerManager, SeikoReceiptPrinter printer) throws PrinterTimeoutException {
        try {
            printerManager.connect(printer.getPrinterInfo());
        } catch (PrinterException e) {
            // Only the SDK message is kept, and every connect failure is reported the same way.
            throw new PrinterTimeoutException(e.getMessage());
        }
    }

    /**
     * Prints one copy of the bitmap followed by a paper cut, after checking that the cover is
     * closed and paper is loaded.
     */
    public static void print(PrinterManager printerManager, Bitmap bitmap) throws PrinterException, RasterIOException,
            PrinterCoverOpenException, PrinterOutOfPaperException {
        // Conversion runs before the status query, so a RasterIOException leaves the printer
        // untouched.
        byte[] rasterData = new SeikoPrinterRasterBitmap(bitmap, PRINTABLE_WIDTH).getImageRasterDataForPrinting();

        int status = printerManager.getStatus();
        // The cover is checked first, so a printer with its cover open and no paper is reported as
        // cover open.
        if ((status & PrinterManager.STATUS_COVER_OPEN) != 0) {
            throw new PrinterCoverOpenException("Printer cover is open");
        }
        if ((status & PrinterManager.STATUS_PAPER_EMPTY) != 0) {
            throw new PrinterOutOfPaperException("Receipt paper is empty");
        }

        // Sent in this order so the printer starts from a reset state, prints the image, then cuts
        // below it. A failure part way through leaves the earlier parts already sent.
        printerManager.sendBinary(INITIALIZE);
        printerManager.sendBinary(rasterData);
        printerManager.sendBinary(CUT_PAPER);
    }

    /**
     * Sends the drawer pulse without any status check; SDK errors propagate unchanged.
     */
    public static void openCashDrawer(PrinterManager printerManager) throws PrinterException {
        printerManager.sendBinary(OPEN_CASH_DRAWER);
    }

    public static void disconnectPrinter(PrinterManager printerManager) throws PrinterException {
        printerManager.disconnect();
    }
}
