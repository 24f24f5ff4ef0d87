package com.prilavia.sma;

import com.prilavia.config.Config;
import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.lang.XIterator;
import com.prilavia.lang.XString;
import com.prilavia.util.UtlBuffer;
import com.prilavia.util.UtlPool;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * Encapsulates metadata headers on messages as created by sma publishers.
 */
public class MessageTransportHeaders implements UtlPool.Item<MessageTransportHeaders>, XIterator<MessageTransportHeaders.Header>, Iterable<MessageTransportHeaders.Header>
{
    static final UtlPool<MessageTransportHeaders> headerPool = UtlPool.create("sma_transport_headers", "singleton",
                new UtlPool.Factory<MessageTransportHeaders>()
                {
                    @Override
                    public MessageTransportHeaders[] createItemArray(int size)
                    {
                        return new MessageTransportHeaders[size];
                    }

                    @Override
                    public MessageTransportHeaders createItem(Object createParam)
                    {
                        return new MessageTransportHeaders();
                    }
                }, UtlPool.Params.create().setThreaded(true));

    private static final byte VERSION                 = 1;
    private static final int  OFFSET_VERSION          = 0;
    private static final int  OFFSET_LENGTH           = 1;
    private static final int  OFFSET_VARIABLE_PORTION = 5;

    private static final byte FLG_READ_ONLY           = 0x1;

    /**
     * Transport header types
     */
    public enum HeaderType
    {
        /**
         * Each wire code is the byte written after the header name. Only String and Binary carry a
         * 2-byte length before the value, and all other types have a fixed size implied by the
         * code.
         */
        Byte(1, false), Boolean(2, false), Char(3, false), Short(4, false), Int(5, false), Float(6, false), Long(7, false), Double(8, false), String(9, true), Binary(10, true);

        private final byte    wireCode;
        private final boolean isLengthEncoded;

        HeaderType(int wireCode, boolean isLengthEncoded)
        {
            this.wireCode = (byte) wireCode;
            this.isLengthEncoded = isLengthEncoded;
        }

        final boolean isLengthEncoded()
        {
            return isLengthEncoded;
        }

        /**
         * Maps a wire byte back to its type and throws an IllegalArgumentException for unknown
         * codes. wrap adds buffer context to that exception.
         */
        public static HeaderType from(byte b)
        {
            if (b == HeaderType.String.wireCode)
            {
                return String;
            }
            else if (b == HeaderType.Long.wireCode)
            {
                return Long;
            }
            else if (b == HeaderType.Byte.wireCode)
            {
                return Byte;
            }
            else if (b == HeaderType.Boolean.wireCode)
            {
                return Boolean;
            }
            else if (b == HeaderType.Char.wireCode)
            {
                return Char;
            }
            else if (b == HeaderType.Short.wireCode)
            {
                return Short;
            }
            else if (b == HeaderType.Int.wireCode)
            {
                return Int;
            }
            else if (b == HeaderType.Float.wireCode)
            {
                return Float;
            }
            else if (b == HeaderType.Double.wireCode)
            {
                return Double;
            }
            else if (b == HeaderType.Binary.wireCode)
            {
                return Binary;
            }
            else
            {
                throw new IllegalArgumentException("Invalid Transport Header Wire Type: " + b);
            }
        }
    }

    /**
     * Represents a transport header
     */
    public final class Header
    {
        private final XString name      = XString.create(32);
        private final XString value     = XString.create(32);

        private HeaderType    type;
        private int           valueOffset;
        private int           valueLen;

        /**
         * Gets this headers name
         *
         * @return The headers name
         */
        public final XString getNameUnsafe()
        {
            return name;
        }

        /**
         * Gets this headers name.
         *
         * @return The header name
         */
        public final String getName()
        {
            return name.toString();
        }

        /**
         * Gets the type of this header
         *
         * @return The header type
         */
        public final MessageTransportHeaders.HeaderType getType()
        {
            return type;
        }

        /**
         * Returns the transport header value as an XString.
         * <p>
         * This XString instance is reused across invocations of this method and should not be
         * re-used once this header instance is reused. Conversion of header values is lazy and
         * performed 1st time this method is called on each header instance.
         *
         * @return The header value as an XString instance. Value will also remain unsafe to mutate
         *         or reposition across {@link Header} instance reuse.
         */
        public final XString getStringValueUnsafe()
        {
            // The value is computed on first use and cached until wrap clears it. Every call
            // returns the same XString, and its contents change when this Header is wrapped onto
            // another entry.
            if (!value.hasValue())
            {
                getStringValueTo(value);
            }
            return value;
        }

        /**
         * Get the string representation of the header value
         */
        public final void getStringValueTo(XString target)
        {
            switch (type)
            {
            case Binary:
                target.setValue(buffer, valueOffset, valueLen);
                break;
            case Char:
                target.clear(false);
                target.append(buffer.getChar(valueOffset));
                break;
            case Boolean:
                target.clear(false);
                target.append(getBooleanValue());
                break;
            case Byte:
                target.setValue(getByteValue());
                break;
            case Double:
                target.setValue(getDoubleValue() + "");
                break;
            case Float:
                target.setValue(getFloatValue() + "");
                break;
            case Int:
                target.setValue(getIntValue());
                break;
            case Long:
                target.setValue(getLongValue());
                break;
            case Short:
                target.setValue(getShortValue());
                break;
            case String:
                target.setValue(buffer, valueOffset, valueLen);
                break;
            default:
                throw new IllegalArgumentException("Unknown header type " + type);
            }
        }

        /**
         * Get the string representation of the header value
         */
        public String getStringValue()
        {
            XString v = getStringValueUnsafe();
            // getStringValueUnsafe always returns the shared field, so in practice the null branch
            // is never taken.
            if (v == null)
            {
                return null;
            }
            else
            {
                return v.getValue();
            }
        }

