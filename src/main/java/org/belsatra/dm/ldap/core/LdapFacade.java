/*
 * Declares the directory operations the rest of the code uses, returning entries as IELdapEntry.
 * One group sets and reports the bind identity, base name, configuration properties and facade
 * kind. A second gives schema contexts. Lookup and search overloads differ by scope, by filter, by
 * attribute list or parameters, and by whether aliases and referrals are followed. The writes
 * create, destroy, rename and modify entries. The String overloads that take a DN declare
 * InvalidNameException because the text has to parse as a name first.
 */
package org.belsatra.dm.ldap.core;

import java.util.List;
import java.util.Properties;

import javax.naming.AuthenticationException;
import javax.naming.InvalidNameException;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

import org.belsatra.dm.ldap.objects.IELdapEntry;

/**
 * Reads and writes the entries of an LDAP directory, typed by their e-schema class definitions.
 */
public interface LdapFacade {

	Name getAuthDn();

	void setAuthDn(Name authDn);

	/**
	 * Declares InvalidNameException, unlike the Name overload, since the string is parsed into a
	 * name.
	 */
	void setAuthDn(String authDn) throws InvalidNameException;

	Name getBaseName();

	void setStringBaseName(String stringBase) throws InvalidNameException;

	boolean rebind();

	boolean testWrite(String target, String attr);

	boolean isRootFacade();

	boolean isAnonymousFacade();

	/**
	 * FacadeTypes has two values, FACADE_ROOT and FACADE_ANONYMOUS.
	 */
	LdapFacadeFactory.FacadeTypes getType();

	/**
	 * This overload takes an extra fullDN string alongside the properties. Both overloads may fail
	 * with AuthenticationException.
	 */
	void setConfigProperties(Properties someProps, String fullDN, LdapFacadeFactory.FacadeTypes type) throws AuthenticationException;

	void setConfigProperties(Properties someProps, LdapFacadeFactory.FacadeTypes type) throws AuthenticationException;

	Properties getConfigProperties();

	void destroy();

	DirContext getContext();

	DirContext getSchema(String dn);

	DirContext getSchema(Name dn);

	DirContext getSchemaClassDefinition(String nameClass);

	DirContext getSchemaClassDefinition(Name nameClass);

	/**
	 * The single-entry lookup by string can fail on parsing with InvalidNameException. The Name
	 * overload declares no checked exception.
	 */
	IELdapEntry lookup(String nodeName) throws InvalidNameException;

	IELdapEntry lookup(Name dn);

	List<IELdapEntry> lookup(String nodeName, String filter);

	List<IELdapEntry> lookup(String nodeName, String filter, Object[] attrs);

	List<IELdapEntry> lookup(String nodeName, Object[] attrs);

	List<IELdapEntry> lookup(String nodeName, String[] attrs);

	/**
	 * The caller's SearchControls set the scope and limits for this general search.
	 */
	List<IELdapEntry> search(Name dn, String filter, SearchControls scs);

	List<IELdapEntry> fetchChildren(Name dn);

	List<IELdapEntry> fetchChildren(Name dn, String filter);

	List<IELdapEntry> fetchChildrenAndAliases(Name dn);

	List<IELdapEntry> fetchSubTree(Name dn, String filter, String[] attrs, SearchControls scs);

	List<IELdapEntry> fetchSubTree(Name dn, String filter, String[] attrs);

	List<IELdapEntry> fetchSubTree(Name dn, String filter);

	List<IELdapEntry> fetchSubTree(Name dn, String filter, Object[] params);

	List<IELdapEntry> searchBaseLevel(Name dn, Object[] params);

	List<IELdapEntry> searchBaseLevel(Name dn, String[] attrs);

	List<IELdapEntry> searchBaseLevel(Name dn, String filter);

	List<IELdapEntry> searchOneLevelScope(Name dn, String filter);

	List<IELdapEntry> searchOneLevelScope(Name dn, String filter, Object[] params);

	List<IELdapEntry> searchOneLevelScope(Name dn, String filter, String[] attrs);

	List<IELdapEntry> searchOneLevelScope(Name dn, String filter, String[] attrs, SearchControls scs);

	List<IELdapEntry> searchThroughAliasesAndReferrals(Name dn, String filter);

	List<IELdapEntry> searchThroughAliasesAndReferrals(Name dn, String filter, String[] attrs);

	List<IELdapEntry> searchThroughAliasesAndReferrals(Name dn, String filter, String[] attrs, SearchControls scs);

	List<IELdapEntry> searchThroughAliases(Name dn, String filter);

	List<IELdapEntry> searchThroughAliases(Name dn, String filter, SearchControls controls);

	List<IELdapEntry> searchOneLevelScopeThroughReferrals(Name dn, String filter, String[] attributes, SearchControls scs);

	void createSubcontext(String dn, Attributes attributes) throws NameAlreadyBoundException;

	void createSubcontext(Name dn, Attributes attributes) throws NameAlreadyBoundException;

	/**
	 * This overload takes the entry object instead of a separate DN and attribute set.
	 */
	void createSubcontext(IELdapEntry entry) throws NameAlreadyBoundException;

	void destroySubcontext(Name dn);

	/**
	 * The boolean chooses between removing only the named entry and a recursive removal.
	 */
	void destroySubcontext(Name dn, boolean recursive);

	void rename(Name oldDn, Name newDn);

	/**
	 * method takes the JNDI DirContext modification codes ADD_ATTRIBUTE, REPLACE_ATTRIBUTE or
	 * REMOVE_ATTRIBUTE, applied to every attribute in the set.
	 */
	void modifyAttributes(Name dn, int method, Attributes attributes);

	void modifyAttributes(String dn, int method, Attributes attributes) throws InvalidNameException;

	/**
	 * ELdapEntry.getModifications collects ModificationItem values of this kind, so that list can
	 * be passed here after toArray.
	 */
	void modifyAttributes(Name dn, ModificationItem[] mods);

	void modifyAttributes(String dn, ModificationItem[] mods);

	Attributes getAttributes(String dn) throws InvalidNameException;

	Attributes getAttributes(Name dn);

	/**
	 * The attrs array limits which attributes are returned for the entry.
	 */
	Attributes getAttributes(String dn, String[] attrs) throws InvalidNameException;

	Attributes getAttributes(Name dn, String[] attrs);
}
