/*
 * Appends an IPP request to a ByteBuffer the caller supplies. Call getOperation first, then getUri
 * and getNameWithoutLanguage for further attributes, and getEnd last; the methods keep no state,
 * so keeping that order is up to the caller. The buffer must stay in ByteBuffer's default
 * big-endian order and have room for every write, or put throws BufferOverflowException.
 */
package com.garbevia.bestring.printutils;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

/**
 * Writes the parts of an IPP/1.1 request header (RFC 8010) into a buffer: the operation, single
 * attributes of the operation group, and the end-of-attributes tag. Each method returns the buffer
 * it was given.
 */
public class IppTag {

    private static final byte OPERATION_ATTRIBUTES_TAG = 0x01;
    private static final byte END_OF_ATTRIBUTES_TAG = 0x03;
    private static final byte NAME_WITHOUT_LANGUAGE_TAG = 0x42;
    private static final byte URI_TAG = 0x45;
    private static final byte CHARSET_TAG = 0x47;
    private static final byte NATURAL_LANGUAGE_TAG = 0x48;
    /**
     * Every request carries the same id, 1; it is not incremented from one request to the next.
     */
    private static final int REQUEST_ID = 1;

    /**
     * Writes version 1.1, the operation id and the request id, opens the operation attributes
     * group and adds the two attributes every request must start with: attributes-charset (utf-8)
     * and attributes-natural-language (en).
     */
    public static ByteBuffer getOperation(ByteBuffer buffer, short operationId) throws UnsupportedEncodingException {
        // Major version byte, followed by the minor version byte.
        buffer.put((byte) 1);
        buffer.put((byte) 1);
        // putShort and putInt follow the buffer's byte order, so the two-byte operation id and the
        // four-byte request id come out big-endian only in the default order.
        buffer.putShort(operationId);
        buffer.putInt(REQUEST_ID);
        // The group tag is written only here, so the attributes added later by getUri and
        // getNameWithoutLanguage fall in this same group until getEnd.
        buffer.put(OPERATION_ATTRIBUTES_TAG);
        putAttribute(buffer, CHARSET_TAG, "attributes-charset", "utf-8");
        putAttribute(buffer, NATURAL_LANGUAGE_TAG, "attributes-natural-language", "en");
        return buffer;
    }

    public static ByteBuffer getUri(ByteBuffer buffer, String name, String value) throws UnsupportedEncodingException {
        putAttribute(buffer, URI_TAG, name, value);
        return buffer;
    }

    public static ByteBuffer getNameWithoutLanguage(ByteBuffer buffer, String name, String value) throws UnsupportedEncodingException {
        putAttribute(buffer, NAME_WITHOUT_LANGUAGE_TAG, name, value);
        return buffer;
    }

    public static ByteBuffer getEnd(ByteBuffer buffer) {
        // No attribute may follow this tag within the same request.
        buffer.put(END_OF_ATTRIBUTES_TAG);
        return buffer;
    }

    /**
     * One attribute: value tag, name length, name, value length, value (lengths are two bytes,
     * big-endian).
     */
    private static void putAttribute(ByteBuffer buffer, byte valueTag, String name, String value) throws UnsupportedEncodingException {
        // Lengths are byte counts of the UTF-8 encoding, not character counts: a five-character
        // name that has one two-byte character gets length 6.
        byte[] nameBytes = name.getBytes("UTF-8");
        byte[] valueBytes = value.getBytes("UTF-8");
        buffer.put(valueTag);
        // The cast keeps the low 16 bits, which still read correctly as an unsigned length up to
        // 65535 bytes; a longer name or value would write a wrong length.
        buffer.putShort((short) nameBytes.length);
        buffer.put(nameBytes);
        buffer.putShort((short) valueBytes.length);
        buffer.put(valueBytes);
    }
}
