/*
 * Adapts Spring LDAP to the project's LdapFacade, turning directory entries into ELdapEntry
 * objects typed by enhanced-schema class definitions. Reads go through the LdapTemplate and the
 * inner mapper, while getAttributes, modifyAttributes(int) and the schema calls use JNDI contexts
 * taken straight from the context source. The scoped search helpers all funnel into search, which
 * collects mapped entries so a size-limit failure can report what was read before it. The setters
 * must run before init, which hands the context source to the template.
 */
package org.belsatra.dm.dao.ldap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.naming.AuthenticationException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapName;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.belsatra.dm.dao.eschema.ESchemaClassDao;
import org.belsatra.dm.dao.eschema.MissingEschemaException;
import org.belsatra.dm.eschema.IESchemaAttributeDefinition;
import org.belsatra.dm.eschema.IESchemaClassDefinition;
import org.belsatra.dm.ldap.SizeLimitExceededExceptionWithPartialResults;
import org.belsatra.dm.ldap.UnknownAttributeException;
import org.belsatra.dm.ldap.core.LdapFacade;
import org.belsatra.dm.ldap.core.LdapFacadeFactory;
import org.belsatra.dm.ldap.objects.IByteString;
import org.belsatra.dm.ldap.objects.IELdapAttribute;
import org.belsatra.dm.ldap.objects.IELdapEntry;
import org.belsatra.dm.ldap.objects.impl.ELdapAttribute;
import org.belsatra.dm.ldap.objects.impl.ELdapEntry;
import org.belsatra.dm.utils.CaseInsensitiveMap;
import org.springframework.ldap.NameNotFoundException;
import org.springframework.ldap.SizeLimitExceededException;
import org.springframework.ldap.core.ContextMapper;
import org.springframework.ldap.core.ContextSource;
import org.springframework.ldap.core.DirContextAdapter;
import org.springframework.ldap.core.LdapTemplate;
import org.springframework.ldap.core.simple.ParameterizedContextMapper;

public class DefaultLdapFacade implements LdapFacade {

	/**
	 * JNDI environment key that fetchChildrenAndAliases sets to "never" on the read-only context
	 * and then restores.
	 */
	private static final String DEREF_ALIASES = "java.naming.ldap.derefAliases";

	private final static Log logger = LogFactory
			.getLog(DefaultLdapFacade.class);

	private LdapTemplate ldapTemplate;

	private ContextSource contextSource;

	private ESchemaClassDao classDefinitionDao;

	/**
	 * Set only by setType; while it is null, isRootFacade and isAnonymousFacade both return false
	 * because equals is called on the enum constant.
	 */
	private LdapFacadeFactory.FacadeTypes type;

	/**
	 * Assigned only by setAuthDn, and only when the context source is a ProxyAuthzContextSource.
	 */
	private Name authDn;

	/**
	 * Set only through setStringBaseName; getContext appends it to a provider URL that ends with a
	 * slash.
	 */
	private Name baseName;

	/**
	 * Must be called after setLdapTemplate and setContextSource, since it dereferences the
	 * template and passes the current source; a later setContextSource does not reach the
	 * template.
	 */
	public void init() {
		ldapTemplate.setContextSource(contextSource);
	}

	/**
	 * Mapper without partial-result collection, used by lookup where a size limit cannot apply.
	 */
	protected ContextMapper getContextMapper() {
		return new ELdapEntryContextMapper(classDefinitionDao, null);
	}

	/**
	 * search passes its own list here so each fully mapped entry is appended as the template hands
	 * results over.
	 */
	protected ContextMapper getContextMapper(List<IELdapEntry> partialResults) {
		return new ELdapEntryContextMapper(classDefinitionDao, partialResults);
	}

	/**
	 * Maps one result to an ELdapEntry in a fixed order: copy attributes, resolve class
	 * definitions from objectClass values, attach classes, set attributes, attach attribute
	 * definitions, then clear the modification list so the new entry reads as unchanged.
	 */
	private class ELdapEntryContextMapper implements ParameterizedContextMapper<IELdapEntry> {

