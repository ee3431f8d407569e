/*
 * Cache of class definitions keyed by class name and parent DN; getCached signals a miss by
 * throwing CachedEschemaNotFoundException instead of returning null.
 */
package org.belsatra.dm.dao.eschema.cache;

import javax.naming.ldap.LdapName;

import org.belsatra.dm.eschema.IESchemaClassDefinition;

public interface EschemaCache {

    IESchemaClassDefinition getCached(String className, LdapName parentNodeDn) throws CachedEschemaNotFoundException;

    void cache(IESchemaClassDefinition classDefinition, LdapName parentNodeDn);

    void removeCached(String className);

    void clear();
}
