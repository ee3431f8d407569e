/*
 * Tests DefaultLdapFacade against an UnboundID in-memory directory on a loopback port, wired the
 * way a caller wires it. startDirectory runs once: it imports the LDIF data, adds a Directory
 * Manager bind and an interceptor that records each search's alias dereferencing policy, and
 * builds the e-schema store. Before each test, wire builds a fresh CheckedContextSource and a
 * facade rooted at BASE over it. The server, the recorded policies and the store are static and
 * shared by every test. Entries a test adds, renames or modifies therefore stay in place for the
 * tests that run after it.
 */
package org.belsatra.dm.dao.ldap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.naming.NameAlreadyBoundException;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapName;

import org.belsatra.dm.dao.eschema.ESchemaClassDao;
import org.belsatra.dm.dao.eschema.EschemaStoreTest;
import org.belsatra.dm.eschema.IESchemaClassDefinition;
import org.belsatra.dm.ldap.SizeLimitExceededExceptionWithPartialResults;
import org.belsatra.dm.ldap.core.LdapFacadeFactory;
import org.belsatra.dm.ldap.objects.IELdapAttribute;
import org.belsatra.dm.ldap.objects.IELdapEntry;
import org.belsatra.dm.ldap.objects.impl.ELdapAttribute;
import org.belsatra.dm.ldap.objects.impl.ELdapEntry;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.support.LdapContextSource;
import org.springframework.ldap.pool.DirContextType;
import org.springframework.ldap.pool.validation.DefaultDirContextValidator;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.DereferencePolicy;

/**
 * The directory jobs, through DefaultLdapFacade wired as a caller wires it, against an UnboundID
 * in-memory directory on a loopback port.
 */
public class LdapFacadeTest {

    /**
     * Serves as the in-memory server's only base DN and as the facade's base name, so every DN a
     * test writes is absolute and ends with it.
     */
    private static final String BASE = "dc=example,dc=org";
    private static final String PEOPLE = "ou=people," + BASE;
    private static final String ALICE = "uid=alice," + PEOPLE;

    /**
     * As a class rule the folder exists before startDirectory runs, which creates the store inside
     * it, and is deleted after the last test.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static InMemoryDirectoryServer server;
    /** The alias dereferencing policy of each search the directory received, but the validator's. */
    private static List<DereferencePolicy> derefPolicies = Collections.synchronizedList(new ArrayList<DereferencePolicy>());
    private static ESchemaClassDao store;

    /**
     * Rebuilt by wire before each test, so no test sees contexts cached, or a source destroyed, by
     * another test.
     */
    private DefaultLdapFacade facade;
    private CheckedContextSource checkedSource;

