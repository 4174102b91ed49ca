/*
 * Holds the StarIO port that a Star printer is reached through. portInfo is null until set, and
 * StarPrinterUtils reads its port name on every call.
 */
package com.garbevia.bestring.printutils.star;

import com.starmicronics.stario.PortInfo;

/**
 * The configured Star receipt printer: the StarIO port (name such as "TCP:10.0.0.5" or
 * "BT:00:11:22:33:44:55", MAC address and model name) that jobs are sent to.
 */
public class StarReceiptPrinter {

    private PortInfo portInfo;

    public PortInfo getPortInfo() {
        return portInfo;
    }

    public void setPortInfo(PortInfo portInfo) {
        this.portInfo = portInfo;
    }
}