        /**
         * Get the underlying value as an long
         */
        public long getLongValue()
        {
            // Numeric types are widened or truncated to long. Char, Boolean and Binary throw an
            // exception, and a String value is parsed.
            switch (type)
            {
            case Binary:
                throw new NumberFormatException("Inconvertible header type " + type);
            case Byte:
                return buffer.getByte(valueOffset);
            case Char:
                throw new NumberFormatException("Inconvertible header type " + type);
            case Boolean:
                throw new NumberFormatException("Inconvertible header type " + type);
            case Double:
                // The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2.
                return (long) buffer.getDouble(valueOffset);
            case Float:
                return (long) buffer.getFloat(valueOffset);
            case Int:
                return buffer.getInt(valueOffset);
            case Long:
                return buffer.getLong(valueOffset);
            case Short:
                return buffer.getShort(valueOffset);
            case String:
                return getStringValueUnsafe().getValueAsLong();
            default:
                throw new NumberFormatException("Unknown header type " + type);
            }
        }

        /**
         * Get the underlying value as an int
         */
        public int getIntValue()
        {
            // Narrowing keeps only the low bits, so a Long value of 4294967297 is returned as 1.
            return (int) getLongValue();
        }

        /**
         * Get the underlying value as an short
         */
        public short getShortValue()
        {
            return (short) getLongValue();
        }

        /**
         * Get the underlying value as an byte
         */
        public short getByteValue()
        {
            return (byte) getLongValue();
        }

        /**
         * Get a copy of the bytes in this binary header.
         * <p>
         * Note: The bytes returned by this method are copied to new instances. Use
         * {@link #getBinaryValueTo(IOElasticBuffer, int)}, {@link #getBinaryValueTo(IOBuffer, int)},
         * {@link #getBinaryValueTo(ByteBuffer)} or
         * {@link #getBinaryValueTo(byte[])} to avoid the cost of an extra copy.
         *
         * @exception IllegalArgumentException
         *                if the backing type is not {@link HeaderType#Binary}
         *
         * @return The bytes
         */
        public byte[] getBinaryValue()
        {
            if (type == HeaderType.Binary)
            {
                final byte[] rc = new byte[valueLen];
                buffer.getTo(valueOffset, rc, 0, valueLen);
                return rc;
            }
            else
            {
                throw new IllegalArgumentException("Incompatible header type " + type);
            }
        }

        /**
         * Gets the encoded value's backing buffer
         * <p>
         * Data in this buffer including the range of data occupied by the encoded value must not
         * change while this header is being accessed.
         *
         * @return The backing buffer for this header's value
         */
        public IOBuffer getEncodedValueBackingBuffer()
        {
            return buffer;
        }

        /**
         * Gets this headers encoded value offset in the backing buffer
         *
         * @return This headers encoded value offset in the backing buffer
         */
        public int getEncodedValueOffset()
        {
            return valueOffset;
        }

        /**
         * Gets this headers encoded value length
         *
         * @return This headers encoded value length
         */
        public int getEncodedValueLength()
        {
            return valueLen;
        }

        /**
         * Gets the binary value by way of a direct byte copy
         *
         * @param target
         *        the destination buffer
         * @param targetOffset
         *        the offset in the destination buffer where the binary field value is to be
         *        transferred to
         *
         * @return count of bytes read from the field
         */
        public int getBinaryValueTo(IOElasticBuffer target, int targetOffset)
        {
            target.putFrom(targetOffset, buffer, valueOffset, valueLen);
            return valueLen;
        }

        /**
         * Gets the binary value by way of a direct byte copy
         *
         * @param target
         *        the destination buffer
         * @param targetOffset
         *        the offset in the destination buffer where the binary field value is to be
         *        transferred to
         *
         * @return count of bytes read from the field
         */
        public int getBinaryValueTo(IOBuffer target, int targetOffset)
        {
            target.putFrom(targetOffset, buffer, valueOffset, valueLen);
            return valueLen;
        }

        /**
         * Gets the binary value by way of a direct byte copy
         *
         * @param target
         *        the destination buffer
         *
         * @return count of bytes read from the field
         */
        public int getBinaryValueTo(ByteBuffer target)
        {
            // Checks capacity up front so the target is not partly written before the overflow is
            // reported.
            if (target.remaining() < valueLen)
            {
                throw new BufferOverflowException();
            }
            // The new position is computed before the copy because the copy is given an absolute
            // index and does not move the target's position.
            int newPos = target.position() + valueLen;
            buffer.getTo(valueOffset, target, target.position(), valueLen);
            target.position(newPos);
            return valueLen;

        }

        /**
         * Gets the binary value by way of a direct byte copy
         *
         * @param target
         *        the destination buffer
         *
         * @return count of bytes read from the field
         */
        public int getBinaryValueTo(byte[] target)
        {
            if (target.length < valueLen)
            {
                throw new BufferOverflowException();
            }
            buffer.getTo(valueOffset, target, 0, valueLen);
            return valueLen;

        }

        /**
         * Get the underlying value as an boolean
         */
        public boolean getBooleanValue()
        {
            if (type == HeaderType.Boolean)
            {
                // Only the byte value 1 reads as true, and any other byte reads as false. For
                // String values, only the exact texts "true" and "TRUE" are true.
                return buffer.getByte(valueOffset) == 1 ? true : false;
            }
            else if (type == HeaderType.String)
            {
                XString v = getStringValueUnsafe();
                if (v.compareTo("true") == 0 || v.compareTo("TRUE") == 0)
                {
                    return true;
                }
            }
            // Types other than Boolean and String yield false rather than throwing an exception.
            return false;
        }

        /**
         * Get the underlying value as a char
         */
        public char getCharValue()
        {
            if (type == HeaderType.Char)
            {
                return buffer.getChar(valueOffset);
            }
            else
            {
                throw new IllegalArgumentException("Invalid header type: " + type);
            }
        }

