/*
 * Tests the e-schema store through XstreamESchemaClassDao over a fresh temporary folder, then
 * through the caching and version-filtering DAOs wrapped around it. newStore wires a store as a
 * caller would: setters, then afterPropertiesSet, then init. Each test builds its own stores, so
 * no state carries between tests, except the CacheManager, which newCachedStore keeps and
 * shutdownCache closes after each test. The assertions cover the file layout after start,
 * reinitialisation, refusal of a bad source, a full save and read round trip, DN-based resolution
 * order, missing classes, deletion, listing of default classes, cache eviction and the version
 * filter.
 */
package org.belsatra.dm.dao.eschema;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.naming.ldap.LdapName;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;

import org.belsatra.dm.dao.eschema.cache.EhcacheEschemaCache;
import org.belsatra.dm.dao.eschema.xstream.XstreamESchemaClassDao;
import org.belsatra.dm.eschema.ESchemaLdapOperator;
import org.belsatra.dm.eschema.IESchemaClassDefinition;
import org.belsatra.dm.ldap.eschema.ESchemaAttributeDefinition;
import org.belsatra.dm.ldap.eschema.ESchemaClassDefinition;
import org.belsatra.dm.ldap.objects.impl.ByteString;
import org.belsatra.dm.ldap.objects.impl.Extension;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.core.io.FileSystemResource;

/**
 * The e-schema store jobs, through the DAOs wired as a caller wires them.
 */
public class EschemaStoreTest {

    /** The e-schema source tree that the tests, the directory tests and the example share. */
    public static final String SOURCE = "src/test/resources/eschema";

    /**
     * A DN for which the source tree holds a specialized person definition with telephoneNumber,
     * as the first test asserts.
     */
    private static final String PEOPLE = "ou=people,dc=example,dc=org";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Set only by newCachedStore. Other tests leave it null, hence the null check before shutdown.
     */
    private CacheManager cacheManager;

    @After
    public void shutdownCache() {
        if (null != cacheManager) {
            cacheManager.shutdown();
        }
    }

    /** A store over the given directory, with the test source tree (a relative path). */
    public static XstreamESchemaClassDao newStore(File dir, boolean reinit) throws Exception {
        // The order matters. afterPropertiesSet is where a bad source is refused, and init is
        // where the source tree gets copied into the persistence directory.
        XstreamESchemaClassDao dao = new XstreamESchemaClassDao();
        dao.setEschemaPersistenceDirectory(dir.getPath());
        dao.setEschemaRootSourceDirectory(new FileSystemResource(SOURCE));
        dao.setReinitEschemas(reinit);
        dao.afterPropertiesSet();
        dao.init();
        return dao;
    }

    private XstreamESchemaClassDao newStore() throws Exception {
        // The "store" folder does not exist yet, so init must create it.
        return newStore(new File(folder.getRoot(), "store"), false);
    }

    private static LdapName dn(String dn) throws Exception {
        return new LdapName(dn);
    }

    /**
     * Every helper definition gets top as its parent, so objectClass is inherited. The round trip
     * test relies on this to find "objectclass".
     */
    private static ESchemaClassDefinition definition(String className, String... attributes) {
        ESchemaClassDefinition definition = new ESchemaClassDefinition(className);
        definition.getParents().add(ESchemaClassDefinition.top);
        for (String attribute : attributes) {
            definition.getAttributeDefinitions().put(attribute, new ESchemaAttributeDefinition(attribute));
        }
        return definition;
    }

    @Test
    public void startCopiesTheSourceTreeAndIndexesSpecializedNodes() throws Exception {
        File dir = new File(folder.getRoot(), "store");
        XstreamESchemaClassDao dao = newStore(dir, false);

        assertTrue(new File(dir, "default/person.xml").isFile());
        // A specialized DN is stored with its components reversed, root first, so
        // ou=people,dc=example,dc=org becomes dc=org/dc=example/ou=people.
        assertTrue(new File(dir, "dc=org/dc=example/ou=people/person.xml").isFile());
        // A plain file at the top of specialized/ goes to the top of the persistence directory.
        assertTrue(new File(dir, "README.txt").isFile());
        assertTrue(dao.get("person", dn(PEOPLE)).getAttributeDefinitions().containsKey("telephoneNumber"));
        // With a null DN the default person is returned, and it has no telephoneNumber.
        assertFalse(dao.get("person", null).getAttributeDefinitions().containsKey("telephoneNumber"));
    }

