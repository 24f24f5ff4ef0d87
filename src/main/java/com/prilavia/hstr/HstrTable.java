package com.prilavia.hstr;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A table of objects keyed by hierarchical strings (see {@link Hstr}), whose keys may contain
 * wildcards. Besides exact lookups, it finds the keys that match a given key in either direction.
 * It is safe to use from several threads.
 *
 * @param <T> The type of the stored objects.
 */
public class HstrTable<T> {
    /**
     * A table entry.
     */
    public static class Node {
        private final String key;
        /**
         * The field is volatile because put changes it under the table lock, but getObject reads
         * it without the lock.
         */
        private volatile Object object;

        Node(String key, Object object) {
            this.key = key;
            this.object = object;
        }

        /**
         * Returns the object stored under the entry's key.
         *
         * @return The object.
         */
        public Object getObject() {
            return object;
        }

        @Override
        public String toString() {
            return key + "=" + object;
        }
    }

    private final String tableName;
    /**
     * All access is guarded by the table's monitor. Insertion order is what matches returns, and
     * replacing an object keeps its key's position.
     */
    private final LinkedHashMap<String, Node> nodes;

    /**
     * Constructs an empty table.
     *
     * @param name The table name, for messages; may be null.
     * @param initialCapacity The number of keys expected, or 0 for a default.
     */
    public HstrTable(String name, int initialCapacity) {
        this.tableName = name;
        // Zero or negative gives the default capacity of 16.
        this.nodes = new LinkedHashMap<String, Node>(initialCapacity > 0 ? initialCapacity : 16);
    }

    /**
     * Returns the entry of a key, matched exactly: wildcards are not expanded.
     *
     * @param key The key.
     * @return The entry, or null if there is none.
     */
    public synchronized Node get(String key) {
        // Null keys are never stored, so a null key finds nothing.
        return key == null ? null : nodes.get(key);
    }

    /**
     * Stores an object under a key, replacing the object already stored there.
     *
     * @param key The key.
     * @param object The object.
     * @return The entry of the key.
     * @throws EHstrFormatException If the key is null or empty.
     */
    public synchronized Node put(String key, T object) throws EHstrFormatException {
        checkKey(key);
        // The existing node is reused, so callers that hold it see the new object.
        Node node = nodes.get(key);
        if (node == null) {
            node = new Node(key, object);
            nodes.put(key, node);
        }
        else {
            node.object = object;
        }
        return node;
    }

    /**
     * Removes a key. Does nothing if the key is not in the table.
     *
     * @param key The key.
     * @return The removed entry, or null.
     */
    public synchronized Node remove(String key) {
        return key == null ? null : nodes.remove(key);
    }

    /**
     * Returns the entries, other than the key's own, whose key matches the given key read
     * literally, or that the given key matches when their key is read literally. In insertion
     * order.
     *
     * @param key The key.
     * @return A new map from table key to entry.
     * @throws EHstrFormatException If the key is null or empty.
     */
    public synchronized LinkedHashMap<String, Node> matches(String key) throws EHstrFormatException {
        // Keys are not normalized: "a/b" and "/a/b" are different entries.
        checkKey(key);
        LinkedHashMap<String, Node> result = new LinkedHashMap<String, Node>();
        for (Map.Entry<String, Node> entry : nodes.entrySet()) {
            String other = entry.getKey();
            if (!other.equals(key) && (Hstr.matches(other, key) || Hstr.matches(key, other))) {
                result.put(other, entry.getValue());
            }
        }
        return result;
    }

    /**
     * Removes all keys.
     */
    public synchronized void clear() {
        nodes.clear();
    }

    /**
     * Only null and empty keys are rejected. Keys such as "/" are stored as given.
     */
    private void checkKey(String key) throws EHstrFormatException {
        if (key == null || key.isEmpty()) {
            throw new EHstrFormatException("empty key" + (tableName == null ? "" : " in table '" + tableName + "'"));
        }
    }
}
