package org.belsatra.dm.ldap.core;

/**
 * Holds the kinds of LdapFacade.
 */
public class LdapFacadeFactory {

    public enum FacadeTypes {
        FACADE_ROOT, FACADE_ANONYMOUS
    }
}
