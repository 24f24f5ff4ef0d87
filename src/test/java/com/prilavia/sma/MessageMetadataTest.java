/*
 * Round-trips message metadata through each serialized version and each way of reading it back:
 * instance wrap and deserialize, static getters on a ByteBuffer with or without an offset, and
 * static getters on a native address. Blobs written by serializeV1, serializeV2 or serializeV3 are
 * read back through the other paths, which must agree field by field. toString lists the version
 * first, then the fields in serialize argument order, with 0 or null where a version has no such
 * field. The last test feeds unknown versions and short lengths and expects each to be refused.
 */
package com.prilavia.sma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.lang.XString;

class MessageMetadataTest {
    private static final MessageMetadataFactory FACTORY = MessageMetadataFactory.getInstance();

    /**
     * Copies exactly getSerializedLength bytes from the start of the instance's buffer.
     */
    private static byte[] bytesOf(MessageMetadata metadata) {
        byte[] bytes = new byte[metadata.getSerializedLength()];
        metadata.getBuffer().getTo(0, bytes, 0, bytes.length);
        return bytes;
    }

    private static IOBuffer ioBufferOf(byte[] bytes) {
        IOBuffer buf = IOBuffer.create(bytes.length);
        buf.putFrom(0, bytes, 0, bytes.length);
        return buf;
    }

    /**
     * Reads the JDK's Unsafe singleton reflectively, since its constructor is private; it provides
     * the native memory the address getters need.
     */
    private static sun.misc.Unsafe unsafe() throws Exception {
        Field field = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (sun.misc.Unsafe)field.get(null);
    }

    @Test
    void whatIsSerializedReadsBackThroughWrapDeserializeAndTheStaticGetters() throws Exception {
        MessageMetadata written = FACTORY.createMessageMetadata();
        // Fields in order: encoding type 1, view factory 1, view type 5, sender 11, flow 22, sno
        // 33, channel id 4, channel name, request id 55, requestor id.
        written.serializeV3((byte)1, (short)1, (short)5, 11, 22, 33L, (short)4, XString.create("orders/eu"), 55L, XString.create("client-7"));
        byte[] bytes = bytesOf(written);
        // A V3 blob is 36 fixed bytes plus each name's length: 36 + 9 for orders/eu + 8 for
        // client-7 = 53.
        assertEquals(36 + 9 + 8, bytes.length);
        written.dispose();

        MessageMetadata wrapped = FACTORY.createMessageMetadata();
        // Seven trailing bytes are ignored: wrap returns the blob's own length, 53, not the
        // buffer's 60.
        assertEquals(bytes.length, wrapped.wrap(ioBufferOf(Arrays.copyOf(bytes, bytes.length + 7))));
        MessageMetadata deserialized = FACTORY.createMessageMetadata();
        assertEquals(bytes.length, deserialized.deserialize(ByteBuffer.wrap(bytes)));
        for (MessageMetadata m : new MessageMetadata[] {wrapped, deserialized}) {
            assertEquals("[3,1,1,5,11,22,33,4,orders/eu,55,client-7]", m.toString());
            assertEquals(bytes.length, m.getSerializedLength());
            m.dispose();
        }

        ByteBuffer bb = ByteBuffer.wrap(bytes);
        // The static getters read the fields straight from the bytes, with no instance.
        assertEquals(1, MessageMetadata.getMessageEncodingType(bb));
        assertEquals(1, MessageMetadata.getMessageViewFactory(bb));
        assertEquals(5, MessageMetadata.getMessageViewType(bb));
        assertEquals(11, MessageMetadata.getMessageSender(bb));
        assertEquals(22, MessageMetadata.getMessageFlow(bb));
        assertEquals(33, MessageMetadata.getMessageSno(bb));
        assertEquals(4, MessageMetadata.getMessageChannelId(bb));
        assertEquals("orders/eu", MessageMetadata.getMessageChannelName(bb));
        assertEquals(55, MessageMetadata.getRequestId(bb));
        assertEquals("client-7", MessageMetadata.getRequestorId(bb));
        // The version passed in selects the layout used to measure the blob.
        assertEquals(bytes.length, MessageMetadata.getSerializedLength((short)3, bb));

        // a caller's position past the name is kept
        XString target = XString.create();
        // The ToRaw getters take an explicit offset, 0, so they find the names even with the
        // position at the end.
        bb.position(bytes.length);
        MessageMetadata.getMessageChannelNameToRaw(bb, 0, target);
        assertEquals("orders/eu", target.getValue());
        MessageMetadata.getRequestorIdToRaw(bb, 0, target);
        assertEquals("client-7", target.getValue());
        assertEquals(bytes.length, bb.position());
        assertEquals(bytes.length, bb.limit());
    }

    @Test
    void aReusedInstanceTakesItsNamesFromItsLastSerialization() {
        MessageMetadata m = FACTORY.createMessageMetadata();
        m.serializeV3((byte)1, (short)1, (short)5, 11, 22, 33L, (short)4, XString.create("orders"), 55L, XString.create("client-7"));
        assertEquals("orders", m.getMessageChannelName());
        assertEquals("client-7", m.getRequestorId());
        // Null names in a later serialization clear the earlier ones, so the getters return null
        // rather than stale values.
        m.serializeV3((byte)1, (short)1, (short)5, 11, 22, 34L, (short)4, null, 56L, null);
        assertNull(m.getMessageChannelName());
        assertNull(m.getRequestorId());
        m.serializeV3((byte)1, (short)1, (short)5, 11, 22, 35L, (short)4, XString.create("orders"), 57L, XString.create("client-7"));
        assertEquals("client-7", m.getRequestorId());
        // V2 has no requestor field, so the requestor left by the V3 call before is cleared.
        m.serializeV2((byte)1, (short)1, (short)5, 11, 22, 36L, (short)4, XString.create("quotes"));
        assertEquals("quotes", m.getMessageChannelName());
        assertNull(m.getRequestorId());
        m.dispose();
    }

