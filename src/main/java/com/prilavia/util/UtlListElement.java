package com.prilavia.util;

/**
 * An element of a {@link UtlList}. Classes extend it to be linked into a list without a separate
 * node object. An element belongs to at most one list at a time.
 */
public class UtlListElement {
    /**
     * Package-private, so only classes in this package change the links.
     */
    UtlList list;
    UtlListElement prev;
    UtlListElement next;

    /**
     * Constructs an unlinked element.
     */
    public UtlListElement() {}

    /**
     * Returns the element after this one in its list.
     *
     * @return The next element, or null at the end of the list or when unlinked.
     */
    public UtlListElement next() {
        return next;
    }

    /**
     * Returns whether this element is in a list.
     *
     * @return True if linked.
     */
    public boolean isLinked() {
        return list != null;
    }

    /**
     * Removes this element from its list. Does nothing if it is not linked.
     */
    public void unlink() {
        if (list != null) {
            // Goes through the list so its head, tail and count stay in step.
            list.remove(this);
        }
    }
}