        /**
         * Get the underlying value as an double
         */
        public double getDoubleValue()
        {
            switch (type)
            {
            case Binary:
                throw new NumberFormatException("Inconvertible header type " + type);
            case Byte:
                return buffer.getByte(valueOffset);
            case Char:
                throw new NumberFormatException("Inconvertible header type " + type);
            case Boolean:
                throw new NumberFormatException("Inconvertible header type " + type);
            case Double:
                return buffer.getDouble(valueOffset);
            case Float:
                return buffer.getFloat(valueOffset);
            case Int:
                return buffer.getInt(valueOffset);
            case Long:
                return buffer.getLong(valueOffset);
            case Short:
                return buffer.getShort(valueOffset);
            case String:
                return Double.valueOf(getStringValueUnsafe().getValue());
            default:
                throw new NumberFormatException("Unknown header type " + type);
            }
        }

        /**
         * Get the underlying value as a float
         */
        public float getFloatValue()
        {
            return (float) getDoubleValue();
        }

        /**
         * Get the underlying value as an object
         */
        public final Object getValue()
        {
            switch (type)
            {
            case Binary:
                return getBinaryValue();
            case Byte:
                return buffer.getByte(valueOffset);
            case Char:
                return buffer.getChar(valueOffset);
            case Boolean:
                return getBooleanValue();
            case Double:
                return buffer.getDouble(valueOffset);
            case Float:
                return buffer.getFloat(valueOffset);
            case Int:
                return buffer.getInt(valueOffset);
            case Long:
                return buffer.getLong(valueOffset);
            case Short:
                return buffer.getShort(valueOffset);
            case String:
                return getStringValue();
            default:
                throw new NumberFormatException("Unknown header type " + type);
            }
        }

        private final void checkBounds(int offset, int length)
        {
            // Written as offset > length - len rather than offset + len > length so the test
            // cannot overflow int for large offsets.
            if (length < 0 || offset < 0 || offset > buffer.getLength() - length)
            {
                throw new IllegalArgumentException("Invalid transport header length " + length + " at position " + offset + " ... wire corruption?");
            }
        }

        final int wrap(int offset)
        {
            // Clears the cached string form so that getStringValueUnsafe recomputes it for the
            // entry being wrapped, not the previous one.
            value.clear(false);
            checkBounds(offset, 2);
            // Reads one entry laid out as [short nameLen][name][byte type][short valueLen if
            // String/Binary][value]. Each length is checked against the buffer before it is used,
            // so a corrupt length throws an exception instead of reading past the data.
            short len = buffer.getShort(offset);
            // The + 1 makes the bounds check cover the type byte that follows the name as well as
            // the name itself.
            checkBounds(offset + 2, len + 1);
            name.setValue(buffer, offset += 2, len);
            try
            {
                // Steps over the name by its serialized length, which is expected to equal the
                // length prefix just read.
                type = HeaderType.from(buffer.getByte(offset += name.serializedLength()));
            }
            catch (IllegalArgumentException e)
            {
                throw new IllegalArgumentException("Invalid tranport header type at position " + offset + ": " + e.getMessage() +
                                                   " ... wire corruption? " +
                                                   UtlBuffer.dump("BackingBuffer", buffer.getBufferUnsafe(), 0, buffer.getLength()));
            }
            valueOffset = offset + 1;
            switch (type)
            {
            case Binary:
                checkBounds(valueOffset, 2);
                // The length prefix is a signed short. A negative value is rejected by the
                // checkBounds call that follows the switch.
                valueLen = buffer.getShort(valueOffset);
                valueOffset += 2;
                break;
            case Byte:
                valueLen = 1;
                break;
            case Char:
                valueLen = 2;
                break;
            case Boolean:
                valueLen = 1;
                break;
            case Double:
                valueLen = 8;
                break;
            case Float:
                valueLen = 4;
                break;
            case Int:
                valueLen = 4;
                break;
            case Long:
                valueLen = 8;
                break;
            case Short:
                valueLen = 2;
                break;
            case String:
                checkBounds(valueOffset, 2);
                valueLen = buffer.getShort(valueOffset);
                valueOffset += 2;
                break;
            }
            checkBounds(valueOffset, valueLen);
            // Returns the offset of the next entry. The iterator stores it in nextHeader, so
            // iteration always moves forward through the buffer.
            return valueOffset + valueLen;
        }
    }

    /**
     * A single Header is shared by every iteration pass. The object returned from next() is
     * overwritten by the following call to next().
     */
    private final Header    header     = new Header();

    private UtlPool<MessageTransportHeaders> pool;
    private IOBuffer        buffer;
    private byte            flags;
    /**
     * Iteration cursor. Entries start right after the fixed prefix, at offset 5.
     */
    private int             nextHeader = OFFSET_VARIABLE_PORTION;

    private MessageTransportHeaders()
    {
    }

    /**
     * Ensures that the buffer can hold a specified number of additional bytes
     *
     * @param bytes
     *        the number of additional bytes needed
     *
     * @return the buffer (newly allocated or existent, depending on whether a new buffer was
     *         allocated or not)
     */
    private final IOBuffer ensureCapacity(int bytes)
    {
        // The buffer is created lazily. A new buffer gets the version byte written at once, while
        // the length field is only written during serialize or copy.
        if (buffer == null)
        {
            buffer = IOBuffer.create(OFFSET_VARIABLE_PORTION + bytes);
            buffer.putByte(OFFSET_VERSION, VERSION);
        }
        else
        {
            // Grows the buffer to its current length plus the extra bytes. The reassignment is
            // needed because a new buffer instance may be returned.
            buffer = IOBuffer.ensureCapacity(buffer, buffer.getLength() + bytes, true);
        }
        return buffer;
    }

    private final void checkReadOnly()
    {
        if (isReadOnly())
        {
            throw new IllegalStateException("not modifiable");
        }
    }

