package org.belsatra.dm.ldap;

/**
 * Thrown when an entry is given an attribute that none of its class definitions defines.
 */
public class UnknownAttributeException extends Exception {

    private static final long serialVersionUID = -4325717035465212170L;

    public UnknownAttributeException(String message) {
        super(message);
    }
}
