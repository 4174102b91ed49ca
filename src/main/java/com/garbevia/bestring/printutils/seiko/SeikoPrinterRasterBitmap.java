/*
 * Converts a receipt bitmap into two byte streams that share one packing step. The constructor
 * fixes the bitmap's size once. toRows thresholds and packs the pixels, and each public method
 * wraps those rows either in a CUPS raster page header or in bands of printer commands. Both
 * outputs use the same rows, so a change to toRows changes both. Nothing is cached, so each call
 * packs the pixels again.
 */
package com.garbevia.bestring.printutils.seiko;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.garbevia.bestring.printutils.exceptions.RasterIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A bitmap turned into 1-bit rows (one dot per pixel, black where the pixel is darker than mid
 * grey, most significant bit leftmost) for a Seiko printer: either as a CUPS raster page for the
 * kitchen and bar CUPS queues, or as the printer's own raster bit image commands for the SDK. A
 * bitmap wider than the printable width is scaled down to it, keeping its proportions.
 */
public class SeikoPrinterRasterBitmap {

    // Print resolution of the SII thermal printers, in dots per inch.
    private static final int RESOLUTION = 203;
    // CUPS raster version 3 (uncompressed), written big-endian.
    private static final byte[] CUPS_RASTER_SYNC = {'R', 'a', 'S', '3'};
    /**
     * Written into the header's CutMedia field.
     */
    private static final int CUPS_CUT_PAGE = 4;
    private static final int CUPS_CSPACE_K = 3;
    // Rows per "GS v 0" command.
    private static final int MAX_BAND_ROWS = 255;

    /**
     * Either the caller's bitmap itself or a scaled copy, and never wider than the maxWidth given
     * to the constructor.
     */
    private final Bitmap bitmap;

    public SeikoPrinterRasterBitmap(Bitmap picture, int maxWidth) {
        if (picture.getWidth() > maxWidth) {
            // Height scales by the same factor as the width, so 1152 x 800 at maxWidth 576 gives
            // 576 x 400. Math.max keeps at least one row, because a 2000 x 1 strip would otherwise
            // round to 0.
            int height = Math.max(1, Math.round(picture.getHeight() * (float) maxWidth / picture.getWidth()));
            this.bitmap = Bitmap.createScaledBitmap(picture, maxWidth, height, true);
        } else {
            // The bitmap is not copied; toRows reads the caller's bitmap later, so changing it
            // before a raster method runs changes the output.
            this.bitmap = picture;
        }
    }

    /**
     * Returns one CUPS raster page (sync word "RaS3", the 1796-byte page header, then the rows):
     * 1 bit per pixel in the K colour space at 203 dpi, cut after the page. CUPS recognises the
     * format and hands it to the queue's raster driver.
     */
    public byte[] getImageRasterDataForCUPS() throws RasterIOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rows are padded to whole bytes: 576 dots give 72 bytes, and 10 dots give 2 bytes with
        // the last 6 bits white.
        int bytesPerLine = (width + 7) / 8;
        byte[] rows = toRows(bytesPerLine);
        // Page size in points (1/72 inch) is derived from dots at 203 dpi: 576 dots give
        // round(41472 / 203) = 204 points, and 1000 rows give 355.
        int pageWidthPoints = Math.round(width * 72f / RESOLUTION);
        int pageHeightPoints = Math.round(height * 72f / RESOLUTION);

