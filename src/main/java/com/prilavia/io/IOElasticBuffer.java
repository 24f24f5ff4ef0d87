package com.prilavia.io;

import java.util.Objects;

/**
 * A byte buffer that grows as it is written.
 * <p>
 * Values are big-endian and offsets are absolute, starting at 0. A write past the current length
 * extends the length to cover it. The content lives in a backing {@link IOBuffer} starting at
 * {@link #getOffset()}: either this buffer's own storage, or a region of a caller's buffer wrapped
 * with {@link #wrapBackingBuffer(IOBuffer, int, int)}. A write that does not fit a wrapped region
 * first copies the content into the own storage.
 */
public final class IOElasticBuffer {
    /** The own storage. Its length is the capacity. */
    private IOBuffer own;
    /** The buffer holding the content: own, or a wrapped buffer */
    private IOBuffer backing;
    /** The offset of the content in the backing buffer */
    private int offset;
    /** The size of the wrapped region, or -1 when the own storage is used */
    private int wrappedLength = -1;
    /** The logical length */
    private int length;

    private IOElasticBuffer(int initialCapacity) {
        // The capacity is at least 8, even for a zero or negative request, so the doubling in grow
        // starts from a nonzero size.
        this.own = IOBuffer.create(Math.max(initialCapacity, 8));
        this.backing = own;
    }

    /**
     * Creates an empty elastic buffer.
     *
     * @param initialCapacity
     *        The capacity to start with.
     * @return The buffer.
     */
    public static IOElasticBuffer create(int initialCapacity) {
        return new IOElasticBuffer(initialCapacity);
    }

    /**
     * Sets the length of the content, growing the storage when needed.
     *
     * @param length
     *        The new length.
     */
    public void setLength(int length) {
        if (length < 0) {
            throw new IllegalArgumentException("negative buffer length " + length);
        }
        // The storage is grown before the length is set. On a wrapped buffer, a length past the
        // wrapped region first moves the content into the own storage.
        ensureWritable(length);
        this.length = length;
    }

    /**
     * Empties this buffer. A wrapped buffer is released and the own storage is used again.
     */
    public void reset() {
        // The own storage keeps its grown capacity, so the buffer can be reused without allocating
        // again.
        releaseWrapped();
        length = 0;
    }

    /**
     * Makes a region of a buffer the content of this buffer, without copying. This buffer takes
     * over the caller's reference to <code>buf</code> and disposes it on {@link #reset()} or on the
     * next wrap.
     *
     * @param buf
     *        The buffer to wrap.
     * @param offset
     *        The start of the region in the buffer.
     * @param length
     *        The length of the region.
     */
    public void wrapBackingBuffer(IOBuffer buf, int offset, int length) {
        // The region is checked before anything is released. If it is rejected, this buffer is
        // unchanged and the caller still owns buf.
        Objects.checkFromIndexSize(offset, length, buf.getLength());
        releaseWrapped();
        this.backing = buf;
        this.offset = offset;
        this.wrappedLength = length;
        this.length = length;
    }

    /**
     * Returns the buffer holding the content, which starts at {@link #getOffset()}.
     *
     * @return The backing buffer.
     */
    public IOBuffer getBackingBufferUnsafe() {
        // The result changes after a write that outgrows the wrapped region or the storage, so it
        // must be fetched again after any write.
        return backing;
    }

    /**
     * Returns the offset of the content in the backing buffer.
     *
     * @return The offset.
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Gets a byte.
     *
     * @param pos
     *        The offset.
     * @return The byte.
     */
    public byte get(int pos) {
        // Single-value reads are bounded only by the backing buffer, not by the logical length.
        return backing.getByte(offset + pos);
    }

    /**
     * Gets a big-endian short.
     *
     * @param pos
     *        The offset.
     * @return The value.
     */
    public short getShort(int pos) {
        return backing.getShort(offset + pos);
    }

    /**
     * Gets a big-endian int.
     *
     * @param pos
     *        The offset.
     * @return The value.
     */
    public int getInt(int pos) {
        return backing.getInt(offset + pos);
    }

    /**
     * Gets a big-endian long.
     *
     * @param pos
     *        The offset.
     * @return The value.
     */
    public long getLong(int pos) {
        return backing.getLong(offset + pos);
    }

