package org.belsatra.dm.dao.eschema.xstream;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.persistence.FilePersistenceStrategy;
import com.thoughtworks.xstream.persistence.XmlMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.belsatra.dm.dao.eschema.ESchemaClassDao;
import org.belsatra.dm.dao.eschema.MissingEschemaException;
import org.belsatra.dm.eschema.ESchemaLdapOperator;
import org.belsatra.dm.eschema.IESchemaClassDefinition;
import org.belsatra.dm.ldap.eschema.ESchemaAttributeDefinition;
import org.belsatra.dm.ldap.eschema.ESchemaClassDefinition;
import org.belsatra.dm.ldap.objects.impl.ByteString;
import org.belsatra.dm.ldap.objects.impl.Extension;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.InvalidPropertyException;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.io.Resource;
import org.springframework.util.Assert;

/**
 * Persists ESchema class definitions as XML files through XStream. A default map is kept, plus one
 * map per specialized parent DN, and lookups walk up the DN tree before falling back to the
 * defaults.
 */
public class XstreamESchemaClassDao implements ESchemaClassDao, InitializingBean {

	// XML file persistence directory name
	private static final String DEFAULT_ESCHEMA_DIR = "default";
	private static final String SPECIALIZED_ESCHEMA_DIR = "specialized";
	private static final String FILE_SEPARATOR = System.getProperty("file.separator");

	// XMl serialization object used in storage and in retrieving object definition from flat file or whatever
	// (ie in put/get)
	private XStream xstream;

	private Logger logger = LoggerFactory.getLogger(XstreamESchemaClassDao.class);

	// By default, do not reset already present objects
	private boolean reinitEschemas;

	/** base path to save xml files */
	private String eschemaPersistenceDirectory;
	/** Name of the directory used to store the default schema files */
	private String eschemaDefaultDirectoryName;
	/** Name of the directory used to store the specialized schema files */
	private String eschemaSpecializedDirectoryName;
	/** Directories containing the default eschema information */
	private Resource eschemaRootSourceDirectory;

	/** Specialized DNs associated to a map of specialized ESchemas */
	private Map<String, Map<String, IESchemaClassDefinition>> specializedPersistenceMap;
	/** Map used to persist the default eschemas */
	private Map<String, IESchemaClassDefinition> defaultPersistenceMap;

	public void init() throws Exception {
		specializedPersistenceMap = new HashMap<String, Map<String, IESchemaClassDefinition>>();

		// Use the DOM driver with UTF-8 encoding
        xstream = new XStream(new DomDriver("UTF-8"));

		// Add Aliases
		xstream.alias("attributedefinition", ESchemaAttributeDefinition.class);
		xstream.alias("classdefinition", ESchemaClassDefinition.class);
		xstream.alias("bytestring", ByteString.class);
		xstream.alias("extension", Extension.class);
		xstream.alias("operator", ESchemaLdapOperator.class);

		xstream.registerConverter(new LocalizedLabelConverter());
		xstream.registerConverter(new ExtensionConverter());
		xstream.registerConverter(new ByteStringConverter());
		xstream.registerConverter(new CaseInsensitiveMapConverter());
		xstream.registerConverter(new CaseInsensitiveSetConverter());
		xstream.registerConverter(new ESchemaAttributeDefinitionConverter());

		ESchemaClassDefinitionConverter classDefinitionConverter = new ESchemaClassDefinitionConverter();
		// The class definition converter gets a reference back to this DAO before it is
		// registered.
		classDefinitionConverter.setClassDao(this);
		xstream.registerConverter(classDefinitionConverter);

		// Initialize the default eschema directory
		defaultPersistenceMap = createPersistenceMapAndDir(new File(eschemaPersistenceDirectory, eschemaDefaultDirectoryName));
		// Copies the eschemas files from the source directory
		copySourceEschema();

	}

