package org.belsatra.dm.utils;

import java.util.Comparator;

import org.belsatra.dm.eschema.IESchemaAttributeDefinition;

/**
 * This class provides a comparator for IESchemaAttributeDefinition elements.
 * Attributes are ordered according to their precedence element. If 2 attributes have
 * the same rank, they are sorted according to their name.
 * A negative integer, zero, or a positive integer as this object is less than,
 * equal to, or greater than the specified object.
 */
public class IESchemaAttributeDefinitionComparator implements Comparator<IESchemaAttributeDefinition> {

    /**
     * Override method from Comparator class in order to sort IESchemaAttributeDefinition elements.
     *
     * @param o1
     * @param o2
     *
     * @return A negative integer, zero, or a positive integer as this object is less than,
     * equal to, or greater than the specified object.
     */
    @Override
    public int compare(IESchemaAttributeDefinition o1, IESchemaAttributeDefinition o2) {
        // Lower precedence sorts first. Only when the precedences are equal does the attribute
        // name decide, so two definitions compare as equal only when both precedence and name
        // match.
        int diff = o1.getPrecedence() - o2.getPrecedence();
        if (0 == diff) {
            return o1.getAttributeName().compareTo(o2.getAttributeName());
        }
        return diff;

    }
}
