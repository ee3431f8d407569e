package org.belsatra.dm.ldap.objects;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapName;

import org.belsatra.dm.eschema.IESchemaClassDefinition;
import org.belsatra.dm.ldap.UnknownAttributeException;

/**
 * An LDAP entry typed by the e-schema class definitions of its object classes.
 */
public interface IELdapEntry {

    LdapName getDn();

    void setLdapClassDefinitions(Set<IESchemaClassDefinition> classDefinitions);

    /**
     * Accepts the attribute only when one of the entry's class definitions defines it.
     */
    void setAttribute(IELdapAttribute attribute) throws UnknownAttributeException;

    Collection<IELdapAttribute> getAttributes();

    /**
     * The changes made through setAttribute since the list was last cleared.
     */
    List<ModificationItem> getModifications();
}
