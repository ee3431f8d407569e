package org.belsatra.dm.ldap.objects;

import java.util.List;

/**
 * An attribute of an LDAP entry: its id and its values.
 */
public interface IELdapAttribute {

    String getId();

    List<IByteString> getValues();
}
