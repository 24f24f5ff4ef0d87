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
    public static final class Element<T> extends UtlListElement {
        /**
         * A removed node is chained through spare, since unlink clears next and prev.
         */
        private T object;
        /** The next spare node, while this node is kept for reuse. */
        private Element<T> spare;

        /**
         * Private, so only append creates nodes.
         */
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
        @Override
        @SuppressWarnings("unchecked")
        public Element<T> next() {
            // The cast holds because only append links nodes into the inner list, so every
            // neighbor is an Element<T>.
            return (Element<T>)super.next();
        }

        /**
         * Returns the node before this one.
         *
         * @return The previous node, or null at the head of the list.
         */
        @SuppressWarnings("unchecked")
        public Element<T> prev() {
            return (Element<T>)prev;
        }
    }

    /**
     * Private, so nothing outside this class links into it.
     */
    private final UtlList list = UtlList.create();
    /** Removed nodes kept for reuse, chained through their spare field. */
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
        // Spare nodes are reused last removed, first out. A handle kept after remove may come back
        // holding another object.
        Element<T> element = spare;
        if (element != null) {
            spare = element.spare;
            element.spare = null;
        }
        else {
            element = new Element<T>();
        }
        element.object = object;
        list.append(element);
        return element;
    }

    /**
     * Returns the first node.
     *
     * @return The first node, or null if the list is empty.
     */
    @SuppressWarnings("unchecked")
    public Element<T> first() {
        return (Element<T>)list.first();
    }

    /**
     * Removes a node from the list. The node is kept for reuse.
     *
     * @param element A node of this list.
     * @throws IllegalArgumentException If the node is not in this list.
     */
    public void remove(Element<T> element) {
        // Identity check against this list's inner list: a node from another UtlPlist, or one
        // already removed, fails.
        if (element.list != list) {
            throw new IllegalArgumentException("element is not in this list");
        }
        // Unlink first, since it clears next and prev; then spare chains the node.
        element.unlink();
        // Dropping the object keeps a spare node from holding it alive.
        element.object = null;
        element.spare = spare;
        spare = element;
    }

    /**
     * Returns the number of objects in the list.
     *
     * @return The count.
     */
    public int count() {
        return list.count();
    }
}
