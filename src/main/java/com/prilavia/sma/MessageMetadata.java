package com.prilavia.sma;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.lang.XString;
import com.prilavia.util.UtlBuffer;
import com.prilavia.util.UtlListElement;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlReferenceTracker;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Represents a versioned layout wrapper for serialized message metadata.
 */
public final class MessageMetadata extends UtlListElement implements UtlPool.Item<MessageMetadata> {

    // Version (byte)
    private static final int VERSION_POS = 0;

    // V1 Serialized Message Metadata Header fields
    private static final int V1_MESSAGE_ENCODING_TYPE_POS = VERSION_POS + 1;
    /**
     * Each position is the previous one plus the width of the field before it. V1 places encoding
     * type at 1, view factory at 2, sender at 4, flow at 8, sno at 12, channel id at 20 and the
     * name length at 22. The name bytes start at 24, which is also the fixed V1 header size.
     */
    private static final int V1_MESSAGE_VIEW_FACTORY_POS = V1_MESSAGE_ENCODING_TYPE_POS + 1;
    private static final int V1_MESSAGE_SENDER_POS = V1_MESSAGE_VIEW_FACTORY_POS + 2;
    private static final int V1_MESSAGE_FLOW_POS = V1_MESSAGE_SENDER_POS + 4;
    private static final int V1_MESSAGE_SNO_POS = V1_MESSAGE_FLOW_POS + 4;
    private static final int V1_MESSAGE_CHANNEL_ID_POS = V1_MESSAGE_SNO_POS + 8;
    private static final int V1_MESSAGE_CHANNEL_NAME_LEN_POS = V1_MESSAGE_CHANNEL_ID_POS + 2;
    private static final int V1_MESSAGE_CHANNEL_NAME_POS = V1_MESSAGE_CHANNEL_NAME_LEN_POS + 2;

    // V2 Serialized Message Metadata Header fields
    private static final int V2_MESSAGE_ENCODING_TYPE_POS = VERSION_POS + 1;
    /**
     * V2 inserts a 2-byte view type after the view factory, shifting every later field by 2.
     * Sender is at 6, sno at 14, the name length at 24, and the name bytes start at 26.
     */
    private static final int V2_MESSAGE_VIEW_FACTORY_POS = V2_MESSAGE_ENCODING_TYPE_POS + 1;
    private static final int V2_MESSAGE_VIEW_TYPE_POS = V2_MESSAGE_VIEW_FACTORY_POS + 2;
    private static final int V2_MESSAGE_SENDER_POS = V2_MESSAGE_VIEW_TYPE_POS + 2;
    private static final int V2_MESSAGE_FLOW_POS = V2_MESSAGE_SENDER_POS + 4;
    private static final int V2_MESSAGE_SNO_POS = V2_MESSAGE_FLOW_POS + 4;
    private static final int V2_MESSAGE_CHANNEL_ID_POS = V2_MESSAGE_SNO_POS + 8;
    private static final int V2_MESSAGE_CHANNEL_NAME_LEN_POS = V2_MESSAGE_CHANNEL_ID_POS + 2;
    private static final int V2_MESSAGE_CHANNEL_NAME_POS = V2_MESSAGE_CHANNEL_NAME_LEN_POS + 2;

    // V3 Serialized Message Metadata Header fields
    private static final int V3_MESSAGE_ENCODING_TYPE_POS = VERSION_POS + 1;
    private static final int V3_MESSAGE_VIEW_FACTORY_POS = V3_MESSAGE_ENCODING_TYPE_POS + 1;
    private static final int V3_MESSAGE_VIEW_TYPE_POS = V3_MESSAGE_VIEW_FACTORY_POS + 2;
    private static final int V3_MESSAGE_SENDER_POS = V3_MESSAGE_VIEW_TYPE_POS + 2;
    private static final int V3_MESSAGE_FLOW_POS = V3_MESSAGE_SENDER_POS + 4;
    private static final int V3_MESSAGE_SNO_POS = V3_MESSAGE_FLOW_POS + 4;
    private static final int V3_MESSAGE_CHANNEL_ID_POS = V3_MESSAGE_SNO_POS + 8;
    /**
     * V3 adds an 8-byte request id after the channel id (24..31). Both length fields follow at 32
     * and 34. The name bytes start at 36, and the requestor id bytes follow the name.
     */
    private static final int V3_REQUEST_ID_POS = V3_MESSAGE_CHANNEL_ID_POS + 2;
    private static final int V3_MESSAGE_CHANNEL_NAME_LEN_POS = V3_REQUEST_ID_POS + 8;
    private static final int V3_REQUESTOR_ID_LEN_POS = V3_MESSAGE_CHANNEL_NAME_LEN_POS + 2;
    private static final int V3_MESSAGE_CHANNEL_NAME_POS = V3_REQUESTOR_ID_LEN_POS + 2;

    // Fixed wire lengths of the serialized message metadata header
    public static final int FIXED_WIRE_LENGTH_V1 = V1_MESSAGE_CHANNEL_NAME_POS;
    public static final int FIXED_WIRE_LENGTH_V2 = V2_MESSAGE_CHANNEL_NAME_POS;
    public static final int FIXED_WIRE_LENGTH_V3 = V3_MESSAGE_CHANNEL_NAME_POS;
    /**
     * The largest fixed header of the three versions. It also sizes the buffer of a new instance.
     */
    public static final int FIXED_WIRE_LENGTH = FIXED_WIRE_LENGTH_V3;

    // Versions
    public final static byte V1 = (byte) 1;
    public final static byte V2 = (byte) 2;
    public final static byte V3 = (byte) 3;
    /**
     * tryWrap and wrap report this value as the highest supported version when they reject one.
     */
    public final static byte VERSION = V3;

    /**
     * Gets the latest version.
     * 
     * @return 		the latest version
     */
    public static final short getLatestVersion() {
    	// The byte constant is widened to short, the type all version readers return.
    	return VERSION;
    }
    
    /**
     * Gets the version of the serialized metadata at the specified position within the given buffer.
     * 
     * @param buffer 	the buffer to retrieve the version from
     * @param offset 	the offset position to start reading the metadata
     * 
     * @return 			the version of the serialized metadata.
     */
    private final static short getVersion(IOBuffer buffer, int offset) {
        // The mask turns the signed byte into 0..255. A version byte of 0x80 or above then reads
        // as a large positive number and falls into the unknown-version branches instead of going
        // negative.
        return (short) (0xff & buffer.getByte(offset + VERSION_POS));
    }

    /**
     * Gets the version of the serialized metadata from the start of the given buffer.
     * 
     * @param buffer 	the buffer to retrieve the version from
     * 
     * @return 			the version of the serialized metadata.
     */
    private final static short getVersion(IOBuffer buffer) {
        return getVersion(buffer, 0);
    }

    /**
     * Gets the version of the serialized metadata at the specified position within the given buffer.
     * 
     * @param buffer 	the buffer to retrieve the version from
     * @param offset 	the offset position to start reading the metadata
     * 
     * @return 			the version of the serialized metadata.
     */
    private final static short getVersion(ByteBuffer buffer, int offset) {
        return (short) (0xff & buffer.get(offset + VERSION_POS));
    }

    /**
     * Gets the version of the serialized metadata from the start of the given buffer.
     * 
     * @param buffer 	the buffer to retrieve the version from
     * 
     * @return 			the version of the serialized metadata.
     */
    private final static short getVersion(ByteBuffer buffer) {
        return getVersion(buffer, 0);
    }

    /**
     * Gets the fixed serialized wire length.
     * 
     * @param version 	the version of the serialized metadata
     * 
     * @return 			the fixed binary length in bytes
     */
    private final static int getFixedSerializedLength(short version) {
        int len;
        // The sizes are 24, 26 and 36 bytes respectively.
        switch (version) {
        case V1:
            len = FIXED_WIRE_LENGTH_V1;
            break;
        case V2:
            len = FIXED_WIRE_LENGTH_V2;
            break;
        case V3:
            len = FIXED_WIRE_LENGTH_V3;
            break;
        default:
            // Only versions 1 to 3 have a layout; any other value is rejected.
            throw new IllegalArgumentException("invalid version '" + version + "'");
        }
        return len;
    }

    /**
     * Gets the total length of this message metadata when it is serialized.
     * 
     * @return 			the total length of this message metadata when it is serialized.
     */
    private final int getSerializedLength(short version) {
        switch (version) {
        case V1:
            // A negative stored length means a null field. Math.max counts it as zero bytes,
            // matching what the serializers write. Example: a V3 header with a 10-byte name and a
            // null requestor id gives 36 + 10 + 0 = 46.
            return FIXED_WIRE_LENGTH_V1 + Math.max(buffer.getShort(V1_MESSAGE_CHANNEL_NAME_LEN_POS), 0);
        case V2:
            return FIXED_WIRE_LENGTH_V2 + Math.max(buffer.getShort(V2_MESSAGE_CHANNEL_NAME_LEN_POS), 0);
        case V3:
            return FIXED_WIRE_LENGTH_V3 + Math.max(buffer.getShort(V3_MESSAGE_CHANNEL_NAME_LEN_POS), 0) +
                    Math.max(buffer.getShort(V3_REQUESTOR_ID_LEN_POS), 0);
        default:
            throw new IllegalArgumentException("invalid version '" + version + "'");
        }
    }

