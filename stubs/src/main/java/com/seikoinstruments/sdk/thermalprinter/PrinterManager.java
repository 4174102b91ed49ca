// Stand-in for the Seiko Instruments thermal printer SDK (com.seikoinstruments.sdk.thermalprinter):
// not the real SDK. No printer is reached: the bytes sent while connected are appended to the file
// <java.io.tmpdir>/printer-output/seiko-<IP address, or MAC address when the IP is empty>.bin
// (characters other than letters, digits, '.', '-' and '_' become '_'). Tests can set the static
// simulated* flags to make the stand-in report a printer condition.
package com.seikoinstruments.sdk.thermalprinter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Stand-in for the Seiko SDK's connection to one printer.
 */
public class PrinterManager {

    /** Bit of {@link #getStatus()}: the printer cover is open. */
    public static final int STATUS_COVER_OPEN = 0x01;
    /** Bit of {@link #getStatus()}: the paper roll is empty. */
    public static final int STATUS_PAPER_EMPTY = 0x02;

    /** Test hook (not in the real SDK): getStatus reports the cover open. */
    public static volatile boolean simulatedCoverOpen;
    /** Test hook (not in the real SDK): getStatus reports the paper empty. */
    public static volatile boolean simulatedPaperEmpty;
    /** Test hook (not in the real SDK): the printer cannot be reached, so connect fails. */
    public static volatile boolean simulatedOffline;

    private File outputFile;

    public PrinterManager() {
    }

    public void connect(PrinterInfo printerInfo) throws PrinterException {
        String address = printerInfo.getIpAddress() == null || printerInfo.getIpAddress().isEmpty()
                ? printerInfo.getMacAddress() : printerInfo.getIpAddress();
        if (simulatedOffline) {
            throw new PrinterException("Unable to connect to " + address);
        }
        File directory = new File(System.getProperty("java.io.tmpdir"), "printer-output");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new PrinterException("Unable to connect to " + address);
        }
        outputFile = new File(directory,
                "seiko-" + String.valueOf(address).replaceAll("[^A-Za-z0-9._-]", "_") + ".bin");
    }

    public void sendBinary(byte[] data) throws PrinterException {
        if (outputFile == null) {
            throw new PrinterException("Printer not connected");
        }
        try (FileOutputStream out = new FileOutputStream(outputFile, true)) {
            out.write(data);
        } catch (IOException e) {
            throw new PrinterException(e.getMessage());
        }
    }

    public int getStatus() throws PrinterException {
        if (outputFile == null) {
            throw new PrinterException("Printer not connected");
        }
        return (simulatedCoverOpen ? STATUS_COVER_OPEN : 0) | (simulatedPaperEmpty ? STATUS_PAPER_EMPTY : 0);
    }

    public void disconnect() throws PrinterException {
        if (outputFile == null) {
            throw new PrinterException("Printer not connected");
        }
        outputFile = null;
    }
}
