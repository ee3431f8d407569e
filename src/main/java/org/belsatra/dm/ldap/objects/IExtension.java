package org.belsatra.dm.ldap.objects;

/**
 * A named value attached to an attribute definition, such as since = 2.1.
 */
public interface IExtension {

    String getName();

    String getValue();
}
