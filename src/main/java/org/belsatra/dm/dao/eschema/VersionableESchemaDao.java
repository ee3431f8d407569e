/*
 * Wraps another ESchemaClassDao and trims each definition it loads to a base version. Attributes
 * carrying a "since" extension newer than baseVersion are dropped before the definition is
 * returned. Saves, deletes and the default class name list pass straight through unchanged.
 * Trimming happens only on the two get paths.
 */
package org.belsatra.dm.dao.eschema;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.naming.ldap.LdapName;

import org.belsatra.dm.eschema.IESchemaAttributeDefinition;
import org.belsatra.dm.eschema.IESchemaClassDefinition;
import org.belsatra.dm.ldap.objects.IExtension;

public class VersionableESchemaDao implements ESchemaClassDao {

    private ESchemaClassDao eschemaClassDao;
    /**
     * Orders version strings; only the sign of its result against baseVersion is used.
     */
    private Comparator<String> comparator;
    /**
     * While this is null, filtering is switched off and definitions come back exactly as the
     * delegate returned them.
     */
    private String baseVersion;

    public void setVersionComparator(Comparator<String> comparator) {
        this.comparator = comparator;
    }

    public void setBaseVersion(String value) {
        baseVersion = value;
    }

    @Override
    public IESchemaClassDefinition get(String className, LdapName parentNodeDn) throws MissingEschemaException {
        return filter(eschemaClassDao.get(className, parentNodeDn));
    }

    @Override
    public List<String> getAllDefaultClassName() {
        return eschemaClassDao.getAllDefaultClassName();
    }

    @Override
    public void delete(String className, LdapName parentNodeDn) {
        eschemaClassDao.delete(className, parentNodeDn);
    }

    @Override
    public IESchemaClassDefinition get(String className, LdapName parentNodeDn, boolean returnDefault) throws MissingEschemaException {
        return filter(eschemaClassDao.get(className, parentNodeDn, returnDefault));
    }

    @Override
    public void save(IESchemaClassDefinition classDefinition) {
        eschemaClassDao.save(classDefinition);
    }

    @Override
    public void save(IESchemaClassDefinition classDefinition, LdapName parentNodeDn) {
        eschemaClassDao.save(classDefinition, parentNodeDn);
    }

    public void setEschemaClassDao(ESchemaClassDao eschemaClassDao) {
        this.eschemaClassDao = eschemaClassDao;
    }

    /**
     * Removes the attributes whose "since" extension is newer than the base version.
     */
    private IESchemaClassDefinition filter(IESchemaClassDefinition classDefinition) {
        if (classDefinition == null || baseVersion == null || classDefinition.getAttributeDefinitions() == null) {
            return classDefinition;
        }
        // Names are collected first and removed after the loop, so the map is not changed while
        // its values are being iterated.
        List<String> toRemove = new ArrayList<String>();
        for (IESchemaAttributeDefinition attributeDef : classDefinition.getAttributeDefinitions().values()) {
            for (IExtension ext : attributeDef.getExtensions()) {
                // Example: with baseVersion "2.0" and a comparator that orders versions
                // numerically, since=2.1 compares greater and the attribute is removed, while
                // since=2.0 compares equal and the attribute is kept. The extension name match
                // ignores case.
                if (ext.getName().equalsIgnoreCase("since") && comparator.compare(ext.getValue(), baseVersion) > 0) {
                    toRemove.add(attributeDef.getAttributeName());
                }
            }
        }
        for (String attrName : toRemove) {
            classDefinition.getAttributeDefinitions().remove(attrName);
        }
        return classDefinition;
    }
}