		private static final String OBJECT_CLASS_ATTRIBUTE = "objectClass";
		private ESchemaClassDao schemaClassDao;
		private List<IELdapEntry> partialResults;

		public ELdapEntryContextMapper(ESchemaClassDao schemaClassDao, List<IELdapEntry> partialResults) {
			this.schemaClassDao = schemaClassDao;
			this.partialResults = partialResults;
		}

		@Override
		public IELdapEntry mapFromContext(Object ctx) {
			if (null == ctx) {
				return null;
			}
			DirContextAdapter context = (DirContextAdapter) ctx;
			IELdapEntry entry = null;
			try {
				// The DN is re-parsed from its string form; an unparseable DN makes the mapper
				// return null instead of throwing.
				entry = new ELdapEntry(new LdapName(context.getDn().toString()));

			} catch (InvalidNameException ex) {
				return null;
			}
			// An entry that came back with no attributes maps to null before any schema work is
			// done.
			if (context.getAttributes().size() == 0) {
				return null;
			}
			Map<String, IELdapAttribute> attributesMap = new CaseInsensitiveMap<IELdapAttribute>();
			// A failure converting any single attribute aborts mapping of the whole entry, with a
			// RuntimeException naming the DN and the attribute id.
			for (Attribute attr : Collections.list(context.getAttributes().getAll())) {
				try {
					IELdapAttribute attribute = new ELdapAttribute(attr);
					attributesMap.put(attribute.getId(), attribute);
				} catch (NamingException e) {
					StringBuilder sb = new StringBuilder("Error when retrieving entry with DN:").append(entry.getDn().toString())
						.append(System.getProperty("line.separator"));
					sb.append("Error when processing attribute:").append(attr.getID());
					throw new RuntimeException(sb.toString(), e);
				}
			}
			// Without objectClass the entry cannot be typed, so mapping fails; for example a
			// search whose returning attributes omit objectClass reaches this branch for every
			// entry.
			IELdapAttribute objectClasses = attributesMap.get(OBJECT_CLASS_ATTRIBUTE);
			if (null == objectClasses) {
				StringBuilder sb = new StringBuilder("Error when retrieving entry with DN:").append(entry.getDn().toString())
					.append(System.getProperty("line.separator"));
				sb.append("Unable to retrieve Object Classes attributes for this entry.");
				logger.error(sb.toString());
				throw new RuntimeException(sb.toString(), new Throwable("Object class not found").fillInStackTrace());
			}
			Set<IESchemaClassDefinition> classDefinitions = new HashSet<IESchemaClassDefinition>();
			// The parent is the DN minus its own RDN: LdapName index size-1 is the leftmost
			// component, so "cn=a,ou=b,dc=c" gives "ou=b,dc=c". If removal throws
			// InvalidNameException, null is passed as the parent.
			LdapName parentNode = null;
			try {
				parentNode = new LdapName(entry.getDn().getRdns());
				parentNode.remove(parentNode.size()-1);
			} catch (InvalidNameException e1) {
				parentNode = null;
			}

			// Each objectClass value is resolved in the enhanced schema for this parent; the
			// definition and all its parents go into a set, so ancestors shared by several classes
			// are held once. Unknown classes are only logged and the entry keeps the classes that
			// were found.
			for (IByteString objectClassName : objectClasses.getValues()) {
				try {
					IESchemaClassDefinition classDefinition = schemaClassDao.get(
							objectClassName.stringValue(), parentNode);
					classDefinitions.addAll(classDefinition.getParents());
					classDefinitions.add(classDefinition);
				} catch (MissingEschemaException e) {
					StringBuilder sb = new StringBuilder("Problem when retrieving entry with DN:")
						.append(entry.getDn().toString())
						.append(System.getProperty("line.separator"));
					sb.append("This entry declare an object class:").append(objectClassName.stringValue())
						.append(" witch is not definied as an Enhanced schema class");
					logger.warn(sb.toString());
				}
			}

			// Class definitions are attached before attributes are set; an attribute rejected by
			// setAttribute with UnknownAttributeException is logged and left off the entry rather
			// than failing the mapping.
			entry.setLdapClassDefinitions(classDefinitions);

			for (Map.Entry<String, IELdapAttribute> item : attributesMap.entrySet()) {
				try {
					entry.setAttribute(item.getValue());
				} catch (UnknownAttributeException e) {
					StringBuilder sb = new StringBuilder("Problem when retrieving entry with DN: ")
						.append(entry.getDn().toString())
						.append(System.getProperty("line.separator"));
					sb.append("Try to set attribute with name:").append(item.getKey())
						.append(" witch is not allowed for object classes:")
						.append(objectClasses.toString());
					logger.warn(sb.toString());
				}
			}
			// Attribute definitions of all classes, including the argument true, merged by id;
			// when two classes define the same id, putAll keeps whichever class the HashSet
			// iterates last.
			Map<String, IESchemaAttributeDefinition> allAttributeDefinitions = new HashMap<String, IESchemaAttributeDefinition>();
			for (IESchemaClassDefinition classDefinition : classDefinitions) {
				if(null != classDefinition.getAttributeDefinitions(true)) {
					allAttributeDefinitions.putAll(classDefinition
							.getAttributeDefinitions(true));
				}
			}
			if (null != entry.getAttributes()) {
				for (IELdapAttribute attribute : entry.getAttributes()) {
					// The cast requires every attribute held by the entry to be an ELdapAttribute;
					// attributes with no matching definition are left without one.
					ELdapAttribute attr = (ELdapAttribute) attribute;
					IESchemaAttributeDefinition attrDef = allAttributeDefinitions
							.get(attribute.getId());
					if (null != attrDef) {
						attr.setAttributeDefinition(attrDef);
					}
				}
			}

			// Reset modifications list.
			entry.getModifications().clear();
			// Only entries that passed every step reach the partial list; the early null returns
			// above add nothing.
			if (partialResults != null) {
				partialResults.add(entry);
			}
			return entry;
		}

	}