    @Test
    public void reinitEmptiesThePersistenceDirectoryFirst() throws Exception {
        // The folder is made in advance with a stray file, to show that a normal start keeps extra
        // files and a reinit start removes them.
        File dir = folder.newFolder("store");
        File stray = new File(dir, "default/stray.xml");
        stray.getParentFile().mkdirs();
        stray.createNewFile();

        newStore(dir, false);
        assertTrue(stray.exists());
        newStore(dir, true);
        assertFalse(stray.exists());
        assertTrue(new File(dir, "default/person.xml").isFile());
    }

    @Test(expected = InvalidPropertyException.class)
    public void aSourceThatIsNotADirectoryIsRefused() throws Exception {
        XstreamESchemaClassDao dao = new XstreamESchemaClassDao();
        dao.setEschemaPersistenceDirectory(folder.getRoot().getPath());
        // newFile creates a plain file, and afterPropertiesSet must refuse it before init is ever
        // reached.
        dao.setEschemaRootSourceDirectory(new FileSystemResource(folder.newFile("plain.xml")));
        dao.afterPropertiesSet();
    }

    @Test
    public void aSavedDefinitionReadsBackWholeInANewStore() throws Exception {
        // The save and the read use two separate stores over one directory, so the read has to
        // come from the written files and not from memory.
        File dir = new File(folder.getRoot(), "store");
        ESchemaAttributeDefinition attribute = new ESchemaAttributeDefinition("seeAlso");
        attribute.setType("dn");
        attribute.setOid("2.5.4.34");
        attribute.setDescription("Related entry");
        attribute.getLargeLabels().setLabel("en", "See also");
        attribute.getLargeLabels().setLabel("fr", "Voir aussi");
        attribute.getPrintLabels().setLabel("en", "Related");
        attribute.getShortLabels().setLabel("en", "See");
        attribute.setPrecedence(7);
        attribute.setDefaultValue(new ByteString("cn=none"));
        attribute.getPossibleValues().add(new ByteString("cn=a"));
        attribute.getOperators().add(ESchemaLdapOperator.EQUAL);
        attribute.getExtensions().add(new Extension("since", "2.1"));
        attribute.setVisible(true);
        attribute.setMultiValued(true);
        attribute.setMandatory(true);
        attribute.setFiltrable(true);
        attribute.setChosenInList(true);
        attribute.setShownAtCreation(true);
        attribute.setTypeConfigurationBean("dnType");
        // Saved as "Document" and read as "document". Class lookup ignores case, and the saved
        // casing comes back from getClassName.
        ESchemaClassDefinition definition = definition("Document", "title");
        definition.getAttributeDefinitions().put("seeAlso", attribute);
        // Null values are saved as empty nodes.
        ESchemaAttributeDefinition title = (ESchemaAttributeDefinition) definition.getAttributeDefinitions().get("title");
        // These three nulls check that missing values survive a save and a read without breaking
        // either.
        title.setOid(null);
        title.setDescription(null);
        title.setDefaultValue(null);
        // A save without a DN writes to the default definitions.
        newStore(dir, false).save(definition);

        IESchemaClassDefinition read = newStore(dir, false).get("document", null);
        assertEquals("Document", read.getClassName());
        assertEquals("top", read.getParents().get(0).getClassName());
        assertTrue(read.getAttributeDefinitions(true).containsKey("objectclass"));
        // title never had its precedence set, so it reads back as the default 0.
        assertEquals(0, read.getAttributeDefinitions().get("title").getPrecedence());
        // "SEEALSO" finds "seeAlso" because attribute maps ignore case.
        ESchemaAttributeDefinition back = (ESchemaAttributeDefinition) read.getAttributeDefinitions().get("SEEALSO");
        assertEquals(Arrays.asList("dn", "2.5.4.34", "Related entry", "dnType"),
                Arrays.asList(back.getType(), back.getOid(), back.getDescription(), back.getTypeConfigurationBean()));
        assertEquals(attribute.getLargeLabels().getLabels(), back.getLargeLabels().getLabels());
        assertEquals("Related", back.getPrintLabels().getLabel("en"));
        assertEquals("See", back.getShortLabels().getLabel("en"));
        assertEquals(7, back.getPrecedence());
        assertEquals("cn=none", back.getDefaultValue().stringValue());
        assertEquals("cn=a", back.getPossibleValues().get(0).stringValue());
        assertEquals(Collections.singletonList(ESchemaLdapOperator.EQUAL), back.getOperators());
        assertEquals("since", back.getExtensions().get(0).getName());
        assertEquals("2.1", back.getExtensions().get(0).getValue());
        assertTrue(back.isVisible() && back.isMultiValued() && back.isMandatory() && back.isFiltrable()
                && back.isChosenInList() && back.isShownAtCreation());
    }