    /**
     * Puts a byte.
     *
     * @param pos
     *        The offset.
     * @param value
     *        The value.
     */
    public void put(int pos, byte value) {
        // extend runs first because it may replace the backing buffer and reset the offset, so
        // both are read after it.
        extend(pos, 1);
        backing.putByte(offset + pos, value);
    }

    /**
     * Puts a big-endian short.
     *
     * @param pos
     *        The offset.
     * @param value
     *        The value.
     */
    public void putShort(int pos, short value) {
        extend(pos, 2);
        backing.putShort(offset + pos, value);
    }

    /**
     * Puts a big-endian int.
     *
     * @param pos
     *        The offset.
     * @param value
     *        The value.
     */
    public void putInt(int pos, int value) {
        extend(pos, 4);
        backing.putInt(offset + pos, value);
    }

    /**
     * Puts a big-endian long.
     *
     * @param pos
     *        The offset.
     * @param value
     *        The value.
     */
    public void putLong(int pos, long value) {
        extend(pos, 8);
        backing.putLong(offset + pos, value);
    }

    /**
     * Copies bytes from a buffer into this one.
     *
     * @param pos
     *        The offset in this buffer.
     * @param src
     *        The source buffer.
     * @param srcOffset
     *        The offset in the source.
     * @param len
     *        The number of bytes.
     */
    public void putFrom(int pos, IOBuffer src, int srcOffset, int len) {
        extend(pos, len);
        backing.putFrom(offset + pos, src, srcOffset, len);
    }

    /**
     * Copies bytes from an array into this buffer.
     *
     * @param pos
     *        The offset in this buffer.
     * @param src
     *        The source array.
     * @param srcOffset
     *        The offset in the source.
     * @param len
     *        The number of bytes.
     */
    public void putFrom(int pos, byte[] src, int srcOffset, int len) {
        extend(pos, len);
        backing.putFrom(offset + pos, src, srcOffset, len);
    }

    /**
     * Copies bytes from this buffer into an array.
     *
     * @param pos
     *        The offset in this buffer.
     * @param dst
     *        The destination array.
     * @param dstOffset
     *        The offset in the array.
     * @param len
     *        The number of bytes.
     */
    public void getTo(int pos, byte[] dst, int dstOffset, int len) {
        // Unlike the single-value getters, this copy is checked against the logical length.
        Objects.checkFromIndexSize(pos, len, length);
        backing.getTo(offset + pos, dst, dstOffset, len);
    }

    private void extend(int pos, int width) {
        // This rejects a negative pos or width, and any end past Integer.MAX_VALUE - offset, so
        // offset + pos + width cannot overflow. For example, with offset 100, pos
        // Integer.MAX_VALUE - 50 and width 8 the write is rejected.
        Objects.checkFromIndexSize(pos, width, Integer.MAX_VALUE - offset);
        int end = pos + width;
        ensureWritable(end);
        // A write inside the content leaves the length as it is; the length only grows here.
        if (end > length) {
            length = end;
        }
    }

    private void ensureWritable(int end) {
        if (wrappedLength >= 0) {
            // A write that fits goes in place into the caller's buffer.
            if (end <= wrappedLength) {
                return;
            }
            // The write does not fit the wrapped region: move the content into the own storage.
            grow(Math.max(end, length));
            // The content is copied before releaseWrapped, because that disposes the wrapped
            // buffer and resets the offset.
            own.putFrom(0, backing, offset, length);
            releaseWrapped();
        } else if (end > own.getLength()) {
            grow(end);
        }
    }

    private void grow(int minCapacity) {
        if (minCapacity > own.getLength()) {
            // The capacity doubles and is capped at Integer.MAX_VALUE - 8; the long product avoids
            // overflow. For example, 8 bytes needing 9 becomes 16, and 8 needing 100 becomes 100.
            int capacity = Math.max(minCapacity, (int) Math.min(Integer.MAX_VALUE - 8, own.getLength() * 2L));
            own = IOBuffer.ensureCapacity(own, capacity, wrappedLength < 0);
            // While wrapped, backing stays on the wrapped buffer until its content has been copied
            // into the own storage.
            if (wrappedLength < 0) {
                backing = own;
            }
        }
    }

    private void releaseWrapped() {
        if (wrappedLength >= 0) {
            IOBuffer wrapped = backing;
            // The fields are switched to the own storage before dispose, so a failing dispose
            // leaves no reference to the wrapped buffer.
            backing = own;
            offset = 0;
            wrappedLength = -1;
            wrapped.dispose();
        }
    }
}