    @BeforeClass
    public static void startDirectory() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE);
        config.addAdditionalBindCredentials("cn=Directory Manager", "secret");
        // Port 0 lets the system pick a free port, and url reads the real one back after
        // startListening; the null socket factory means no StartTLS is offered.
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        config.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
                // Searches with an empty base DN, such as the validator's root DSE check on a
                // context, are skipped so that checking a context does not add to the recorded
                // policies.
                if (!request.getRequest().getBaseDN().isEmpty()) {
                    derefPolicies.add(request.getRequest().getDereferencePolicy());
                }
            }
        });
        server = new InMemoryDirectoryServer(config);
        // Passing true clears any existing entries before the import; the path is relative, so
        // tests must run from the project root.
        server.importFromLDIF(true, "src/test/resources/directory.ldif");
        // Listening starts only after the data is imported, so no client can see a partly loaded
        // directory.
        server.startListening();
        store = EschemaStoreTest.newStore(folder.newFolder("store"), false);
    }

    @AfterClass
    public static void stopDirectory() {
        server.shutDown(true);
    }

    /**
     * Built from the address and port the server actually listens on, with no base DN in the URL.
     */
    static String url() {
        return "ldap://" + server.getListenAddress().getHostAddress() + ":" + server.getListenPort() + "/";
    }

    /**
     * Generic so the caller keeps the subclass type, as ProxyAuthzContextSource needs;
     * afterPropertiesSet has to follow the setters so the source is built with the URL and
     * credentials.
     */
    private static <T extends LdapContextSource> T source(T source) throws Exception {
        source.setUrl(url());
        source.setUserDn("cn=Directory Manager");
        source.setPassword("secret");
        source.afterPropertiesSet();
        return source;
    }

    /**
     * All setters run first and init last, the order a caller must keep; every facade in these
     * tests shares the single static store.
     */
    private static DefaultLdapFacade facade(ContextSource source) throws Exception {
        DefaultLdapFacade facade = new DefaultLdapFacade();
        facade.setContextSource(source);
        facade.setLdapTemplate(new LdapTemplate());
        facade.setClassDefinitionDao(store);
        facade.setStringBaseName(BASE);
        facade.init();
        return facade;
    }

    @Before
    public void wire() throws Exception {
        checkedSource = new CheckedContextSource();
        checkedSource.setDirContextValidator(new DefaultDirContextValidator());
        checkedSource.setContextSource(source(new LdapContextSource()));
        facade = facade(checkedSource);
    }

    private static LdapName dn(String dn) throws Exception {
        return new LdapName(dn);
    }

    /**
     * Sorted so the checks ignore the order the server returns entries in; "ou=people,..." sorts
     * before "uid=...", which is why the expected lists begin with PEOPLE.
     */
    private static List<String> dns(List<IELdapEntry> entries) {
        List<String> dns = new ArrayList<String>();
        for (IELdapEntry entry : entries) {
            dns.add(entry.getDn().toString());
        }
        Collections.sort(dns);
        return dns;
    }

    /**
     * Matches ids without regard to case and returns null when the entry has no such attribute,
     * which the check on title relies on.
     */
    private static IELdapAttribute attribute(IELdapEntry entry, String id) {
        for (IELdapAttribute attribute : entry.getAttributes()) {
            if (attribute.getId().equalsIgnoreCase(id)) {
                return attribute;
            }
        }
        return null;
    }

    @Test
    public void lookupTypesTheEntryByItsEschemaDefinitions() throws Exception {
        IELdapEntry alice = facade.lookup(ALICE);

        assertEquals(ALICE, alice.getDn().toString());
        assertEquals("Alice Martin", attribute(alice, "cn").getValues().get(0).stringValue());
        assertEquals("cn", ((ELdapAttribute) attribute(alice, "cn")).getAttributeDefinition().getAttributeName());
        assertNotNull(((ELdapAttribute) attribute(alice, "objectClass")).getAttributeDefinition());
        // telephoneNumber is defined only by the person class specialized for ou=people.
        assertEquals(5, ((ELdapAttribute) attribute(alice, "telephoneNumber")).getAttributeDefinition().getPrecedence());
        // title has no definition, nor has organizationalPerson: only logged.
        assertNull(attribute(alice, "title"));
        // A freshly looked-up entry carries no pending modifications.
        assertTrue(alice.getModifications().isEmpty());
    }

    @Test
    public void lookupOfAMissingEntryGivesNull() throws Exception {
        // A missing DN gives null rather than an exception.
        assertNull(facade.lookup("uid=nobody," + PEOPLE));
    }

    @Test
    public void searchesCoverTheirScopes() throws Exception {
        // Sorted order: subList(1, 4) is alice, bob and carol, the children without the base;
        // subList(2, 3) is bob alone; subList(0, 1) is the base entry alone.
        List<String> people = Arrays.asList(PEOPLE, "uid=alice," + PEOPLE, "uid=bob," + PEOPLE, "uid=carol," + PEOPLE);
        SearchControls subtree = new SearchControls();
        subtree.setSearchScope(SearchControls.SUBTREE_SCOPE);
        assertEquals(people, dns(facade.search(dn(PEOPLE), "(objectClass=*)", subtree)));
        assertEquals(people.subList(1, 4), dns(facade.fetchChildren(dn(PEOPLE))));
        assertEquals(people.subList(2, 3), dns(facade.fetchChildren(dn(PEOPLE), "(uid=bob)")));
        assertEquals(people, dns(facade.fetchSubTree(dn(PEOPLE), "(objectClass=*)")));
        List<IELdapEntry> onlySn = facade.fetchSubTree(dn(PEOPLE), "(uid=carol)", new String[] { "objectClass", "sn" });
        // Only the two requested attributes, objectClass and sn, come back for carol.
        assertEquals(2, onlySn.get(0).getAttributes().size());
        assertEquals(1, facade.fetchSubTree(dn(PEOPLE), "(uid=bob)", null, new SearchControls()).size());

        assertEquals(people.subList(0, 1), dns(facade.searchBaseLevel(dn(PEOPLE), (String) null)));
        assertEquals(people.subList(0, 1), dns(facade.searchBaseLevel(dn(PEOPLE), new String[] { "objectClass" })));
        assertEquals(people.subList(1, 4), dns(facade.searchOneLevelScope(dn(PEOPLE), "(uid=*)")));
        assertEquals(people.subList(1, 2), dns(facade.searchOneLevelScope(dn(PEOPLE), "(uid=alice)", new String[] { "objectClass" })));
        // The one-level scope leaves out ou=people itself, so the three people with an sn match.
        assertEquals(3, facade.searchOneLevelScope(dn(PEOPLE), "(sn=*)", null, new SearchControls()).size());
    }

    @Test
    public void aSizeLimitCarriesThePartialResults() throws Exception {
        SearchControls limited = new SearchControls();
        // Three children match (uid=*), so a limit of two makes the search fail, and the exception
        // carries the two entries already returned.
        limited.setCountLimit(2);
        try {
            facade.searchOneLevelScope(dn(PEOPLE), "(uid=*)", null, limited);
            fail("the size limit must be reported");
        } catch (SizeLimitExceededExceptionWithPartialResults e) {
            assertEquals(2, e.getPartialResults().size());
        }
    }

    @Test
    public void fetchChildrenAndAliasesTurnsDereferencingOffForThatSearchOnly() throws Exception {
        // Cleared first because the shared list still holds policies from searches in earlier
        // tests.
        derefPolicies.clear();
        // The alias entry cn=boss comes back as itself only because this search does not
        // dereference aliases.
        assertTrue(dns(facade.fetchChildrenAndAliases(dn("ou=staff," + BASE))).contains("cn=boss,ou=staff," + BASE));
        facade.fetchChildren(dn("ou=staff," + BASE));
        // Exactly two searches are recorded, NEVER and then ALWAYS, so the facade's usual
        // dereferencing comes back for the next search.
        assertEquals(Arrays.asList(DereferencePolicy.NEVER, DereferencePolicy.ALWAYS), derefPolicies);
    }

    @Test
    public void createsEntriesAndRefusesAnExistingDn() throws Exception {
        // Passing true makes attribute ids case-insensitive.
        BasicAttributes attributes = new BasicAttributes(true);
        attributes.put(new BasicAttribute("objectClass", "organizationalUnit"));
        // Both the String and the LdapName forms of createSubcontext are exercised.
        facade.createSubcontext("ou=a," + BASE, attributes);
        facade.createSubcontext(dn("ou=b," + BASE), attributes);

        IELdapEntry entry = new ELdapEntry(dn("uid=dave,ou=staff," + BASE));
        // The definition is the inetOrgPerson class as specialized for ou=people, even though dave
        // is created under ou=staff.
        entry.setLdapClassDefinitions(Collections.<IESchemaClassDefinition> singleton(store.get("inetOrgPerson", dn(PEOPLE))));
        BasicAttribute objectClasses = new BasicAttribute("objectClass", "top");
        objectClasses.add("inetOrgPerson");
        for (BasicAttribute attribute : new BasicAttribute[] { objectClasses, new BasicAttribute("uid", "dave"),
                new BasicAttribute("cn", "Dave Moreau"), new BasicAttribute("sn", "Moreau") }) {
            entry.setAttribute(new ELdapAttribute(attribute));
        }
        facade.createSubcontext(entry);

        assertEquals("Dave Moreau", facade.getAttributes("uid=dave,ou=staff," + BASE).get("cn").get());
        assertNotNull(facade.lookup("ou=a," + BASE));
        assertNotNull(facade.lookup("ou=b," + BASE));
        try {
            // Creating the same entry a second time must fail, since its DN now exists.
            facade.createSubcontext(entry);
            fail("an existing DN must be refused");
        } catch (NameAlreadyBoundException expected) {
        }
    }

    @Test
    public void destroysAndRenamesEntries() throws Exception {
        BasicAttributes attributes = new BasicAttributes(true);
        attributes.put(new BasicAttribute("objectClass", "organizationalUnit"));
        facade.createSubcontext("ou=old," + BASE, attributes);
        // The child shows that rename moves the whole subtree under the new name.
        facade.createSubcontext("ou=child,ou=old," + BASE, attributes);
        facade.createSubcontext("ou=single," + BASE, attributes);

        facade.rename(dn("ou=old," + BASE), dn("ou=new," + BASE));
        assertNull(facade.lookup("ou=old," + BASE));
        assertNotNull(facade.lookup("ou=child,ou=new," + BASE));
        // Passing true destroys the entry together with its child; the one-argument form below is
        // used on a leaf.
        facade.destroySubcontext(dn("ou=new," + BASE), true);
        assertNull(facade.lookup("ou=child,ou=new," + BASE));
        facade.destroySubcontext(dn("ou=single," + BASE));
        assertNull(facade.lookup("ou=single," + BASE));
    }

    @Test
    public void modifiesAttributesInEachForm() throws Exception {
        String bob = "uid=bob," + PEOPLE;
        // Each of the four modifyAttributes forms is tried once: LdapName or String DN, combined
        // with an operation plus attributes or an array of ModificationItems.
        facade.modifyAttributes(dn(bob), DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("sn", "One"));
        assertEquals("One", facade.getAttributes(bob).get("sn").get());
        facade.modifyAttributes(bob, DirContext.ADD_ATTRIBUTE, new BasicAttributes("mail", "bob@example.org"));
        assertEquals("bob@example.org", facade.getAttributes(bob).get("mail").get());
        facade.modifyAttributes(dn(bob), new ModificationItem[] {
                new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("sn", "Two")) });
        assertEquals("Two", facade.getAttributes(bob).get("sn").get());
        facade.modifyAttributes(bob, new ModificationItem[] {
                new ModificationItem(DirContext.REMOVE_ATTRIBUTE, new BasicAttribute("mail")) });
        assertNull(facade.getAttributes(dn(bob)).get("mail"));
    }

    @Test
    public void getsAllAttributesOrTheOnesAskedFor() throws Exception {
        // Without an id list every attribute of ou=people comes back, three in the imported data;
        // asking for ou alone gives one.
        assertEquals(3, facade.getAttributes(dn(PEOPLE)).size());
        assertEquals(1, facade.getAttributes(dn(PEOPLE), new String[] { "ou" }).size());
        assertEquals("people", facade.getAttributes(PEOPLE, new String[] { "ou" }).get("ou").get());
    }

    @Test
    public void readsTheDirectorySchema() throws Exception {
        // Names in the schema context are relative, under ClassDefinition/ and
        // AttributeDefinition/; an empty name and an entry DN both reach it.
        assertNotNull(facade.getSchema("").lookup("ClassDefinition/person"));
        assertNotNull(facade.getSchema(dn(ALICE)).lookup("AttributeDefinition/cn"));
        // Class names are looked up directly in the class definition context returned for the
        // entry.
        assertNotNull(facade.getSchemaClassDefinition(ALICE).lookup("inetOrgPerson"));
        assertNotNull(facade.getSchemaClassDefinition(dn(ALICE)).lookup("person"));
    }

    @Test
    public void getContextIsRootedAtTheBaseName() throws Exception {
        // The context is rooted at BASE, so the relative name ou=people resolves; the caller
        // closes it.
        DirContext context = facade.getContext();
        assertEquals("people", context.getAttributes("ou=people").get("ou").get());
        context.close();
    }

    @Test
    public void setAuthDnProxiesLaterOperations() throws Exception {
        DefaultLdapFacade proxied = facade(source(new ProxyAuthzContextSource()));
        proxied.setAuthDn("uid=carol," + PEOPLE);
        // The bind is still Directory Manager, but the change is made in carol's name.
        proxied.modifyAttributes(dn(ALICE), DirContext.REPLACE_ATTRIBUTE, new BasicAttributes("title", "Lead"));

        // modifiersName is the operational attribute the server stamps on a change, so it shows
        // the proxied identity.
        assertEquals("uid=carol," + PEOPLE, server.getEntry(ALICE, "modifiersName").getAttributeValue("modifiersName"));
        assertEquals("uid=carol," + PEOPLE, proxied.getAuthDn().toString());
        try {
            // The facade wired in wire sits on a CheckedContextSource, so setAuthDn must fail
            // there.
            facade.setAuthDn("uid=carol," + PEOPLE);
            fail("only a ProxyAuthzContextSource supports setAuthDn");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void identityOfTheFacade() throws Exception {
        assertEquals(dn(BASE), facade.getBaseName());
        // The type stays null until setType is called.
        assertNull(facade.getType());
        facade.setType(LdapFacadeFactory.FacadeTypes.FACADE_ROOT);
        assertTrue(facade.isRootFacade());
        assertFalse(facade.isAnonymousFacade());
        facade.setType(LdapFacadeFactory.FacadeTypes.FACADE_ANONYMOUS);
        assertTrue(facade.isAnonymousFacade());
        assertEquals(LdapFacadeFactory.FacadeTypes.FACADE_ANONYMOUS, facade.getType());
        // After destroy the facade can no longer look up entries; the next lookup ends in a
        // NullPointerException.
        facade.destroy();
        try {
            facade.lookup(ALICE);
            fail("a destroyed facade has no template");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void checkedSourceKeepsValidContextsAndReplacesRejectedOnes() throws Exception {
        DirContext readOnly = checkedSource.getReadOnlyContext();
        DirContext readWrite = checkedSource.getReadWriteContext();
        // While still valid, the cached read-only and read-write contexts are handed back again,
        // one of each kind.
        assertSame(readOnly, checkedSource.getReadOnlyContext());
        assertSame(readWrite, checkedSource.getReadWriteContext());
        assertNotSame(readOnly, readWrite);

        readOnly.close();
        readWrite.close();
        // Once closed, a cached context fails validation and the source opens a new one.
        assertNotSame(readOnly, checkedSource.getReadOnlyContext());
        assertNotSame(readWrite, checkedSource.getReadWriteContext());
        try {
            // Binding as a given user with a password is not offered and throws.
            checkedSource.getContext("uid=alice," + PEOPLE, "pw");
            fail("a bind as a user is not offered");
        } catch (UnsupportedOperationException expected) {
        }

        DirContext open = checkedSource.getReadOnlyContext();
        // destroy closes the context still cached, so the validator rejects it afterwards.
        checkedSource.destroy();
        assertFalse(new DefaultDirContextValidator().validateDirContext(
                DirContextType.READ_ONLY, open));
    }
}
