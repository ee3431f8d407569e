/*
 * Wires the e-schema store and a checked LDAP connection as a caller would, then prints every
 * entry from the base DN down with each attribute's values and its e-schema definition. Class
 * definitions pass from an Xstream store, rebuilt from the source directory, through an Ehcache
 * layer and then a version layer to the facade. The store must be initialized before the facade's
 * init. At the end the cached contexts are closed and the cache manager is shut down.
 */
package org.belsatra.dm.example;

import java.util.Comparator;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.belsatra.dm.dao.eschema.CachedEshemaClassDao;
import org.belsatra.dm.dao.eschema.VersionableESchemaDao;
import org.belsatra.dm.dao.eschema.cache.EhcacheEschemaCache;
import org.belsatra.dm.dao.eschema.xstream.XstreamESchemaClassDao;
import org.belsatra.dm.dao.ldap.CheckedContextSource;
import org.belsatra.dm.dao.ldap.DefaultLdapFacade;
import org.belsatra.dm.eschema.IESchemaAttributeDefinition;
import org.belsatra.dm.ldap.objects.IByteString;
import org.belsatra.dm.ldap.objects.IELdapAttribute;
import org.belsatra.dm.ldap.objects.IELdapEntry;
import org.belsatra.dm.ldap.objects.impl.ELdapAttribute;
import org.springframework.core.io.FileSystemResource;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.pool.validation.DefaultDirContextValidator;

/**
 * Does a caller's wiring and prints each entry under a base DN, typed by the e-schema. Settings
 * are name=value arguments or -D properties; the defaults match the README's directory command.
 */
public class DirectoryExample {

    /**
     * An argument of the form name=value wins over a -D property, and the default comes last; only
     * the text after the name and its "=" is kept, so "base=ou=people,dc=example,dc=org" gives
     * "ou=people,dc=example,dc=org".
     */
    private static String setting(String[] args, String name, String defaultValue) {
        for (String arg : args) {
            if (arg.startsWith(name + "=")) {
                return arg.substring(name.length() + 1);
            }
        }
        return System.getProperty(name, defaultValue);
    }

    public static void main(String[] args) throws Exception {
        XstreamESchemaClassDao store = new XstreamESchemaClassDao();
        store.setEschemaPersistenceDirectory(setting(args, "eschema.dir", "target/example-eschema"));
        store.setEschemaRootSourceDirectory(new FileSystemResource(setting(args, "eschema.source", "src/test/resources/eschema")));
        store.setReinitEschemas(true);
        // afterPropertiesSet runs once all settings are in place, and init follows it.
        store.afterPropertiesSet();
        store.init();

        CacheManager cacheManager = new CacheManager(new Configuration().updateCheck(false));
        // The cache holds at most 1000 elements in memory and is named "eschema".
        Cache cache = new Cache(new CacheConfiguration("eschema", 1000));
        cacheManager.addCache(cache);
        EhcacheEschemaCache eschemaCache = new EhcacheEschemaCache();
        eschemaCache.setEhcache(cache);
        CachedEshemaClassDao cachedStore = new CachedEshemaClassDao();
        cachedStore.setEschemaCache(eschemaCache);
        cachedStore.setEschemaClassDao(store);
        VersionableESchemaDao versionedStore = new VersionableESchemaDao();
        versionedStore.setEschemaClassDao(cachedStore);
        // Versions compare as plain strings, character by character.
        versionedStore.setVersionComparator(Comparator.<String>naturalOrder());
        versionedStore.setBaseVersion(setting(args, "eschema.baseVersion", "2.0"));

        LdapContextSource source = new LdapContextSource();
        source.setUrl(setting(args, "ldap.url", "ldap://localhost:10389/"));
        source.setUserDn(setting(args, "ldap.user", "cn=Directory Manager"));
        source.setPassword(setting(args, "ldap.password", "secret"));
        source.afterPropertiesSet();
        // The validator checks each cached context before it is handed out again.
        CheckedContextSource checkedSource = new CheckedContextSource();
        checkedSource.setDirContextValidator(new DefaultDirContextValidator());
        checkedSource.setContextSource(source);

        DefaultLdapFacade facade = new DefaultLdapFacade();
        facade.setContextSource(checkedSource);
        facade.setLdapTemplate(new LdapTemplate());
        facade.setClassDefinitionDao(versionedStore);
        facade.setStringBaseName(setting(args, "base", "dc=example,dc=org"));
        facade.init();

        // A subtree search with objectClass=* lists the base entry and all entries below it.
        for (IELdapEntry entry : facade.fetchSubTree(facade.getBaseName(), "(objectClass=*)")) {
            System.out.println(entry.getDn());
            for (IELdapAttribute attribute : entry.getAttributes()) {
                StringBuilder line = new StringBuilder("  ").append(attribute.getId()).append(":");
                for (IByteString value : attribute.getValues()) {
                    line.append(" ").append(value.stringValue());
                }
                // The cast reaches the e-schema definition, which is null for an attribute no
                // class defines.
                IESchemaAttributeDefinition definition = ((ELdapAttribute) attribute).getAttributeDefinition();
                line.append(null == definition ? "  (no e-schema definition)"
                        : "  (e-schema " + definition.getAttributeName() + ", precedence " + definition.getPrecedence() + ")");
                System.out.println(line);
            }
        }
        // destroy closes the contexts the checked source still holds; shutdown releases the cache.
        checkedSource.destroy();
        cacheManager.shutdown();
    }
}
