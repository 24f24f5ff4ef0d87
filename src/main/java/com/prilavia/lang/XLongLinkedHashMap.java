package com.prilavia.lang;

/**
 * A hash map keyed by primitive longs, which keeps its entries in insertion order. Keys are not
 * boxed. It is not thread-safe.
 *
 * @param <V>
 *        The value type.
 */
public final class XLongLinkedHashMap<V> {
    private static final class Entry<V> {
        final long key;
        V value;
        /** The next entry in the same bucket */
        Entry<V> chain;
        /** The neighbours in insertion order */
        Entry<V> before, after;

        Entry(long key, V value) {
            this.key = key;
            this.value = value;
        }
    }

    private Entry<V>[] table;
    private Entry<V> head, tail;
    private int size;

    /**
     * Constructs an empty map.
     *
     * @param initialCapacity
     *        The number of entries to make room for.
     */
    public XLongLinkedHashMap(int initialCapacity) {
        // Sizes the table so initialCapacity entries stay under the 3/4 load limit, rounded up to
        // a power of two. Example: 12 gives 12 * 4 / 3 + 1 = 17, so the table has 32 slots.
        this.table = newTable(tableSizeFor(Math.max(initialCapacity, 1) * 4 / 3 + 1));
    }

    /**
     * Maps a key to a value. A new key goes to the end of the insertion order; an existing key
     * keeps its place.
     *
     * @param key
     *        The key.
     * @param value
     *        The value.
     * @return The previous value for the key, or null if there was none.
     */
    public V put(long key, V value) {
        // An existing key is updated in place and keeps its position in the insertion order.
        int index = indexFor(key, table.length);
        for (Entry<V> e = table[index]; e != null; e = e.chain) {
            if (e.key == key) {
                V old = e.value;
                e.value = value;
                return old;
            }
        }
        // A new entry goes to the front of its bucket chain and to the end of the insertion list.
        Entry<V> e = new Entry<V>(key, value);
        e.chain = table[index];
        table[index] = e;
        if (tail == null) {
            head = e;
        } else {
            tail.after = e;
            e.before = tail;
        }
        tail = e;
        // Grows once size passes 3/4 of the table, e.g. on the 13th entry of a 16-slot table. At 1
        // << 30 slots it stops growing and chains get longer.
        if (++size > table.length * 3 / 4 && table.length < (1 << 30)) {
            resize();
        }
        return null;
    }

    /**
     * Removes the mapping for a key.
     *
     * @param key
     *        The key.
     * @return The value that was mapped to the key, or null if there was none.
     */
    public V remove(long key) {
        int index = indexFor(key, table.length);
        Entry<V> prev = null;
        // prev trails e so the entry can be unlinked from a singly linked bucket chain.
        for (Entry<V> e = table[index]; e != null; prev = e, e = e.chain) {
            if (e.key == key) {
                if (prev == null) {
                    table[index] = e.chain;
                } else {
                    prev.chain = e.chain;
                }
                // The entry is also unlinked from the insertion list, with head and tail fixed at
                // either end.
                if (e.before == null) {
                    head = e.after;
                } else {
                    e.before.after = e.after;
                }
                if (e.after == null) {
                    tail = e.before;
                } else {
                    e.after.before = e.before;
                }
                size--;
                return e.value;
            }
        }
        return null;
    }

    /**
     * Every entry is on the insertion list, so walking it visits each entry once. Each chain link
     * is rewritten for the new table.
     */
    private void resize() {
        Entry<V>[] grown = newTable(table.length * 2);
        for (Entry<V> e = head; e != null; e = e.after) {
            int index = indexFor(e.key, grown.length);
            e.chain = grown[index];
            grown[index] = e;
        }
        table = grown;
    }

    /**
     * Multiplying by an odd 64-bit constant spreads the key's bits upward, and XOR folds the high
     * half back in. The mask needs tableLength to be a power of two.
     */
    private static int indexFor(long key, int tableLength) {
        long h = key * 0x9E3779B97F4A7C15L;
        return (int) (h ^ (h >>> 32)) & (tableLength - 1);
    }

    /**
     * Smallest power of two at least n, capped at 1 << 30; 1 for n <= 1.
     */
    private static int tableSizeFor(int n) {
        int size = 1;
        while (size < n && size < (1 << 30)) {
            size <<= 1;
        }
        return size;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <V> Entry<V>[] newTable(int size) {
        return (Entry<V>[]) new Entry[size];
    }
}
