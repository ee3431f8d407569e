/*
 * Keeps an LDAP value as a byte array and records whether it came from a String. stringValue
 * decodes the bytes as UTF-8 whichever constructor was used.
 */
package org.belsatra.dm.ldap.objects.impl;

import java.nio.charset.StandardCharsets;

import org.belsatra.dm.ldap.objects.IByteString;

/**
 * An LDAP value kept as bytes, remembering whether it came from a String.
 */
public class ByteString implements IByteString {

    private final byte[] value;
    private final boolean string;

    /**
     * Encodes as UTF-8, so "é" becomes two bytes. A null string throws NullPointerException here.
     */
    public ByteString(String value) {
        this.value = value.getBytes(StandardCharsets.UTF_8);
        this.string = true;
    }

    /**
     * Keeps the caller's array itself; later changes to that array show through value().
     */
    public ByteString(byte[] value) {
        this.value = value;
        this.string = false;
    }

    @Override
    public String stringValue() {
        // Binary bytes that are not valid UTF-8 decode to replacement characters rather than
        // failing.
        return new String(value, StandardCharsets.UTF_8);
    }

    @Override
    public boolean isString() {
        return string;
    }

    @Override
    public byte[] value() {
        // Returns the internal array, so writes to it change this value.
        return value;
    }
}