    @Test
    void eachVersionHasItsLayoutAndItsAbsentFields() throws Exception {
        XString name = XString.create("chan");
        // Starts smaller than the 28 byte V1 blob, so the write has to grow it.
        IOElasticBuffer buf = IOElasticBuffer.create(8);
        ByteBuffer bb = ByteBuffer.allocate(100);
        // V2 goes at offset 10 and V3 at 50 of one ByteBuffer; V2 ends at 40 and V3 at 86, so they
        // do not overlap and bytes 0 to 9 stay zero.
        int[] lengths = {
            MessageMetadata.serializeV1((byte)1, (short)2, 3, 4, 5L, (short)6, name, buf),
            MessageMetadata.serializeV2((byte)1, (short)2, (short)7, 3, 4, 5L, (short)6, name, bb, 10),
            MessageMetadata.serializeV3((byte)1, (short)2, (short)7, 3, 4, 5L, (short)6, null, 8L, null, bb, 50),
        };
        // V1 is 24 fixed bytes and V2 26, each plus the 4 characters of chan; V3 with both names
        // null is only its 36 fixed bytes.
        assertEquals(24 + 4, lengths[0]);
        assertEquals(26 + 4, lengths[1]);
        assertEquals(36, lengths[2]);
        byte[] v1 = new byte[lengths[0]];
        buf.getTo(0, v1, 0, v1.length);

        MessageMetadata m1 = FACTORY.createMessageMetadata();
        m1.wrap(ioBufferOf(v1));
        // V1 has no view type, request id or requestor, so they read as 0, 0 and null.
        assertEquals("[1,1,2,0,3,4,5,6,chan,0,null]", m1.toString());
        assertEquals(2, MessageMetadata.getMessageViewFactory(bb, 10));
        assertEquals(7, MessageMetadata.getMessageViewType(bb, 10));
        assertEquals("chan", MessageMetadata.getMessageChannelName(bb, 10));
        // V2 has no request fields, so the offset getters give 0 and null for them.
        assertEquals(0, MessageMetadata.getRequestId(bb, 10));
        assertNull(MessageMetadata.getRequestorId(bb, 10));
        assertEquals(8, MessageMetadata.getRequestId(bb, 50));
        assertNull(MessageMetadata.getMessageChannelName(bb, 50));
        assertNull(MessageMetadata.getRequestorId(bb, 50));
        assertEquals(6, MessageMetadata.getMessageChannelId(bb, 50));

        // the raw address getters read the same layouts
        sun.misc.Unsafe unsafe = unsafe();
        // Copies the 100 bytes to native memory so the address getters see V2 at +10 and V3 at
        // +50; the finally frees it even when an assertion fails.
        long addr = unsafe.allocateMemory(100);
        try {
            for (int i = 0; i < 100; i++) {
                unsafe.putByte(addr + i, bb.get(i));
            }
            assertEquals("[2,1,2,7,3,4,5,6,chan,0,null]", MessageMetadata.toString(addr, 10));
            assertEquals("[3,1,2,7,3,4,5,6,null,8,null]", MessageMetadata.toString(addr, 50));
            assertEquals(30, MessageMetadata.getSerializedLength((short)2, addr, 10));
            // The full 36 bytes of the V3 blob are accepted.
            MessageMetadata.tryWrap(addr + 50, 36);
            // 29 bytes is one short of the 30 byte V2 blob, and addr itself holds a zero first
            // byte, which is no version; both are refused.
            assertThrows(SmaException.class, () -> MessageMetadata.tryWrap(addr + 10, 29));
            assertThrows(SmaException.class, () -> MessageMetadata.tryWrap(addr, 36));
        }
        finally {
            unsafe.freeMemory(addr);
        }
    }

    @Test
    void badVersionsAndShortBuffersAreRefused() {
        // 30 bytes is exactly the size of a V2 blob with the name chan.
        byte[] v2 = new byte[30];
        MessageMetadata.serializeV2((byte)1, (short)2, (short)7, 3, 4, 5L, (short)6, XString.create("chan"), ByteBuffer.wrap(v2), 0);
        MessageMetadata m = FACTORY.createMessageMetadata();
        // wrap refuses a length one short of the blob or a single byte, and deserialize refuses
        // the blob cut to 29 bytes.
        assertThrows(SmaException.class, () -> m.wrap(ioBufferOf(v2), 29));
        assertThrows(SmaException.class, () -> m.wrap(ioBufferOf(v2), 1));
        assertThrows(SmaException.class, () -> m.deserialize(ByteBuffer.wrap(v2, 0, 29)));
        // a V3 blob cut short of its fixed header
        assertThrows(SmaException.class, () -> m.deserialize(ByteBuffer.wrap(new byte[] {3, 0, 0, 0})));
        // A first byte of 4, above the highest version 3, makes wrap refuse the blob.
        v2[0] = 4;
        assertThrows(SmaException.class, () -> m.wrap(ioBufferOf(v2)));
        // Another unknown first byte, 0x82, is refused by deserialize with SmaException but by the
        // static getter with IllegalArgumentException.
        v2[0] = (byte)0x82;
        assertThrows(SmaException.class, () -> m.deserialize(ByteBuffer.wrap(v2)));
        assertThrows(IllegalArgumentException.class, () -> MessageMetadata.getMessageSender(ByteBuffer.wrap(v2)));
    }
}
