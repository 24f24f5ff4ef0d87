package com.prilavia.lang;

/**
 * A collection of elements that can be iterated.
 *
 * @param <T>
 *        The element type.
 */
public interface XCollection<T> extends Iterable<T> {
}
