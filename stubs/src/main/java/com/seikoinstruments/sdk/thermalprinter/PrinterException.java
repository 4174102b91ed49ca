// Stand-in for the Seiko Instruments thermal printer SDK (com.seikoinstruments.sdk.thermalprinter):
// not the real SDK.
package com.seikoinstruments.sdk.thermalprinter;

/**
 * Stand-in for the Seiko SDK's checked exception for connection and printing failures.
 */
public class PrinterException extends Exception {

    public PrinterException(String message) {
        super(message);
    }
}
