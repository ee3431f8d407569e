package org.belsatra.dm.utils;

import java.util.Map;
import java.util.TreeMap;

/**
 * A map whose String keys match ignoring case. A key keeps the case it was first put with.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

    private static final long serialVersionUID = 3262475216785406457L;

    public CaseInsensitiveMap() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public CaseInsensitiveMap(Map<String, ? extends V> map) {
        this();
        putAll(map);
    }
}
