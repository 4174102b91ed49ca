/*
 * Prints a receipt or kicks the cash drawer on a Star printer. Each call opens a StarIO port by
 * name and always releases it in a finally block. Printing wraps the data in a checked block, so
 * the printer's status is read before and after the job. Status flags become the app's checked
 * exceptions, while StarIO errors pass through unchanged.
 */
package com.garbevia.bestring.printutils.star;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.garbevia.bestring.printutils.exceptions.PrinterCoverOpenException;
import com.garbevia.bestring.printutils.exceptions.PrinterInitFailedException;
import com.garbevia.bestring.printutils.exceptions.PrinterOutOfPaperException;
import com.garbevia.bestring.printutils.exceptions.PrinterTimeoutException;
import com.garbevia.bestring.printutils.exceptions.RasterIOException;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

/**
 * Sends receipt bitmaps and the cash drawer command to a Star printer through a StarIO port. Each
 * call opens the port and releases it again, so another job can use it afterwards.
 */
public class StarPrinterUtils {

    private static final String TAG = StarPrinterUtils.class.getName();
    private static final String PORT_SETTINGS = "";
    /**
     * Ten seconds, passed to getPort on every call.
     */
    private static final int PORT_TIMEOUT_MILLIS = 10 * 1000;
    private static final int PRINTABLE_WIDTH = 576;
    // ESC d 2: feed to the cutting position and cut (Star line mode).
    private static final byte[] CUT_PAPER = {27, 100, 2};
    // BEL: drives peripheral device 1, the cash drawer.
    private static final byte[] OPEN_CASH_DRAWER = {7};

    /**
     * Prints one copy of the bitmap followed by a paper cut. The printer status is checked before
     * the data is sent and again once the printer reports the job done.
     */
    public static void print(Context context, StarReceiptPrinter printer, Bitmap bitmap) throws StarIOPortException,
            RasterIOException, PrinterCoverOpenException, PrinterOutOfPaperException, PrinterInitFailedException,
            PrinterTimeoutException {
        // Dithering is off and compression is on. Conversion runs before the port is opened, so a
        // RasterIOException never ties up the port.
        byte[] rasterData = new StarPrinterRasterBitmap(bitmap, false, PRINTABLE_WIDTH).getImageRasterDataForPrinting(true);

        // If getPort throws, there is no port to release, so this call sits outside the try.
        StarIOPort port = StarIOPort.getPort(printer.getPortInfo().getPortName(), PORT_SETTINGS, PORT_TIMEOUT_MILLIS, context);
        try {
            // Status at the start of the block. Cover and paper are checked before offline, so an
            // open cover is reported even when the printer is also offline.
            StarPrinterStatus status = port.beginCheckedBlock();
            checkStatus(status);
            if (status.offline) {
                throw new PrinterInitFailedException("Printer is offline");
            }

            port.writePort(rasterData, 0, rasterData.length);
            port.writePort(CUT_PAPER, 0, CUT_PAPER.length);

            // The end-of-block status gets the same checks again, since the cover may open or the
            // paper run out while printing; offline here means the job was not confirmed.
            status = port.endCheckedBlock();
            checkStatus(status);
            if (status.offline) {
                throw new PrinterTimeoutException("Printer did not finish the job");
            }
        } finally {
            // Runs whether the job succeeded or threw, so the port is freed for the next call.
            releasePort(port);
        }
    }

    public static void openCashDrawer(Context context, StarReceiptPrinter printer) throws StarIOPortException {
        StarIOPort port = StarIOPort.getPort(printer.getPortInfo().getPortName(), PORT_SETTINGS, PORT_TIMEOUT_MILLIS, context);
        try {
            // No status check and no checked block: the drawer pulse is sent and the port
            // released.
            port.writePort(OPEN_CASH_DRAWER, 0, OPEN_CASH_DRAWER.length);
        } finally {
            releasePort(port);
        }
    }

    private static void checkStatus(StarPrinterStatus status) throws PrinterCoverOpenException, PrinterOutOfPaperException {
        if (status.coverOpen) {
            throw new PrinterCoverOpenException("Printer cover is open");
        }
        if (status.receiptPaperEmpty) {
            throw new PrinterOutOfPaperException("Receipt paper is empty");
        }
    }

    /**
     * A failing release is only logged, so it never hides the outcome of the job.
     */
    private static void releasePort(StarIOPort port) {
        try {
            StarIOPort.releasePort(port);
        } catch (StarIOPortException e) {
            Log.e(TAG, "Unable to release the printer port", e);
        }
    }
}
