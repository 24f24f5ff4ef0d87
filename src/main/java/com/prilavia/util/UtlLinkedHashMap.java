package com.prilavia.util;

import java.util.LinkedHashMap;

/**
 * A hash map that iterates in insertion order.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class UtlLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
    /**
     * LinkedHashMap is Serializable, so the subclass declares its own serialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an empty map.
     */
    public UtlLinkedHashMap() {
        super();
    }
}