	/**
	 * Copies every attribute onto the adapter, string values as String and the rest as their raw
	 * value(), replacing any values already set under that id; createSubcontext(IELdapEntry) calls
	 * it before binding.
	 */
	protected void mapToContext(IELdapEntry entry, DirContextAdapter context) {
		for (IELdapAttribute attr : entry.getAttributes()) {
			List<Object> values = new ArrayList<Object>();
			for (IByteString bs : attr.getValues()) {
				if (bs.isString()) {
					values.add(bs.stringValue());
				} else {
					values.add(bs.value());
				}
			}
			context.setAttributeValues(attr.getId(), values.toArray());
		}
	}

	public Name getAuthDn() {
		return this.authDn;
	}

	public Name getBaseName() {
		return this.baseName;
	}

	public void setStringBaseName(String stringBase) throws InvalidNameException {
		this.baseName = new LdapName(stringBase);
	}

	public boolean rebind() {
		throw new RuntimeException("Not implemented");
	}

	public boolean testWrite(String target, String attr) {
		throw new RuntimeException("Not implemented");
	}

	public boolean isRootFacade() {
		return LdapFacadeFactory.FacadeTypes.FACADE_ROOT.equals(this.type);
	}

	public boolean isAnonymousFacade() {
		return LdapFacadeFactory.FacadeTypes.FACADE_ANONYMOUS.equals(this.type);
	}

	public LdapFacadeFactory.FacadeTypes getType() {
		return this.type;
	}

	public void setConfigProperties(Properties someProps, String fullDN, LdapFacadeFactory.FacadeTypes type) throws AuthenticationException {
		throw new RuntimeException("Not implemented");
	}

	public void setConfigProperties(Properties someProps, LdapFacadeFactory.FacadeTypes type) throws AuthenticationException {
		throw new RuntimeException("Not implemented");
	}

	public Properties getConfigProperties() {
		throw new RuntimeException("Not implemented");
	}

	/**
	 * Only drops references and closes nothing; afterwards every method using the template or the
	 * context source throws NullPointerException.
	 */
	public void destroy() {
		this.contextSource = null;
		this.ldapTemplate = null;

	}

