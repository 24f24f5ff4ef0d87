package com.prilavia.pkt;

import com.prilavia.io.IOBuffer;

import java.nio.ByteBuffer;

/**
 * Creates packets, either empty or by parsing a serialized packet. Parsing always copies the
 * input: the new packet shares no storage with it.
 */
public final class PktFactory {
    private static final PktFactory instance = new PktFactory();

    private PktFactory() {
    }

    /**
     * Returns the packet factory.
     *
     * @return The singleton packet factory.
     */
    public static PktFactory getInstance() {
        return instance;
    }

    /**
     * Creates an empty packet (a header with body type {@link PktBodyTypes#NONE}).
     *
     * @param capacity
     *      The number of bytes to reserve for the packet.
     * @return The new packet, holding one reference.
     */
    public PktPacket createPacket(int capacity) {
        // At least HEADER_LENGTH bytes are reserved so the header always fits.
        PktPacket packet = new PktPacket(Math.max(capacity, PktPacket.HEADER_LENGTH));
        IOBuffer.ensureCapacity(packet, PktPacket.HEADER_LENGTH, false);
        // Header: total length first, then body type, both big-endian ints; an empty packet's
        // total length is just the header.
        packet.putInt(0, PktPacket.HEADER_LENGTH);
        packet.putInt(4, PktBodyTypes.NONE);
        return packet;
    }

    /**
     * Parses a serialized packet from a byte buffer. The buffer's position is not used or moved.
     *
     * @param src
     *      The byte buffer.
     * @param offset
     *      The absolute index of the packet in the buffer.
     * @param length
     *      The length of the serialized packet.
     * @return The new packet, holding one reference.
     * @throws IllegalArgumentException
     *      If the bytes are not a serialized packet.
     */
    public PktPacket createPacket(ByteBuffer src, int offset, int length) {
        // The input is copied into a new packet first, so validation reads only the copy.
        PktPacket packet = allocate(length);
        packet.putFrom(0, src, offset, length);
        return validate(packet);
    }

    /**
     * Parses a serialized packet from a buffer.
     *
     * @param src
     *      The buffer.
     * @param offset
     *      The offset of the packet in the buffer.
     * @param length
     *      The length of the serialized packet.
     * @param takeOwnership
     *      Whether the caller's reference to the buffer is handed over: if true, the buffer is
     *      disposed once copied (even if parsing fails). If false the caller keeps its reference.
     * @return The new packet, holding one reference.
     * @throws IllegalArgumentException
     *      If the bytes are not a serialized packet.
     */
    public PktPacket createPacket(IOBuffer src, int offset, int length, boolean takeOwnership) {
        // The finally block disposes an owned source even when allocation, copying or validation
        // throws.
        try {
            PktPacket packet = allocate(length);
            packet.putFrom(0, src, offset, length);
            return validate(packet);
        } finally {
            if (takeOwnership) {
                src.dispose();
            }
        }
    }

    /**
     * Parses a serialized packet from native memory.
     *
     * @param address
     *      The native address.
     * @param offset
     *      The offset of the packet from the address.
     * @param length
     *      The length of the serialized packet.
     * @return The new packet, holding one reference.
     * @throws IllegalArgumentException
     *      If the bytes are not a serialized packet.
     */
    public PktPacket createPacket(long address, int offset, int length) {
        PktPacket packet = allocate(length);
        packet.putFrom(0, address, offset, length);
        return validate(packet);
    }

    private static PktPacket allocate(int length) {
        // Rejected before copying, since a shorter packet has no room for the length field read in
        // validate.
        if (length < PktPacket.HEADER_LENGTH) {
            throw new IllegalArgumentException("invalid packet: " + length + " bytes is shorter than the packet header");
        }
        return new PktPacket(length);
    }

    private static PktPacket validate(PktPacket packet) {
        // The length field must equal the number of bytes given. On mismatch the new packet is
        // disposed so no reference leaks.
        int length = packet.getInt(0);
        if (length != packet.getLength()) {
            packet.dispose();
            throw new IllegalArgumentException("invalid packet: header length " + length + " does not match its " + packet.getLength() + " bytes");
        }
        return packet;
    }
}