    /**
     * Gets the total length of this message metadata when it is serialized.
     * 
     * @param version 	the version of the serialized metadata.
     * @param buffer 	the buffer to retrieve the length from
     * @param offset 	the offset position to start reading the metadata
     * 
     * @return 			the total length of this message metadata when it is serialized.
     */
    public final static int getSerializedLength(short version, ByteBuffer buffer, int offset) {
        switch (version) {
        case V1:
            return FIXED_WIRE_LENGTH_V1 + Math.max(buffer.getShort(offset + V1_MESSAGE_CHANNEL_NAME_LEN_POS), 0);
        case V2:
            return FIXED_WIRE_LENGTH_V2 + Math.max(buffer.getShort(offset + V2_MESSAGE_CHANNEL_NAME_LEN_POS), 0);
        case V3:
            return FIXED_WIRE_LENGTH_V3 + Math.max(buffer.getShort(offset + V3_MESSAGE_CHANNEL_NAME_LEN_POS), 0) +
                    Math.max(buffer.getShort(offset + V3_REQUESTOR_ID_LEN_POS), 0);
        default:
            throw new IllegalArgumentException("invalid version '" + version + "'");
        }
    }

    /**
     * Gets the total length of this message metadata when it is serialized.
     * 
     * @param version 	the version of the serialized metadata.
     * @param buffer 	the buffer to retrieve the length from
     * 
     * @return 			the total length of this message metadata when it is serialized.
     */
    public final static int getSerializedLength(short version, ByteBuffer buffer) {
        return getSerializedLength(version, buffer, 0);
    }

    /**
     * Gets the total length of this message metadata when it is serialized.
     * 
     * @param version 	the version of the serialized metadata.
     * @param addr 		the raw memory address to start from.
     * @param offset 	the offset position to start from.
     * 
     * @return 			the total length of this message metadata when it is serialized.
     */
    public final static int getSerializedLength(short version, long addr, int offset) {
        switch (version) {
        case V1:
            return FIXED_WIRE_LENGTH_V1 + Math.max(IOBuffer.getShort(addr, (offset) + V1_MESSAGE_CHANNEL_NAME_LEN_POS),
                    0);
        case V2:
            return FIXED_WIRE_LENGTH_V2 + Math.max(IOBuffer.getShort(addr, (offset) + V2_MESSAGE_CHANNEL_NAME_LEN_POS),
                    0);
        case V3:
            return FIXED_WIRE_LENGTH_V3 + Math.max(IOBuffer.getShort(addr, (offset) + V3_MESSAGE_CHANNEL_NAME_LEN_POS),
                    0) + Math.max(IOBuffer.getShort(addr, (offset) + V3_REQUESTOR_ID_LEN_POS), 0);
        default:
            throw new IllegalArgumentException("invalid version '" + version + "'");
        }
    }

    /**
     * Gets the version from the raw binary format.
     * 
     * @param addr 		the raw memory address to start from.
     * @param offset 	the offset position to start within the memory address.
     * 
     * @return 			the version from the raw binary format.
     */
    public final static short getVersion(long addr, int offset) {
        return (short) (0xff & IOBuffer.getByte(addr, (offset) + VERSION_POS));
    }

    /**
     * Gets the version from the raw binary format.
     * 
     * @return 			the version from the raw binary format.
     */
    public final short getVersion() {
        return (short) (0xff & buffer.get(VERSION_POS));
    }

