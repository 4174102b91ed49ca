// Stand-in for the Star Micronics StarIO SDK (com.starmicronics.stario): not the real SDK.
package com.starmicronics.stario;

/**
 * Stand-in for StarIO's printer status. The stand-in printer is online, closed and loaded with
 * paper unless a StarIOPort simulated* test flag says otherwise.
 */
public class StarPrinterStatus {

    /**
     * Only three of StarIO's many status fields exist here.
     */
    public boolean offline;
    public boolean coverOpen;
    public boolean receiptPaperEmpty;
}
