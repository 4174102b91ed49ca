// Stand-in for the Star Micronics StarIO SDK (com.starmicronics.stario): not the real SDK.
package com.starmicronics.stario;

/**
 * Stand-in for StarIO's checked exception for port failures. A port that is already open reports
 * "TCP Port &lt;name&gt; is busy.".
 */
public class StarIOPortException extends Exception {

    public StarIOPortException(String message) {
        super(message);
    }
}
