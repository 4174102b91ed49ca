/*
 * A checked exception that carries only a message, so callers must catch or declare it.
 */
package com.garbevia.bestring.exceptions;

/**
 * Thrown when stored or selected data lacks what an operation needs.
 */
public class DataIntegrityException extends Exception {

    public DataIntegrityException(String message) {
        super(message);
    }
}
