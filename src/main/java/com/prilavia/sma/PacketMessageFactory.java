/*
 * Builds packet-backed message views: create() hands out a pooled PacketMessage for view id 0, and
 * wrap() fills one from an already serialized form. wrap() picks the matching deserialize method
 * by the runtime type of the source. Only custom content encoding is accepted, and other encodings
 * or unknown source types raise IllegalArgumentException.
 */
package com.prilavia.sma;

import com.prilavia.io.IOBufferPacket;
import com.prilavia.io.IONativePacket;
import com.prilavia.pkt.PktPacket;

import java.nio.ByteBuffer;
import java.util.Properties;

public final class PacketMessageFactory extends SmaObject implements MessageViewFactory {

    private PacketMessageFactory(Properties props)
    {
        // Passing null makes SmaObject fall back to the global SMA configuration.
        super(null);
    }

    /**
     * Creates a new PacketMessageFactory.
     * @param props Application properties
     * @return The view factory
     */
    public final static PacketMessageFactory create(Properties props)
    {
        return new PacketMessageFactory(props);
    }

    @Override
    public final short getVfid() 
    {
        return VFID_PACKET;
    }

    @Override
    public final MessageView create(short vid)
    {
        // View id 0 is the only id this factory knows.
        if (vid == 0) {
            return PacketMessage.create();
        } else {
            throw new IllegalArgumentException("unknown view id '"+vid+"'");
        }
    }

    @Override
    public final MessageView wrap(short vid, int contentEncoding, Object source)
    {
        if (contentEncoding != MessageView.ENCODING_TYPE_CUSTOM) {
            throw new IllegalArgumentException("packet messages only support custom encoding formats");
        }
        // A fresh pooled instance is taken first, and the branch that matches deserializes into it
        // and returns it.
        PacketMessage rc = PacketMessage.create();
        // Native packets pass their addr, offset and length straight through; buffer packets pass
        // their IOBuffer the same way.
        if (source instanceof IONativePacket) {
            IONativePacket nativePacket = (IONativePacket)source;
            return rc.deserializeFrom(nativePacket.addr, nativePacket.offset, nativePacket.length);
        } else if (source instanceof IOBufferPacket) {
            IOBufferPacket iobufPacket = (IOBufferPacket)source;
            return rc.deserializeFrom(iobufPacket.buf, iobufPacket.offset, iobufPacket.length);
        } else if (source instanceof byte[]) {
            return rc.deserializeFromByteArray((byte[])source);
        } else if (source instanceof ByteBuffer) {
            return rc.deserializeFromByteBuffer((ByteBuffer)source);
        } else if (source instanceof PktPacket) {
            return rc.deserializeFromPacket((PktPacket)source);
        } else {
            throw new IllegalArgumentException("unknown serialized form '"+source.getClass().getName()+"'");
        }
    }
}