    @Test
    public void resolutionWalksExactNodeAncestorsGenericNodesThenDefaults() throws Exception {
        XstreamESchemaClassDao dao = newStore();
        // An empty RDN value such as "cn=" marks a generic node. Here it stands for any cn
        // directly under ou=people.
        dao.save(definition("device", "nearLeaf"), dn("cn=,ou=people,dc=example,dc=org"));
        dao.save(definition("device", "nearRoot"), dn("cn=,ou=,dc=example,dc=org"));
        // An exact DN with no empty values, which should win over both generic nodes.
        dao.save(definition("device", "exact"), dn("cn=hq,ou=sites,dc=example,dc=org"));

        // An exact node wins, and its ancestors are walked for deeper parents.
        assertTrue(dao.get("device", dn("cn=hq,ou=sites,dc=example,dc=org")).getAttributeDefinitions().containsKey("exact"));
        // No node exists for ou=sub, so the person definition of its ancestor ou=people is
        // expected.
        assertTrue(dao.get("person", dn("ou=sub," + PEOPLE)).getAttributeDefinitions().containsKey("telephoneNumber"));
        // Among generic nodes, the one whose empty value lies nearest the leaf comes first.
        assertTrue(dao.get("device", dn("cn=lab," + PEOPLE)).getAttributeDefinitions().containsKey("nearLeaf"));
        // For cn=lab under ou=sites, only the node with both cn and ou empty fits, since ou=people
        // differs from ou=sites.
        assertTrue(dao.get("device", dn("cn=lab,ou=sites,dc=example,dc=org")).getAttributeDefinitions().containsKey("nearRoot"));
        // Nothing specialized: the default, or null without it.
        assertFalse(dao.get("person", dn("ou=sites,dc=example,dc=org")).getAttributeDefinitions().containsKey("telephoneNumber"));
        // The third argument false turns off the fallback to defaults, so the result is null.
        assertNull(dao.get("person", dn("ou=sites,dc=example,dc=org"), false));
        // device has no default file either, so the result is null even without that argument.
        assertNull(dao.get("device", dn("ou=sites,dc=example,dc=org"), false));
    }

    @Test
    public void anUnknownClassThrowsAndAMissingTopIsStored() throws Exception {
        XstreamESchemaClassDao dao = newStore();
        try {
            // printer exists neither in the source tree nor in the store, so get must throw
            // MissingEschemaException with the class name in its message.
            dao.get("printer", dn(PEOPLE));
            fail("an unknown class must throw");
        } catch (MissingEschemaException e) {
            assertTrue(e.getMessage().contains("printer"));
        }
        // With no top file, the shared static top is returned and also written to default/top.xml.
        assertSame(ESchemaClassDefinition.top, dao.get("top", dn(PEOPLE)));
        assertTrue(new File(folder.getRoot(), "store/default/top.xml").isFile());
        // A later default lookup gives a different instance from ESchemaClassDefinition.top.
        assertNotSame(ESchemaClassDefinition.top, dao.get("top", null));
    }

    @Test
    public void aDefinitionSavedUnderADnIsDeleted() throws Exception {
        XstreamESchemaClassDao dao = newStore();
        LdapName groups = dn("ou=groups,dc=example,dc=org");
        // Saved as "Person" under the groups DN, then looked up as "person".
        dao.save(definition("Person", "member"), groups);
        assertTrue(dao.get("person", groups).getAttributeDefinitions().containsKey("member"));

        dao.delete("person", groups);
        // After delete, nothing specialized is left under groups, so the lookup without fallback
        // returns null.
        assertNull(dao.get("person", groups, false));
        // With fallback, the default person is still found.
        assertEquals("person", dao.get("person", groups).getClassName());
    }

