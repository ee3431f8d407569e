package org.belsatra.dm.utils;

import java.util.Set;
import java.util.TreeSet;

/**
 * A set of Strings that match ignoring case.
 */
public class CaseInsensitiveSet extends TreeSet<String> {

    private static final long serialVersionUID = -1809385407372218045L;

    public CaseInsensitiveSet(Set<String> set) {
        super(String.CASE_INSENSITIVE_ORDER);
        addAll(set);
    }
}
