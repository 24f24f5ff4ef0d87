package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;

import java.nio.ByteBuffer;

/**
 * A reference counted packet.
 * <p>
 * A packet is an {@link IOBuffer} holding its own serialized form: a big-endian header of the
 * total length (int) and the body type id (int, see {@link PktBodyTypes}), followed by the body
 * bytes. Serializing copies the buffer content; {@link PktFactory} parses it back into an equal
 * packet. Packets are created through the {@link PktFactory}.
 */
public final class PktPacket extends IOBuffer {
    /** The length of the header: total length and body type. */
    static final int HEADER_LENGTH = 8;

    /**
     * Constructs a packet of the given length holding one reference. The content is zero.
     */
    PktPacket(int length) {
        super(length);
    }

    /**
     * Adds a reference to this packet.
     *
     * @return This packet.
     */
    @Override
    public PktPacket acquire() {
        // Overridden only to return PktPacket, so calls can be chained.
        super.acquire();
        return this;
    }

    /**
     * Returns the number of bytes the serialize methods write.
     *
     * @return The serialized length.
     */
    public int getSerializedLength() {
        // The buffer is its own serialized form, so the sizes are the same.
        return getLength();
    }

    /**
     * Serializes this packet into an array.
     *
     * @param dst
     *      The destination array.
     * @param offset
     *      The offset in the array.
     */
    public void serialize(byte[] dst, int offset) {
        getTo(0, dst, offset, getLength());
    }

    /**
     * Serializes this packet into a byte buffer, starting at its position. The position is not
     * moved.
     *
     * @param dst
     *      The destination byte buffer.
     */
    public void serialize(ByteBuffer dst) {
        // Writes at an absolute index, so the position stays where it was.
        getTo(0, dst, dst.position(), getLength());
    }

    /**
     * Serializes this packet into a buffer.
     *
     * @param dst
     *      The destination buffer.
     * @param offset
     *      The offset in the buffer.
     */
    public void serialize(IOBuffer dst, int offset) {
        getTo(0, dst, offset, getLength());
    }

    @Override
    public String toString() {
        // Bytes 4 to 7 of the header hold the body type id.
        return "PktPacket [bodyType=" + getInt(4) + ", " + super.toString() + "]";
    }
}