    @Test
    public void listsTheDefaultClassNames() throws Exception {
        XstreamESchemaClassDao dao = newStore();
        // A save without a DN adds a default class, which is then listed as "printer".
        dao.save(definition("Printer"));
        List<String> names = dao.getAllDefaultClassName();
        // Sorted because the test does not rely on the order of the listed names.
        Collections.sort(names);
        assertEquals(Arrays.asList("domain", "inetorgperson", "organizationalunit", "person", "printer"), names);
    }

    private CachedEshemaClassDao newCachedStore() throws Exception {
        // The update check is turned off so the test makes no network call when creating the cache
        // manager.
        cacheManager = new CacheManager(new Configuration().updateCheck(false));
        // An in-memory cache holding up to 100 entries, wrapped in EhcacheEschemaCache for the
        // caching DAO.
        Cache cache = new Cache(new CacheConfiguration("eschema", 100));
        cacheManager.addCache(cache);
        EhcacheEschemaCache eschemaCache = new EhcacheEschemaCache();
        eschemaCache.setEhcache(cache);
        CachedEshemaClassDao cached = new CachedEshemaClassDao();
        cached.setEschemaCache(eschemaCache);
        cached.setEschemaClassDao(newStore());
        return cached;
    }

    @Test
    public void theCacheServesRepeatedGetsAndEvictsOnSaveDeleteAndClear() throws Exception {
        CachedEshemaClassDao dao = newCachedStore();
        LdapName people = dn(PEOPLE);
        IESchemaClassDefinition first = dao.get("person", people);
        // The second get for the same class and DN must return the cached instance.
        assertSame(first, dao.get("person", people));

        // Eviction covers every parent DN cached for the class.
        IESchemaClassDefinition byDefault = dao.get("person", null);
        // Saving the default person must evict both the people entry and the default entry for
        // that class.
        dao.save(dao.get("person", null));
        assertNotSame(first, dao.get("person", people));
        assertNotSame(byDefault, dao.get("person", null));

        LdapName groups = dn("ou=groups,dc=example,dc=org");
        dao.save(definition("person", "member"), groups);
        IESchemaClassDefinition inGroups = dao.get("person", groups);
        assertTrue(inGroups.getAttributeDefinitions().containsKey("member"));
        // Eviction ignores the casing of the class name.
        dao.delete("PERSON", groups);
        assertFalse(dao.get("person", groups).getAttributeDefinitions().containsKey("member"));

        IESchemaClassDefinition cached = dao.get("domain", null);
        // clear empties the whole cache, so the next get returns a new instance.
        dao.clear();
        assertNotSame(cached, dao.get("domain", null));
    }

    @Test
    public void theCacheDoesNotKeepNull() throws Exception {
        CachedEshemaClassDao dao = newCachedStore();
        LdapName sites = dn("ou=sites,dc=example,dc=org");
        // A null result must not be cached; otherwise the get after the save would still return
        // null.
        assertNull(dao.get("person", sites, false));
        dao.save(definition("person", "site"), sites);
        assertTrue(dao.get("person", sites, false).getAttributeDefinitions().containsKey("site"));
    }

    @Test
    public void theVersionFilterHidesOnlyNewerAttributes() throws Exception {
        VersionableESchemaDao dao = new VersionableESchemaDao();
        dao.setEschemaClassDao(newStore());
        // Versions are compared as plain strings, so "2.1" sorts after "2.0" but "10.0" sorts
        // before it.
        dao.setVersionComparator(Comparator.<String>naturalOrder());
        dao.setBaseVersion("2.0");

        // Through the filter, uid stays and mail is hidden, both taken from the source tree's
        // inetOrgPerson under ou=people.
        IESchemaClassDefinition definition = dao.get("inetOrgPerson", dn(PEOPLE));
        assertTrue(definition.getAttributeDefinitions().containsKey("uid"));
        assertFalse(definition.getAttributeDefinitions().containsKey("mail"));
        assertTrue(dao.get("inetOrgPerson", null, true).getAttributeDefinitions().containsKey("uid"));
    }
}
