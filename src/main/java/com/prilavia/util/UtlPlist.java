package com.prilavia.util;

/**
 * A doubly linked list of objects whose nodes are pooled: a removed node is kept and reused by a
 * later {@link #append(Object)}, so a node must not be used once it has been removed. It does no
 * locking.
 *
 * @param <T> The type of the listed objects.
 */
public final class UtlPlist<T> {
    /**
     * A list node.
     *
     * @param <T> The type of the listed object.
     */
    public static final class Element<T> {
        private UtlPlist<T> list;
        private Element<T> prev;
        private Element<T> next;
        private T object;

        private Element() {}

        /**
         * Returns the object held by this node.
         *
         * @return The object.
         */
        public T getObject() {
            return object;
        }

        /**
         * Returns the node after this one.
         *
         * @return The next node, or null at the end of the list.
         */
        public Element<T> next() {
            return next;
        }
    }

    private Element<T> head;
    private Element<T> tail;
    private int count;
    /** Removed nodes kept for reuse, chained through their prev field. */
    private Element<T> spare;

    private UtlPlist() {}

    /**
     * Creates an empty list.
     *
     * @return The new list.
     */
    public static <T> UtlPlist<T> create() {
        return new UtlPlist<T>();
    }

    /**
     * Adds an object at the end of the list.
     *
     * @param object The object.
     * @return The node holding the object.
     */
    public Element<T> append(T object) {
        Element<T> element = spare;
        if (element != null) {
            spare = element.prev;
        }
        else {
            element = new Element<T>();
        }
        element.list = this;
        element.object = object;
        element.prev = tail;
        element.next = null;
        if (tail == null) {
            head = element;
        }
        else {
            tail.next = element;
        }
        tail = element;
        count++;
        return element;
    }

    /**
     * Returns the first node.
     *
     * @return The first node, or null if the list is empty.
     */
    public Element<T> first() {
        return head;
    }

    /**
     * Removes a node from the list. The node is kept for reuse.
     *
     * @param element A node of this list.
     * @throws IllegalArgumentException If the node is not in this list.
     */
    public void remove(Element<T> element) {
        if (element.list != this) {
            throw new IllegalArgumentException("element is not in this list");
        }
        if (element.prev == null) {
            head = element.next;
        }
        else {
            element.prev.next = element.next;
        }
        if (element.next == null) {
            tail = element.prev;
        }
        else {
            element.next.prev = element.prev;
        }
        count--;
        element.list = null;
        element.next = null;
        element.object = null;
        element.prev = spare;
        spare = element;
    }

    /**
     * Returns the number of objects in the list.
     *
     * @return The count.
     */
    public int count() {
        return count;
    }
}
