/*
 * Tests the packet message view and its factory. A view wrapping a 12-byte packet is serialized to
 * a byte array, ByteBuffer, IOBuffer and PktPacket, and each form is read back to the same bytes.
 * A copy keeps the bytes and origin timestamp in a separate message. Ownership counting returns a
 * view to a pool that PacketMessage.create draws from. The pooling tests rely on create handing
 * back the view just disposed, so the order of dispose and create calls within a test matters.
 */
package com.prilavia.sma;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOBufferPacket;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;

class PacketMessageTest {
    /**
     * Built with null properties and shared by all tests; it serves message type 0 and native type
     * id 1, and the last test shows other values are refused.
     */
    private static final PacketMessageFactory FACTORY = PacketMessageFactory.create(null);

    /** A serialized packet: length 12, body type 456, body 1 2 3 4. */
    private static final byte[] PACKET = {0, 0, 0, 12, 0, 0, 1, (byte)0xc8, 1, 2, 3, 4};

    /**
     * Serializes into a fresh array so the assertions compare bytes, not array identity.
     */
    private static byte[] bytesOf(MessageView view) {
        return view.serializeToByteArray();
    }

    @Test
    void packetMessagesRoundTripThroughEachSerializedFormAndKeepTheirOwnershipCount() {
        // The constant is cloned so nothing the view does to its array can change the bytes every
        // later assertion compares against.
        MessageView view = FACTORY.wrap((short)0, 1, PACKET.clone());
        assertEquals(1, view.getVfid());
        assertArrayEquals(PACKET, bytesOf(view));

        ByteBuffer bb = view.serializeToByteBuffer();
        assertArrayEquals(PACKET, bytesOf(FACTORY.wrap((short)0, 1, bb)));
        IOBuffer buf = view.serializeToIOBuffer(true);
        // Reads the whole IOBuffer, from offset 0 to its length, into a fresh pooled view.
        assertArrayEquals(PACKET, bytesOf(PacketMessage.create().deserializeFrom(buf, 0, buf.getLength())));
        // The packet wrapper's buffer and length are set by hand, so length must match the
        // serialized bytes or the wrap would see a different packet.
        IOBufferPacket source = new IOBufferPacket();
        source.buf = buf;
        source.length = buf.getLength();
        assertArrayEquals(PACKET, bytesOf(FACTORY.wrap((short)0, 1, source)));
        PktPacket packet = view.serializeToPacket();
        assertArrayEquals(PACKET, bytesOf(FACTORY.wrap((short)0, 1, packet)));

        // These fields are set so that the copy can be checked to carry the origin timestamp, and
        // the reused view below can be checked to come back with every field reset.
        view.setOriginTs(42);
        view.setRequestorId("req-A").setRequestId(42);
        ((PacketMessage)view).setPostWireSendTs(777);
        PacketMessage copy = ((PacketMessage)view).copy();
        assertNotSame(view.getMessage(), copy.getMessage());
        assertArrayEquals(PACKET, bytesOf(copy));
        assertEquals(42, copy.getOriginTs());

        // A fresh view starts at 1; acquire adds one, and each dispose returns the count left, so
        // reaching 0 hands the view to the pool.
        assertEquals(1, view.getOwnershipCount());
        view.acquire();
        assertEquals(2, view.getOwnershipCount());
        assertEquals(1, view.dispose());
        assertEquals(0, view.dispose());
        // the last dispose gave the view back to its pool: the next create reuses it, empty
        PacketMessage reused = PacketMessage.create();
        assertSame(view, reused);
        assertEquals(1, reused.getOwnershipCount());
        assertEquals(0, reused.getOriginTs());
        assertNull(reused.getRequestorId());
        assertEquals(0, reused.getRequestId());
        assertEquals(0, reused.getPostWireSendTs());
        // A reset view serializes as an empty packet: the 4-byte length is 8, just the header, the
        // 4-byte body type is 0 and there is no body, against 12, 456 and four body bytes in the
        // constant.
        assertArrayEquals(new byte[] {0, 0, 0, 8, 0, 0, 0, 0}, bytesOf(reused));
    }

    @Test
    void ownershipMisuseIsRefusedAndTheMisusedViewIsNotHandedOutAgain() {
        // After each misuse, a dispose to 0 followed by acquire or by a second dispose, the next
        // create throws once; the final create shows a later call yields a working view with count
        // 1.
        MessageView view = FACTORY.create((short)0);
        assertEquals(0, view.dispose());
        assertThrows(IllegalStateException.class, view::acquire);
        assertThrows(IllegalStateException.class, PacketMessage::create);

        MessageView other = FACTORY.create((short)0);
        assertEquals(0, other.dispose());
        assertThrows(IllegalStateException.class, other::dispose);
        assertThrows(IllegalStateException.class, PacketMessage::create);
        assertEquals(1, PacketMessage.create().getOwnershipCount());
    }

    @Test
    void theFactoryRefusesOtherViewsEncodingsAndForms() {
        // The factory accepts only message type 0 and native type 1 with a supported context, so
        // message type 1, native type 2 and a String context are each refused, and so are bytes
        // whose length field says 9 while only 8 bytes follow.
        assertThrows(IllegalArgumentException.class, () -> FACTORY.create((short)1));
        assertThrows(IllegalArgumentException.class, () -> FACTORY.wrap((short)0, 2, PACKET.clone()));
        assertThrows(IllegalArgumentException.class, () -> FACTORY.wrap((short)0, 1, "text"));
        // bytes that are not a packet
        assertThrows(RuntimeException.class, () -> FACTORY.wrap((short)0, 1, new byte[] {0, 0, 0, 9, 0, 0, 0, 0}));
    }

    @Test
    void wrappingThePacketAViewAlreadyHoldsKeepsIt() {
        PacketMessage view = PacketMessage.create();
        PktPacket packet = PktFactory.getInstance().createPacket(ByteBuffer.wrap(PACKET), 0, PACKET.length);
        // Wrapping the packet the view already holds returns the same view and keeps that packet;
        // loading a byte array then replaces it and releases it, which is why disposing the packet
        // afterwards throws.
        view.deserializeFromPacket(packet);
        assertSame(view, view.deserializeFromPacket(packet));
        assertArrayEquals(PACKET, bytesOf(view));
        view.deserializeFromByteArray(new byte[] {0, 0, 0, 8, 0, 0, 0, 1});
        // the replaced packet was released by the view
        assertThrows(IllegalStateException.class, packet::dispose);
    }
}
