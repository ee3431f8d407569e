/*
 * Contract for storing, loading and deleting schema class definitions, keyed by class name and
 * parent node DN; CachedEshemaClassDao and VersionableESchemaDao each implement it by wrapping
 * another instance.
 */
package org.belsatra.dm.dao.eschema;

import java.util.List;

import javax.naming.ldap.LdapName;

import org.belsatra.dm.eschema.IESchemaClassDefinition;

public interface ESchemaClassDao {

    void save(IESchemaClassDefinition classDefinition);
    
    void save(IESchemaClassDefinition classDefinition, LdapName parentNodeDn);

    IESchemaClassDefinition get(String className, LdapName parentNodeDn) throws MissingEschemaException;

    IESchemaClassDefinition get(String className, LdapName parentNodeDn, boolean returnDefault) throws MissingEschemaException;

    List<String> getAllDefaultClassName();

    void delete(String className, LdapName parentNodeDn);
}
