package com.garbevia.bestring.printutils.star;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.garbevia.bestring.printutils.exceptions.RasterIOException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A bitmap turned into Star raster mode commands: one dot per pixel, black where the pixel is dark.
 * A bitmap wider than the printable width is scaled down to it, keeping its proportions.
 */
public class StarPrinterRasterBitmap {

    private static final byte[] ENTER_RASTER_MODE = {0x1b, '*', 'r', 'A'};
    private static final byte[] CONTINUOUS_PAGE_LENGTH = {0x1b, '*', 'r', 'P', '0', 0x00};
    private static final byte[] QUIT_RASTER_MODE = {0x1b, '*', 'r', 'B'};
    /**
     * The largest row count that one feed command carries; longer runs of white rows are split.
     */
    private static final int MAX_VERTICAL_MOVE = 255;

    private final Bitmap bitmap;
    private final boolean supportDithering;

    public StarPrinterRasterBitmap(Bitmap picture, boolean supportDithering, int maxWidth) {
        if (picture.getWidth() > maxWidth) {
            // Same proportional scaling as the Seiko class, with at least one row always kept.
            int height = Math.max(1, Math.round(picture.getHeight() * (float) maxWidth / picture.getWidth()));
            this.bitmap = Bitmap.createScaledBitmap(picture, maxWidth, height, true);
        } else {
            this.bitmap = picture;
        }
        this.supportDithering = supportDithering;
    }

    /**
     * Returns the commands that print the bitmap: enter raster mode, continuous page length, one
     * "b n1 n2 data" line per dot row, quit raster mode. With compression, trailing white bytes of
     * a row are not sent and runs of white rows become one "ESC * r Y n NUL" paper feed.
     */
    public byte[] getImageRasterDataForPrinting(boolean compressionEnable) throws RasterIOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int bytesPerLine = (width + 7) / 8;
        boolean[][] dots = toDots();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            out.write(ENTER_RASTER_MODE);
            out.write(CONTINUOUS_PAGE_LENGTH);

            int blankRows = 0;
            for (int y = 0; y < height; y++) {
                // A fresh zeroed buffer for each row, so white dots need no write.
                byte[] line = new byte[bytesPerLine];
                int length = 0;
                for (int x = 0; x < width; x++) {
                    if (dots[y][x]) {
                        line[x / 8] |= (byte) (0x80 >> (x % 8));
                        // Tracks the byte after the last black dot. A single black dot at x = 20
                        // leaves byte 2 as the last one, so length is 3 and the row's remaining
                        // bytes are dropped.
                        length = x / 8 + 1;
                    }
                }
                // Without compression every row is sent at full width even when blank, so
                // blankRows stays 0 and no feed is written.
                if (!compressionEnable) {
                    length = bytesPerLine;
                } else if (length == 0) {
                    blankRows++;
                    continue;
                }
                // Feeds past any pending white rows before this row, so the vertical position is
                // the same as if they had been printed.
                writeVerticalMove(out, blankRows);
                blankRows = 0;
                out.write('b');
                // Byte count, written low byte first.
                out.write(length & 0xff);
                out.write((length >> 8) & 0xff);
                out.write(line, 0, length);
            }
            // Flushes white rows at the bottom so the image keeps its full height before raster
            // mode ends.
            writeVerticalMove(out, blankRows);

            out.write(QUIT_RASTER_MODE);
        } catch (IOException e) {
            throw new RasterIOException(e.getMessage());
        }
        return out.toByteArray();
    }

    private static void writeVerticalMove(ByteArrayOutputStream out, int rows) throws IOException {
        while (rows > 0) {
            // 600 white rows become feeds of 255, 255 and 90; zero rows write nothing.
            int step = Math.min(rows, MAX_VERTICAL_MOVE);
            out.write(new byte[]{0x1b, '*', 'r', 'Y'});
            // The count is sent as ASCII decimal digits and ended by a NUL byte.
            out.write(String.valueOf(step).getBytes(StandardCharsets.US_ASCII));
            out.write(0x00);
            rows -= step;
        }
    }

    /**
     * Black/white decision per pixel. Transparent pixels count as white paper. Without dithering a
     * pixel is black below mid grey; with dithering the rounding error is spread Floyd-Steinberg
     * style to the neighbouring pixels.
     */
    private boolean[][] toDots() {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        // Working grey values, 0 black to 255 white, after blending with white by alpha; dithering
        // later adds error into them.
        int[] grey = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
            int alpha = Color.alpha(pixel);
            grey[i] = 255 - (255 - luminance) * alpha / 255;
        }

        boolean[][] dots = new boolean[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                // Diffused error can push values below 0 or above 255; only the comparison with
                // 128 matters.
                boolean black = grey[i] < 128;
                dots[y][x] = black;
                if (supportDithering) {
                    // The error is what rounding to pure black or white lost: grey 100 turns black
                    // with error 100, and grey 200 turns white with error -55.
                    int error = grey[i] - (black ? 0 : 255);
                    if (x + 1 < width) {
                        // Pixels are visited left to right and top to bottom, so error only flows
                        // to pixels not yet decided. With error 100 the neighbours get 43, 18, 31
                        // and 6, and integer division drops the rest.
                        grey[i + 1] += error * 7 / 16;
                    }
                    if (y + 1 < height) {
                        if (x > 0) {
                            grey[i + width - 1] += error * 3 / 16;
                        }
                        grey[i + width] += error * 5 / 16;
                        if (x + 1 < width) {
                            grey[i + width + 1] += error / 16;
                        }
                    }
                }
            }
        }
        return dots;
    }
}
