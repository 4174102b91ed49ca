// Stand-in for the Star Micronics StarIO SDK (com.starmicronics.stario): not the real SDK.
package com.starmicronics.stario;

/**
 * Stand-in for StarIO's description of a printer port: port name (for example "TCP:10.0.0.5" or
 * "BT:00:11:22:33:44:55"), MAC address, model name and USB serial number.
 */
public class PortInfo {

    private final String portName;
    private final String macAddress;
    private final String modelName;
    private final String usbSerialNumber;

    public PortInfo(String portName, String macAddress, String modelName, String usbSerialNumber) {
        this.portName = portName;
        this.macAddress = macAddress;
        this.modelName = modelName;
        this.usbSerialNumber = usbSerialNumber;
    }

    public String getPortName() {
        return portName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getModelName() {
        return modelName;
    }

    public String getUSBSerialNumber() {
        return usbSerialNumber;
    }
}
