package com.prilavia.io;

/**
 * A serialized packet held in native memory: <code>length</code> bytes at <code>addr</code> +
 * <code>offset</code>.
 */
public class IONativePacket {
    /** The native address */
    public long addr;
    /** The offset of the packet from the address */
    public int offset;
    /** The packet length in bytes */
    public int length;
}
