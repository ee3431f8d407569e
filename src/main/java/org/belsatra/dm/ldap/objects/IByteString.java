package org.belsatra.dm.ldap.objects;

/**
 * An LDAP value: a string or the bytes of a binary value.
 */
public interface IByteString {

    String stringValue();

    boolean isString();

    byte[] value();
}
