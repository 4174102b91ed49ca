package com.garbevia.bestring.webservices.responses;

/**
 * Envelope for calls whose content is not read; only code, message and the app version fields
 * are used.
 */
public class GenericResponse extends FCSResponse<Object> {

}
