package com.prilavia.pkt;

/**
 * Base for the classes that hold packet body type ids. Ids must be unique across all such
 * classes; ids below 100 are reserved for this package.
 */
public class PktBodyTypes {
    /**
     * The body type of a packet without a body.
     */
    public final static int NONE = 0;

    /**
     * Protected so id-holder classes can extend it; it is never instantiated itself.
     */
    protected PktBodyTypes() {
    }
}