	private void copySourceEschema() throws IOException, InvalidNameException {
		if (null != eschemaRootSourceDirectory) {
			// Treat the default directory
			File sourceDefault = new File(eschemaRootSourceDirectory.getFile(), eschemaDefaultDirectoryName);

			// Did not find the default directory
			if (!sourceDefault.exists()) {
				// Falls back to the standard directory name
				sourceDefault = new File(eschemaRootSourceDirectory.getFile(), DEFAULT_ESCHEMA_DIR);
			}

			// The default directory is found
			if (sourceDefault.exists()) {
				// Files from the source overwrite same-named files already persisted.
				FileUtils.copyDirectory(sourceDefault, new File(eschemaPersistenceDirectory, eschemaDefaultDirectoryName));
			} else if (logger.isInfoEnabled()) {
				logger.info("The source directory for defaults eschema was not found under " + eschemaRootSourceDirectory + ". No default eschema will be copied");
			}

			// Treat the specialized directory
			File sourceSpecialized = new File(eschemaRootSourceDirectory.getFile(), eschemaSpecializedDirectoryName);

			// Did not find the spec directory
			if (!sourceSpecialized.exists()) {
				// Falls back to the standard directory name, which the listing and the node copies
				// below read
				eschemaSpecializedDirectoryName = SPECIALIZED_ESCHEMA_DIR;
				sourceSpecialized = new File(eschemaRootSourceDirectory.getFile(), SPECIALIZED_ESCHEMA_DIR);
			}

			if (sourceSpecialized.exists()) {

				// listFiles returns null when the path is not a readable directory.
				if (null != sourceSpecialized.listFiles()) {

					for (File f : sourceSpecialized.listFiles()) {
						if (f.isDirectory()) {
							recInitSpecialized(f);
						} else {
							// The top of specialized/ mirrors the persistence directory itself.
							FileUtils.copyFileToDirectory(f, new File(eschemaPersistenceDirectory));
						}
					}
				}
			} else if (logger.isInfoEnabled()) {
				logger.info("The source directory for specialized eschema was not found under " + eschemaRootSourceDirectory + ". No default eschema will be copied");
			}
		} else if (logger.isInfoEnabled()) {
			logger.info("No default ESchema classes are configured, directory " + eschemaPersistenceDirectory + " must already contains Eschemas");
		}
	}

	public void afterPropertiesSet() throws Exception {

		// init builds its directories from these names, so they default here when unset.
		if (null == this.eschemaDefaultDirectoryName) {
			this.eschemaDefaultDirectoryName = DEFAULT_ESCHEMA_DIR;
		}

		if (null == this.eschemaSpecializedDirectoryName) {
			this.eschemaSpecializedDirectoryName = SPECIALIZED_ESCHEMA_DIR;
		}

		// The only required property. The directory is created when absent.
		Assert.notNull(this.eschemaPersistenceDirectory, "You must provide the path to the directory where XML file are persisted");

		File dir = new File(eschemaPersistenceDirectory);

		if (dir.exists()) {
			Assert.isTrue(dir.isDirectory(), "You must specify a directory as persistence back-end for xmlPersistenceDirectory property");
			Assert.isTrue(dir.canWrite(), "You must have write access to the directory specified for xmlPersistenceDirectory property");
			if (reinitEschemas) {
				// Deletes the whole persistence tree, specialized nodes included, before init
				// copies the source schemas again.
				FileUtils.deleteDirectory(dir);
				dir.mkdirs();
			}
		} else {
			dir.mkdirs();
		}

		if (null != eschemaRootSourceDirectory) {
			File sourceDir = eschemaRootSourceDirectory.getFile();

			if (!sourceDir.exists() || !sourceDir.isDirectory()) {
				throw new InvalidPropertyException(XstreamESchemaClassDao.class, "defaultEschemaClass", "Error when tying to use directory '" + eschemaRootSourceDirectory + "' as source folder for initial entries.");
			}
		}
	}

	private Map<String, IESchemaClassDefinition> createPersistenceMapAndDir(File persistenceDirectoryPath) {
		if (null == this.xstream) {
			logger.error("xstream object is null");
			throw new RuntimeException("You must initialized the parameter xstream " + "before using this method");
		}

		if (persistenceDirectoryPath.exists()) {
			Assert.isTrue(persistenceDirectoryPath.isDirectory(), "You must specify a directory as persistence back-end for xmlPersistenceDirectory property");
			Assert.isTrue(persistenceDirectoryPath.canWrite(), "You must have write access to the directory specified for xmlPersistenceDirectory property");
		} else {
			// mkdirs returns false when the directory could not be created, and this aborts
			// start-up.
			if (!persistenceDirectoryPath.mkdirs()) {
				throw new RuntimeException("Error when creating directory '" + persistenceDirectoryPath + "' for metadata persistence, abort.");
			}
		}

		FilePersistenceStrategy strategy = null;
		try {
			strategy = new FilePersistenceStrategy(persistenceDirectoryPath, xstream) {
				protected String getName(Object key) {
					// Keys are lowercased, so class names that differ only in case share one file.
					return escape(key == null ? "null.xml" : key.toString().toLowerCase()) + ".xml";
				}

				protected boolean isValid(File dir, String name) {
					// Lists the files that getName writes, which hold no "@".
					return name.endsWith(".xml");
				}

				protected Object extractKey(String name) {
					// Reads back the key that getName wrote: the name less ".xml".
					return unescape(name.substring(0, name.length() - 4));
				}
			};
		} catch (Exception e) {
			throw new InvalidPropertyException(XstreamESchemaClassDao.class, "xmlPersistenceDirectory", "Error when tying to use directory '" + persistenceDirectoryPath + "' as persistence back end.");
		}

		// Each put writes an XML file through the strategy. The wrapper serializes access to the
		// map.
		return Collections.synchronizedMap(new XmlMap(strategy));
	}

