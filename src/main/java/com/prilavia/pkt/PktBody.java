package com.prilavia.pkt;

/**
 * Base class for packet bodies. Each kind of body has a type id (see {@link PktBodyTypes}).
 */
public abstract class PktBody {
    private final int type;

    /**
     * Constructs a body.
     *
     * @param type
     *      The body type id.
     */
    protected PktBody(int type) {
        // The id is fixed for the lifetime of the body.
        this.type = type;
    }

    /**
     * Returns the type id of this body.
     *
     * @return The body type id.
     */
    public final int getType() {
        return type;
    }
}
