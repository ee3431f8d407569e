package org.belsatra.dm.utils;

import java.util.Comparator;

/**
 * This class is used to order values of a multivalued attribute.
 * The first value of the multivalued attribute is prefixed by the value {1}. The second value is prefixed by
 * the value {2}, and so on. {1} values are considered first, followed by the {2} values.
 */
public class OrderedValuesComparator implements Comparator<String> {

    /**
     * All ordered values strings must match this prefix.
     */
    public static final String ORDERED_VALUE = "\\{[1-9][0-9]*\\}.*?";
    private static final String INDEX_START = "{";
    private static final String INDEX_STOP = "}";

    @Override
    public int compare(String arg0, String arg1) {
        // Indexes are compared as numbers only when both values carry the prefix, so "{10}b" sorts
        // after "{2}a". If either value lacks the prefix, plain string order applies.
        if (arg0.matches(ORDERED_VALUE) && arg1.matches(ORDERED_VALUE)) {
            String index0 = extractIndex(arg0);
            String index1 = extractIndex(arg1);

            try {
                // An index with too many digits for an int makes parseInt throw. The comparison
                // then falls back to string order.
                Integer int0 = Integer.parseInt(index0);
                Integer int1 = Integer.parseInt(index1);
                return int0.compareTo(int1);
            } catch (NumberFormatException nfe) {
                return arg0.compareTo(arg1);
            } catch (NullPointerException npe) {
                return arg0.compareTo(arg1);
            }

        }

        return arg0.compareTo(arg1);
    }

    /**
     * Extracts the index value.<br>
     * It is assumed that val is a String that matches the ORDERED_VALUE pattern.
     *
     * @param val The value with the index string.
     *
     * @return The extracted index.
     */
    public static String extractIndex(String val) {
        // The first braces in the string are used, so "{12}abc" gives "12".
        return val.substring(
                val.indexOf(INDEX_START) + 1,
                val.indexOf(INDEX_STOP)
        );
    }

    /**
     * Extracts the value.<br>
     * It is assumed that val is a String that matches the ORDERED_VALUE pattern.
     *
     * @param val The value with the index string.
     *
     * @return The value without the index string.
     */
    public static String extractValue(String val) {
        // "{12}abc" gives "abc".
        return val.substring(val.indexOf(INDEX_STOP) + 1);
    }

}
