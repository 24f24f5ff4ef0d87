package com.prilavia.pkt;

/**
 * A body whose serialized length is the same for every instance of its type.
 */
public class PktBodyFixed extends PktBody {
    private final int length;

    /**
     * Constructs a fixed length body.
     *
     * @param type
     *      The body type id.
     * @param length
     *      The serialized length of the body in bytes (0 for a body without content).
     */
    protected PktBodyFixed(int type, int length) {
        super(type);
        // 0 is allowed for a body without content; negative lengths are rejected here so no
        // instance ever has one.
        if (length < 0) {
            throw new IllegalArgumentException("negative body length " + length);
        }
        this.length = length;
    }

    /**
     * Returns the serialized length of this body.
     *
     * @return The length in bytes.
     */
    public final int getLength() {
        return length;
    }
}