    public final static short getLatestVersion()
    {
        return VERSION;
    }

    /**
     * Creates a MessageTransportHeaders instance
     *
     * @return as MessageTransportHeaders instance.
     */
    public static MessageTransportHeaders create()
    {
        return headerPool.get(null);
    }

    /**
     * Determines if this instance is read-only and cannot be modified
     *
     * @return True, if this instance cannot be modified. False, otherwise
     */
    public boolean isReadOnly()
    {
        return (flags & FLG_READ_ONLY) != 0;
    }

    /**
     * Gets the length of this headers serialized form
     *
     * @return The length of this headers serialized form
     */
    public final int serializedLength()
    {
        if (buffer == null)
        {
            // An instance with no entries still serializes to the 5-byte prefix.
            return OFFSET_VARIABLE_PORTION;
        }
        return buffer.getLength();
    }

    /**
     * Deserializes headers from a buffer.
     *
     * @param src
     *        The source buffer
     * @param offset
     *        The position in the buffer to start reading from
     *
     * @return The number of bytes read from the buffer
     */
    public final int deserialize(IOElasticBuffer src, int offset)
    {
        return deserialize(src.getBackingBufferUnsafe(), offset + src.getOffset());
    }

    /**
     * Deserializes headers from a buffer.
     *
     * @param src
     *        The source buffer
     * @param offset
     *        The position in the buffer to start reading from
     *
     * @return The number of bytes read from the buffer
     */
    public final int deserialize(IOBuffer src, int offset)
    {
        byte version = src.getByte(offset + OFFSET_VERSION);
        if (version != MessageTransportHeaders.VERSION)
        {
            throw new IllegalArgumentException("Invalid transport header version '" + version + "': " +
                                               UtlBuffer.dump("BackingBuffer", src.getBufferUnsafe(), 0, src.getLength()));
        }
        // Any buffer left over from earlier use is released before a new one is created, so the
        // old contents never mix with the new.
        if (buffer != null)
        {
            buffer.dispose();
            buffer = null;
        }
        int serializedLen = src.getInt(offset + OFFSET_LENGTH);
        // The length must cover at least the prefix and must fit in the source data after the
        // offset. This check runs before anything is allocated or copied.
        if (serializedLen < OFFSET_VARIABLE_PORTION || serializedLen > src.getLength() - offset)
        {
            throw new IllegalArgumentException("Invalid transport header length '" + serializedLen + "'");
        }
        // Allocating the prefix plus the remainder gives exactly serializedLen bytes, which the
        // copy then fills, including the version and length fields.
        ensureCapacity(serializedLen - OFFSET_VARIABLE_PORTION);
        src.getTo(offset, buffer, 0, serializedLen);
        return serializedLen;
    }

    /**
     * Deserialize headers from a buffer.
     *
     * @param src
     *        the source buffer.
     *
     * @return number of bytes read from the buffer
     */
    public final int deserialize(ByteBuffer src)
    {
        byte version = src.get(OFFSET_VERSION);
        if (version != MessageTransportHeaders.VERSION)
        {
            throw new IllegalArgumentException("Invalid transport header version '" + version + "': " +
                                               UtlBuffer.dump("BackingBuffer", src, 0, src.limit()));
        }
        if (buffer != null)
        {
            buffer.dispose();
            buffer = null;
        }
        int serializedLen = src.getInt(OFFSET_LENGTH);
        // This overload always reads from absolute index 0 and ignores the position of the
        // ByteBuffer.
        if (serializedLen < OFFSET_VARIABLE_PORTION || serializedLen > src.limit())
        {
            throw new IllegalArgumentException("Invalid transport header length '" + serializedLen + "'");
        }
        ensureCapacity(serializedLen - OFFSET_VARIABLE_PORTION);
        buffer.putFrom(0,src, 0, serializedLen);
        return serializedLen;
    }

    /**
     * Writes these headers into a buffer
     *
     * @param dest
     *        the destination buffer
     * @param offset
     *        the offset to which the headers are written to
     *
     * @return The number of bytes written to the buffer
     */
    public final int serialize(IOBuffer dest, int offset)
    {
        // ensureCapacity(0) makes sure a buffer exists, so an instance with no entries still
        // writes a valid 5-byte prefix with its version byte.
        ensureCapacity(0);
        int len = buffer.getLength();
        // The total length is written into the prefix only at this point, so it always matches the
        // entries added so far.
        buffer.putInt(OFFSET_LENGTH, len);
        dest.putFrom(offset, buffer, 0, len);
        return len;
    }

    /**
     * Writes these headers into a buffer
     *
     * @param dest
     *        the destination buffer
     * @param offset
     *        the offset to which the headers are written to
     *
     * @return The number of bytes written to the buffer
     */
    public final int serialize(IOElasticBuffer dest, int offset)
    {
        ensureCapacity(0);
        int len = buffer.getLength();
        buffer.putInt(OFFSET_LENGTH, len);
        dest.putFrom(offset, buffer, 0, len);
        return len;
    }

    /**
     * Writes these headers into a buffer
     *
     * @param dest
     *        the destination buffer
     *
     * @return The number of bytes written to the buffer
     */
    public final int serialize(ByteBuffer dest)
    {
        ensureCapacity(0);
        int len = buffer.getLength();
        buffer.putInt(OFFSET_LENGTH, len);
        // The buffer taken here is released in the finally block even when the put throws, for
        // example when dest does not have enough room.
        ByteBuffer b = buffer.takeBuffer();
        try
        {
            dest.put(b);
        }
        finally
        {
            buffer.releaseBuffer();
        }
        return len;
    }

    /**
     * Gets the serialized length from a buffer
     *
     * @param buffer
     *        The buffer
     * @param offset
     *        The offset in the buffer where the transport headers are located
     *
     * @return The length of the serialized portion of these transport headers in the buffer
     */
    public final static int getSerializedLength(IOElasticBuffer buffer, int offset)
    {
        return buffer.getInt(offset + OFFSET_LENGTH);
    }