        // ByteBuffer is big-endian by default, which matches the byte order of the sync word; any
        // bytes that are never put stay zero.
        ByteBuffer header = ByteBuffer.allocate(1796);
        // Skips four 64-byte string fields and leaves them zero, so the first integer lands at
        // offset 256.
        header.position(4 * 64);                     // MediaClass, MediaColor, MediaType, OutputType
        header.putInt(0);                            // AdvanceDistance
        header.putInt(0);                            // AdvanceMedia
        header.putInt(0);                            // Collate
        header.putInt(CUPS_CUT_PAGE);                // CutMedia
        header.putInt(0);                            // Duplex
        header.putInt(RESOLUTION);                   // HWResolution
        header.putInt(RESOLUTION);
        header.putInt(0);                            // ImagingBoundingBox
        header.putInt(0);
        header.putInt(pageWidthPoints);
        header.putInt(pageHeightPoints);
        header.putInt(0);                            // InsertSheet
        header.putInt(0);                            // Jog
        header.putInt(0);                            // LeadingEdge
        header.putInt(0);                            // Margins
        header.putInt(0);
        header.putInt(0);                            // ManualFeed
        header.putInt(0);                            // MediaPosition
        header.putInt(0);                            // MediaWeight
        header.putInt(0);                            // MirrorPrint
        header.putInt(0);                            // NegativePrint
        header.putInt(1);                            // NumCopies
        header.putInt(0);                            // Orientation
        header.putInt(0);                            // OutputFaceUp
        header.putInt(pageWidthPoints);              // PageSize
        header.putInt(pageHeightPoints);
        header.putInt(0);                            // Separations
        header.putInt(0);                            // TraySwitch
        header.putInt(0);                            // Tumble
        header.putInt(width);                        // cupsWidth
        header.putInt(height);                       // cupsHeight
        header.putInt(0);                            // cupsMediaType
        header.putInt(1);                            // cupsBitsPerColor
        header.putInt(1);                            // cupsBitsPerPixel
        header.putInt(bytesPerLine);                 // cupsBytesPerLine
        header.putInt(0);                            // cupsColorOrder: chunked
        header.putInt(CUPS_CSPACE_K);                // cupsColorSpace
        header.putInt(0);                            // cupsCompression
        header.putInt(0);                            // cupsRowCount
        header.putInt(0);                            // cupsRowFeed
        header.putInt(0);                            // cupsRowStep
        header.putInt(1);                            // cupsNumColors
        header.putFloat(1f);                         // cupsBorderlessScalingFactor
        header.putFloat(pageWidthPoints);            // cupsPageSize
        header.putFloat(pageHeightPoints);
        header.putFloat(0f);                         // cupsImagingBBox
        header.putFloat(0f);
        header.putFloat(pageWidthPoints);
        header.putFloat(pageHeightPoints);
        // cupsInteger, cupsReal, cupsString, cupsMarkerType, cupsRenderingIntent and
        // cupsPageSizeName stay zero.

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The catch turns the checked IOException declared by write(byte[]) into a
        // RasterIOException and keeps only its message.
        try {
            out.write(CUPS_RASTER_SYNC);
            out.write(header.array());
            out.write(rows);
        } catch (IOException e) {
            throw new RasterIOException(e.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * Returns the rows as "GS v 0" raster bit image commands (normal size), at most 255 rows per
     * command.
     */
    public byte[] getImageRasterDataForPrinting() throws RasterIOException {
        int height = bitmap.getHeight();
        int bytesPerLine = (bitmap.getWidth() + 7) / 8;
        byte[] rows = toRows(bytesPerLine);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Splits the image into bands of at most 255 rows, so 600 rows give commands of 255,
            // 255 and 90 rows.
            for (int y = 0; y < height; y += MAX_BAND_ROWS) {
                int bandRows = Math.min(MAX_BAND_ROWS, height - y);
                // The eight-byte header is GS 'v' '0', mode 0, then the width in bytes and the
                // band height in rows, each written low byte first; 72 bytes per line gives 72, 0.
                out.write(new byte[]{0x1d, 'v', '0', 0,
                        (byte) (bytesPerLine & 0xff), (byte) ((bytesPerLine >> 8) & 0xff),
                        (byte) (bandRows & 0xff), (byte) ((bandRows >> 8) & 0xff)});
                // Copies the band's rows straight from the packed array, in which row y starts at
                // offset y * bytesPerLine.
                out.write(rows, y * bytesPerLine, bandRows * bytesPerLine);
            }
        } catch (IOException e) {
            throw new RasterIOException(e.getMessage());
        }
        return out.toByteArray();
    }

    /**
     * Packs the bitmap into rows of bytesPerLine bytes. Transparent pixels count as white paper.
     */
    private byte[] toRows(int bytesPerLine) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Reads every pixel at once as an ARGB int, row by row, with a stride equal to the width.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // A new array starts all zero (white), so only black dots need setting and the padding
        // bits stay white.
        byte[] rows = new byte[bytesPerLine * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int pixel = pixels[y * width + x];
                // Integer luma with weights of 299, 587 and 114 per thousand, so pure white gives
                // 255 and pure black gives 0.
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // Blends towards white by alpha. Black at alpha 255 stays 0 and at alpha 0 becomes
                // 255. At alpha 128 it becomes 255 - 128 = 127 and prints; at alpha 127 it becomes
                // 128 and does not.
                int grey = 255 - (255 - luminance) * Color.alpha(pixel) / 255;
                if (grey < 128) {
                    // The leftmost pixel is the high bit, so x = 10 sets bit 0x20 of byte 1 in the
                    // row.
                    rows[y * bytesPerLine + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return rows;
    }
}