	@Override
	/**
	 * Saves a default IESchemaClassDefinition in the default map
	 */
	public void save(IESchemaClassDefinition classDefinition) {
		saveInMap(classDefinition, this.defaultPersistenceMap);
	}

	@Override
	public void delete(String className, LdapName parentNodeDn) {

		// Only specialized nodes are touched, keyed by the DN rebuilt from its RDNs, as get does.
		// parentNodeDn must not be null.
		Map<String, IESchemaClassDefinition> parentNode = this.specializedPersistenceMap.get(new LdapName(parentNodeDn.getRdns()).toString());
		if (null != parentNode) {
			parentNode.remove(className);
		}
	}

	private boolean matchGenericSpecializedDn(LdapName dn, LdapName genericDn) {

		// Only DNs with the same number of RDNs can match. Ancestors are reached because get walks
		// up the parent chain.
		if (dn.size() != genericDn.size()) {
			return false;
		}

		// If the RDNs have the same size, then begins a matching processing that
		// tries to recompute a DN that is ready to be directly compared with the
		// entry LDAP name

		// The dn used to recompute the generic DN
		LdapName newDn = new LdapName(dn.getRdns());
		for (int i = 0; i < genericDn.size(); i++) {
			Rdn genericRdn = genericDn.getRdn(i);
			Rdn rdn = newDn.getRdn(i);
			// This dirty tip is used to iterate through the given object DN
			// and to check if we could rebuild a DN with same size but different attribute
			// values
			if (genericRdn.getValue().toString().length() == 0 && genericRdn.getType().equals(rdn.getType())) {
				newDn.add(i, genericRdn);
				try {
					newDn.remove(i + 1);
				} catch (InvalidNameException e) {
				}
			}
		}

		// If a DN has be recomputed successfully, it must match the generic DN
		return newDn.equals(genericDn);
	}

	/**
	 * Returns the LdapName index, counted from the rightmost RDN, of the first RDN with an empty
	 * value, or -1 when every value is set. Such a DN is a generic node.
	 */
	private int getGenericDnDeep(LdapName dn) {

		for (int i = 0; i < dn.size(); i++) {
			if (dn.getRdn(i).getValue().toString().length() == 0) {
				return i;
			}
		}
		return -1;
	}

	private IESchemaClassDefinition getGenericSpecializedClassDefinition(String className, LdapName dn) {

		// Inspection for generic entries (containing fields with empty values)
		SortedMap<Integer, LdapName> keys = new TreeMap<Integer, LdapName>();

		for (String dir : specializedPersistenceMap.keySet()) {

			LdapName dirName = null;

			try {
				dirName = new LdapName(dir);
			} catch (InvalidNameException e) {
				continue;
			}

			// getGenericDn index is used to store the high level specialized class definition
			// in a priority list
			int deep = getGenericDnDeep(dirName);
			// DNs without an empty value are skipped, since exact nodes are looked up directly in
			// get.
			if (deep == -1 || !matchGenericSpecializedDn(dn, dirName)) {
				continue;
			}

			// A smaller key means the first empty value lies nearer the leaf, and TreeMap iterates
			// it first. Example: for a DN of size 3, "cn=,ou=people,dc=org" has depth 2 and key 1,
			// and "cn=,ou=,dc=org" has depth 1 and key 2, so the first one is tried first.
			keys.put(dn.size() - deep, dirName);
		}

		if (keys.size() == 0) {
			return null;
		}

		// If there is only one matching generic node in the back-end
		if (keys.size() == 1) {
			Map<String, IESchemaClassDefinition> map = this.specializedPersistenceMap.get(keys.values().iterator().next().toString());
			if (map != null) {
				return map.get(className);
			} else {
				return null;
			}
		}
		// Else, keys.size() > 1, more than one generic node matches: take the first one,
		// in priority order, that defines the given className
		for (LdapName key : keys.values()) {
			Map<String, IESchemaClassDefinition> map = this.specializedPersistenceMap.get(key.toString());
			if (map != null) {
				IESchemaClassDefinition classDef = map.get(className);
				if (classDef != null) {
					return classDef;
				}
			}
		}

		return null;
	}