    /**
     * Gets the message encoding type from the raw binary format.
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the offset position to start reading the message encoding type
     *  
     * @return 			the message encoding type from the raw binary format.
     */
    public final static byte getMessageEncodingType(ByteBuffer buffer, int offset) {
        // The version is read at offset on every call, so one buffer can hold metadata of any
        // supported version.
        switch (getVersion(buffer, offset)) {
        case V1:
            return buffer.get(offset + V1_MESSAGE_ENCODING_TYPE_POS);
        case V2:
            return buffer.get(offset + V2_MESSAGE_ENCODING_TYPE_POS);
        case V3:
            return buffer.get(offset + V3_MESSAGE_ENCODING_TYPE_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message encoding type from the raw binary format.
     * 
     * @param buffer 	the buffer to read from
     *  
     * @return 			the message encoding type from the raw binary format.
     */
    public final static byte getMessageEncodingType(ByteBuffer buffer) {
        return getMessageEncodingType(buffer, 0);
    }

    /**
     * Gets the message encoding type from the serialized metadata at the specified location
     * 
     * @param version 	the metadata version
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message encoding type 
     */
    public final static byte getMessageEncodingType(short version, long addr, int offset) {
        // The version argument is trusted and not checked against memory. Only the error message
        // reads the stored version byte.
        switch (version) {
        case V1:
            return IOBuffer.getByte(addr, (offset) + V1_MESSAGE_ENCODING_TYPE_POS);
        case V2:
            return IOBuffer.getByte(addr, (offset) + V2_MESSAGE_ENCODING_TYPE_POS);
        case V3:
            return IOBuffer.getByte(addr, (offset) + V3_MESSAGE_ENCODING_TYPE_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }
    }

    /**
     * Gets the message encoding type from the serialized metadata at the specified location
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message encoding type 
     */
    public final static byte getMessageEncodingType(long addr, int offset) {
        return getMessageEncodingType(getVersion(addr, offset), addr, offset);
    }

    /**
     * Gets the message encoding type
     * 
     * @return 			the message encoding type 
     */
    public final byte getMessageEncodingType() {
        switch (getVersion()) {
        case V1:
            return buffer.get(V1_MESSAGE_ENCODING_TYPE_POS);
        case V2:
            return buffer.get(V2_MESSAGE_ENCODING_TYPE_POS);
        case V3:
            return buffer.get(V3_MESSAGE_ENCODING_TYPE_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion() + "'");
        }
    }

    /**
     * Gets the message view factory id.
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     *  
     * @return 			the message view factory id.
     */
    public final static short getMessageViewFactory(ByteBuffer buffer, int offset) {
        switch (getVersion(buffer, offset)) {
        case V1:
            return buffer.getShort(offset + V1_MESSAGE_VIEW_FACTORY_POS);
        case V2:
            return buffer.getShort(offset + V2_MESSAGE_VIEW_FACTORY_POS);
        case V3:
            return buffer.getShort(offset + V3_MESSAGE_VIEW_FACTORY_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message view factory id.
     * 
     * @param buffer 	the buffer to read from
     *  
     * @return 			the message view factory id.
     */
    public final static short getMessageViewFactory(ByteBuffer buffer) {
        return getMessageViewFactory(buffer, 0);
    }

    /**
     * Gets the message view factory id from the serialized metadata at the specified location
     * 
     * @param version 	the metadata version
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message view factory id
     */
    public final static short getMessageViewFactory(short version, long addr, int offset) {
        switch (version) {
        case V1:
            return IOBuffer.getShort(addr, (offset) + V1_MESSAGE_VIEW_FACTORY_POS);
        case V2:
            return IOBuffer.getShort(addr, (offset) + V2_MESSAGE_VIEW_FACTORY_POS);
        case V3:
            return IOBuffer.getShort(addr, (offset) + V3_MESSAGE_VIEW_FACTORY_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }
    }

    /**
     * Gets message view factory id from the serialized metadata at the specified location
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message view factory id
     */
    public final static short getMessageViewFactory(long addr, int offset) {
        return getMessageViewFactory(getVersion(addr, offset), addr, offset);
    }

    /**
     * Gets the message view factory id
     * 
     * @return 			the message view factory id
     */
    public final short getMessageViewFactory() {
        switch (getVersion()) {
        case V1:
            return buffer.getShort(V1_MESSAGE_VIEW_FACTORY_POS);
        case V2:
            return buffer.getShort(V2_MESSAGE_VIEW_FACTORY_POS);
        case V3:
            return buffer.getShort(V3_MESSAGE_VIEW_FACTORY_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion() + "'");
        }
    }

    /**
     * Gets the message view type
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     *  
     * @return 			the message view type
     */
    public final static short getMessageViewType(ByteBuffer buffer, int offset) {
        switch (getVersion(buffer, offset)) {
        case V1:
            // V1 carries no view type field, so 0 is returned.
            return 0;
        case V2:
            return buffer.getShort(offset + V2_MESSAGE_VIEW_TYPE_POS);
        case V3:
            return buffer.getShort(offset + V3_MESSAGE_VIEW_TYPE_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message view type
     * 
     * @param buffer 	the buffer to read from
     *  
     * @return 			the message view type
     */
    public final static short getMessageViewType(ByteBuffer buffer) {
        return getMessageViewType(buffer, 0);
    }

    /**
     * Gets the message view type from the serialized metadata at the specified location
     * 
     * @param version 	the metadata version
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message view type
     */
    public final static short getMessageViewType(short version, long addr, int offset) {
        switch (version) {
        case V1:
            // V1 carries no view type field, so 0 is returned.
            return 0;
        case V2:
            return IOBuffer.getShort(addr, (offset) + V2_MESSAGE_VIEW_TYPE_POS);
        case V3:
            return IOBuffer.getShort(addr, (offset) + V3_MESSAGE_VIEW_TYPE_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }
    }

    /**
     * Gets the message view type from the serialized metadata at the specified location
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message view type
     */
    public final static short getMessageViewType(long addr, int offset) {
        return getMessageViewType(getVersion(addr, offset), addr, offset);
    }

    /**
     * Gets the message view type
     * 
     * @return 			the message view type
     */
    public final short getMessageViewType() {
        switch (getVersion()) {
        case V1:
            // V1 carries no view type field, so 0 is returned.
            return 0;
        case V2:
            return buffer.getShort(V2_MESSAGE_VIEW_TYPE_POS);
        case V3:
            return buffer.getShort(V3_MESSAGE_VIEW_TYPE_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion() + "'");
        }
    }

    /**
     * Gets the message sender
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     *  
     * @return 			the message sender
     */
    public final static int getMessageSender(ByteBuffer buffer, int offset) {
        switch (getVersion(buffer, offset)) {
        case V1:
            return buffer.getInt(offset + V1_MESSAGE_SENDER_POS);
        case V2:
            return buffer.getInt(offset + V2_MESSAGE_SENDER_POS);
        case V3:
            return buffer.getInt(offset + V3_MESSAGE_SENDER_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message sender
     * 
     * @param buffer 	the buffer to read from
     *  
     * @return 			the message sender
     */
    public final static int getMessageSender(ByteBuffer buffer) {
        return getMessageSender(buffer, 0);
    }

    /**
     * Gets the message sender from the serialized metadata at the specified location
     * 
     * @param version 	the metadata version
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message sender
     */
    public final static int getMessageSender(short version, long addr, int offset) {
        switch (version) {
        case V1:
            return IOBuffer.getInt(addr, (offset) + V1_MESSAGE_SENDER_POS);
        case V2:
            return IOBuffer.getInt(addr, (offset) + V2_MESSAGE_SENDER_POS);
        case V3:
            return IOBuffer.getInt(addr, (offset) + V3_MESSAGE_SENDER_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }
    }

    /**
     * Gets the message sender from the serialized metadata at the specified location
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message sender
     */
    public final static int getMessageSender(long addr, int offset) {
        return getMessageSender(getVersion(addr, offset), addr, offset);
    }

    /**
     * Gets the message sender
     * 
     * @return 			the message sender
     */
    public final int getMessageSender() {
        switch (getVersion()) {
        case V1:
            return buffer.getInt(V1_MESSAGE_SENDER_POS);
        case V2:
            return buffer.getInt(V2_MESSAGE_SENDER_POS);
        case V3:
            return buffer.getInt(V3_MESSAGE_SENDER_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion() + "'");
        }
    }

    /**
     * Gets the message flow
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     *  
     * @return 			the message flow
     */
    public final static int getMessageFlow(ByteBuffer buffer, int offset) {
        switch (getVersion(buffer, offset)) {
        case V1:
            return buffer.getInt(offset + V1_MESSAGE_FLOW_POS);
        case V2:
            return buffer.getInt(offset + V2_MESSAGE_FLOW_POS);
        case V3:
            return buffer.getInt(offset + V3_MESSAGE_FLOW_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message flow
     * 
     * @param buffer 	the buffer to read from
     *  
     * @return 			the message flow
     */
    public final static int getMessageFlow(ByteBuffer buffer) {
        return getMessageFlow(buffer, 0);
    }

    /**
     * Gets the message flow from the serialized metadata at the specified location
     * 
     * @param version 	the metadata version
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message flow
     */
    public final static int getMessageFlow(short version, long addr, int offset) {
        switch (version) {
        case V1:
            return IOBuffer.getInt(addr, (offset) + V1_MESSAGE_FLOW_POS);
        case V2:
            return IOBuffer.getInt(addr, (offset) + V2_MESSAGE_FLOW_POS);
        case V3:
            return IOBuffer.getInt(addr, (offset) + V3_MESSAGE_FLOW_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }
    }

    /**
     * Gets the message flow from the serialized metadata at the specified location
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message flow
     */
    public final static int getMessageFlow(long addr, int offset) {
        return getMessageFlow(getVersion(addr, offset), addr, offset);
    }

    /**
     * Gets the message flow
     * 
     * @return 			the message flow
     */
    public final int getMessageFlow() {
        switch (getVersion()) {
        case V1:
            return buffer.getInt(V1_MESSAGE_FLOW_POS);
        case V2:
            return buffer.getInt(V2_MESSAGE_FLOW_POS);
        case V3:
            return buffer.getInt(V3_MESSAGE_FLOW_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion() + "'");
        }
    }

    /**
     * Gets the message sno
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     *  
     * @return 			the message sno
     */
    public final static long getMessageSno(ByteBuffer buffer, int offset) {
        switch (getVersion(buffer, offset)) {
        case V1:
            return buffer.getLong(offset + V1_MESSAGE_SNO_POS);
        case V2:
            return buffer.getLong(offset + V2_MESSAGE_SNO_POS);
        case V3:
            return buffer.getLong(offset + V3_MESSAGE_SNO_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message sno
     * 
     * @param buffer 	the buffer to read from
     *  
     * @return 			the message sno
     */
    public final static long getMessageSno(ByteBuffer buffer) {
        return getMessageSno(buffer, 0);
    }

    /**
     * Gets the message sno from the serialized metadata at the specified location
     * 
     * @param version 	the metadata version
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message sno
     */
    public final static long getMessageSno(short version, long addr, int offset) {
        switch (version) {
        case V1:
            return IOBuffer.getLong(addr, (offset) + V1_MESSAGE_SNO_POS);
        case V2:
            return IOBuffer.getLong(addr, (offset) + V2_MESSAGE_SNO_POS);
        case V3:
            return IOBuffer.getLong(addr, (offset) + V3_MESSAGE_SNO_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }
    }

    /**
     * Gets the message sno from the serialized metadata at the specified location
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message sno
     */
    public final static long getMessageSno(long addr, int offset) {
        return getMessageSno(getVersion(addr, offset), addr, offset);
    }

    /**
     * Gets the message sno
     * 
     * @return 			the message sno
     */
    public final long getMessageSno() {
        switch (getVersion()) {
        case V1:
            return buffer.getLong(V1_MESSAGE_SNO_POS);
        case V2:
            return buffer.getLong(V2_MESSAGE_SNO_POS);
        case V3:
            return buffer.getLong(V3_MESSAGE_SNO_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion() + "'");
        }
    }

    /**
     * Gets the message Channel id
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     *  
     * @return 			the message Channel id
     */
    public final static short getMessageChannelId(IOBuffer buffer, int offset) {
        switch (getVersion(buffer, offset)) {
        case V1:
            return buffer.getShort(offset + V1_MESSAGE_CHANNEL_ID_POS);
        case V2:
            return buffer.getShort(offset + V2_MESSAGE_CHANNEL_ID_POS);
        case V3:
            return buffer.getShort(offset + V3_MESSAGE_CHANNEL_ID_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message Channel id
     * 
     * @param buffer 	the buffer to read from
     *  
     * @return 			the message Channel id
     */
    public final static short getMessageChannelId(IOBuffer buffer) {
        return getMessageChannelId(buffer, 0);
    }

    /**
     * Gets the message Channel id
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     *  
     * @return 			the message Channel id
     */
    public final static short getMessageChannelId(ByteBuffer buffer, int offset) {
        switch (getVersion(buffer, offset)) {
        case V1:
            return buffer.getShort(offset + V1_MESSAGE_CHANNEL_ID_POS);
        case V2:
            return buffer.getShort(offset + V2_MESSAGE_CHANNEL_ID_POS);
        case V3:
            return buffer.getShort(offset + V3_MESSAGE_CHANNEL_ID_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message Channel id
     * 
     * @param buffer 	the buffer to read from
     *  
     * @return 			the message Channel id
     */
    public final static short getMessageChannelId(ByteBuffer buffer) {
        return getMessageChannelId(buffer, 0);
    }

    /**
     * Gets the message Channel id from the serialized metadata at the specified location
     * 
     * @param version 	the metadata version
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message Channel id
     */
    public final static short getMessageChannelId(short version, long addr, int offset) {
        switch (version) {
        case V1:
            return IOBuffer.getShort(addr, (offset) + V1_MESSAGE_CHANNEL_ID_POS);
        case V2:
            return IOBuffer.getShort(addr, (offset) + V2_MESSAGE_CHANNEL_ID_POS);
        case V3:
            return IOBuffer.getShort(addr, (offset) + V3_MESSAGE_CHANNEL_ID_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }
    }

    /**
     * Gets the message Channel id from the serialized metadata at the specified location
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message Channel id
     */
    public final static short getMessageChannelId(long addr, int offset) {
        return getMessageChannelId(getVersion(addr, offset), addr, offset);
    }

    /**
     * Gets the message Channel id
     * 
     * @return 			the message Channel id
     */
    public final short getMessageChannelId() {
        switch (getVersion()) {
        case V1:
            return buffer.getShort(V1_MESSAGE_CHANNEL_ID_POS);
        case V2:
            return buffer.getShort(V2_MESSAGE_CHANNEL_ID_POS);
        case V3:
            return buffer.getShort(V3_MESSAGE_CHANNEL_ID_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion() + "'");
        }
    }

    /**
     * Gets the message Request id
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     *  
     * @return 			the request id
     */
    public final static long getRequestId(IOBuffer buffer, int offset) {
        switch (getVersion(buffer, offset)) {
        case V1:
            // Only V3 stores a request id; V1 and V2 return 0.
            return 0L;
        case V2:
            return 0L;
        case V3:
            return buffer.getLong(offset + V3_REQUEST_ID_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message Request  id
     * 
     * @param buffer 	the buffer to read from
     *  
     * @return 			the request  id
     */
    public final static long getRequestId(IOBuffer buffer) {
        return getRequestId(buffer, 0);
    }

    /**
     * Gets the message Request  id
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     *  
     * @return 			the request  id
     */
    public final static long getRequestId(ByteBuffer buffer, int offset) {
        switch (getVersion(buffer, offset)) {
        case V1:
            return 0L;
        case V2:
            return 0L;
        case V3:
            return buffer.getLong(offset + V3_REQUEST_ID_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message Request  id
     * 
     * @param buffer 	the buffer to read from
     *  
     * @return 			the request  id
     */
    public final static long getRequestId(ByteBuffer buffer) {
        return getRequestId(buffer, 0);
    }

    /**
     * Gets the message Request id from the serialized metadata at the specified location
     * 
     * @param version 	the metadata version
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the request id
     */
    public final static long getRequestId(short version, long addr, int offset) {
        switch (version) {
        case V1:
            // Only V3 stores a request id; V1 and V2 return 0.
            return 0L;
        case V2:
            return 0L;
        case V3:
            return IOBuffer.getLong(addr, (offset) + V3_REQUEST_ID_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }
    }

    /**
     * Gets the message Request id from the serialized metadata at the specified location
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the request id
     */
    public final static long getRequestId(long addr, int offset) {
        return getRequestId(getVersion(addr, offset), addr, offset);
    }

    /**
     * Gets the message Request id
     * 
     * @return 			the request id
     */
    public final long getRequestId() {
        switch (getVersion()) {
        case V1:
            // Only V3 stores a request id; V1 and V2 return 0.
            return 0L;
        case V2:
            return 0L;
        case V3:
            return buffer.getLong(V3_REQUEST_ID_POS);
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion() + "'");
        }
    }

    /**
     * Gets the message Channel name
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     *  
     * @return 			the message Channel name
     */
    public final static String getMessageChannelName(ByteBuffer buffer, int offset) {
        int channelNameLenPos, channelNamePos;
        switch (getVersion(buffer, offset)) {
        case V1:
            channelNameLenPos = V1_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = V1_MESSAGE_CHANNEL_NAME_POS;
            break;
        case V2:
            channelNameLenPos = V2_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = V2_MESSAGE_CHANNEL_NAME_POS;
            break;
        case V3:
            channelNameLenPos = V3_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = V3_MESSAGE_CHANNEL_NAME_POS;
            break;
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
        // A negative length means a null name and returns null. A length of 0 decodes to an empty
        // string.
        short len = buffer.getShort(offset + channelNameLenPos);
        if (len >= 0) {
            byte[] name = new byte[len];
            UtlBuffer.copy(buffer, offset + channelNamePos, name, 0, len);
            try {
                // UTF-8 is a charset every Java platform must support, so the wrapped checked
                // exception does not occur for this name.
                return new String(name, "UTF-8");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Gets the message Channel name
     * 
     * @param buffer 	the buffer to read from
     *  
     * @return 			the message Channel name
     */
    public final static String getMessageChannelName(ByteBuffer buffer) {
        return getMessageChannelName(buffer, 0);
    }

    /**
     * Gets the message Channel name from the serialized metadata at the specified location
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the message Channel name
     */
    public final static String getMessageChannelName(long addr, int offset) {
        int channelNameLenPos, channelNamePos;
        switch (getVersion(addr, offset)) {
        case V1:
            channelNameLenPos = V1_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = V1_MESSAGE_CHANNEL_NAME_POS;
            break;
        case V2:
            channelNameLenPos = V2_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = V2_MESSAGE_CHANNEL_NAME_POS;
            break;
        case V3:
            channelNameLenPos = V3_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = V3_MESSAGE_CHANNEL_NAME_POS;
            break;
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }
        // A negative length means a null name and returns null. A length of 0 decodes to an empty
        // string.
        short len = IOBuffer.getShort(addr, (offset) + channelNameLenPos);
        if (len >= 0) {
            byte[] name = new byte[len];
            IOBuffer.getTo(addr, (offset) + channelNamePos, name, 0, len);
            try {
                return new String(name, "UTF-8");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return null;
    }

    /**
     * Gets the message Channel name from the serialized metadata at the specified location into the provided raw target
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     * @param target 	the target to write into
     */
    public final static void getMessageChannelNameToRaw(IOBuffer buffer, int offset, XString target) {
        int channelNameLenPos, channelNamePos;
        switch (getVersion(buffer, offset)) {
        case V1:
            channelNameLenPos = offset + V1_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = offset + V1_MESSAGE_CHANNEL_NAME_POS;
            break;
        case V2:
            channelNameLenPos = offset + V2_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = offset + V2_MESSAGE_CHANNEL_NAME_POS;
            break;
        case V3:
            channelNameLenPos = offset + V3_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = offset + V3_MESSAGE_CHANNEL_NAME_POS;
            break;
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }

        short len = buffer.getShort(channelNameLenPos);
        // A negative length marks a null name. The target is cleared and no name bytes are read.
        if (len < 0) {
            target.clear(false);
            return;
        }
        target.setValue(buffer, channelNamePos, len);
    }

    /**
     * Gets the message Channel name from the serialized metadata at the specified location into the provided raw target
     * 
     * @param buffer 	the buffer to read from
     * @param target 	the target to write into
     */
    public final static void getMessageChannelNameToRaw(IOBuffer buffer, XString target) {
        getMessageChannelNameToRaw(buffer, 0, target);
    }

    /**
     * Gets the message Channel name from the serialized metadata at the specified location into the provided raw target
     * 
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     * @param target 	the target to write into
     */
    public final static void getMessageChannelNameToRaw(ByteBuffer buffer, int offset, XString target) {
        int channelNameLenPos, channelNamePos;
        switch (getVersion(buffer, offset)) {
        case V1:
            channelNameLenPos = offset + V1_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = offset + V1_MESSAGE_CHANNEL_NAME_POS;
            break;
        case V2:
            channelNameLenPos = offset + V2_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = offset + V2_MESSAGE_CHANNEL_NAME_POS;
            break;
        case V3:
            channelNameLenPos = offset + V3_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = offset + V3_MESSAGE_CHANNEL_NAME_POS;
            break;
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }

        short len = buffer.getShort(channelNameLenPos);
        // The limit is saved before it is changed so the finally block can restore it exactly.
        int limit = buffer.limit();
        if (len < 0) {
            target.clear(false);
            return;
        }

        // The current position is saved so it can be restored afterwards, whether it lies before
        // or after the name.
        int position = buffer.position();
        try {
            buffer.position(channelNamePos);
            // Narrowing the limit makes setValue(buffer) consume exactly len bytes starting at the
            // name. The finally block undoes both the position and the limit changes even if
            // setValue throws.
            buffer.limit(channelNamePos + len);
            target.setValue(buffer);
        } finally {
            buffer.limit(limit);
            buffer.position(position);
        }
    }

    /**
     * Gets the message Channel name from the serialized metadata at the specified location into the provided raw target
     * 
     * @param buffer 	the buffer to read from
     * @param target 	the target to write into
     */
    public final static void getMessageChannelNameToRaw(ByteBuffer buffer, XString target) {
        getMessageChannelNameToRaw(buffer, 0, target);
    }

    /**
     * Gets the message Channel name from the serialized metadata at the specified location into the provided raw target
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * @param target 	the target to write into
     */
    public final static void getMessageChannelNameToRaw(long addr, int offset, XString target) {
        int channelNameLenPos, channelNamePos;
        switch (getVersion(addr, offset)) {
        case V1:
            channelNameLenPos = offset + V1_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = offset + V1_MESSAGE_CHANNEL_NAME_POS;
            break;
        case V2:
            channelNameLenPos = offset + V2_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = offset + V2_MESSAGE_CHANNEL_NAME_POS;
            break;
        case V3:
            channelNameLenPos = offset + V3_MESSAGE_CHANNEL_NAME_LEN_POS;
            channelNamePos = offset + V3_MESSAGE_CHANNEL_NAME_POS;
            break;
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }

        short len = IOBuffer.getShort(addr, channelNameLenPos);
        // A negative length marks a null name. The target is cleared and no memory is read.
        if (len < 0) {
            target.clear(false);
            return;
        }
        // channelNamePos already includes offset, so only addr is added here.
        target.setValueFromMemory(addr + channelNamePos, len);
    }

    /**
     * Gets the channel name position from the serialized metadata at the specified location
     * 
     * @param version 		the metadata version
     * @param addr 			the raw memory address to read from
     * @param offset 		the position within the raw memory address
     * 
     * @return 				the channel name position relative to the start of the metadata
     */
    public final static int getMessageChannelNamePos(short version, long addr, int offset) {
        // The result is relative to the start of the metadata. addr and offset are read only for
        // the error message.
        switch (version) {
        case V1:
            return V1_MESSAGE_CHANNEL_NAME_POS;
        case V2:
            return V2_MESSAGE_CHANNEL_NAME_POS;
        case V3:
            return V3_MESSAGE_CHANNEL_NAME_POS;
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }
    }

    /**
     * Gets the channel name position from the serialized metadata at the specified location
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the channel name position relative to the start of the metadata
     */
    public final static int getMessageChannelNamePos(long addr, int offset) {
        return getMessageChannelNamePos(getVersion(addr, offset), addr, offset);
    }

    /**
     * Gets the channel name length from the serialized metadata at the specified location
     * 
     * @param version 	the metadata version
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the channel name length from the serialized metadata
     */
    public final static int getMessageChannelNameLength(short version, long addr, int offset) {
        int channelNameLenPos;
        switch (version) {
        case V1:
            channelNameLenPos = V1_MESSAGE_CHANNEL_NAME_LEN_POS;
            break;
        case V2:
            channelNameLenPos = V2_MESSAGE_CHANNEL_NAME_LEN_POS;
            break;
        case V3:
            channelNameLenPos = V3_MESSAGE_CHANNEL_NAME_LEN_POS;
            break;
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }

        // The raw stored value is returned, so a null name yields -1. It is not clamped as
        // getSerializedLength clamps it.
        return IOBuffer.getShort(addr, offset + channelNameLenPos);
    }

    /**
     * Gets the channel name length from the serialized metadata at the specified location
     * 
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * 
     * @return 			the channel name length from the serialized metadata
     */
    public final static int getMessageChannelNameLength(long addr, int offset) {
        return getMessageChannelNameLength(getVersion(addr, offset), addr, offset);
    }

    /**
     * Gets the message Channel name as a raw value.
     *
     * @return 			the message Channel name as a raw value
     */
    public final XString getMessageChannelNameAsRaw() {
        // The name is cached in channelName. Once it has a value the buffer is not read again
        // until init() or a serialize call resets it. A null name (negative length) leaves the
        // cache empty, so every call rereads the buffer and returns null.
        if (!channelName.hasValue()) {
            int channelNameLenPos, channelNamePos;
            switch (getVersion()) {
            case V1:
                channelNameLenPos = V1_MESSAGE_CHANNEL_NAME_LEN_POS;
                channelNamePos = V1_MESSAGE_CHANNEL_NAME_POS;
                break;
            case V2:
                channelNameLenPos = V2_MESSAGE_CHANNEL_NAME_LEN_POS;
                channelNamePos = V2_MESSAGE_CHANNEL_NAME_POS;
                break;
            case V3:
                channelNameLenPos = V3_MESSAGE_CHANNEL_NAME_LEN_POS;
                channelNamePos = V3_MESSAGE_CHANNEL_NAME_POS;
                break;
            default:
                throw new IllegalArgumentException("unknown metadata version '" + getVersion() + "'");
            }

            // The name is read from this.buffer, whose metadata always starts at position 0.
            short len = buffer.getShort(channelNameLenPos);
            if (len >= 0) {
                channelName.setValue(buffer, channelNamePos, len);
            }
        }
        return channelName.hasValue() ? channelName : null;
    }

    /**
     * Gets the message Channel name
     *
     * @return 			the message Channel name
     */
    public final String getMessageChannelName() {
        // The populated cache is returned, so a second call does not decode the buffer again.
        getMessageChannelNameAsRaw(); // ensure channelName populated from buffer
        return channelName.getValue();
    }

    /**
     * Gets the message requestor id
     *
     * @param buffer 	the buffer to read from
     * @param offset 	the offset within the buffer
     *
     * @return 			the message requestor id
     */
    public final static String getRequestorId(ByteBuffer buffer, int offset) {
        switch (getVersion(buffer, offset)) {
        case V1:
            // V1 and V2 carry no requestor id.
            return null;
        case V2:
            return null;
        case V3:
            // In V3 the requestor id bytes start right after the channel name bytes, so their
            // position depends on the stored name length. A negative (null) name length counts as
            // zero. Example: a 7-byte name puts the requestor id at 36 + 7 = 43.
            int channelNameEndPos = V3_MESSAGE_CHANNEL_NAME_POS + Math.max(0, buffer.getShort(offset + V3_MESSAGE_CHANNEL_NAME_LEN_POS));
            int requestorIdLenPos = V3_REQUESTOR_ID_LEN_POS;
            int requestorIdPos = channelNameEndPos;
            short len = buffer.getShort(offset + requestorIdLenPos);
            // A negative length means null. A length of 0 decodes to an empty string.
            if (len >= 0) {
                byte[] name = new byte[len];
                UtlBuffer.copy(buffer, offset + requestorIdPos, name, 0, len);
                try {
                    return new String(name, "UTF-8");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return null;
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message requestor id
     *
     * @param buffer
     *            the buffer to read from
     *
     * @return the message requestor id
     */
    public final static String getRequestorId(ByteBuffer buffer) {
        return getRequestorId(buffer, 0);
    }

    /**
     * Gets the message requestor id from the serialized metadata at the specified location
     *
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     *
     * @return 			the message requestor id
     */
    public final static String getRequestorId(long addr, int offset) {
		switch (getVersion(addr, offset)) {
		case V1:
			return null;
		case V2:
			return null;
		case V3:
			int channelNameEndPos = V3_MESSAGE_CHANNEL_NAME_POS + Math.max(0, IOBuffer.getShort(addr, (offset) + V3_MESSAGE_CHANNEL_NAME_LEN_POS));
			int requestorIdLenPos = V3_REQUESTOR_ID_LEN_POS;
			int requestorIdPos = channelNameEndPos;
			short len = IOBuffer.getShort(addr, (offset) + requestorIdLenPos);
			// A negative length means null. A length of 0 decodes to an empty string.
			if (len >= 0) {
				byte[] name = new byte[len];
		        IOBuffer.getTo(addr, (offset) + requestorIdPos, name, 0, len);
	            try {
	                return new String(name, "UTF-8");
	            } catch (Exception e) {
	                throw new RuntimeException(e);
	            }
			}
	        return null;
		default:
			throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
		}
	}

    /**
     * Gets the message requestor id from the serialized metadata at the specified location into the provided raw target
     *
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     * @param target 	the target to write into
     */
    public final static void getRequestorIdToRaw(IOBuffer buffer, int offset, XString target) {
        switch (getVersion(buffer, offset)) {
        case V1:
            // V1 and V2 carry no requestor id, so the target is cleared.
            target.clear(false);
            return;
        case V2:
            target.clear(false);
            return;
        case V3:
            int channelNameEndPos = V3_MESSAGE_CHANNEL_NAME_POS + Math.max(0, buffer.getShort(offset + V3_MESSAGE_CHANNEL_NAME_LEN_POS));
            int requestorIdLenPos = V3_REQUESTOR_ID_LEN_POS;
            int requestorIdPos = channelNameEndPos;

            short len = buffer.getShort(offset + requestorIdLenPos);
            if (len < 0) {
                target.clear(false);
                return;
            }
            // requestorIdPos is relative, so offset is added for the absolute buffer index.
            target.setValue(buffer, offset + requestorIdPos, len);
            return;
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message requestor id from the serialized metadata at the specified location into the provided raw target
     *
     * @param buffer 	the buffer to read from
     * @param target 	the target to write into
     */
    public final static void getRequestorIdToRaw(IOBuffer buffer, XString target) {
        getRequestorIdToRaw(buffer, 0, target);
    }

    /**
     * Gets the message requestor id from the serialized metadata at the specified location into the provided raw target
     *
     * @param buffer 	the buffer to read from
     * @param offset 	the position within the buffer
     * @param target 	the target to write into
     */
    public final static void getRequestorIdToRaw(ByteBuffer buffer, int offset, XString target) {
        switch (getVersion(buffer, offset)) {
        case V1:
            target.clear(false);
            return;
        case V2:
            target.clear(false);
            return;
        case V3:
            int channelNameEndPos = V3_MESSAGE_CHANNEL_NAME_POS + Math.max(0, buffer.getShort(offset + V3_MESSAGE_CHANNEL_NAME_LEN_POS));
            int requestorIdLenPos = V3_REQUESTOR_ID_LEN_POS;
            // Unlike the sibling readers, this position already includes offset, because it is
            // used directly as a ByteBuffer position and limit below.
            int requestorIdPos = offset + channelNameEndPos;

            short len = buffer.getShort(offset + requestorIdLenPos);
            int limit = buffer.limit();
            if (len < 0) {
                target.clear(false);
                return;
            }

            // Same save and restore as for the channel name. The position is set before the limit,
            // and the caller's position and limit are restored in the finally block.
            int position = buffer.position();
            try {
                buffer.position(requestorIdPos);
                buffer.limit(requestorIdPos + len);
                target.setValue(buffer);
            } finally {
                buffer.limit(limit);
                buffer.position(position);
            }
            return;
        default:
            throw new IllegalArgumentException("unknown metadata version '" + getVersion(buffer, offset) + "'");
        }
    }

    /**
     * Gets the message requestor id from the serialized metadata at the specified location into the provided raw target
     *
     * @param buffer 	the buffer to read from
     * @param target 	the target to write into
     */
    public final static void getRequestorIdToRaw(ByteBuffer buffer, XString target) {
        getRequestorIdToRaw(buffer, 0, target);
    }

    /**
     * Gets the message requestor id from the serialized metadata at the specified location into the provided raw target
     *
     * @param version 	the metadata version
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * @param target 	the target to write into
     *
     * @return 			the supplied target
     */
    public final static XString getRequestorIdToRaw(short version, long addr, int offset, XString target) {
        switch(version) {
            case V1:
                // V1 and V2 carry no requestor id. The target is cleared and still returned.
                target.clear(false);
                return target;
            case V2:
                target.clear(false);
                return target;
            case V3:
                int channelNameEndPos = V3_MESSAGE_CHANNEL_NAME_POS + Math.max(0, IOBuffer.getShort(addr, (offset) + V3_MESSAGE_CHANNEL_NAME_LEN_POS));
                int requestorIdLenPos = V3_REQUESTOR_ID_LEN_POS;
                int requestorIdPos = channelNameEndPos;

                short len = IOBuffer.getShort(addr, (offset) + requestorIdLenPos);
                if (len < 0) {
                    target.clear(false);
                    return target;
                }
                // requestorIdPos is relative to the metadata start, so both addr and offset are
                // added.
                target.setValueFromMemory(addr + offset + requestorIdPos, len);
                return target;
            default:
                throw new IllegalArgumentException("unknown metadata version '" + getVersion(addr, offset) + "'");
        }
    }

    /**
     * Gets the message requestor id from the serialized metadata at the specified location into the provided raw target
     *
     * @param addr 		the raw memory address to read from
     * @param offset 	the position within the raw memory address
     * @param target 	the target to write into
     *
     * @return 			the supplied target
     */
    public final static XString getRequestorIdToRaw(long addr, int offset, XString target) {
        return getRequestorIdToRaw(getVersion(addr, offset), addr, offset, target);
    }

    /**
     * Gets the message requestor id as a raw value.
     *
     * @return 			the message requestor id as a raw value
     */
    public final XString getRequestorIdAsRaw() {
        // Cached like the channel name: a value once read is reused until init() or a serialize
        // call resets it. V1 and V2 carry no requestor id and return null without caching
        // anything.
        if (!requestorId.hasValue()) {
            switch (getVersion()) {
            case V1:
                return null;
            case V2:
                return null;
            case V3:
                // The requestor id position follows the channel name bytes in this.buffer, with a
                // negative name length counted as zero.
                int channelNameEndPos = V3_MESSAGE_CHANNEL_NAME_POS + Math.max(0, buffer.getShort(V3_MESSAGE_CHANNEL_NAME_LEN_POS));
                int requestorIdLenPos = V3_REQUESTOR_ID_LEN_POS;
                int requestorIdPos = channelNameEndPos;

                short len = buffer.getShort(requestorIdLenPos);
                if (len >= 0) {
                    requestorId.setValue(buffer, requestorIdPos, len);
                }
                break;
            default:
                throw new IllegalArgumentException("unknown metadata version '" + getVersion() + "'");
            }
        }
        return requestorId.hasValue() ? requestorId : null;
    }

    /**
     * Gets the message requestorId
     *
     * @return 			the requestor id
     */
    public final String getRequestorId() {
        // The populated cache is returned. For V1 and V2 nothing is cached by the call above.
        getRequestorIdAsRaw(); // ensure requestorId populated from buffer
        return requestorId.getValue();
    }

    private final XString channelName = XString.create();
    private final XString requestorId = XString.create();
    private final IOElasticBuffer buffer;

    MessageMetadata() {
        // The initial size is FIXED_WIRE_LENGTH, the largest fixed header (36 bytes).
        this.buffer = IOElasticBuffer.create(MessageMetadata.FIXED_WIRE_LENGTH);
        // A new instance starts with one owner, the same count init() restores.
        this.ownershipCount = new AtomicInteger(1);
        // The tracker exists only when tracking is enabled for this class. Every later use checks
        // refTracker for null.
        if (UtlReferenceTracker.enabled(getClass())) {
            this.refTracker = new UtlReferenceTracker(this);
            this.refTracker.onInit(1);
        } else {
            this.refTracker = null;
        }
    }

    /**
    * Gets the underlying buffer.
    *
    * @return the underlying buffer.
    */
    public final IOElasticBuffer getBuffer() {
        return buffer;
    }

    //
    // Convenience methods to wrap a set of the supplied raw values up as a serialized metadata buffer and returns the
    // number of bytes written on serializing the metadata
    //

    /**
     * Writes the supplied values as V1 serialized metadata into the supplied buffer and returns the length of the serialized metadata.
     * 
     * @param encodingType 			the message encoding type
     * @param vfid 					the message view factory id
     * @param sender 				the message sender
     * @param flow 					the message flow
     * @param sno 					the message sno
     * @param channelId 			the message Channel id
     * @param channelName 			the message Channel name
     * @param buffer 				the buffer to write into
     * 
     * @return 						the length of the serialized metadata
     */
    public static final int serializeV1(byte encodingType, short vfid, int sender, int flow, long sno, short channelId, XString channelName, IOElasticBuffer buffer) {

        // The length is reset first. Every field below is written at an absolute position counted
        // from 0.
        buffer.setLength(0);
        buffer.put(VERSION_POS, V1);
        buffer.put(V1_MESSAGE_ENCODING_TYPE_POS, encodingType);
        buffer.putShort(V1_MESSAGE_VIEW_FACTORY_POS, vfid);
        buffer.putInt(V1_MESSAGE_SENDER_POS, sender);
        buffer.putInt(V1_MESSAGE_FLOW_POS, flow);
        buffer.putLong(V1_MESSAGE_SNO_POS, sno);
        buffer.putShort(V1_MESSAGE_CHANNEL_ID_POS, channelId);

        try {
            // A null reference and an XString reporting isNull are both written as length -1.
            // Readers take any negative length as "no name" and skip zero bytes for it.
            int serializedChannelNameLen = (channelName != null && !channelName.isNull()) ? channelName.serializedLength() : -1;
            // The cast keeps the low 16 bits. A serialized length above 32767 does not fit: 40000
            // becomes -25536, which every reader treats as null.
            buffer.putShort(V1_MESSAGE_CHANNEL_NAME_LEN_POS, (short) serializedChannelNameLen);
            if (channelName != null && !channelName.isNull()) {
                channelName.getTo(buffer, V1_MESSAGE_CHANNEL_NAME_POS);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // A null name adds no bytes, matching the clamp in getSerializedLength. Example: a 5-byte
        // name gives 24 + 5 = 29.
        int serializedMetadataLen = V1_MESSAGE_CHANNEL_NAME_POS + (channelName != null && !channelName.isNull() ? channelName.serializedLength() : 0);
        return serializedMetadataLen;
    }

    /**
     * Sets the supplied values on this MessageMetadata instance.
     * 
     * @param encodingType 			the message encoding type
     * @param vfid 					the message view factory id
     * @param sender 				the message sender
     * @param flow 					the message flow
     * @param sno 					the message sno
     * @param channelId 			the message Channel id
     * @param channelName 			the message Channel name
     */
    public final void serializeV1(byte encodingType, short vfid, int sender, int flow, long sno, short channelId, XString channelName) {
        // The cached name is refreshed from the argument so that getMessageChannelName does not
        // reread the buffer. A null name clears it, and V1 has no requestor id.
        serializeV1(encodingType, vfid, sender, flow, sno, channelId, channelName, this.buffer);

        // update cached name value if necessary
        if(channelName != null && !channelName.isNull()) {
            channelName.getTo(this.channelName);
        } else {
            this.channelName.clear(false);
        }
        this.requestorId.clear(false);
    }

    /**
     * Writes the supplied values as V2 serialized metadata into the supplied byte buffer and returns the length of the serialized metadata.
     * 
     * @param encodingType 			the message encoding type
     * @param vfid 					the message view factory id
     * @param vid 					the message view id
     * @param sender 				the message sender
     * @param flow 					the message flow
     * @param sno 					the message sno
     * @param channelId 			the message Channel id
     * @param channelName 			the message Channel name
     * @param buffer 				the bytebuffer to write into
     * @param offset 				the offset to write at
     * 
     * @return 						the serialized metadata length
     */
    public static final int serializeV2(byte encodingType, short vfid, short vid, int sender, int flow, long sno, short channelId, XString channelName, ByteBuffer buffer, int offset) {

        // These are absolute puts. The ByteBuffer position does not move, and each field uses the
        // buffer's own byte order, which readers must share. The buffer must hold at least 26
        // bytes plus the name from offset on.
        buffer.put(offset + VERSION_POS, V2);
        buffer.put(offset + V2_MESSAGE_ENCODING_TYPE_POS, encodingType);
        buffer.putShort(offset + V2_MESSAGE_VIEW_FACTORY_POS, vfid);
        buffer.putShort(offset + V2_MESSAGE_VIEW_TYPE_POS, vid);
        buffer.putInt(offset + V2_MESSAGE_SENDER_POS, sender);
        buffer.putInt(offset + V2_MESSAGE_FLOW_POS, flow);
        buffer.putLong(offset + V2_MESSAGE_SNO_POS, sno);
        buffer.putShort(offset + V2_MESSAGE_CHANNEL_ID_POS, channelId);

        try {
            int serializedChannelNameLen = (channelName != null && !channelName.isNull()) ? channelName.serializedLength() : -1;
            buffer.putShort(offset + V2_MESSAGE_CHANNEL_NAME_LEN_POS, (short) serializedChannelNameLen);
            if (channelName != null && !channelName.isNull()) {
                channelName.getTo(buffer, offset + V2_MESSAGE_CHANNEL_NAME_POS);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Example: a 5-byte name gives 26 + 5 = 31.
        int serializedMetadataLen = V2_MESSAGE_CHANNEL_NAME_POS + (channelName != null && !channelName.isNull() ? channelName.serializedLength() : 0);
        return serializedMetadataLen;
    }

    /**
     * Writes the supplied values as V2 serialized metadata into the supplied buffer and returns the length of the serialized metadata.
     * 
     * @param encodingType 			the message encoding type
     * @param vfid 					the message view factory id
     * @param vid 					the message view id
     * @param sender 				the message sender
     * @param flow 					the message flow
     * @param sno 					the message sno
     * @param channelId 			the message Channel id
     * @param channelName 			the message Channel name
     * @param buffer 				the buffer to write into
     * 
     * @return 						the length of the serialized metadata
     */
    public static final int serializeV2(byte encodingType, short vfid, short vid, int sender, int flow, long sno, short channelId, XString channelName, IOElasticBuffer buffer) {

        // The length is reset first. Every field below is written at an absolute position counted
        // from 0.
        buffer.setLength(0);
        buffer.put(VERSION_POS, V2);
        buffer.put(V2_MESSAGE_ENCODING_TYPE_POS, encodingType);
        buffer.putShort(V2_MESSAGE_VIEW_FACTORY_POS, vfid);
        buffer.putShort(V2_MESSAGE_VIEW_TYPE_POS, vid);
        buffer.putInt(V2_MESSAGE_SENDER_POS, sender);
        buffer.putInt(V2_MESSAGE_FLOW_POS, flow);
        buffer.putLong(V2_MESSAGE_SNO_POS, sno);
        buffer.putShort(V2_MESSAGE_CHANNEL_ID_POS, channelId);

        try {
            int serializedChannelNameLen = (channelName != null && !channelName.isNull()) ? channelName.serializedLength() : -1;
            buffer.putShort(V2_MESSAGE_CHANNEL_NAME_LEN_POS, (short) serializedChannelNameLen);
            if (channelName != null && !channelName.isNull()) {
                channelName.getTo(buffer, V2_MESSAGE_CHANNEL_NAME_POS);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Example: a 5-byte name gives 26 + 5 = 31.
        int serializedMetadataLen = V2_MESSAGE_CHANNEL_NAME_POS + (channelName != null && !channelName.isNull() ? channelName.serializedLength() : 0);
        return serializedMetadataLen;
    }

    /**
     * Sets the supplied values on this MessageMetadata instance.
     * 
     * @param encodingType 			the message encoding type
     * @param vfid 					the message view factory id
     * @param vid 					the message view id
     * @param sender 				the message sender
     * @param flow 					the message flow
     * @param sno 					the message sno
     * @param channelId 			the message Channel id
     * @param channelName 			the message Channel name
     */
    public final void serializeV2(byte encodingType, short vfid, short vid, int sender, int flow, long sno, short channelId, XString channelName) {
        serializeV2(encodingType, vfid, vid, sender, flow, sno, channelId, channelName, this.buffer);

        // update cached name value if necessary
        if(channelName != null && !channelName.isNull()) {
        	channelName.getTo(this.channelName);
        } else {
            this.channelName.clear(false);
        }
        this.requestorId.clear(false);
    }

    /**
     * Writes the supplied values as V3 serialized metadata into the supplied byte buffer and returns the length of the serialized metadata.
     * 
     * @param encodingType the message encoding type
     * @param vfid the message view factory id
     * @param vid the message view id
     * @param sender the message sender
     * @param flow the message flow
     * @param sno the message sno
     * @param channelId the message Channel id
     * @param channelName the message Channel name
     * @param requestId the message request id
     * @param requestorId the message requestor id
     * @param buffer the bytebuffer to write into
     * @param offset the offset to write at
     * 
     * @return the serialized metadata length
     */
    public static final int serializeV3(byte encodingType, short vfid, short vid, int sender, int flow, long sno, short channelId, XString channelName, long requestId, XString requestorId, ByteBuffer buffer, int offset) {

        // The absolute puts leave the position unchanged. At least 36 bytes plus the name and
        // requestor id must fit from offset on.
        buffer.put(offset + VERSION_POS, V3);
        buffer.put(offset + V3_MESSAGE_ENCODING_TYPE_POS, encodingType);
        buffer.putShort(offset + V3_MESSAGE_VIEW_FACTORY_POS, vfid);
        buffer.putShort(offset + V3_MESSAGE_VIEW_TYPE_POS, vid);
        buffer.putInt(offset + V3_MESSAGE_SENDER_POS, sender);
        buffer.putInt(offset + V3_MESSAGE_FLOW_POS, flow);
        buffer.putLong(offset + V3_MESSAGE_SNO_POS, sno);
        buffer.putShort(offset + V3_MESSAGE_CHANNEL_ID_POS, channelId);
        // The request id sits at a fixed position, so it is written before the two variable-length
        // parts.
        buffer.putLong(offset + V3_REQUEST_ID_POS, requestId);

        try {
            int serializedChannelNameLen = (channelName != null && !channelName.isNull()) ? channelName.serializedLength() : -1;
            buffer.putShort(offset + V3_MESSAGE_CHANNEL_NAME_LEN_POS, (short) serializedChannelNameLen);
            if (channelName != null && !channelName.isNull()) {
                channelName.getTo(buffer, offset + V3_MESSAGE_CHANNEL_NAME_POS);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            int serializedRequestorIdLen = (requestorId != null && !requestorId.isNull()) ? requestorId.serializedLength() : -1;
            buffer.putShort(offset + V3_REQUESTOR_ID_LEN_POS, (short) serializedRequestorIdLen);
            if (requestorId != null && !requestorId.isNull()) {
                // The requestor id goes right after the channel name bytes, at the same position
                // the readers compute from the stored name length. Example: a 5-byte name puts it
                // at 36 + 5 = 41.
                int requestorIdPos = V3_MESSAGE_CHANNEL_NAME_POS + (channelName != null && !channelName.isNull() ? channelName.serializedLength() : 0);
                requestorId.getTo(buffer, offset + requestorIdPos);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // The fixed V3 header plus both variable parts, with a null part counting as zero.
        // Example: a 5-byte name and a 3-byte requestor id give 36 + 5 + 3 = 44.
        int serializedMetadataLen = V3_MESSAGE_CHANNEL_NAME_POS + (channelName != null && !channelName.isNull() ? channelName.serializedLength() : 0) + (requestorId != null && !requestorId.isNull() ? requestorId.serializedLength() : 0);
        return serializedMetadataLen;
    }

    /**
     * Writes the supplied values as V3 serialized metadata into the supplied buffer and returns the length of the serialized metadata.
     * 
     * @param encodingType 			the message encoding type
     * @param vfid 					the message view factory id
     * @param vid 					the message view id
     * @param sender 				the message sender
     * @param flow 					the message flow
     * @param sno 					the message sno
     * @param channelId 			the message Channel id
     * @param channelName 			the message Channel name
     * @param requestId 			the message request id
     * @param requestorId 			the message requestor id
     * @param buffer 				the buffer to write into
     * 
     * @return 						the length of the serialized metadata
     */
    public static final int serializeV3(byte encodingType, short vfid, short vid, int sender, int flow, long sno, short channelId, XString channelName, long requestId, XString requestorId, IOElasticBuffer buffer) {

        // The length is reset first. Every field below is written at an absolute position counted
        // from 0.
        buffer.setLength(0);
        buffer.put(VERSION_POS, V3);
        buffer.put(V3_MESSAGE_ENCODING_TYPE_POS, encodingType);
        buffer.putShort(V3_MESSAGE_VIEW_FACTORY_POS, vfid);
        buffer.putShort(V3_MESSAGE_VIEW_TYPE_POS, vid);
        buffer.putInt(V3_MESSAGE_SENDER_POS, sender);
        buffer.putInt(V3_MESSAGE_FLOW_POS, flow);
        buffer.putLong(V3_MESSAGE_SNO_POS, sno);
        buffer.putShort(V3_MESSAGE_CHANNEL_ID_POS, channelId);
        buffer.putLong(V3_REQUEST_ID_POS, requestId);

        try {
            int serializedChannelNameLen = (channelName != null && !channelName.isNull()) ? channelName.serializedLength() : -1;
            buffer.putShort(V3_MESSAGE_CHANNEL_NAME_LEN_POS, (short) serializedChannelNameLen);
            if (channelName != null && !channelName.isNull()) {
                channelName.getTo(buffer, V3_MESSAGE_CHANNEL_NAME_POS);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        try {
            int serializedRequestorIdLen = (requestorId != null && !requestorId.isNull()) ? requestorId.serializedLength() : -1;
            buffer.putShort(V3_REQUESTOR_ID_LEN_POS, (short) serializedRequestorIdLen);
            if (requestorId != null && !requestorId.isNull()) {
                // This matches the position readers derive from the stored channel name length.
                int requestorIdPos = V3_MESSAGE_CHANNEL_NAME_POS + (channelName != null && !channelName.isNull() ? channelName.serializedLength() : 0);
                requestorId.getTo(buffer, requestorIdPos);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        // Example: a 5-byte name and a null requestor id give 36 + 5 + 0 = 41.
        int serializedMetadataLen = V3_MESSAGE_CHANNEL_NAME_POS + (channelName != null && !channelName.isNull() ? channelName.serializedLength() : 0) + (requestorId != null && !requestorId.isNull() ? requestorId.serializedLength() : 0);
        return serializedMetadataLen;
    }

    /**
     * Sets the supplied values on this MessageMetadata instance.
     * 
     * @param encodingType 			the message encoding type
     * @param vfid 					the message view factory id
     * @param vid 					the message view id
     * @param sender 				the message sender
     * @param flow 					the message flow
     * @param sno 					the message sno
     * @param channelId 			the message Channel id
     * @param channelName 			the message Channel name
     * @param requestId 			the message request id
     * @param requestorId 			the message requestor id
     */
    public final void serializeV3(byte encodingType, short vfid, short vid, int sender, int flow, long sno, short channelId, XString channelName, long requestId, XString requestorId) {
        // Both caches are refreshed from the arguments; a null argument clears its cache.
        serializeV3(encodingType, vfid, vid, sender, flow, sno, channelId, channelName, requestId, requestorId, this.buffer);

        // update cached name value if necessary
        if(channelName != null && !channelName.isNull()) {
            channelName.getTo(this.channelName);
        } else {
            this.channelName.clear(false);
        }
        if(requestorId != null && !requestorId.isNull()) {
        	requestorId.getTo(this.requestorId);
        } else {
            this.requestorId.clear(false);
        }
    }

    //
    // Convenience methods for wrapping a pre-existing serialized metadata buffer
    //

    /**
     * Ensures that the supplied buffer contains a valid serialized metadata blob
     * and throws an exception if it doesn't.
     * 
     * @param serializedMetadata		the serialized metadata buffer
     * @param serializedMetadataLength	the serialized metadata length
     * 
     * @throws SmaException thrown if there is a problem parsing the serialized metadata
     */
    public final static void tryWrap(long serializedMetadata, int serializedMetadataLength) throws SmaException {
        // The metadata is read from raw memory at addr with offset 0. The version byte alone is
        // not enough.
        if (serializedMetadataLength > 1) {
            short version = getVersion(serializedMetadata, 0);
            // Versions 0 and above 3, including masked values 128 to 255, are rejected before any
            // layout is used.
            if (version < V1 || version > V3) {
                throw new SmaException("Invalid message metadata wire format version [max supported=" + VERSION + " received=" + version);
            }
            // The fixed header has to be present before the length fields inside it are read.
            // Example: a 30-byte V3 blob is rejected here, before the requestor id length at bytes
            // 34 and 35 is touched.
            if (serializedMetadataLength >= getFixedSerializedLength(version)) {
                // Only now is the full length known: the fixed header plus the name and requestor
                // id bytes it announces.
                if (serializedMetadataLength < getSerializedLength(version, serializedMetadata, 0)) {
                    throw new SmaException("supplied buffer too small to deserialize message metadata from");
                }
            } else {
                throw new SmaException("supplied buffer too small to deserialize message metadata from");
            }
        } else {
            throw new SmaException("supplied buffer too small to deserialize message metadata from");
        }
    }

    /**
     * Wrap the specified serialized metadata buffer without copying
     * 
     * @param serializedMetadata 		the serialized metadata buffer to wrap around.
     * @param serializedMetadataLength 	the length of the specified buffer that contains serialized metadata
     * 
     * @return 							the size of the serialized metadata blob at the given location within the supplied buffer
     * 
     * @throws SmaException thrown if there is a problem parsing the serialized metadata
     */
    public final int wrap(IOBuffer serializedMetadata, int serializedMetadataLength) throws SmaException {
        // The version and lengths are read from the backing ByteBuffer at absolute index 0,
        // whatever its current position is.
        final ByteBuffer serializedMetadataByteBuffer = serializedMetadata.getBufferUnsafe();

        // At least two bytes are needed; a single byte can only be the version.
        if(serializedMetadataLength > 1) {
            short version = getVersion(serializedMetadataByteBuffer);
            // Only versions 1 to 3 are accepted. That includes masked values 128 to 255 read from
            // a high version byte, which are rejected here.
            if (version < V1 || version > V3) {
                throw new SmaException("Invalid message metadata wire format version [max supported=" + VERSION + " received=" + version);
            }
            // The fixed header has to be present before the length fields inside it are read.
            if (serializedMetadataLength < getFixedSerializedLength(version)) {
                throw new SmaException("supplied buffer too small to deserialize message metadata from");
            }
            int length = getSerializedLength(version, serializedMetadataByteBuffer);
            if(serializedMetadataLength >= length) {
                // Only the first length bytes of the supplied buffer are wrapped. Any bytes after
                // the metadata are left out.
                this.buffer.wrapBackingBuffer(serializedMetadata, 0, length);
            } else {
                throw new SmaException("supplied buffer too small to deserialize message metadata from");
            }
            // This is the metadata size alone, so it may be smaller than serializedMetadataLength.
            return length;
        } else {
             throw new SmaException("supplied buffer too small to deserialize message metadata from");
        }
    }

    /**
     * Wraps the supplied buffer.
     * 
     * @param serializedMetadata	the serialized metadata buffer
     * 
     * @return							the length of the metadata
     * 
     * @throws SmaException 		if there is a problem parsing the serialized metadata
     */
    public final int wrap(IOBuffer serializedMetadata) throws SmaException {
        // The buffer's reported length is taken as the number of bytes available to the metadata.
        return wrap(serializedMetadata, serializedMetadata.getLength());
    }

    /**
     * Deserialize this metadata from a ByteBuffer by copying its remaining bytes into a new buffer and wrapping it.
     * 
     * @param serializedMetadata 	The ByteBuffer to deserialize this metadata from.
     *
     * @return 						number of bytes read
     * 
     * @throws SmaException 		thrown if there is a problem parsing the serialized metadata
     */
    public final int deserialize(ByteBuffer serializedMetadata) throws SmaException {
    	// The copy starts at the source's current position and has exactly its remaining byte
    	// count.
    	IOBuffer ioBuffer = IOBuffer.create(serializedMetadata.remaining());
    	UtlBuffer.copy(serializedMetadata, serializedMetadata.position(), ioBuffer.getBufferUnsafe(), 0, serializedMetadata.remaining());
      try {
    	  return wrap(ioBuffer);
      } catch (SmaException e) {
        // Every SmaException in wrap is thrown before wrapBackingBuffer runs, so this instance
        // never holds the copy and it is disposed here.
        ioBuffer.dispose();
        throw e;
      }
    }

    //
    // The total length of this message metadata when it is serialized
    //
    public final int getSerializedLength() {
        // The version is read from this.buffer, so the result follows whatever was last serialized
        // or wrapped.
        return getSerializedLength(getVersion());
    }

    //
    // Ref count management
    //
    private final UtlReferenceTracker refTracker;
    private UtlPool<MessageMetadata> pool;
    private AtomicInteger ownershipCount;

    public final MessageMetadata acquire() {
        // The count is raised first and checked afterwards. The tracker sees the new value even
        // when the acquire then fails.
        int val = ownershipCount.incrementAndGet();
        if(UtlReferenceTracker.TYPE_TRACKING_ENABLED && refTracker != null) {
            refTracker.onAcquire(val);
        }
        // A new value of 1 or less means the count was 0 or below before this call, so the
        // instance had already been fully disposed. The check applies only to pooled instances.
        if(val <= 1 && pool != null) {
            throw new IllegalStateException("attempt to acquire an already disposed MessageMetaData");
        }
        return this;
    }

    public final void dispose() {
        int val = ownershipCount.decrementAndGet();
        if(UtlReferenceTracker.TYPE_TRACKING_ENABLED && refTracker != null) {
            refTracker.onDispose(val);
        }
        // A negative count means one dispose more than there were owners. Unpooled instances are
        // never checked here and never recycled.
        if(val < 0 && pool != null) {
            throw new IllegalStateException("attempt to dispose an already disposed MessageMetaData");
        }
        // The owner that brings the count to exactly 0 hands the instance back to its pool.
        if(val == 0 && pool != null) {
            pool.put(this);
        }
    }

    @Override
    public final MessageMetadata init() {
        // Clearing both caches matters because the getters reuse a cached name without rereading
        // the buffer. A recycled instance would otherwise report the names of its previous
        // message.
        this.buffer.reset();
        this.channelName.clear(false);
        this.requestorId.clear(false);

        // The count goes back to 1, the same count the constructor starts with.
        this.ownershipCount.set(1);
        if (UtlReferenceTracker.TYPE_TRACKING_ENABLED && refTracker != null) {
            refTracker.onInit(1);
        }

        return this;
    }

    @Override
    public final MessageMetadata setPool(UtlPool<MessageMetadata> pool) {
        // Once a pool is set, acquire and dispose check the count, and the last dispose returns
        // the instance to that pool.
        this.pool = pool;
        return this;
    }

    public final UtlPool<MessageMetadata> getPool() {
        return this.pool;
    }

    // /////////////////////////////////////////////////////////////////////////////////////////
    // Utility methods
    //

    /**
     * Returns a suitable debug string for the supplied metadata buffer
     * 
     * @param addr		the addr of the buffer to return the string for
     * @param offset	the offset into the addr to read the buffer from
     * 
     * @return  				the string
     */
    public final static String toString(long addr, int offset) {
        String str = "";
        str += "[";
        // Throwable is caught so a debug string never throws. Fields appended before the failure
        // stay in the output, followed by the INVALID marker.
        try {
            str += getVersion(addr,offset) + ",";
            str += getMessageEncodingType(addr,offset) + ",";
            str += getMessageViewFactory(addr,offset) + ",";
            str += getMessageViewType(addr,offset) + ",";
            str += getMessageSender(addr,offset) + ",";
            str += getMessageFlow(addr,offset) + ",";
            str += getMessageSno(addr,offset) + ",";
            str += getMessageChannelId(addr,offset) + ",";
            str += getMessageChannelName(addr,offset) + ",";
            str += getRequestId(addr,offset) + ",";
            str += getRequestorId(addr,offset);
        } catch (Throwable thrown) {
            str += " INVALID" + " (" + thrown.getMessage() + ")";
        }
        str += "]";
        return str;
    }

    @Override
    public final String toString() {
        String str = "";
        str += "[";
        // The same rule applies to the instance form: a failure partway through keeps the earlier
        // fields and appends INVALID.
        try {
            str += getVersion() + ",";
            str += getMessageEncodingType() + ",";
            str += getMessageViewFactory() + ",";
            str += getMessageViewType() + ",";
            str += getMessageSender() + ",";
            str += getMessageFlow() + ",";
            str += getMessageSno() + ",";
            str += getMessageChannelId() + ",";
            str += getMessageChannelName() + ",";
            str += getRequestId() + ",";
            str += getRequestorId();
        } catch (Throwable thrown) {
            str += " INVALID" + " (" + thrown.getMessage() + ")";
        }
        str += "]";
        return str;
    }
}
