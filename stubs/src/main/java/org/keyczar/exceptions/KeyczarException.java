// Stand-in for the Keyczar library (org.keyczar, not on Maven Central): not the real library.
package org.keyczar.exceptions;

/**
 * Stand-in for Keyczar's checked exception, thrown when a key set cannot be read or a value cannot
 * be encrypted or decrypted.
 */
public class KeyczarException extends Exception {

    public KeyczarException(String message) {
        super(message);
    }

    public KeyczarException(String message, Throwable cause) {
        super(message, cause);
    }

    public KeyczarException(Throwable cause) {
        super(cause);
    }
}