	@Override
	public IESchemaClassDefinition get(String className, LdapName parentNodeDn, boolean returnDefault) throws MissingEschemaException {

		if (null != parentNodeDn) {
			// Works on a copy, so the caller's DN is not shortened by the removals below.
			LdapName currentParent = new LdapName(parentNodeDn.getRdns());

			IESchemaClassDefinition classDefinition = null;

			int i = parentNodeDn.size();
			Map<String, IESchemaClassDefinition> map = null;
			// Walks from the given parent up to its last single RDN, dropping the leftmost RDN
			// each round. At each level an exact node is tried before generic nodes. An empty DN
			// skips the loop and goes straight to the default map.
			while (i > 0) {
				if (null != (map = specializedPersistenceMap.get(currentParent.toString()))) {
					classDefinition = map.get(className);
				}
				if (null == classDefinition) {
					classDefinition = getGenericSpecializedClassDefinition(className, currentParent);
				}
				if (null != classDefinition) {
					return classDefinition;
				}

				i--;
				try {
					currentParent.remove(currentParent.size() - 1);
				} catch (InvalidNameException e) {
					logger.error("The given name is not a valid LDAP name");
					throw new RuntimeException("Error when searching for a specialized object class definition, abort.");
				}
			}
		}

		if (returnDefault) {
			// Falls back to the default map. This throws MissingEschemaException when the class is
			// absent there too.
			return get(className);
		} else {
			return null;
		}
	}

	@Override
	public IESchemaClassDefinition get(String className, LdapName parentNodeDn) throws MissingEschemaException {
		// Falls back to the default eschema when no specialized one is found
		return get(className, parentNodeDn, true);
	}

	@Override
	public void save(IESchemaClassDefinition classDefinition, LdapName parentNodeDn) {

		// A null parent means the definition goes to the default map.
		if (null == parentNodeDn) {
			save(classDefinition);
		} else {
			Map<String, IESchemaClassDefinition> persistenceMap = this.specializedPersistenceMap.get(parentNodeDn.toString());

			if (null == persistenceMap) {
				File f = getPersistencePathFromLdapName(parentNodeDn);
				persistenceMap = createPersistenceMapAndDir(f);

				try {
					// The key is rebuilt from the created path rather than taken from
					// parentNodeDn, which keeps it in the same form as the keys made at start-up.
					specializedPersistenceMap.put(getPersitenceKeyFromPath(f.getPath()), persistenceMap);
				} catch (Exception e) {
					logger.error("persistance I/O error with xstream map");
					throw new RuntimeException("Persistence error when trying to save the ESchema class definition " + classDefinition.getClassName() + " with key parent node: " + parentNodeDn.toString());
				}
			}
			saveInMap(classDefinition, persistenceMap);
		}
	}

	private IESchemaClassDefinition get(String className) throws MissingEschemaException {

		IESchemaClassDefinition classDefinition = getInMap(className, this.defaultPersistenceMap);

		// A missing "top" is stored in the default map, so later lookups find it there and in its
		// file. Any other missing class throws MissingEschemaException.
		if (null == classDefinition) {
			// When reaching the root, the "top" object class is not found if it is not
			// declared as standard object class, so it is stored when missing
			if ("top".equalsIgnoreCase(className)) {
				save(ESchemaClassDefinition.top);
				return ESchemaClassDefinition.top;
			} else {
				StringBuilder message = new StringBuilder();
				message.append("ERROR: No default IESchemaClassDefinition for class: '").append(className).append("', looking for file: ");
				message.append(this.eschemaPersistenceDirectory).append("/").append(this.eschemaDefaultDirectoryName).append("/").append(className.toLowerCase()).append(".xml");
				throw new MissingEschemaException(message.toString());
			}
		}

		return classDefinition;

	}

	private void saveInMap(IESchemaClassDefinition classDefinition, Map<String, IESchemaClassDefinition> persistenceMap) {
		persistenceMap.put(classDefinition.getClassName(), classDefinition);
	}

	private IESchemaClassDefinition getInMap(String className, Map<String, IESchemaClassDefinition> persistenceMap) {
		return persistenceMap.get(className);
	}

