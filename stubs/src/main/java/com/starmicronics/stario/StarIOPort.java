// Stand-in for the Star Micronics StarIO SDK (com.starmicronics.stario): not the real SDK. No
// printer is reached: the bytes written to a port are appended to the file
// <app files dir>/printer-output/star-<port name>.bin (characters other than letters, digits,
// '.', '-' and '_' in the port name become '_'). Tests can set the static simulated* flags to make
// the stand-in report a printer condition.
package com.starmicronics.stario;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for a StarIO printer port. Only one port per name can be open at a time, as with a real
 * TCP printer; opening it again before {@link #releasePort} fails with a "busy" exception.
 */
public class StarIOPort {

    private static final Set<String> openPorts = new HashSet<>();

    /** Test hook (not in the real SDK): every status call reports the cover open. */
    public static volatile boolean simulatedCoverOpen;
    /** Test hook (not in the real SDK): every status call reports the receipt paper empty. */
    public static volatile boolean simulatedPaperEmpty;
    /** Test hook (not in the real SDK): the printer cannot be reached, so getPort fails. */
    public static volatile boolean simulatedOffline;

    private final String portName;
    private final File outputFile;

    private StarIOPort(String portName, File outputFile) {
        this.portName = portName;
        this.outputFile = outputFile;
    }

    /**
     * The portSettings and timeoutMillis arguments are ignored here, whereas StarIO uses them for
     * the port's options and its open and I/O timeout.
     */
    public static synchronized StarIOPort getPort(String portName, String portSettings,
                                                  int timeoutMillis, Context context)
            throws StarIOPortException {
        if (simulatedOffline) {
            throw new StarIOPortException("Failed to open port " + portName);
        }
        if (openPorts.contains(portName)) {
            throw new StarIOPortException("TCP Port " + portName + " is busy.");
        }
        File directory = new File(context.getFilesDir(), "printer-output");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new StarIOPortException("Failed to open port " + portName);
        }
        openPorts.add(portName);
        return new StarIOPort(portName,
                new File(directory, "star-" + portName.replaceAll("[^A-Za-z0-9._-]", "_") + ".bin"));
    }

    public static synchronized void releasePort(StarIOPort port) throws StarIOPortException {
        if (port != null) {
            openPorts.remove(port.portName);
        }
    }

    public void writePort(byte[] data, int offset, int size) throws StarIOPortException {
        try (FileOutputStream out = new FileOutputStream(outputFile, true)) {
            out.write(data, offset, size);
        } catch (IOException e) {
            throw new StarIOPortException(e.getMessage());
        }
    }

    public StarPrinterStatus retreiveStatus() throws StarIOPortException {
        return currentStatus();
    }

    public StarPrinterStatus beginCheckedBlock() throws StarIOPortException {
        return currentStatus();
    }

    /**
     * Returns the flag-based status at once, whereas StarIO's endCheckedBlock waits until the
     * printer has finished printing the written data.
     */
    public StarPrinterStatus endCheckedBlock() throws StarIOPortException {
        return currentStatus();
    }

    /**
     * As on a real printer, an open cover or empty paper also makes the printer offline.
     */
    private static StarPrinterStatus currentStatus() {
        StarPrinterStatus status = new StarPrinterStatus();
        status.coverOpen = simulatedCoverOpen;
        status.receiptPaperEmpty = simulatedPaperEmpty;
        status.offline = status.coverOpen || status.receiptPaperEmpty;
        return status;
    }

    public String getPortName() {
        return portName;
    }
}
