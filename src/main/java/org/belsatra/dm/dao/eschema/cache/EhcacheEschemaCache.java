/*
 * Stores schema class definitions in an Ehcache Cache under a lowercased "class/parentDN" key. It
 * also keeps a side index from each lowercased class name to the keys created for it. That index
 * lets removeCached evict a class under every parent DN at once, because Ehcache looks entries up
 * only by the full key.
 */
package org.belsatra.dm.dao.eschema.cache;

import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.naming.ldap.LdapName;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

import org.belsatra.dm.eschema.IESchemaClassDefinition;

public class EhcacheEschemaCache implements EschemaCache {

    private Cache ehcache;
    /**
     * Entries are added by cache but are not removed by removeCached or clear, so a key set may
     * list entries Ehcache no longer holds; removing such a key does nothing.
     */
    private Map<String, Set<String>> knownKeys = new HashMap<String, Set<String>>();

    private void addToKnownKeys(String className, String key) {
        // Grouped by the lowercased class name, as the keys are, so removeCached matches any
        // casing.
        Set<String> keys = knownKeys.get(className.toLowerCase());
        if (null == keys) {
            keys = new HashSet<String>();
        }
        keys.add(key);
        knownKeys.put(className.toLowerCase(), keys);
    }

    private Set<String> getKnownKeys(String className) {
        Set<String> keys = knownKeys.get(className.toLowerCase());
        if (null == keys) {
            // A class with no keys gets a fresh empty set that is not stored, so lookups do not
            // grow the index.
            keys = new HashSet<String>();
        }
        return keys;
    }

    /**
     * Example: "Person" under "ou=People,dc=example" gives "person/ou=people,dc=example", and a
     * null DN gives "person/null"; both parts are lowercased, so lookups ignore case.
     */
    private String generateKey(String className, LdapName parentNodeDn) {
        return className.toLowerCase() + "/" + (null == parentNodeDn ? "null" : parentNodeDn.toString().toLowerCase());
    }

    @Override
    public void cache(IESchemaClassDefinition classDefinition, LdapName parentNodeDn) {
        if (null == classDefinition) {
            throw new InvalidParameterException("A null class definition can not be cached");
        }
        String key = generateKey(classDefinition.getClassName(), parentNodeDn);
        addToKnownKeys(classDefinition.getClassName(), key);
        ehcache.put(new Element(key, classDefinition));
    }

    @Override
    public void removeCached(String className) {
        for (String key : getKnownKeys(className)) {
            ehcache.remove(key);
        }
    }

    @Override
    public void clear() {
        ehcache.removeAll();
    }

    @Override
    public IESchemaClassDefinition getCached(String className, LdapName parentNodeDn) throws CachedEschemaNotFoundException {
        Element element = ehcache.get(generateKey(className, parentNodeDn));
        // An element whose value is null counts as a miss, the same as an absent key.
        if (null != element && null != element.getObjectValue()) {
            return (IESchemaClassDefinition) element.getObjectValue();
        }
        throw new CachedEschemaNotFoundException();
    }

    public void setEhcache(Cache ehcache) {
        this.ehcache = ehcache;
    }
}
