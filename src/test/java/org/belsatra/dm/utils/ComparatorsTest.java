/*
 * Tests two comparators: attribute definitions, built by a helper from a name and precedence, must
 * sort by precedence and then by name, and ordered values written as {index}value must sort by
 * numeric index, falling back to plain string order otherwise.
 */
package org.belsatra.dm.utils;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.belsatra.dm.eschema.IESchemaAttributeDefinition;
import org.belsatra.dm.ldap.eschema.ESchemaAttributeDefinition;
import org.junit.Test;

public class ComparatorsTest {

    /**
     * Sets precedence, the first sort key, alongside the name, which is the tie-breaker.
     */
    private static ESchemaAttributeDefinition attribute(String name, int precedence) {
        ESchemaAttributeDefinition attribute = new ESchemaAttributeDefinition(name);
        attribute.setPrecedence(precedence);
        return attribute;
    }

    @Test
    public void attributeDefinitionsSortByPrecedenceThenName() {
        List<IESchemaAttributeDefinition> definitions = new ArrayList<IESchemaAttributeDefinition>(Arrays.asList(
                attribute("sn", 2), attribute("mail", 1), attribute("cn", 2), attribute("uid", 0)));
        Collections.sort(definitions, new IESchemaAttributeDefinitionComparator());

        List<String> names = new ArrayList<String>();
        for (IESchemaAttributeDefinition definition : definitions) {
            names.add(definition.getAttributeName());
        }
        // Precedence 0 gives uid and 1 gives mail; the two precedence-2 entries follow with cn
        // before sn by name.
        assertEquals(Arrays.asList("uid", "mail", "cn", "sn"), names);
    }

    @Test
    public void orderedValuesSortByIndex() {
        List<String> values = new ArrayList<String>(Arrays.asList("{10}b", "{2}c", "{1}z"));
        Collections.sort(values, new OrderedValuesComparator());
        // Numeric order puts {10} last, whereas string order would put "{10}b" before "{2}c"
        // because '1' sorts below '2'.
        assertEquals(Arrays.asList("{1}z", "{2}c", "{10}b"), values);
        assertEquals("10", OrderedValuesComparator.extractIndex("{10}b"));
        assertEquals("b", OrderedValuesComparator.extractValue("{10}b"));
    }

    @Test
    public void orderedValuesFallBackToStringOrder() {
        OrderedValuesComparator comparator = new OrderedValuesComparator();
        // One value without an index, and an index too large for an int.
        assertEquals("{9}a".compareTo("b"), comparator.compare("{9}a", "b"));
        assertEquals("{99999999999}a".compareTo("{2}b"), comparator.compare("{99999999999}a", "{2}b"));
    }
}
