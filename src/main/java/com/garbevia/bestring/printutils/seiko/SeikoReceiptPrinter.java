/*
 * Holds the SDK connection details for a Seiko printer. printerInfo stays null until
 * setPrinterInfo is called, and SeikoPrinterUtils.connectPrinter passes whatever it holds to the
 * SDK.
 */
package com.garbevia.bestring.printutils.seiko;

import com.garbevia.bestring.printutils.PrinterModel;
import com.seikoinstruments.sdk.thermalprinter.PrinterInfo;

/**
 * The configured Seiko (SII) receipt printer: its model and the SDK's description of where to
 * reach it (model name, MAC address, IP address).
 */
public class SeikoReceiptPrinter {

    private final PrinterModel printerModel;
    private PrinterInfo printerInfo;

    public SeikoReceiptPrinter(PrinterModel printerModel) {
        this.printerModel = printerModel;
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public void setPrinterInfo(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
    }
}