	private void copySpecializedNodeAndInitMap(File source) throws IOException, InvalidNameException {

		if (null != source && source.isDirectory()) {

			// Get the relative path of source
			String parentPath = FilenameUtils.normalize(eschemaRootSourceDirectory.getFile().getAbsolutePath());
			parentPath = new File(parentPath, eschemaSpecializedDirectoryName).getAbsolutePath();

			String patternParentPath = Pattern.quote(parentPath);
			// Strips the specialized source root so that the destination mirrors the DN tree
			// directly under the persistence directory. Example:
			// ".../specialized/dc=org/ou=people" gives "dc=org/ou=people".
			String destRelativePath = FilenameUtils.normalize(source.getAbsolutePath()).replaceFirst(patternParentPath, "");

			// Remove the leading separator
			if (destRelativePath.startsWith(FILE_SEPARATOR)) {
				destRelativePath = destRelativePath.substring(1);
			}

			File dest = new File(eschemaPersistenceDirectory, destRelativePath);

			// Copies only the .xml files at this level. Subdirectories are handled by
			// recInitSpecialized.
			Collection<File> files = FileUtils.listFiles(source, new String[] { "xml" }, false);

			if (null != files) {
				for (File f : files) {
					FileUtils.copyFileToDirectory(f, dest);
				}
			}

			Map<String, IESchemaClassDefinition> persistenceMap = createPersistenceMapAndDir(dest);

			specializedPersistenceMap.put(getPersitenceKeyFromPath(destRelativePath), persistenceMap);
		}
	}

	private void recInitSpecialized(File rootDir) throws IOException, InvalidNameException {

		// Only directories whose name holds "=" are treated as DN nodes. Any other directory is
		// ignored together with its whole subtree.
		if (rootDir.getName().contains("=")) {
			copySpecializedNodeAndInitMap(rootDir);

			for (File f : rootDir.listFiles()) {
				if (f.isDirectory()) {
					recInitSpecialized(f);
				}
			}
		}
	}

	private File getPersistencePathFromLdapName(LdapName ldapName) {
		if (null == ldapName) {
			return null;
		}

		if (0 == ldapName.size()) {
			return null;
		}

		// getRdns starts at the rightmost RDN, so "ou=people,dc=org" maps to
		// ".../dc=org/ou=people/", the layout getPersitenceKeyFromPath reverses.
		StringBuilder sb = new StringBuilder(eschemaPersistenceDirectory).append("/");

		for (Rdn rdn : ldapName.getRdns()) {
			sb.append(rdn.toString()).append("/");
		}
		return new File(sb.toString());
	}

	/**
	 * Rebuilds a DN from a directory path under the persistence directory by reversing its
	 * segments and skipping empty ones. Example: with "/data", "/data/dc=org/ou=people" gives
	 * "ou=people,dc=org". A path with no segment left makes deleteCharAt throw.
	 */
	private String getPersitenceKeyFromPath(String path) throws InvalidNameException {
		String patternParrentPath = Pattern.quote(eschemaPersistenceDirectory);

		String destRelativePath = path.replaceFirst(patternParrentPath, "");

		String[] rdns = destRelativePath.split(Pattern.quote(FILE_SEPARATOR));

		StringBuilder key = new StringBuilder();

		for (int i = rdns.length; i > 0; i--) {
			String s = rdns[i - 1];

			if (null != s && !"".equals(s)) {
				key.append(",").append(s);
			}
		}

		key.deleteCharAt(0);

		return new LdapName(key.toString()).toString();
	}

	@Override
	public List<String> getAllDefaultClassName() {
		// A copy, so callers may change the list without touching the map.
		return new ArrayList<String>(this.defaultPersistenceMap.keySet());
	}

	////////////////////////////////////////////////////////////////////////////////////////////////////
	//
	// Getters/Setters
	//
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public void setReinitEschemas(boolean reinitEschemas) {
		this.reinitEschemas = reinitEschemas;
	}

	public String getEschemaPersistenceDirectory() {
		return eschemaPersistenceDirectory;
	}

	public void setEschemaPersistenceDirectory(String eschemaPersistenceDirectory) {
		this.eschemaPersistenceDirectory = eschemaPersistenceDirectory;
	}

	public String getEschemaDefaultDirectoryName() {
		return eschemaDefaultDirectoryName;
	}

	public void setEschemaDefaultDirectoryName(String eschemaDefaultDirectoryName) {
		this.eschemaDefaultDirectoryName = eschemaDefaultDirectoryName;
	}

	public String getEschemaSpecializedDirectoryName() {
		return eschemaSpecializedDirectoryName;
	}

	public void setEschemaSpecializedDirectoryName(String eschemaSpecializedDirectoryName) {
		this.eschemaSpecializedDirectoryName = eschemaSpecializedDirectoryName;
	}

	public Resource getEschemaRootSourceDirectory() {
		return eschemaRootSourceDirectory;
	}

	public void setEschemaRootSourceDirectory(Resource defaultEschemaClass) {
		this.eschemaRootSourceDirectory = defaultEschemaClass;
	}
}