    /**
     * Gets the serialized length from a buffer
     *
     * @param buffer
     *        The buffer
     * @param offset
     *        The offset in the buffer where the transport headers are located
     *
     * @return The length of the serialized portion of these transport headers in the buffer
     */
    public final static int getSerializedLength(IOBuffer buffer, int offset)
    {
        return buffer.getInt(offset + OFFSET_LENGTH);
    }

    /**
     * Returns a mutable copy of these headers
     *
     * @return a mutable copy of these headers
     */
    public final MessageTransportHeaders copy()
    {
        MessageTransportHeaders copy = create();
        if (buffer != null)
        {
            copy.ensureCapacity(buffer.getLength() - OFFSET_VARIABLE_PORTION);
            // The length field is refreshed in the source before copying, so the copy carries a
            // correct prefix. The copy is writable, because its flags are reset by the pool's
            // init.
            buffer.putInt(OFFSET_LENGTH, buffer.getLength());
            copy.buffer.putFrom(0, buffer, 0, buffer.getLength());
        }
        return copy;
    }

    @Override
    public final boolean hasNext()
    {
        // With no buffer there are no entries, and an instance holding only the prefix also
        // reports no entries.
        return buffer != null && nextHeader < buffer.getLength();
    }

    @Override
    public final Header next()
    {
        if (!hasNext())
        {
            throw new NoSuchElementException();
        }
        // If wrap throws an exception on corrupt data, nextHeader is left unchanged, so calling
        // next() again fails at the same entry.
        nextHeader = header.wrap(nextHeader);
        return header;
    }

    @Override
    public final void remove()
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Prepares the headers iterator to be used afresh starting from the 1st entry
     */
    public final XIterator<Header> toFirst()
    {
        // Resets the shared cursor. Any iteration still in progress on this instance restarts
        // along with it.
        this.nextHeader = OFFSET_VARIABLE_PORTION;
        return this;
    }

    /**
     * Non-thread-safe iterator obtained from {@link #toFirst()} which allows re-use of this headers
     * instance across iteration passes. This method uses the same instance as {@link #toFirst()}
     * <p>
     * Note that the returned instance does not have a separate iteration state and therefore should
     * not be used concurrently with the object returned by {@link #toFirst()}
     *
     * @return Non-thread-safe iterator instance which allows re-use of this headers instance across
     *         iteration passes
     */
    @Override
    public final Iterator<Header> iterator()
    {
        // There is no separate iterator object. Nested or concurrent loops over one instance share
        // the same cursor.
        return toFirst();
    }

    private final int serializeHeaderKey(CharSequence name, HeaderType type, int dataLen)
    {
        checkReadOnly();

        int nameLength = IOBuffer.calculateUTF8Length(name);
        if (nameLength > Short.MAX_VALUE)
        {
            throw new IllegalArgumentException("Header name exceeds maximum length: " + nameLength);
        }
        // The new entry is appended at the current end of the buffer. A fresh instance starts
        // right after the 5-byte fixed prefix, which holds the version byte and a 4-byte total
        // length.
        int len = (buffer != null ? buffer.getLength() : OFFSET_VARIABLE_PORTION);
        // Reserves room for one entry: a 2-byte name length, the name bytes, a 1-byte type code,
        // the value bytes and, for String and Binary only, a 2-byte value length. For example, a
        // 3-byte name with an Int value needs 2 + 3 + 1 + 4 = 10 bytes, and the same name with a
        // 5-byte String needs 2*2 + 3 + 1 + 5 = 13.
        buffer = ensureCapacity((2 * (type.isLengthEncoded ? 2 : 1)) + nameLength + 1 + dataLen);
        buffer.putShort(len, (short) nameLength);
        buffer.putUTF8CharSequence((len += 2), name);
        buffer.putByte((len += nameLength), type.wireCode);
        if (type.isLengthEncoded())
        {
            // Advance past the type byte first, so the 2-byte value length follows the type code
            // directly. The returned offset is where the value bytes begin.
            buffer.putShort(++len, (short) dataLen);
            len += 2;
            return len;
        }
        else
        {
            // For fixed-size types the value follows the type byte immediately, so the caller
            // writes at len + 1.
            return len + 1;
        }
    }

    private final int serializeHeaderKey(XString name, HeaderType type, int dataLen)
    {
        checkReadOnly();

        int nameLength = name.serializedLength();
        if (nameLength > Short.MAX_VALUE)
        {
            throw new IllegalArgumentException("Header name exceeds maximum length: " + nameLength);
        }
        int len = (buffer != null ? buffer.getLength() : OFFSET_VARIABLE_PORTION);
        // Uses the same entry layout as the CharSequence overload, but the name length comes from
        // the XString's serialized form, so both overloads produce the same wire format.
        buffer = ensureCapacity((2 * (type.isLengthEncoded ? 2 : 1)) + nameLength + 1 + dataLen);
        buffer.putShort(len, (short) nameLength);
        putXString(name, (len += 2));
        buffer.putByte((len += nameLength), type.wireCode);
        if (type.isLengthEncoded())
        {
            buffer.putShort(++len, (short) dataLen);
            len += 2;
            return len;
        }
        else
        {
            return len + 1;
        }
    }

    private final void putXString(XString str, int offset)
    {
        str.getTo(buffer, offset);
    }