	public DirContext getContext() {
		try {
			Hashtable<String, String> env = (Hashtable<String, String>) contextSource
					.getReadWriteContext().getEnvironment();
			String url = env.get("java.naming.provider.url");
			if (url.endsWith("/")) {
				url = url + getBaseName().toString();
			}
			env.put("java.naming.provider.url", url);
			return new InitialLdapContext(env, null);
		} catch (NamingException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A context built from the source's environment without its object factory, which would turn
	 * the schema entry into a DirContextAdapter.
	 */
	private DirContext getSchemaContext() throws NamingException {
		Hashtable<?, ?> env = contextSource.getReadOnlyContext().getEnvironment();
		env.remove("java.naming.factory.object");
		// A new context is created on every call and is not closed by the getSchema or
		// getSchemaClassDefinition methods.
		return new InitialLdapContext(env, null);
	}

	/**
	 * Each schema method logs a NamingException and rethrows it wrapped in a RuntimeException, so
	 * callers see no checked exception.
	 */
	public DirContext getSchema(String dn) {

		try {
			return getSchemaContext().getSchema(dn);
		} catch (NamingException e) {
			logger.error("Exception in getSchema(String " + dn + ")");
			logger.error("Exception trace:", e);
			throw new RuntimeException(e);
		}
	}

	public DirContext getSchema(Name dn) {
		try {
			return getSchemaContext().getSchema(dn);
		} catch (NamingException e) {
			logger.error("Exception in getSchema(Name " + dn + ")");
			logger.error("Exception trace:", e);
			throw new RuntimeException(e);
		}
	}

	public DirContext getSchemaClassDefinition(String nameClass) {
		try {
			return getSchemaContext().getSchemaClassDefinition(nameClass);
		} catch (NamingException e) {
			logger.error("Exception in getSchemaClassDefinition(String " + nameClass + ")");
			logger.error("Exception trace:", e);
			throw new RuntimeException(e);
		}
	}

	public DirContext getSchemaClassDefinition(Name nameClass) {
		try {
			return getSchemaContext().getSchemaClassDefinition(nameClass);
		} catch (NamingException e) {
			logger.error("Exception in getSchemaClassDefinition(Name " + nameClass + ")");
			logger.error("Exception trace:", e);
			throw new RuntimeException(e);
		}
	}

	public IELdapEntry lookup(String nodeName) throws InvalidNameException {
		return lookup(new LdapName(nodeName));
	}

	/**
	 * A DN that does not exist yields null rather than an exception; null also comes back when the
	 * mapper itself returns null.
	 */
	public IELdapEntry lookup(Name dn) {
		IELdapEntry result = null;
		try {
			result = (ELdapEntry) ldapTemplate.lookup(dn, getContextMapper());

		} catch (NameNotFoundException e) {
		}
		return result;
	}

	public List<IELdapEntry> lookup(String nodeName, String filter) {
		throw new RuntimeException("Not implemented");
	}

	public List<IELdapEntry> lookup(String nodeName, String filter, Object[] attrs) {
		throw new RuntimeException("Not implemented");
	}

	public List<IELdapEntry> lookup(String nodeName, Object[] attrs) {
		throw new RuntimeException("Not implemented");
	}

	public List<IELdapEntry> lookup(String nodeName, String[] attrs) {
		throw new RuntimeException("Not implemented");
	}

	/**
	 * Sets the returning-object flag on the caller's controls, changing them, so each result
	 * carries a context the mapper can cast to DirContextAdapter. The result is a fresh ArrayList.
	 */
	public List<IELdapEntry> search(Name dn, String filter, SearchControls scs) {

		scs.setReturningObjFlag(true);
		List<IELdapEntry> partialResults = new ArrayList<IELdapEntry>();
		try {
			return new ArrayList<IELdapEntry>(ldapTemplate
					.search(dn, filter, scs, getContextMapper(partialResults)));
		} catch (SizeLimitExceededException e) {
			// Rethrow with the entries mapped before the limit was hit.
			SizeLimitExceededExceptionWithPartialResults newException = new SizeLimitExceededExceptionWithPartialResults(
					(javax.naming.SizeLimitExceededException) e.getCause());
			// The list holds every entry mapped before the server stopped, e.g. 100 entries when
			// the size limit is 100.
			newException.setPartialResults(partialResults);
			throw newException;
		}

	}

	public List<IELdapEntry> fetchChildren(Name dn) {
		// The filter matches every entry, and with one-level scope only direct children are
		// returned, never the base entry itself.
		return this.fetchChildren(dn, "(objectClass=*)");
	}

	public List<IELdapEntry> fetchChildren(Name dn, String filter) {
		SearchControls scs = new SearchControls();
		scs.setSearchScope(javax.naming.directory.SearchControls.ONELEVEL_SCOPE);
		return this.search(dn, filter, scs);
	}

	/**
	 * Disables alias dereferencing for the duration of the search, then restores the earlier value
	 * in finally, even when the search throws. This only works if the read-only context returned
	 * both times is the same one the search uses, as with a caching source.
	 */
	public List<IELdapEntry> fetchChildrenAndAliases(Name dn) {
		Object oldvalue;
		try {
			oldvalue = contextSource.getReadOnlyContext().addToEnvironment(
					DEREF_ALIASES, "never");
		} catch (NamingException e) {
			logger.error("Exception in fetchChildrenAndAliases(Name " + dn + ")");
			logger.error("Exception trace:", e);
			throw new RuntimeException(e);
		}

		try {
			return fetchChildren(dn);
		} finally {
			try {
				if (null == oldvalue) {
					contextSource.getReadOnlyContext().removeFromEnvironment(DEREF_ALIASES);
				} else {
					contextSource.getReadOnlyContext().addToEnvironment(
							DEREF_ALIASES, oldvalue);
				}
			} catch (NamingException e) {
				logger.error("Exception in fetchChildrenAndAliases(Name " + dn + ")");
				logger.error("Exception trace:", e);
				throw new RuntimeException(e);
			}
		}
	}

	public List<IELdapEntry> fetchSubTree(Name dn, String filter,
			String[] attrs, SearchControls scs) {
		// Scope and returning attributes on the passed controls are overwritten; null attrs asks
		// for all attributes.
		scs.setSearchScope(javax.naming.directory.SearchControls.SUBTREE_SCOPE);
		scs.setReturningAttributes(attrs);
		return this.search(dn, filter, scs);
	}

	public List<IELdapEntry> fetchSubTree(Name dn, String filter, String[] attrs) {

		return this.fetchSubTree(dn, filter, attrs, new SearchControls());
	}

	public List<IELdapEntry> fetchSubTree(Name dn, String filter) {
		return this.fetchSubTree(dn, filter, null);
	}

	public List<IELdapEntry> fetchSubTree(Name dn, String filter,
			Object[] params) {

		throw new RuntimeException("Not implemented");
	}

	public List<IELdapEntry> searchBaseLevel(Name dn, Object[] params) {
		// Object scope returns at most the base entry itself, and only if it matches the filter.
		return this.searchObjectScope(dn, "objectClass=*", params, null);
	}

	public List<IELdapEntry> searchBaseLevel(Name dn, String[] attrs) {
		return this.searchObjectScope(dn, "objectClass=*", null, attrs);
	}

	public List<IELdapEntry> searchBaseLevel(Name dn, String filter) {
		// A null or empty filter falls back to matching any entry.
		if (filter == null || filter.length() == 0) {
			filter = "objectClass=*";
		}

		return this.searchObjectScope(dn, filter, null, null);
	}

	/**
	 * Builds fresh controls each call, so only the given attrs shape the result; null attrs
	 * returns all attributes.
	 */
	private List<IELdapEntry> searchObjectScope(Name base, String filter,
			Object[] params, String[] attrs) {
		SearchControls scs = new SearchControls();
		scs.setSearchScope(SearchControls.OBJECT_SCOPE);
		scs.setReturningAttributes(attrs);
		if (params == null) {
			return this.search(base, filter, scs);
		} else {
			throw new RuntimeException("Not implemented");
		}

	}

	public List<IELdapEntry> searchOneLevelScope(Name dn, String filter) {
		return this.searchOneLevelScope(dn, filter, null, null, null);
	}

	public List<IELdapEntry> searchOneLevelScope(Name dn, String filter,
			Object[] params) {
		return this.searchOneLevelScope(dn, filter, params, null, null);
	}

	public List<IELdapEntry> searchOneLevelScope(Name dn, String filter,
			String[] attrs) {
		return this.searchOneLevelScope(dn, filter, null, attrs, null);
	}

	public List<IELdapEntry> searchOneLevelScope(Name dn, String filter,
			String[] attrs, SearchControls scs) {
		return this.searchOneLevelScope(dn, filter, null, attrs, scs);
	}

	private List<IELdapEntry> searchOneLevelScope(Name dn, String filter,
			Object[] params, String[] attrs, SearchControls scs) {
		// Caller controls are reused when given, with the scope forced to one level; returning
		// attributes are replaced only when attrs is non-null, so a caller's own selection
		// otherwise survives.
		if (scs == null) {
			scs = new SearchControls();
		}
		scs.setSearchScope(SearchControls.ONELEVEL_SCOPE);
		if (attrs != null) {
			scs.setReturningAttributes(attrs);
		}

		if (params == null) {
			return this.search(dn, filter, scs);
		} else {
			throw new RuntimeException("Not implemented");
		}
	}

	public List<IELdapEntry> searchThroughAliasesAndReferrals(Name dn,
			String filter) {
		throw new RuntimeException("Not implemented");
	}

	public List<IELdapEntry> searchThroughAliasesAndReferrals(Name dn,
			String filter, String[] attrs) {
		throw new RuntimeException("Not implemented");
	}

	public List<IELdapEntry> searchThroughAliasesAndReferrals(Name dn,
			String filter, String[] attrs, SearchControls scs) {
		throw new RuntimeException("Not implemented");
	}

	public List<IELdapEntry> searchThroughAliases(Name dn, String filter) {
		throw new RuntimeException("Not implemented");
	}

	public List<IELdapEntry> searchThroughAliases(Name dn, String filter,
			SearchControls controls) {
		throw new RuntimeException("Not implemented");
	}

	public List<IELdapEntry> searchOneLevelScopeThroughReferrals(Name dn,
			String filter, String[] attributes, SearchControls scs) {
		throw new RuntimeException("Not implemented");
	}

	/**
	 * Unwraps NameAlreadyBoundException so callers can catch the checked JNDI type. Other
	 * errors stay as Spring exceptions.
	 */
	public void createSubcontext(String dn, Attributes attributes) throws NameAlreadyBoundException {
		try {
			ldapTemplate.bind(dn, null, attributes);
		} catch (org.springframework.ldap.NameAlreadyBoundException e) {
			if (e.getCause() instanceof NameAlreadyBoundException) {
				throw (NameAlreadyBoundException) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * Same unwrapping as the String variant, for a parsed Name.
	 */
	public void createSubcontext(Name dn, Attributes attributes) throws NameAlreadyBoundException {
		try {
			ldapTemplate.bind(dn, null, attributes);
		} catch (org.springframework.ldap.NameAlreadyBoundException e) {
			if (e.getCause() instanceof NameAlreadyBoundException) {
				throw (NameAlreadyBoundException) e.getCause();
			}
			throw e;
		}
	}

	/**
	 * Attributes come entirely from the entry via mapToContext; the adapter is bound as the object
	 * with no extra attributes.
	 */
	public void createSubcontext(IELdapEntry entry) throws NameAlreadyBoundException {
		// Map ELdapEntry to directory context.
		DirContextAdapter context = new DirContextAdapter();
		mapToContext(entry, context);
		try{
			ldapTemplate.bind(entry.getDn(), context, null);
		} catch (org.springframework.ldap.NameAlreadyBoundException e) {
			if (e.getCause() instanceof NameAlreadyBoundException) {
				throw (NameAlreadyBoundException) e.getCause();
			}
			// When the cause is not the JNDI type, the Spring exception itself propagates.
			throw e;
		}
	}

	public void destroySubcontext(Name dn) {
		ldapTemplate.unbind(dn);
	}

	public void destroySubcontext(Name dn, boolean recursive) {
		// With recursive true the whole subtree under dn is removed, not just a leaf entry.
		ldapTemplate.unbind(dn, recursive);
	}

	public void rename(Name oldDn, Name newDn) {
		ldapTemplate.rename(oldDn, newDn);
	}

	/**
	 * method is a DirContext modification code such as ADD_ATTRIBUTE, REPLACE_ATTRIBUTE or
	 * REMOVE_ATTRIBUTE, applied to every attribute given; the read-write context is used directly
	 * and not closed here.
	 */
	public void modifyAttributes(Name dn, int method, Attributes attributes) {
		try {
			contextSource.getReadWriteContext().modifyAttributes(dn, method, attributes);
		} catch (NamingException e) {
			logger.error("Exception in modifyAttributes(Name " + dn + "int"
					+ method + " Attributes " + attributes + ")");
			logger.error("Exception trace:", e);
			throw new RuntimeException(e);
		}
	}

	public void modifyAttributes(String dn, int method, Attributes attributes) throws InvalidNameException {
		modifyAttributes(new LdapName(dn), method, attributes);
	}


	/**
	 * Goes through the template, so failures arrive as Spring exceptions, unlike the int-method
	 * variant, which wraps NamingException.
	 */
	public void modifyAttributes(Name dn, ModificationItem[] mods) {
		ldapTemplate.modifyAttributes(dn, mods);
	}

	/**
	 * The string DN is passed to the template as is, without parsing into an LdapName first.
	 */
	public void modifyAttributes(String dn, ModificationItem[] mods) {
		ldapTemplate.modifyAttributes(dn, mods);
	}

	public Attributes getAttributes(String dn) throws InvalidNameException {
		return getAttributes(dn, null);
	}

	/**
	 * Null attrs asks the directory for every attribute of the entry.
	 */
	public Attributes getAttributes(Name dn) {
		return getAttributes(dn, null);
	}

	public Attributes getAttributes(String dn, String[] attrs) throws InvalidNameException {
		return getAttributes(new LdapName(dn), attrs);
	}

	/**
	 * Reads from the read-only context directly, bypassing the mapper, so no schema typing is
	 * applied to the returned attributes.
	 */
	public Attributes getAttributes(Name dn, String[] attrs) {
		try {
			return contextSource.getReadOnlyContext().getAttributes(dn, attrs);
		} catch (NamingException e) {
			logger.error("Exception in getAttributes(String " + dn
					+ "String[] " + attrs + ")");
			logger.error("Exception trace:", e);
			throw new RuntimeException(e);
		}
	}

	public void setAuthDn(Name authDn) {
		// Proxy authorization needs a ProxyAuthzContextSource; any other source throws and authDn
		// stays unchanged. The DN is stored before the proxy is switched on.
		if (contextSource instanceof ProxyAuthzContextSource) {
			ProxyAuthzContextSource ctxsrc = (ProxyAuthzContextSource) contextSource;
			this.authDn = authDn;
			ctxsrc.setProxyDn(authDn.toString());
			ctxsrc.setProxyEnabled(true);
		} else {
			throw new RuntimeException(
					"Unsuported method. Try to use a ProxyAuthzContextSource as context source");
		}
	}

	public void setAuthDn(String authDn) throws InvalidNameException {
		// An unparseable DN throws InvalidNameException before any state changes.
		setAuthDn(new LdapName(authDn));
	}

	/**
	 * @param classDefinitionDao the classDefinitionDao to set
	 */
	public void setClassDefinitionDao(ESchemaClassDao classDefinitionDao) {
		this.classDefinitionDao = classDefinitionDao;
	}

	/**
	 * @param contextSource the contextSource to set
	 */
	public void setContextSource(ContextSource contextSource) {
		this.contextSource = contextSource;
	}

	/**
	 * @param ldapTemplate the ldapTemplate to set
	 */
	public void setLdapTemplate(LdapTemplate ldapTemplate) {
		this.ldapTemplate = ldapTemplate;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(LdapFacadeFactory.FacadeTypes type) {
		this.type = type;
	}
}
