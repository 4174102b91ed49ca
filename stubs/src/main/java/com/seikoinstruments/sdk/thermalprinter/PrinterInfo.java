// Stand-in for the Seiko Instruments thermal printer SDK (com.seikoinstruments.sdk.thermalprinter):
// not the real SDK.
package com.seikoinstruments.sdk.thermalprinter;

/**
 * Stand-in for the Seiko SDK's description of a printer: model name, MAC address and IP address.
 */
public class PrinterInfo {

    private final String modelName;
    private final String macAddress;
    private final String ipAddress;

    public PrinterInfo(String modelName, String macAddress, String ipAddress) {
        this.modelName = modelName;
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
    }

    public String getModelName() {
        return modelName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }
}