    /**
     * Adds a single byte header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(CharSequence name, byte value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Byte, 1);
        buffer.putByte(offset, value);
    }

    /**
     * Adds a single boolean header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(CharSequence name, boolean value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Boolean, 1);
        buffer.putByte(offset, (byte) (value ? 1 : 0));
    }

    /**
     * Adds a single char header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(CharSequence name, char value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Char, 2);
        buffer.putChar(offset, value);
    }

    /**
     * Adds a single short header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(CharSequence name, short value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Short, 2);
        buffer.putShort(offset, value);
    }

    /**
     * Adds a single int header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(CharSequence name, int value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Int, 4);
        buffer.putInt(offset, value);
    }

    /**
     * Adds a single float header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(CharSequence name, float value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Float, 4);
        buffer.putFloat(offset, value);
    }

    /**
     * Adds a single long header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(CharSequence name, long value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Long, 8);
        buffer.putLong(offset, value);
    }

    /**
     * Adds a single double header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(CharSequence name, double value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Double, 8);
        buffer.putDouble(offset, value);
    }

    /**
     * Adds a single byte header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(XString name, byte value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Byte, 1);
        buffer.putByte(offset, value);
    }

    /**
     * Adds a single boolean header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(XString name, boolean value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Boolean, 1);
        buffer.putByte(offset, (byte) (value ? 1 : 0));
    }

    /**
     * Adds a single char header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(XString name, char value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Char, 2);
        buffer.putChar(offset, value);
    }

    /**
     * Adds a single short header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(XString name, short value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Short, 2);
        buffer.putShort(offset, value);
    }

    /**
     * Adds a single int header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(XString name, int value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Int, 4);
        buffer.putInt(offset, value);
    }

    /**
     * Adds a single float header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(XString name, float value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Float, 4);
        buffer.putFloat(offset, value);
    }

    /**
     * Adds a single long header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(XString name, long value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Long, 8);
        buffer.putLong(offset, value);
    }

    /**
     * Adds a single double header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(XString name, double value)
    {
        int offset = serializeHeaderKey(name, HeaderType.Double, 8);
        buffer.putDouble(offset, value);
    }

    /**
     * Adds a single string header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(CharSequence name, CharSequence value)
    {
        // String values are limited to what a signed short length prefix can hold, which is 32767
        // UTF-8 bytes.
        int valueLength = IOBuffer.calculateUTF8Length(value);
        if (valueLength > Short.MAX_VALUE)
        {
            throw new IllegalArgumentException("Header value exceeds maximum length: " + valueLength);
        }
        int offset = serializeHeaderKey(name, HeaderType.String, valueLength);
        buffer.putUTF8CharSequence(offset, value);
    }

    /**
     * Adds a binary header
     *
     * @param name
     *        The header name
     * @param src
     *        The source byte array
     * @param srcOffset
     *        The offset in <source>src</source> to read from
     * @param length
     *        The number of bytes to read from <source>src</source>
     */
    public final void addHeader(CharSequence name, byte[] src, int srcOffset, int length)
    {
        if (length > Short.MAX_VALUE)
        {
            throw new IllegalArgumentException("Binary header value cannot exceed length of " + Short.MAX_VALUE);
        }
        int offset = serializeHeaderKey(name, HeaderType.Binary, length);
        buffer.putFrom(offset, src, srcOffset, length);
    }

    /**
     * Adds a binary header
     *
     * @param name
     *        The header name
     * @param src
     *        The source IO buffer
     * @param srcOffset
     *        The offset in <source>src</source> to read from
     * @param length
     *        The number of bytes to read from <source>src</source>
     */
    public final void addHeader(CharSequence name, IOBuffer src, int srcOffset, int length)
    {
        if (length > Short.MAX_VALUE)
        {
            throw new IllegalArgumentException("Binary header value cannot exceed length of " + Short.MAX_VALUE);
        }
        int offset = serializeHeaderKey(name, HeaderType.Binary, length);
        buffer.putFrom(offset, src, srcOffset, length);
    }

    /**
     * Adds a header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     *
     * @return This headers instance
     */
    public MessageTransportHeaders addHeader(CharSequence name, Object value)
    {
        // A null value is rejected up front because no header type can represent it.
        if (value == null)
        {
            throw new NullPointerException();
        }
        else if (value instanceof String)
        {
            this.addHeader(name, (String) value);
        }
        else if (value instanceof Boolean)
        {
            // The unboxing casts depend on the instanceof checks above. Long, Float and Double are
            // unboxed explicitly so that the matching typed overload is chosen.
            this.addHeader(name, (boolean) value);
        }
        else if (value instanceof Byte)
        {
            this.addHeader(name, (byte) value);
        }
        else if (value instanceof Character)
        {
            this.addHeader(name, (char) value);
        }
        else if (value instanceof Short)
        {
            this.addHeader(name, (short) value);
        }
        else if (value instanceof Integer)
        {
            this.addHeader(name, (int) value);
        }
        else if (value instanceof Long)
        {
            this.addHeader(name, ((Long) value).longValue());
        }
        else if (value instanceof Float)
        {
            this.addHeader(name, ((Float) value).floatValue());
        }
        else if (value instanceof Double)
        {
            this.addHeader(name, ((Double) value).doubleValue());
        }
        else if (value instanceof byte[])
        {
            this.addHeader(name, ((byte[]) value), 0, ((byte[]) value).length);
        }
        else if (value instanceof IOBuffer)
        {
            this.addHeader(name, ((IOBuffer) value), 0, ((IOBuffer) value).getLength());
        }
        else
        {
            throw new IllegalArgumentException("Unssupported value type: " + value.getClass());
        }
        return this;
    }

