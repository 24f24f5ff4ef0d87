package com.prilavia.util;

/**
 * A doubly linked list of {@link UtlListElement}s, which hold their own links. It does no locking.
 */
public final class UtlList {
    /** The number of elements. Read only: the list maintains it. */
    public int count;
    /**
     * The public count must only be changed by the list; writing it from outside puts it out of
     * step with the links.
     */
    private UtlListElement head;
    private UtlListElement tail;

    private UtlList() {}

    /**
     * Creates an empty list.
     *
     * @return The new list.
     */
    public static UtlList create() {
        return new UtlList();
    }

    /**
     * Adds an element at the end of the list.
     *
     * @param element The element, which must not be linked.
     * @return This.
     * @throws IllegalStateException If the element is already in a list.
     */
    public UtlList append(UtlListElement element) {
        // This also rejects an element already in this list, which would otherwise be linked
        // twice.
        if (element.list != null) {
            throw new IllegalStateException("element is already linked into a list");
        }
        element.list = this;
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
        return this;
    }

    /**
     * Returns the first element.
     *
     * @return The first element, or null if the list is empty.
     */
    public UtlListElement first() {
        return head;
    }

    /**
     * Returns the number of elements.
     *
     * @return The element count.
     */
    public int count() {
        return count;
    }

    /**
     * Unlinks all elements.
     */
    public void clear() {
        UtlListElement element = head;
        while (element != null) {
            // next is saved before the links are cleared; without that, the walk would stop after
            // the first element.
            UtlListElement next = element.next;
            // Each element ends unlinked and free to join another list.
            element.list = null;
            element.prev = null;
            element.next = null;
            element = next;
        }
        head = null;
        tail = null;
        count = 0;
    }

    /**
     * UtlListElement.unlink calls this only for a linked element. The element must be in this
     * list.
     */
    final void remove(UtlListElement element) {
        // A null prev means the element is the head; a null next means it is the tail.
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
        element.list = null;
        element.prev = null;
        element.next = null;
        count--;
    }
}
