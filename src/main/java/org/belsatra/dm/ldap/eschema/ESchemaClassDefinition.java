package org.belsatra.dm.ldap.eschema;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.belsatra.dm.eschema.IESchemaAttributeDefinition;
import org.belsatra.dm.eschema.IESchemaClassDefinition;
import org.belsatra.dm.utils.CaseInsensitiveMap;

/**
 * An e-schema class: its name, its parent classes and its own attribute definitions, keyed by
 * attribute name ignoring case.
 */
public class ESchemaClassDefinition implements IESchemaClassDefinition {

    /**
     * The class "top". It defines objectClass, so every entry's objectClass attribute is accepted
     * through it.
     */
    public static final ESchemaClassDefinition top = new ESchemaClassDefinition("top");

    static {
        ESchemaAttributeDefinition objectClass = new ESchemaAttributeDefinition("objectClass");
        objectClass.setMandatory(true);
        objectClass.setMultiValued(true);
        top.getAttributeDefinitions().put(objectClass.getAttributeName(), objectClass);
    }

    private String className;
    private List<IESchemaClassDefinition> parents = new ArrayList<IESchemaClassDefinition>();
    private Map<String, IESchemaAttributeDefinition> attributeDefinitions = new CaseInsensitiveMap<IESchemaAttributeDefinition>();

    public ESchemaClassDefinition(String className) {
        this.className = className;
    }

    @Override
    public String getClassName() {
        return className;
    }

    @Override
    public Map<String, IESchemaAttributeDefinition> getAttributeDefinitions() {
        return attributeDefinitions;
    }

    @Override
    public Map<String, IESchemaAttributeDefinition> getAttributeDefinitions(boolean inherited) {
        if (!inherited) {
            return attributeDefinitions;
        }
        // Parents first, so the class's own definitions win over inherited ones of the same name.
        Map<String, IESchemaAttributeDefinition> all = new CaseInsensitiveMap<IESchemaAttributeDefinition>();
        for (IESchemaClassDefinition parent : parents) {
            all.putAll(parent.getAttributeDefinitions(true));
        }
        all.putAll(attributeDefinitions);
        return all;
    }

    @Override
    public List<IESchemaClassDefinition> getParents() {
        return parents;
    }
}