    /**
     * Adds a header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     *
     * @return This headers instance
     */
    public MessageTransportHeaders addHeader(XString name, Object value)
    {
        if (value == null)
        {
            throw new NullPointerException();
        }
        else if (value instanceof String)
        {
            this.addHeader(name, (String) value);
        }
        else if (value instanceof Boolean)
        {
            this.addHeader(name, (boolean) value);
        }
        else if (value instanceof Byte)
        {
            this.addHeader(name, (byte) value);
        }
        else if (value instanceof Character)
        {
            this.addHeader(name, (char) value);
        }
        else if (value instanceof Short)
        {
            this.addHeader(name, (short) value);
        }
        else if (value instanceof Integer)
        {
            this.addHeader(name, (int) value);
        }
        else if (value instanceof Long)
        {
            this.addHeader(name, ((Long) value).longValue());
        }
        else if (value instanceof Float)
        {
            this.addHeader(name, ((Float) value).floatValue());
        }
        else if (value instanceof Double)
        {
            this.addHeader(name, ((Double) value).doubleValue());
        }
        else if (value instanceof byte[])
        {
            this.addHeader(name, ((byte[]) value), 0, ((byte[]) value).length);
        }
        else if (value instanceof IOBuffer)
        {
            this.addHeader(name, ((IOBuffer) value), 0, ((IOBuffer) value).getLength());
        }
        else
        {
            throw new IllegalArgumentException("Unssupported value type: " + value.getClass());
        }
        return this;
    }

    /**
     * Adds a single string header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(XString name, XString value)
    {
        int valueLen = value.serializedLength();
        if (valueLen > Short.MAX_VALUE)
        {
            throw new IllegalArgumentException("Header value exceeds maximum length: " + valueLen);
        }
        int offset = serializeHeaderKey(name, HeaderType.String, valueLen);
        putXString(value, offset);
    }

    /**
     * Adds a single string header
     *
     * @param name
     *        The header name
     * @param value
     *        The header value
     */
    public final void addHeader(XString name, String value)
    {
        int valueLen = IOBuffer.calculateUTF8Length(value);
        if (valueLen > Short.MAX_VALUE)
        {
            throw new IllegalArgumentException("Header value exceeds maximum length: " + valueLen);
        }
        int offset = serializeHeaderKey(name, HeaderType.String, valueLen);
        buffer.putUTF8CharSequence(offset, value);
    }

    /**
     * Adds a binary header
     *
     * @param name
     *        The header name
     * @param src
     *        The source IO buffer
     * @param srcOffset
     *        The offset in <source>src</source> to read from
     * @param length
     *        The number of bytes to read from <source>src</source>
     */
    public final void addHeader(XString name, IOBuffer src, int srcOffset, int length)
    {
        // Longer values would not fit the signed short length prefix written into the entry.
        if (length > Short.MAX_VALUE)
        {
            throw new IllegalArgumentException("Binary header value cannot exceed length of " + Short.MAX_VALUE);
        }
        int offset = serializeHeaderKey(name, HeaderType.Binary, length);
        buffer.putFrom(offset, src, srcOffset, length);
    }

    /**
     * Adds a binary header
     *
     * @param name
     *        The header name
     * @param src
     *        The source byte array
     * @param srcOffset
     *        The offset in <source>src</source> to read from
     * @param length
     *        The number of bytes to read from <source>src</source>
     */
    public final void addHeader(XString name, byte[] src, int srcOffset, int length)
    {
        if (length > Short.MAX_VALUE)
        {
            throw new IllegalArgumentException("Binary header value cannot exceed length of " + Short.MAX_VALUE);
        }
        int offset = serializeHeaderKey(name, HeaderType.Binary, length);
        buffer.putFrom(offset, src, srcOffset, length);
    }

    /**
     * Adds a binary header
     *
     * @param name
     *        The header name
     * @param src
     *        The source address
     * @param srcOffset
     *        The offset from <source>src</source> to read from
     * @param length
     *        The number of bytes to read from <source>src</source>
     */
    public final void addHeader(XString name, long src, int srcOffset, int length)
    {
        if (length > Short.MAX_VALUE)
        {
            throw new IllegalArgumentException("Binary header value cannot exceed length of " + Short.MAX_VALUE);
        }
        int offset = serializeHeaderKey(name, HeaderType.Binary, length);
        buffer.putFrom(offset, src, srcOffset, length);
    }

    /**
     * Converts this headers to a map
     *
     * @return the map of headers
     */
    public Map<String, Object> toMap()
    {
        Map<String, Object> map;
        // Returns a shared immutable empty map when there are no entries, and otherwise an
        // unmodifiable snapshot.
        if (buffer == null || buffer.getLength() <= OFFSET_VARIABLE_PORTION)
        {
            map = Collections.emptyMap();
        }
        else
        {
            map = new HashMap<String, Object>();
            getAllTo(map);
            map = Collections.unmodifiableMap(map);
        }
        return map;
    }

    /**
     * Puts all headers into the specified map
     *
     * @param to
     *        The target map
     */
    public void getAllTo(Map<String, Object> to)
    {
        if (buffer == null || buffer.getLength() <= OFFSET_VARIABLE_PORTION)
        {
            return;
        }
        // This for-each loop calls iterator(), which resets the shared cursor. Calling it during
        // another pass over the same instance restarts that pass.
        for (Header h : this)
        {
            // If a name occurs more than once, the last occurrence wins in the map.
            to.put(h.getName(), h.getValue());
        }
    }

    /**
     * Gets the value associated with the specified header key
     *
     * @param key
     *        The header key to retrieve
     *
     * @return the value associated with the specified header key
     */
    public Object getValue(String key)
    {
        // Linear scan that returns the first entry whose name matches. It returns null both when
        // the name is absent and, in principle, for a missing key, and a null key throws a
        // NullPointerException.
        XIterator<Header> headers = this.toFirst();
        while (headers.hasNext())
        {
            Header h = headers.next();
            if (key.equals(h.getName()))
            {
                return h.getValue();
            }
        }
        return null;
    }

    /**
     * Returns the instance to the pool
     */
    public final void dispose()
    {
        // Only instances that came from a pool go back to it. For any other instance this call
        // does nothing, and the buffer is not released here.
        if (pool != null)
        {
            pool.put(this);
        }
    }

