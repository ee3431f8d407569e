package org.belsatra.dm.eschema;

/**
 * The LDAP filter operators an attribute may offer.
 */
public enum ESchemaLdapOperator {
    EQUAL, APPROX, GREATER_OR_EQUAL, LESS_OR_EQUAL, PRESENT, SUBSTRING
}
