/*
 * Wraps an ESchemaClassDao with an EschemaCache, so class definitions are read from the cache
 * first and loaded from the delegate only on a miss. A loaded definition is then stored under its
 * class name and parent DN. Writes and deletes go to the delegate and evict the cached entries for
 * that class name, so the next read reloads it. Both collaborators are injected through the
 * setters and must be set before any other call. The cache methods are forwarded unchanged.
 */
package org.belsatra.dm.dao.eschema;

import java.util.List;

import javax.naming.ldap.LdapName;

import org.belsatra.dm.dao.eschema.cache.CachedEschemaNotFoundException;
import org.belsatra.dm.dao.eschema.cache.EschemaCache;
import org.belsatra.dm.eschema.IESchemaClassDefinition;

public class CachedEshemaClassDao implements EschemaCache, ESchemaClassDao {

    private EschemaCache eschemaCache;
    private ESchemaClassDao eschemaClassDao;

    @Override
    public void cache(IESchemaClassDefinition classDefinition, LdapName parentNodeDn) {
        eschemaCache.cache(classDefinition, parentNodeDn);
    }

    @Override
    public void clear() {
        eschemaCache.clear();
    }

    @Override
    public IESchemaClassDefinition getCached(String className, LdapName parentNodeDn) throws CachedEschemaNotFoundException {
        return eschemaCache.getCached(className, parentNodeDn);
    }

    @Override
    public void removeCached(String className) {
        eschemaCache.removeCached(className);
    }

    @Override
    public List<String> getAllDefaultClassName() {
        return eschemaClassDao.getAllDefaultClassName();
    }

    @Override
    public void delete(String className, LdapName parentNodeDn) {
        // With EhcacheEschemaCache, evicting by class name alone drops the entries under every
        // parent DN, not only parentNodeDn.
        eschemaCache.removeCached(className);
        eschemaClassDao.delete(className, parentNodeDn);
    }

    @Override
    public IESchemaClassDefinition get(String className, LdapName parentNodeDn) throws MissingEschemaException {
        IESchemaClassDefinition classDefinition = null;
        try {
            // A miss arrives as CachedEschemaNotFoundException rather than null, and that
            // exception is what triggers the load from the delegate.
            classDefinition = getCached(className, parentNodeDn);
        } catch (CachedEschemaNotFoundException e) {
            classDefinition = eschemaClassDao.get(className, parentNodeDn);
            eschemaCache.cache(classDefinition, parentNodeDn);
        }
        return classDefinition;
    }

    @Override
    public IESchemaClassDefinition get(String className, LdapName parentNodeDn, boolean returnDefault) throws MissingEschemaException {
        IESchemaClassDefinition classDefinition = null;
        try {
            classDefinition = getCached(className, parentNodeDn);
        } catch (CachedEschemaNotFoundException e) {
            classDefinition = eschemaClassDao.get(className, parentNodeDn, returnDefault);
            // A null result from the delegate is returned but not cached, because
            // EhcacheEschemaCache rejects a null definition with InvalidParameterException; the
            // next call asks the delegate again.
            if (null != classDefinition) {
                eschemaCache.cache(classDefinition, parentNodeDn);
            }
        }
        return classDefinition;
    }

    @Override
    public void save(IESchemaClassDefinition classDefinition) {
        eschemaClassDao.save(classDefinition);
        // Eviction runs only after the delegate's save returns, so if the save throws, the cache
        // is left as it was.
        eschemaCache.removeCached(classDefinition.getClassName());
    }

    @Override
    public void save(IESchemaClassDefinition classDefinition, LdapName parentNodeDn) {
        eschemaClassDao.save(classDefinition, parentNodeDn);
        eschemaCache.removeCached(classDefinition.getClassName());
    }

    public void setEschemaCache(EschemaCache eschemaCache) {
        this.eschemaCache = eschemaCache;
    }

    public void setEschemaClassDao(ESchemaClassDao eschemaClassDao) {
        this.eschemaClassDao = eschemaClassDao;
    }

}
