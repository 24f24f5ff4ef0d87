package com.prilavia.io;

/**
 * A serialized packet held in an {@link IOBuffer}: <code>length</code> bytes at
 * <code>offset</code> in <code>buf</code>.
 */
public class IOBufferPacket {
    /** The buffer holding the packet */
    public IOBuffer buf;
    /** The offset of the packet in the buffer */
    public int offset;
    /** The packet length in bytes */
    public int length;
}
