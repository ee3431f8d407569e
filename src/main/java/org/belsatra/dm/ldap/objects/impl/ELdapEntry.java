/*
 * Holds one entry's attributes and accepts an attribute only when a class definition of the entry
 * defines it, directly or through its parents. setLdapClassDefinitions must therefore run before
 * setAttribute. Each accepted attribute replaces any earlier one of the same name ignoring case,
 * and it also appends a REPLACE ModificationItem to a list that only grows, for later writing to
 * the directory.
 */
package org.belsatra.dm.ldap.objects.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapName;

import org.belsatra.dm.eschema.IESchemaClassDefinition;
import org.belsatra.dm.ldap.UnknownAttributeException;
import org.belsatra.dm.ldap.objects.IByteString;
import org.belsatra.dm.ldap.objects.IELdapAttribute;
import org.belsatra.dm.ldap.objects.IELdapEntry;
import org.belsatra.dm.utils.CaseInsensitiveMap;

/**
 * An LDAP entry whose attributes are checked against the e-schema class definitions of its object
 * classes. Each accepted attribute is recorded as a replace modification.
 */
public class ELdapEntry implements IELdapEntry {

    private LdapName dn;
    /**
     * Starts empty, so setAttribute rejects every attribute until class definitions are given.
     */
    private Set<IESchemaClassDefinition> classDefinitions = new HashSet<IESchemaClassDefinition>();
    /**
     * Keys ignore case, so setting "CN" after "cn" replaces the stored attribute.
     */
    private Map<String, IELdapAttribute> attributes = new CaseInsensitiveMap<IELdapAttribute>();
    /**
     * Never cleared here. Setting the same attribute twice leaves two REPLACE items, and when they
     * are applied in order the later one wins.
     */
    private List<ModificationItem> modifications = new ArrayList<ModificationItem>();

    public ELdapEntry(LdapName dn) {
        this.dn = dn;
    }

    @Override
    public LdapName getDn() {
        return dn;
    }

    @Override
    public void setLdapClassDefinitions(Set<IESchemaClassDefinition> classDefinitions) {
        // Stores the given set as is, without copying it.
        this.classDefinitions = classDefinitions;
    }

    @Override
    public void setAttribute(IELdapAttribute attribute) throws UnknownAttributeException {
        // The check runs before anything is stored, so a rejected attribute leaves both the map
        // and the modification list unchanged.
        if (!isDefined(attribute.getId())) {
            throw new UnknownAttributeException("No class of the entry " + dn + " defines the attribute " + attribute.getId());
        }
        attributes.put(attribute.getId(), attribute);
        BasicAttribute modified = new BasicAttribute(attribute.getId());
        for (IByteString value : attribute.getValues()) {
            // String values go to JNDI as String and binary ones as byte[], following the isString
            // flag of each ByteString.
            modified.add(value.isString() ? value.stringValue() : value.value());
        }
        modifications.add(new ModificationItem(DirContext.REPLACE_ATTRIBUTE, modified));
    }

    private boolean isDefined(String attributeId) {
        // The inherited definitions count too; the definition maps ignore case.
        for (IESchemaClassDefinition classDefinition : classDefinitions) {
            // The inherited map is rebuilt on every call by walking the parents. A class whose
            // parent is top therefore accepts "objectclass" in any case.
            if (classDefinition.getAttributeDefinitions(true).containsKey(attributeId)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Collection<IELdapAttribute> getAttributes() {
        // A live view of the map's values in case-insensitive key order.
        return attributes.values();
    }

    @Override
    public List<ModificationItem> getModifications() {
        return modifications;
    }
}
