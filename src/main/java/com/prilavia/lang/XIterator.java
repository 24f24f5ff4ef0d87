package com.prilavia.lang;

import java.util.Iterator;

/**
 * An iterator that can be reused: {@link #toFirst()} restarts it at the first element.
 *
 * @param <T>
 *        The element type.
 */
public interface XIterator<T> extends Iterator<T> {
    /**
     * Restarts this iterator at the first element.
     *
     * @return This iterator.
     */
    XIterator<T> toFirst();
}
