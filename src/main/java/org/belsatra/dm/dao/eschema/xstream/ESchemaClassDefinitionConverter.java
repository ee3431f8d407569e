/*
 * Converts an e-schema class definition to and from XStream nodes. marshal writes a className
 * node, a parents node holding only the parent names as a case-insensitive set, and an
 * attributeDefinitions node, handing the set and the map to the context. unmarshal reads the class
 * name from the first child and then walks the remaining children by name. It turns each parent
 * name back into a definition through the class DAO and merges the attribute map into the new
 * definition. setClassDao must be called before any file that lists parents is read.
 */
package org.belsatra.dm.dao.eschema.xstream;

import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.belsatra.dm.dao.eschema.ESchemaClassDao;
import org.belsatra.dm.dao.eschema.MissingEschemaException;
import org.belsatra.dm.eschema.IESchemaAttributeDefinition;
import org.belsatra.dm.eschema.IESchemaClassDefinition;
import org.belsatra.dm.ldap.eschema.ESchemaClassDefinition;
import org.belsatra.dm.utils.CaseInsensitiveMap;
import org.belsatra.dm.utils.CaseInsensitiveSet;

/**
 * XStream converter for ESchemaClassDefinition. It writes the class name first, then the parents
 * by name and the attribute definitions map. On reading, each parent name is resolved through the
 * class DAO, so "top" resolves even when it has no file yet.
 */
public class ESchemaClassDefinitionConverter implements Converter {

    /**
     * Resolves parent names while reading. It stays null until setClassDao runs, so reading a
     * parents node before that fails.
     */
    private ESchemaClassDao classDao;

    public void setClassDao(ESchemaClassDao classDao) {
        this.classDao = classDao;
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ESchemaClassDefinition classDefinition = (ESchemaClassDefinition) source;
        writer.startNode("className");
        writer.setValue(classDefinition.getClassName());
        writer.endNode();

        // The parents are written by name, as a CaseInsensitiveSet.
        Set<String> parentNames = new HashSet<String>();
        // Only names are written, so a parent's own definition never ends up inside this file. The
        // HashSet drops exact duplicates, and the CaseInsensitiveSet then keeps one of "Top" and
        // "top".
        for (IESchemaClassDefinition parent : classDefinition.getParents()) {
            parentNames.add(parent.getClassName());
        }
        writer.startNode("parents");
        context.convertAnother(new CaseInsensitiveSet(parentNames));
        writer.endNode();

        writer.startNode("attributeDefinitions");
        context.convertAnother(classDefinition.getAttributeDefinitions());
        writer.endNode();
    }

    @SuppressWarnings("unchecked")
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        // The first child is the class name, as with attribute definitions.
        reader.moveDown();
        // The first child is taken as the class name without checking its node name, so className
        // must stay the first node written by marshal.
        ESchemaClassDefinition classDefinition = new ESchemaClassDefinition(reader.getValue());
        reader.moveUp();

        // Child names are matched ignoring case, so parents and attributeDefinitions may come in
        // either order. Any other child is skipped.
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            if (reader.getNodeName().equalsIgnoreCase("parents")) {
                for (String parentName : (Set<String>) context.convertAnother(classDefinition, CaseInsensitiveSet.class)) {
                    try {
                        // A null DN asks the DAO for the default definition of each parent. A
                        // parent it cannot find aborts the whole read with a ConversionException
                        // naming the class being read.
                        classDefinition.getParents().add(classDao.get(parentName, null));
                    } catch (MissingEschemaException e) {
                        throw new ConversionException("Unknown parent class of " + classDefinition.getClassName(), e);
                    }
                }
            } else if (reader.getNodeName().equalsIgnoreCase("attributeDefinitions")) {
                // The map is merged into the live map created by the constructor, so the
                // case-insensitive keys of ESchemaClassDefinition are kept.
                classDefinition.getAttributeDefinitions().putAll(
                        (Map<String, IESchemaAttributeDefinition>) context.convertAnother(classDefinition, CaseInsensitiveMap.class));
            }
            reader.moveUp();
        }
        return classDefinition;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean canConvert(Class type) {
        // Only the exact class matches; subclasses of ESchemaClassDefinition are left to other
        // converters.
        return ESchemaClassDefinition.class.equals(type);
    }

}