    @Override
    public final MessageTransportHeaders init()
    {
        // Called when the instance is reused from the pool. It releases the buffer and clears the
        // read-only flag and the cursor, so a reused instance starts out empty and writable.
        if (buffer != null)
        {
            buffer.dispose();
            buffer = null;
        }
        flags = 0;
        nextHeader = OFFSET_VARIABLE_PORTION;
        return this;
    }

    @Override
    public final MessageTransportHeaders setPool(UtlPool<MessageTransportHeaders> pool)
    {
        this.pool = pool;
        return this;
    }

    public final UtlPool<MessageTransportHeaders> getPool()
    {
        return pool;
    }

    @Override
    public String toString()
    {
        int len = buffer != null ? buffer.getLength() : 0;
        if (buffer == null || len <= OFFSET_VARIABLE_PORTION)
        {
            return "TransportHeaders[<empty>]";
        }
        else
        {
            StringBuilder sb = new StringBuilder();
            sb.append("TransportHeaders[len=").append(len).append("]{");
            // Uses its own Header and cursor so that printing does not disturb an iteration in
            // progress on this instance.
            Header header = new Header();
            int nextHeader = OFFSET_VARIABLE_PORTION;
            while (nextHeader < len)
            {
                if (nextHeader > OFFSET_VARIABLE_PORTION)
                {
                    sb.append(", ");
                }
                nextHeader = header.wrap(nextHeader);
                sb.append(header.getNameUnsafe()).append("=");
                sb.append(header.getStringValueUnsafe());
            }
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Appends a json string representation of the this to the specified string builder
     *
     * @param sb
     *        The string builder to append to
     */
    public void toJsonString(StringBuilder sb)
    {
        toJsonString(Config.getValue("nv.indent.json", false), 0, false, sb);
    }

    /**
     * Appends a json string representation of the this to the specified string builder
     *
     * @param indent
     *        True, if format of output is to be indented
     * @param indentDepth
     *        If formatting is on, the depth of indentation
     * @param noSpaces
     *        If this is to be a fully parseable json format, then noSpaces must be set to true to
     *        avoid whitespace characters that could interfere with json parsers
     * @param sb
     *        The string builder to append to
     */
    public void toJsonString(boolean indent, int indentDepth, boolean noSpaces, StringBuilder sb)
    {
        int len = buffer != null ? buffer.getLength() : 0;
        sb.append("{");
        indentDepth++;
        if (buffer == null || len <= OFFSET_VARIABLE_PORTION)
        {
            sb.append("}");
        }
        else
        {
            // Uses a local Header and cursor so that producing the JSON leaves the shared
            // iteration state untouched.
            Header header = new Header();
            int nextHeader = OFFSET_VARIABLE_PORTION;
            while (nextHeader < len)
            {
                if (nextHeader > OFFSET_VARIABLE_PORTION)
                {
                    sb.append(",");
                }
                if (indent)
                {
                    sb.append("\n");
                    for (int i = 0; i < indentDepth; i++)
                    {
                        sb.append("  ");
                    }
                }
                else if (!noSpaces)
                {
                    sb.append(" ");
                }
                nextHeader = header.wrap(nextHeader);
                sb.append("\"").append(jsonEscape(header.getNameUnsafe())).append("\":").append((noSpaces ? "" : " "));
                switch (header.getType())
                {
                case Binary:
                    sb.append("[");
                    indentDepth++;
                    // Binary values are written as a JSON array of signed byte numbers rather than
                    // as an encoded string.
                    for (int i = 0; i < header.valueLen; i++)
                    {
                        if (i > 0)
                        {
                            sb.append(",");
                        }
                        if (indent)
                        {
                            sb.append("\n");
                            for (int j = 0; j < indentDepth; j++)
                            {
                                sb.append("  ");
                            }
                        }
                        else if (!noSpaces)
                        {
                            sb.append(" ");
                        }
                        sb.append(buffer.getByte(header.valueOffset + i));
                    }
                    indentDepth--;
                    if (indent)
                    {
                        sb.append("\n");
                        for (int i = 0; i < indentDepth; i++)
                        {
                            sb.append("  ");
                        }
                    }
                    sb.append("]");
                    break;
                case Byte:
                    sb.append(header.getByteValue());
                    break;
                case Char:
                    sb.append("\"").append(jsonEscape(header.getStringValueUnsafe())).append("\"");
                    break;
                case Boolean:
                    sb.append(header.getBooleanValue());
                    break;
                case Double:
                    sb.append(header.getDoubleValue());
                    break;
                case Float:
                    sb.append(header.getFloatValue());
                    break;
                case Int:
                    sb.append(header.getIntValue());
                    break;
                case Long:
                    sb.append(header.getLongValue());
                    break;
                case Short:
                    sb.append(header.getShortValue());
                    break;
                case String:
                    sb.append("\"").append(jsonEscape(header.getStringValueUnsafe())).append("\"");
                    break;
                }
            }
            indentDepth--;
            if (indent)
            {
                sb.append("\n");
                for (int i = 0; i < indentDepth; i++)
                {
                    sb.append("  ");
                }
            }
            sb.append("}");
        }
    }

    /**
     * Returns the text with its backslashes and quotes escaped, for a JSON string.
     */
    private static String jsonEscape(XString text)
    {
        return text.toString().replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Stand alone utility for debugging purposes
     *
     * @param args
     *        only 1 argument expected: a buffer dump.
     */
    public static void main(String[] args)
    {
        if (args.length != 1)
        {
            System.err.println("Expected buffer dump as input in the form: \"<01000000 1500056d 73676964 00000007 00000001 00>\"");
            return;
        }
        MessageTransportHeaders headers = MessageTransportHeaders.create();
        headers.deserialize(UtlBuffer.fromDump(args[0]));

        final StringBuilder sb = new StringBuilder();
        sb.append("\"messageTransportHeaders\": ");
        headers.toJsonString(true, 0, false, sb);
        System.out.println(sb);
    }
}
