package com.prilavia.lang;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A list whose elements are kept in index order. Iteration runs from index 0 upward.
 *
 * @param <T>
 *        The element type.
 */
public final class XIndexedList<T> implements XCollection<T> {
    private final ArrayList<T> elements;

    /**
     * Constructs an empty list.
     *
     * @param initialCapacity
     *        The number of elements to make room for.
     */
    public XIndexedList(int initialCapacity) {
        // A negative capacity makes ArrayList throw IllegalArgumentException.
        this.elements = new ArrayList<T>(initialCapacity);
    }

    /**
     * Inserts an element at an index, moving the element at that index and the ones after it up
     * by one.
     *
     * @param index
     *        The index, from 0 to the current size.
     * @param element
     *        The element.
     */
    public void add(int index, T element) {
        // An index below 0 or above the size throws IndexOutOfBoundsException.
        elements.add(index, element);
    }

    /**
     * Returns an iterator over the elements in index order.
     */
    @Override
    public Iterator<T> iterator() {
        // This iterator supports remove. A change made to the list during iteration in any other
        // way makes it throw ConcurrentModificationException.
        return elements.iterator();
    }
}
