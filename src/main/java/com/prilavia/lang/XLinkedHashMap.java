package com.prilavia.lang;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A hash map that iterates in insertion order, with a value iterator that can be restarted.
 *
 * @param <K>
 *        The key type.
 * @param <V>
 *        The value type.
 */
public class XLinkedHashMap<K, V> extends LinkedHashMap<K, V> {
    private static final long serialVersionUID = 1L;

    /**
     * Constructs an empty map.
     */
    public XLinkedHashMap() {
        super();
    }

    /**
     * Returns an iterator over the values in insertion order. The iterator can be restarted with
     * {@link XIterator#toFirst()} instead of asking for a new one. Each call returns a separate
     * iterator, so concurrent readers do not share iteration state.
     *
     * @return The value iterator.
     */
    public XIterator<V> reuseableValueIterator() {
        return new ValueIterator();
    }

    private final class ValueIterator implements XIterator<V> {
        /**
         * The iterator is bound to the map's current state when the ValueIterator is built.
         */
        private Iterator<V> values = XLinkedHashMap.this.values().iterator();

        @Override
        public boolean hasNext() {
            return values.hasNext();
        }

        @Override
        public V next() {
            return values.next();
        }

        @Override
        public void remove() {
            // This removes the entry from the map, not only the value.
            values.remove();
        }

        @Override
        public XIterator<V> toFirst() {
            // A fresh iterator sees the current contents. A map change made during a pass other
            // than through remove makes next throw ConcurrentModificationException until toFirst.
            values = XLinkedHashMap.this.values().iterator();
            return this;
        }
    }
}
