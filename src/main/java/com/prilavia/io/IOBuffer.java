package com.prilavia.io;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A reference counted, fixed length byte buffer.
 * <p>
 * All multi-byte values are big-endian and every accessor takes an absolute offset starting at 0;
 * no accessor has a position to move. A new buffer holds one reference. {@link #acquire()} adds
 * one and {@link #dispose()} releases one; the count may be changed from any thread.
 * <p>
 * The static <code>(long address, int offset)</code> readers read raw native memory.
 */
public class IOBuffer {
    /**
     * These byte array views read and write big-endian values at any byte offset, with no
     * alignment needed for plain get and set.
     */
    private static final VarHandle CHAR = MethodHandles.byteArrayViewVarHandle(char[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle SHORT = MethodHandles.byteArrayViewVarHandle(short[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle INT = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle LONG = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle FLOAT = MethodHandles.byteArrayViewVarHandle(float[].class, ByteOrder.BIG_ENDIAN);
    private static final VarHandle DOUBLE = MethodHandles.byteArrayViewVarHandle(double[].class, ByteOrder.BIG_ENDIAN);

    /**
     * Unsafe reads in native order. The static readers reverse the bytes on little-endian hosts,
     * so they always return big-endian values.
     */
    private static final boolean NATIVE_BIG_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN;
    private static final sun.misc.Unsafe UNSAFE;
    private static final long BYTE_ARRAY_BASE;
    static {
        // Unsafe is reached through its private static field. If that fails, the class cannot
        // initialize at all.
        try {
            Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            field.setAccessible(true);
            UNSAFE = (sun.misc.Unsafe) field.get(null);
            // This is the offset of element 0 inside a byte array object, which copyMemory needs
            // to write into a heap array.
            BYTE_ARRAY_BASE = UNSAFE.arrayBaseOffset(byte[].class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /** The store. Its size is the capacity, which may exceed the length. */
    private byte[] store;
    /** The logical length */
    private int length;
    /** The reference count */
    private final AtomicInteger refCount = new AtomicInteger(1);

    /**
     * Constructs a zero filled heap buffer holding one reference.
     *
     * @param length
     *        The buffer length in bytes.
     */
    protected IOBuffer(int length) {
        // Zero is allowed and gives an empty buffer.
        if (length < 0) {
            throw new IllegalArgumentException("negative buffer length " + length);
        }
        // Capacity starts equal to the length; only setLength can make it larger.
        this.store = new byte[length];
        this.length = length;
    }

    /**
     * Creates a zero filled buffer of the given length, holding one reference.
     *
     * @param length
     *        The exact length of the new buffer.
     * @return The new buffer.
     */
    public static IOBuffer create(int length) {
        return new IOBuffer(length);
    }

    /**
     * Sets the length of a buffer, growing its store when needed.
     * <p>
     * The same instance is returned, or a new buffer of the given length when <code>buf</code> is
     * null. Bytes exposed by a longer length are zero.
     *
     * @param buf
     *        The buffer, or null.
     * @param newLength
     *        The length the returned buffer has.
     * @param preserve
     *        Whether the current content must be kept when the store is reallocated.
     * @return The buffer with the new length.
     */
    public static IOBuffer ensureCapacity(IOBuffer buf, int newLength, boolean preserve) {
        if (buf == null) {
            // With a null buffer, preserve has no effect: the result is a new buffer of exactly
            // newLength bytes.
            return create(newLength);
        }
        // The same instance is returned, so other references to it see the new length.
        buf.setLength(newLength, preserve);
        return buf;
    }

    /**
     * Counts the bytes the UTF-8 form of a character sequence takes, as written by
     * {@link #putUTF8CharSequence(int, CharSequence)}. An unpaired surrogate counts as one byte
     * ('?').
     *
     * @param chars
     *        The characters.
     * @return The UTF-8 byte count.
     */
    public static int calculateUTF8Length(CharSequence chars) {
        int n = chars.length();
        int len = 0;
        for (int i = 0; i < n; i++) {
            char c = chars.charAt(i);
            // This must stay in step with putUTF8CharSequence, whose bounds check relies on this
            // count. Example: "aé€😀" counts 1 + 2 + 3 + 4 = 10 bytes.
            if (c < 0x80) {
                len += 1;
            } else if (c < 0x800) {
                len += 2;
            } else if (Character.isHighSurrogate(c) && i + 1 < n && Character.isLowSurrogate(chars.charAt(i + 1))) {
                len += 4;
                i++;
            } else if (Character.isSurrogate(c)) {
                // An unpaired surrogate counts as 1 byte, matching the '?' that is written for it.
                len += 1;
            } else {
                len += 3;
            }
        }
        return len;
    }

    /**
     * Allocates a big-endian byte buffer with position 0 and limit equal to its capacity.
     *
     * @param capacity
     *        The capacity in bytes.
     * @param direct
     *        Whether to allocate native memory rather than heap.
     * @return The byte buffer.
     */
    public static ByteBuffer allocateByteBuffer(int capacity, boolean direct) {
        // A new ByteBuffer is big-endian by default. A direct buffer has no backing array.
        return direct ? ByteBuffer.allocateDirect(capacity) : ByteBuffer.allocate(capacity);
    }

    /**
     * Wraps an array in a big-endian byte buffer covering the whole array.
     *
     * @param array
     *        The array.
     * @return The byte buffer.
     */
    public static ByteBuffer wrapByteBuffer(byte[] array) {
        return ByteBuffer.wrap(array);
    }

    /**
     * Reads a byte from native memory.
     *
     * @param address
     *        The native address.
     * @param offset
     *        The offset from the address.
     * @return The byte.
     */
    public static byte getByte(long address, int offset) {
        // The address is not checked. The caller must ensure the bytes at address + offset are
        // readable native memory.
        return UNSAFE.getByte(address + offset);
    }

    /**
     * Reads a big-endian short from native memory.
     *
     * @param address
     *        The native address.
     * @param offset
     *        The offset from the address.
     * @return The value.
     */
    public static short getShort(long address, int offset) {
        short v = UNSAFE.getShort(address + offset);
        // Bytes 01 02 at the address read as 0x0102 on any host.
        return NATIVE_BIG_ENDIAN ? v : Short.reverseBytes(v);
    }

    /**
     * Reads a big-endian int from native memory.
     *
     * @param address
     *        The native address.
     * @param offset
     *        The offset from the address.
     * @return The value.
     */
    public static int getInt(long address, int offset) {
        int v = UNSAFE.getInt(address + offset);
        return NATIVE_BIG_ENDIAN ? v : Integer.reverseBytes(v);
    }

    /**
     * Reads a big-endian long from native memory.
     *
     * @param address
     *        The native address.
     * @param offset
     *        The offset from the address.
     * @return The value.
     */
    public static long getLong(long address, int offset) {
        long v = UNSAFE.getLong(address + offset);
        return NATIVE_BIG_ENDIAN ? v : Long.reverseBytes(v);
    }

    /**
     * Copies bytes from native memory into an array.
     *
     * @param address
     *        The native address.
     * @param offset
     *        The offset from the address.
     * @param dst
     *        The destination array.
     * @param dstOffset
     *        The offset in the destination array.
     * @param len
     *        The number of bytes to copy.
     */
    public static void getTo(long address, int offset, byte[] dst, int dstOffset, int len) {
        // Only the array side is bounds checked. A null base object makes address + offset an
        // absolute address.
        Objects.checkFromIndexSize(dstOffset, len, dst.length);
        UNSAFE.copyMemory(null, address + offset, dst, BYTE_ARRAY_BASE + dstOffset, len);
    }

    /**
     * Returns the length of this buffer.
     *
     * @return The length in bytes.
     */
    public int getLength() {
        return length;
    }

    /**
     * Returns a byte buffer over the live content of this buffer: writes through it change this
     * buffer. It has position 0 and limit equal to {@link #getLength()}. Each call returns a new
     * view, so callers may move its position freely.
     *
     * @return The byte buffer view.
     */
    public ByteBuffer getBufferUnsafe() {
        // The view is not a copy, and its capacity is the store's size. If setLength later
        // reallocates the store, an earlier view still points at the old array and no longer sees
        // writes.
        return ByteBuffer.wrap(store, 0, length);
    }

    /**
     * Takes a byte buffer covering this buffer's content, ready for relative reads. Release it with
     * {@link #releaseBuffer()} when done.
     *
     * @return The byte buffer view.
     */
    public ByteBuffer takeBuffer() {
        // A fresh view is returned, so releaseBuffer has nothing to undo.
        return getBufferUnsafe();
    }

    /**
     * Releases the byte buffer obtained from {@link #takeBuffer()}. The view is not used afterwards,
     * so nothing needs restoring.
     */
    public void releaseBuffer() {
    }

    /**
     * Gets a byte.
     *
     * @param offset
     *        The offset.
     * @return The byte.
     */
    public byte getByte(int offset) {
        // Bounds are checked against the length, not the store's capacity, so bytes past the
        // length stay unreachable.
        Objects.checkIndex(offset, length);
        return store[offset];
    }

    /**
     * Gets a big-endian char.
     *
     * @param offset
     *        The offset.
     * @return The value.
     */
    public char getChar(int offset) {
        // checkFromIndexSize also rejects an offset whose end would overflow an int.
        Objects.checkFromIndexSize(offset, 2, length);
        return (char) CHAR.get(store, offset);
    }

    /**
     * Gets a big-endian short.
     *
     * @param offset
     *        The offset.
     * @return The value.
     */
    public short getShort(int offset) {
        Objects.checkFromIndexSize(offset, 2, length);
        return (short) SHORT.get(store, offset);
    }

    /**
     * Gets a big-endian int.
     *
     * @param offset
     *        The offset.
     * @return The value.
     */
    public int getInt(int offset) {
        Objects.checkFromIndexSize(offset, 4, length);
        return (int) INT.get(store, offset);
    }

    /**
     * Gets a big-endian long.
     *
     * @param offset
     *        The offset.
     * @return The value.
     */
    public long getLong(int offset) {
        Objects.checkFromIndexSize(offset, 8, length);
        return (long) LONG.get(store, offset);
    }

    /**
     * Gets a big-endian float.
     *
     * @param offset
     *        The offset.
     * @return The value.
     */
    public float getFloat(int offset) {
        Objects.checkFromIndexSize(offset, 4, length);
        return (float) FLOAT.get(store, offset);
    }

    /**
     * Gets a big-endian double.
     *
     * @param offset
     *        The offset.
     * @return The value.
     */
    public double getDouble(int offset) {
        Objects.checkFromIndexSize(offset, 8, length);
        return (double) DOUBLE.get(store, offset);
    }

    /**
     * Puts a byte.
     *
     * @param offset
     *        The offset.
     * @param value
     *        The value.
     */
    public void putByte(int offset, byte value) {
        Objects.checkIndex(offset, length);
        store[offset] = value;
    }

    /**
     * Puts a big-endian char.
     *
     * @param offset
     *        The offset.
     * @param value
     *        The value.
     */
    public void putChar(int offset, char value) {
        Objects.checkFromIndexSize(offset, 2, length);
        CHAR.set(store, offset, value);
    }

    /**
     * Puts a big-endian short.
     *
     * @param offset
     *        The offset.
     * @param value
     *        The value.
     */
    public void putShort(int offset, short value) {
        Objects.checkFromIndexSize(offset, 2, length);
        SHORT.set(store, offset, value);
    }

    /**
     * Puts a big-endian int.
     *
     * @param offset
     *        The offset.
     * @param value
     *        The value.
     */
    public void putInt(int offset, int value) {
        Objects.checkFromIndexSize(offset, 4, length);
        INT.set(store, offset, value);
    }

    /**
     * Puts a big-endian long.
     *
     * @param offset
     *        The offset.
     * @param value
     *        The value.
     */
    public void putLong(int offset, long value) {
        Objects.checkFromIndexSize(offset, 8, length);
        LONG.set(store, offset, value);
    }

    /**
     * Puts a big-endian float.
     *
     * @param offset
     *        The offset.
     * @param value
     *        The value.
     */
    public void putFloat(int offset, float value) {
        Objects.checkFromIndexSize(offset, 4, length);
        FLOAT.set(store, offset, value);
    }

    /**
     * Puts a big-endian double.
     *
     * @param offset
     *        The offset.
     * @param value
     *        The value.
     */
    public void putDouble(int offset, double value) {
        Objects.checkFromIndexSize(offset, 8, length);
        DOUBLE.set(store, offset, value);
    }

    /**
     * Writes the UTF-8 form of a character sequence, without a length prefix or terminator. The
     * number of bytes written is {@link #calculateUTF8Length(CharSequence)}.
     *
     * @param offset
     *        The offset.
     * @param chars
     *        The characters.
     */
    public void putUTF8CharSequence(int offset, CharSequence chars) {
        // The full size is checked before anything is written, so an out-of-range write throws
        // before any byte changes.
        Objects.checkFromIndexSize(offset, calculateUTF8Length(chars), length);
        final byte[] b = store;
        int p = offset;
        int n = chars.length();
        for (int i = 0; i < n; i++) {
            char c = chars.charAt(i);
            if (c < 0x80) {
                b[p++] = (byte) c;
            } else if (c < 0x800) {
                // The two-byte form is 110xxxxx 10xxxxxx. For example, é (U+00E9) becomes C3 A9.
                b[p++] = (byte) (0xc0 | (c >> 6));
                b[p++] = (byte) (0x80 | (c & 0x3f));
            } else if (Character.isHighSurrogate(c) && i + 1 < n && Character.isLowSurrogate(chars.charAt(i + 1))) {
                // ++i consumes the low surrogate. For example, U+1F600 becomes F0 9F 98 80.
                int cp = Character.toCodePoint(c, chars.charAt(++i));
                b[p++] = (byte) (0xf0 | (cp >> 18));
                b[p++] = (byte) (0x80 | ((cp >> 12) & 0x3f));
                b[p++] = (byte) (0x80 | ((cp >> 6) & 0x3f));
                b[p++] = (byte) (0x80 | (cp & 0x3f));
            } else if (Character.isSurrogate(c)) {
                b[p++] = (byte) '?';
            } else {
                // The three-byte form: € (U+20AC) becomes E2 82 AC.
                b[p++] = (byte) (0xe0 | (c >> 12));
                b[p++] = (byte) (0x80 | ((c >> 6) & 0x3f));
                b[p++] = (byte) (0x80 | (c & 0x3f));
            }
        }
    }

    /**
     * Copies bytes from another buffer into this one. The source may be this buffer.
     *
     * @param dstOffset
     *        The offset in this buffer.
     * @param src
     *        The source buffer.
     * @param srcOffset
     *        The offset in the source buffer.
     * @param len
     *        The number of bytes.
     */
    public void putFrom(int dstOffset, IOBuffer src, int srcOffset, int len) {
        Objects.checkFromIndexSize(srcOffset, len, src.length);
        Objects.checkFromIndexSize(dstOffset, len, length);
        // arraycopy behaves as if it copied through a temporary array, so overlapping ranges
        // within the same buffer are copied correctly.
        System.arraycopy(src.store, srcOffset, store, dstOffset, len);
    }

    /**
     * Copies bytes from an array into this buffer.
     *
     * @param dstOffset
     *        The offset in this buffer.
     * @param src
     *        The source array.
     * @param srcOffset
     *        The offset in the source array.
     * @param len
     *        The number of bytes.
     */
    public void putFrom(int dstOffset, byte[] src, int srcOffset, int len) {
        Objects.checkFromIndexSize(dstOffset, len, length);
        // The source bounds are not checked here; arraycopy checks them and throws
        // IndexOutOfBoundsException.
        System.arraycopy(src, srcOffset, store, dstOffset, len);
    }

    /**
     * Copies bytes from a byte buffer into this buffer. The source's position is not used or
     * moved.
     *
     * @param dstOffset
     *        The offset in this buffer.
     * @param src
     *        The source byte buffer.
     * @param srcOffset
     *        The absolute index in the source.
     * @param len
     *        The number of bytes.
     */
    public void putFrom(int dstOffset, ByteBuffer src, int srcOffset, int len) {
        Objects.checkFromIndexSize(dstOffset, len, length);
        // The absolute bulk get leaves the source position unchanged.
        src.get(srcOffset, store, dstOffset, len);
    }

    /**
     * Copies bytes from native memory into this buffer.
     *
     * @param dstOffset
     *        The offset in this buffer.
     * @param srcAddress
     *        The native address.
     * @param srcOffset
     *        The offset from the native address.
     * @param len
     *        The number of bytes.
     */
    public void putFrom(int dstOffset, long srcAddress, int srcOffset, int len) {
        Objects.checkFromIndexSize(dstOffset, len, length);
        // getTo checks only against the store's capacity, which may exceed the length. The check
        // above is what keeps the copy within the length.
        getTo(srcAddress, srcOffset, store, dstOffset, len);
    }

    /**
     * Copies bytes from this buffer into an array.
     *
     * @param srcOffset
     *        The offset in this buffer.
     * @param dst
     *        The destination array.
     * @param dstOffset
     *        The offset in the array.
     * @param len
     *        The number of bytes.
     */
    public void getTo(int srcOffset, byte[] dst, int dstOffset, int len) {
        Objects.checkFromIndexSize(srcOffset, len, length);
        System.arraycopy(store, srcOffset, dst, dstOffset, len);
    }

    /**
     * Copies bytes from this buffer into a byte buffer at an absolute index. The destination's
     * position is not moved.
     *
     * @param srcOffset
     *        The offset in this buffer.
     * @param dst
     *        The destination byte buffer.
     * @param dstOffset
     *        The absolute index in the destination.
     * @param len
     *        The number of bytes.
     */
    public void getTo(int srcOffset, ByteBuffer dst, int dstOffset, int len) {
        Objects.checkFromIndexSize(srcOffset, len, length);
        dst.put(dstOffset, store, srcOffset, len);
    }

    /**
     * Copies bytes from this buffer into another buffer.
     *
     * @param srcOffset
     *        The offset in this buffer.
     * @param dst
     *        The destination buffer.
     * @param dstOffset
     *        The offset in the destination.
     * @param len
     *        The number of bytes.
     */
    public void getTo(int srcOffset, IOBuffer dst, int dstOffset, int len) {
        dst.putFrom(dstOffset, this, srcOffset, len);
    }

    /**
     * Adds a reference to this buffer.
     *
     * @return This buffer.
     * @throws IllegalStateException
     *         if the buffer was already fully disposed.
     */
    public IOBuffer acquire() {
        // A count that is already 0 cannot be revived. The increment is undone before throwing.
        if (refCount.getAndIncrement() <= 0) {
            refCount.getAndDecrement();
            throw new IllegalStateException("attempt to acquire an already disposed IOBuffer");
        }
        return this;
    }

    /**
     * Releases a reference to this buffer. Once the last reference is released the buffer must not
     * be used again.
     *
     * @throws IllegalStateException
     *         if the buffer was already fully disposed.
     */
    public void dispose() {
        // An extra dispose is undone, so the count stays at 0. Disposal changes only the count;
        // the store is kept.
        if (refCount.decrementAndGet() < 0) {
            refCount.incrementAndGet();
            throw new IllegalStateException("attempt to dispose an already disposed IOBuffer");
        }
    }

    /**
     * Creates a new buffer with the same length and content, holding one reference.
     *
     * @return The copy.
     */
    public IOBuffer copy() {
        // The copy's capacity equals the length, so spare capacity is not carried over. The copy
        // has its own count of 1.
        IOBuffer copy = create(length);
        System.arraycopy(store, 0, copy.store, 0, length);
        return copy;
    }

    /**
     * Returns the length, reference count and the first bytes of this buffer in hex.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(64);
        sb.append("IOBuffer [length=").append(length).append(", refCount=").append(refCount.get()).append(", data=<");
        // At most 64 bytes are shown, in groups of 4 bytes (8 hex digits). " ..." marks a cut. The
        // & 0xf masks keep negative bytes correct: 0xFF prints "ff".
        int n = Math.min(length, 64);
        for (int i = 0; i < n; i++) {
            if (i > 0 && (i & 3) == 0) {
                sb.append(' ');
            }
            sb.append(Character.forDigit((store[i] >> 4) & 0xf, 16)).append(Character.forDigit(store[i] & 0xf, 16));
        }
        sb.append(n < length ? " ...>]" : ">]");
        return sb.toString();
    }

    private void setLength(int newLength, boolean preserve) {
        if (newLength < 0) {
            throw new IllegalArgumentException("negative buffer length " + newLength);
        }
        if (newLength > store.length) {
            // Growth at least doubles the capacity: capacity 100 with newLength 120 gives a store
            // of 200. If the doubling overflows it turns negative, and newLength is used instead.
            byte[] grown = new byte[Math.max(newLength, Math.min(Integer.MAX_VALUE - 8, store.length * 2))];
            if (preserve) {
                // Only the first length bytes are kept; the rest of the new store is zero. Without
                // preserve, the whole content is lost.
                System.arraycopy(store, 0, grown, 0, length);
            }
            store = grown;
        } else if (newLength > length) {
            // Shrinking leaves old bytes in the store, so they are zeroed here before a longer
            // length exposes them again.
            java.util.Arrays.fill(store, length, newLength, (byte) 0);
        }
        length = newLength;
    }
}
