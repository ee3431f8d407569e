package org.belsatra.dm.eschema;

import java.util.List;
import java.util.Map;

/**
 * An e-schema class: its name, its parent classes and the attribute definitions it holds.
 */
public interface IESchemaClassDefinition {

    String getClassName();

    /**
     * The live map of the class's own attribute definitions, keyed by attribute name.
     */
    Map<String, IESchemaAttributeDefinition> getAttributeDefinitions();

    /**
     * With true, the class's own attribute definitions plus those inherited through its parents.
     */
    Map<String, IESchemaAttributeDefinition> getAttributeDefinitions(boolean inherited);

    List<IESchemaClassDefinition> getParents();
}
