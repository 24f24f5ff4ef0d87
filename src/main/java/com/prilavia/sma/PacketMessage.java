/*
 * Holds message metadata in plain fields beside a single PktPacket that carries the body under
 * custom encoding. The metadata covers bus, channel, key, sender, flow, sequence number,
 * requestor, duplicate flag, transport headers and a chain of timing stamps. create() takes
 * instances from a shared pool built with the threaded flag, and undispose() clears any stored
 * message reference first. sync() creates the packet lazily before each serialize call, and each
 * deserialize path releases any packet already held before storing the new one. dispose() releases
 * the packet and offers the instance back to the pool assigned through setPool once the base class
 * reports a zero count; copy() round-trips through a serialized buffer and then copies the
 * copyable fields.
 */
package com.prilavia.sma;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.util.UtlPool;

import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * Message view backed by a single PktPacket (custom encoding). Instances come from a threaded
 * pool and return to their pool when the ownership count drops to zero in dispose().
 */
public final class PacketMessage extends MessageViewImpl implements UtlPool.Item<PacketMessage>, CopyableMessageView<PacketMessage> {

    /**
     * Pool factory that UtlPool calls to build bare instances, and arrays of them, when it needs
     * more.
     */
    private static final class Factory implements UtlPool.Factory<PacketMessage> {

        @Override
        public PacketMessage createItem(Object ctx)
        {
            PacketMessage rc = new PacketMessage();
            rc.ownershipCount.set(0); // initialize it to get into pool
            return rc;
        }

        @Override
        public PacketMessage[] createItemArray(int size)
        {
            return new PacketMessage[size];
        }
    }

    /**
     * Shared pool behind create(); every instance handed out by this class comes from here.
     */
    private static final UtlPool<PacketMessage> POOL = UtlPool.create(
            "sma_pktmessage",
            "default",
            new Factory(),
            UtlPool.Params.create().setThreaded(true));

    private String messageBus;
    private String messageChannel;
    /**
     * Reused key storage: messageKeyBuffer(short) grows it in place and init() clears it rather
     * than dropping it, so a pooled instance keeps its capacity between uses.
     */
    private XString messageKeyBuffer;
    private int messageSender;
    private int messageFlow;
    private long messageSno;
    private String requestorId;
    private long requestId;
    private boolean isPossibleDuplicate;
    private long originTs;
    private long createTs;
    private long appSendBeginTs = 0;
    private long appSendDoneTs = 0;
    private long sendTs;
    private long sendStartTs;
    /**
     * Held in microseconds; setOutTs multiplies by 1000 and getOutTs divides, so 1234 set through
     * setOutTs reads back as 1234 from getOutTs and 1234000 from getOutTsMicros.
     */
    private long outTs;
    private long preSerializeTs;
    private long postSerializeTs;
    private long preWireTs;
    private long postWireSendTs;
    private long postWireTs;
    private long preDeserializeTs;
    private long postDeserializeTs;
    /**
     * Stored only in micros; getEnqueueTs divides by 1000 with truncation, so a stored 1999 reads
     * back as 1.
     */
    private long enqueueTs;
    private long receiveTs;
    /**
     * preProcessingTs and postProcessingTs follow the same x1000 storage rule as outTs, with the
     * Micros accessors reading and writing the raw value.
     */
    private long preProcessingTs;
    private long postProcessingTs;
    /**
     * Pool the instance goes back to on its final dispose(); it stays null unless setPool is
     * called, and init() does not touch it.
     */
    private UtlPool<PacketMessage> pool;
    /**
     * Owned by this view: a replaced set is disposed, and init() disposes it and sets it to null.
     */
    private MessageTransportHeaders transportHeaders;

    /**
     * Private so that instances are built only through the pool Factory.
     */
    private PacketMessage() {
        super(MessageViewFactory.VFID_PACKET, (short)0);
    }

    public final static PacketMessage create() {
        // undispose() runs before the instance is returned, so the encoded message slot is empty
        // whatever it held before it went into the pool.
        PacketMessage rc = POOL.get(null);
        rc.undispose();
        return rc;
    }

    /**
     * Releases the held packet, if any, and clears the reference so a later call finds null and
     * does nothing; runs before any new packet is attached and on the final dispose.
     */
    private final void checkAndDisposeExistingPacket()
    {
        // The cast holds because every setMessage call in this class stores either a PktPacket or
        // null.
        PktPacket packet = (PktPacket)getMessage();
        if (packet != null) {
            packet.dispose();
            setMessage(ENCODING_TYPE_CUSTOM, null);
        }
    }

    /**
     * Returns the reusable key buffer, creating it at the requested size on first use and
     * otherwise only asking it to ensure that capacity; its current contents are left as they are.
     */
    final XString messageKeyBuffer(short initialLength) {
        if (messageKeyBuffer == null) {
            messageKeyBuffer = XString.create(initialLength);
        } else {
            messageKeyBuffer.ensureCapacity(initialLength);
        }
        return messageKeyBuffer;
    }

    @Override
    protected final void undispose()
    {
        super.undispose();
        // Drops the message reference without disposing it; on the pool path dispose() has already
        // released the packet and set the reference to null before put().
        setMessage(ENCODING_TYPE_CUSTOM, null);
    }

    @Override
    public final MessageView setMessageBus(String bus) {
        this.messageBus = bus;
        return this;
    }

    @Override
    public final String getMessageBus() {
        return messageBus;
    }

    /**
     * The raw value is turned into a String at once, so no reference to the caller's XString is
     * kept; the same holds for the channel and requestor raw setters.
     */
    @Override
    public final MessageView setMessageBusAsRaw(XString bus) {
        if (bus != null) {
            messageBus = bus.getValue();
        } else {
            messageBus = null;
        }
        return this;
    }

    /**
     * A new XString is built on every call, so changes to it do not reach this view; null when no
     * bus is set.
     */
    @Override
    public final XString getMessageBusAsRaw() {
        if (messageBus == null) {
            return null;
        }
        return XString.create(messageBus);
    }

    @Override
    public final MessageView setMessageChannel(String channel) {
        this.messageChannel = channel;
        return this;
    }

    @Override
    public final String getMessageChannel() {
        return messageChannel;
    }

    @Override
    public final MessageView setMessageChannelAsRaw(XString channel) {
        if (channel != null) {
            this.messageChannel = channel.getValue();
        } else {
            this.messageChannel = null;
        }
        return this;
    }

    @Override
    public final XString getMessageChannelAsRaw() {
        if (messageChannel == null) {
            return null;
        }
        return XString.create(messageChannel);
    }

    /**
     * The key is copied into the reused buffer sized to length plus one, e.g. a 10-character key
     * asks for capacity 11.
     */
    @Override
    public final MessageView setMessageKey(String key) {
        // Add 1 byte to account for the \0 character
        messageKeyBuffer((short)(key.length()+1)).setValue(key);
        return this;
    }

    /**
     * Null when no buffer exists or the buffer holds no value, so a cleared key reads back as null
     * rather than as an empty string.
     */
    @Override
    public final String getMessageKey() {
        return ((messageKeyBuffer != null) && messageKeyBuffer.hasValue()) ? messageKeyBuffer.getValue() : null;
    }

    /**
     * A null or null-valued key clears the buffer but keeps it for reuse instead of discarding it.
     */
    @Override
    public final MessageView setMessageKeyAsRaw(XString key) {
        if ((key == null) || key.isNull()) {
            if (messageKeyBuffer != null) {
                messageKeyBuffer.clear(false);
            }
        } else {
            short requiredCapacity = (short)(key.length()+1);
            // The caller passed this view's own buffer, as resolveMessageKeyWith does, so only
            // capacity is ensured; copying a buffer onto itself would add nothing.
            if (key == messageKeyBuffer) {
                key.ensureCapacity(requiredCapacity);
            } else {
                messageKeyBuffer(requiredCapacity).setValue(key);
            }
        }
        return this;
    }

    @Override
    public final XString getMessageKeyAsRaw() {
        return messageKeyBuffer;
    }

    /**
     * Resolves into the view's own key buffer, sized to at least 64. A raw table given, or a
     * resolver with no table, selects the raw resolver, which writes into the buffer after it is
     * cleared. Otherwise the String resolver runs, and a null result leaves the previous key in
     * place.
     */
    @Override
    public final void resolveMessageKeyWith(MessageChannelKeyResolver channelKeyResolver, MessageChannel.RawKeyResolutionTable rawKeyResolutionTable) throws SmaException {
        XString rawKey = messageKeyBuffer((short)64);
        if ((rawKeyResolutionTable != null) || (channelKeyResolver.getKeyResolutionTable() == null)) {
            rawKey.clear(false);
            channelKeyResolver.resolveMessageKey(rawKey, this, rawKeyResolutionTable);
        } else {
            String key = channelKeyResolver.resolveMessageKey(this, null);
            if (key != null) {
                rawKey.setValue(key);
            }
        }
        // Because rawKey is the view's own buffer, this call takes the self-assignment branch and
        // only ensures capacity.
        this.setMessageKeyAsRaw(rawKey);
    }

    /**
     * Mirror of the raw overload: a Properties table on either side selects the String resolver,
     * where a null result keeps the previous key. Only when neither side has a table is the raw
     * resolver called with a null table, and on that path the buffer is not cleared first.
     */
    @Override
    public final void resolveMessageKeyWith(MessageChannelKeyResolver channelKeyResolver, Properties keyResolutionTable)  throws SmaException {
        XString rawKey = messageKeyBuffer((short)64);
        if ((keyResolutionTable != null) || (channelKeyResolver.getKeyResolutionTable() != null)) {
            String key = channelKeyResolver.resolveMessageKey(this, keyResolutionTable);
            if (key != null) {
                rawKey.setValue(key);
            }
        } else {
            channelKeyResolver.resolveMessageKey(rawKey, this, null);
        }
        this.setMessageKeyAsRaw(rawKey);
    }

    @Override
    public final MessageView setMessageSender(int sender) {
        this.messageSender = sender;
        return this;
    }

    @Override
    public final int getMessageSender() {
        return messageSender;
    }

    @Override
    public final MessageView setMessageFlow(int flow) {
        this.messageFlow = flow;
        return this;
    }

    @Override
    public final int getMessageFlow() {
        return messageFlow;
    }

    @Override
    public final MessageView setMessageSequenceNumber(long sno) {
        this.messageSno = sno;
        return this;
    }

    @Override
    public final long getMessageSequenceNumber() {
        return messageSno;
    }

    @Override
    public final MessageView setRequestorId(String val) {
        requestorId = val;
        return this;
    }

    @Override
    public final String getRequestorId() {
        return requestorId;
    }

    @Override
    public final MessageView setRequestorIdAsRaw(XString val) {
        if (val != null) {
            requestorId = val.getValue();
        } else {
            requestorId = null;
        }
        return this;
    }

    @Override
    public final XString getRequestorIdAsRaw() {
        if (requestorId == null) {
            return null;
        } else {
            return XString.create(requestorId);
        }
    }

    @Override
    public final MessageView setRequestId(long val) {
        requestId = val;
        return this;
    }

    @Override
    public final long getRequestId() {
        return requestId;
    }

    /**
     * One-way flag: there is no way to unset it here, and only init() sets it back to false.
     */
    @Override
    public final MessageView setPossibleDuplicate() {
        isPossibleDuplicate = true;
        return this;
    }

    @Override
    public final boolean isPossibleDuplicate() {
        return isPossibleDuplicate;
    }

    /**
     * Returns the assigned transport headers, creating an empty set if none are set.
     */
    @Override
    public final MessageTransportHeaders activateMessageTransportHeaders() {
        if (transportHeaders == null) {
            transportHeaders = MessageTransportHeaders.create();
        }
        return transportHeaders;
    }

    @Override
    public final MessageTransportHeaders getMessageTransportHeaders() {
        return transportHeaders;
    }

    /**
     * Passing the set already held is a no-op, so it is not disposed out from under itself;
     * otherwise the old set is disposed before the copy of val replaces it.
     */
    @Override
    public final MessageView setMessageTransportHeaders(MessageTransportHeaders val) {
        if (val != transportHeaders) {
            if (transportHeaders != null) {
                transportHeaders.dispose();
            }
            transportHeaders = val.copy();
        }
        return this;
    }

    @Override
    public final MessageView setOriginTs(long ts) {
        this.originTs = ts;
        return this;
    }

    @Override
    public final long getOriginTs() {
        return originTs;
    }

    @Override
    public final MessageView setCreateTs(long ts) {
        this.createTs = ts;
        return this;
    }

    @Override
    public final long getCreateTs() {
        return createTs;
    }

    @Override
    public final MessageView setAppSendBeginTs(long ts) {
        this.appSendBeginTs = ts;
        return this;
    }

    @Override
    public final long getAppSendBeginTs() {
        return appSendBeginTs;
    }

    @Override
    public final MessageView setAppSendDoneTs(long ts) {
        this.appSendDoneTs = ts;
        return this;
    }

    @Override
    public final long getAppSendDoneTs() {
        return appSendDoneTs;
    }

    @Override
    public final MessageView setSendTs(long ts) {
        this.sendTs = ts;
        return this;
    }

    @Override
    public final long getSendTs() {
        return sendTs;
    }

    @Override
    public final MessageView setSendStartTs(long ts) {
        this.sendStartTs = ts;
        return this;
    }

    @Override
    public final long getSendStartTs() {
        return sendStartTs;
    }

    @Override
    @Deprecated
    public final MessageView setOutTs(long ts) {
        this.outTs = ts*1000;
        return this;
    }

    @Override
    public final long getOutTs() {
        return outTs/1000;
    }

    @Override
    public final MessageView setOutTsMicros(long ts) {
        this.outTs = ts;
        return this;
    }

    @Override
    public final long getOutTsMicros() {
        return outTs;
    }

    @Override
    public final MessageView setPreSerializeTs(long ts) {
        this.preSerializeTs = ts;
        return this;
    }

    @Override
    public final long getPreSerializeTs() {
        return preSerializeTs;
    }

    @Override
    public final MessageView setPostSerializeTs(long ts) {
        this.postSerializeTs = ts;
        return this;
    }

    @Override
    public final long getPostSerializeTs() {
        return postSerializeTs;
    }

    @Override
    public final MessageView setPreWireTs(long ts) {
        this.preWireTs = ts;
        return this;
    }

    @Override
    public final long getPreWireTs() {
        return preWireTs;
    }

    @Override
    public final PacketMessage setPostWireSendTs(long ts) {
        this.postWireSendTs = ts;
        return this;
    }

    @Override
    public final long getPostWireSendTs() {
        return postWireSendTs;
    }

    @Override
    public final MessageView setPostWireTs(long ts) {
        this.postWireTs = ts;
        return this;
    }

    @Override
    public final long getPostWireTs() {
        return postWireTs;
    }

    @Override
    public final MessageView setPreDeserializeTs(long ts) {
        this.preDeserializeTs = ts;
        return this;
    }

    @Override
    public final long getPreDeserializeTs() {
        return preDeserializeTs;
    }

    @Override
    public final MessageView setPostDeserializeTs(long ts) {
        this.postDeserializeTs = ts;
        return this;
    }

    @Override
    public final long getPostDeserializeTs() {
        return postDeserializeTs;
    }

    @Override
    public long getEnqueueTs()
    {
        return enqueueTs / 1000;
    }

    @Override
    public MessageView setEnqueueTsMicros(long ts)
    {
        this.enqueueTs = ts;
        return this;
    }

    @Override
    public long getEnqueueTsMicros()
    {
        return enqueueTs;
    }

    @Override
    public final MessageView setReceiveTs(long ts) {
        this.receiveTs = ts;
        return this;
    }

    @Override
    public final long getReceiveTs() {
        return receiveTs;
    }

    @Override
    @Deprecated
    public final MessageView setPreProcessingTs(long ts) {
        this.preProcessingTs = ts*1000;
        return this;
    }

    @Override
    public final long getPreProcessingTs() {
        return preProcessingTs / 1000;
    }

    @Override
    public final MessageView setPreProcessingTsMicros(long ts)
    {
        this.preProcessingTs = ts;
        return this;
    }

    @Override
    public final long getPreProcessingTsMicros()
    {
        return preProcessingTs;
    }

    @Override
    @Deprecated
    public final MessageView setPostProcessingTs(long ts) {
        this.postProcessingTs = ts*1000;
        return this;
    }

    @Override
    @Deprecated
    public final long getPostProcessingTs() {
        return postProcessingTs / 1000;
    }

    @Override
    public final MessageView setPostProcessingTsMicros(long ts)
    {
        this.postProcessingTs = ts;
        return this;
    }

    @Override
    public final long getPostProcessingTsMicros()
    {
        return postProcessingTs;
    }

    /**
     * Ensures a packet exists before any serialize call by getting a new one from PktFactory when
     * none is attached; an existing packet is left as it is.
     */
    @Override
    public final void sync() {
        if (getMessage() == null) {
            this.setMessage(ENCODING_TYPE_CUSTOM, PktFactory.getInstance().createPacket(256));
        }
    }

    /**
     * sync() makes the cast below non-null, and the array is sized exactly by
     * getSerializedLength().
     */
    @Override
    public final byte[] serializeToByteArray() {
        sync();
        PktPacket packet = (PktPacket)getMessage();
        byte[] rc = new byte[packet.getSerializedLength()];
        packet.serialize(rc, 0);
        return rc;
    }

    /**
     * Same pattern as the array form, but into a ByteBuffer allocated by IOBuffer at exactly the
     * serialized length.
     */
    @Override
    public final ByteBuffer serializeToByteBuffer() {
        sync();
        PktPacket packet = (PktPacket)getMessage();
        ByteBuffer rc = IOBuffer.allocateByteBuffer(packet.getSerializedLength(), true);
        packet.serialize(rc);
        return rc;
    }

    /**
     * forSending is not consulted; the returned IOBuffer belongs to the caller, and copy()
     * disposes the one it gets here once it has read it back.
     */
    @Override
    public final IOBuffer serializeToIOBuffer(boolean forSending) {
        sync();
        PktPacket packet = (PktPacket)getMessage();
        IOBuffer rc = IOBuffer.create(packet.getSerializedLength());
        packet.serialize(rc, 0);
        return rc;
    }

    @Override
    public final String serializeToJson() {
        // Json serialization is not supported; an empty object is returned.
        return "{}";
    }

    /**
     * Serializes into a temporary IOBuffer, deserializes that into a fresh pooled instance, then
     * disposes the buffer. Fields held outside the packet reach the copy only through
     * copyCopyableFieldsToCopy, which runs last.
     */
    @Override
    public final PacketMessage copy() {
        IOBuffer buf = serializeToIOBuffer(true);
        PacketMessage rc = PacketMessage.create();
        // The length is read again from this view's packet, which sync() inside
        // serializeToIOBuffer has already made non-null.
        rc.deserializeFrom(buf, 0, ((PktPacket)getMessage()).getSerializedLength());
        buf.dispose();
        this.copyCopyableFieldsToCopy(rc);
        return rc;
    }

    /**
     * Returns the packet this view itself holds, not a copy, after acquire() is called on it; the
     * view keeps its own reference and releases it on its own dispose path.
     */
    @Override
    public final PktPacket serializeToPacket() {
        sync();
        PktPacket packet = (PktPacket)getMessage();
        packet.acquire();
        return packet;
    }

    /**
     * Delegates through a ByteBuffer wrapper from IOBuffer, so the packet covers that wrapper's
     * position over its remaining bytes.
     */
    @Override
    public final PacketMessage deserializeFromByteArray(byte[] byteArray) {
        return deserializeFromByteBuffer(IOBuffer.wrapByteBuffer(byteArray));
    }

    /**
     * The new packet is read from source.position() over source.remaining() bytes. Any failure,
     * checked or not, is rethrown as a RuntimeException after the old packet has already been
     * released.
     */
    @Override
    public final PacketMessage deserializeFromByteBuffer(ByteBuffer source) {
        try {
            checkAndDisposeExistingPacket();
            setMessage(
                    ENCODING_TYPE_CUSTOM, 
                    PktFactory.getInstance().createPacket(source, source.position(), source.remaining()));
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the packet from length bytes at srcOffset of source; copy() relies on this to read
     * back what it has just serialized.
     */
    @Override
    public final PacketMessage deserializeFrom(IOBuffer source, int srcOffset, int length) {
        try {
            checkAndDisposeExistingPacket();
            setMessage(
                    ENCODING_TYPE_CUSTOM, 
                    PktFactory.getInstance().createPacket(source, srcOffset, length, false));
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * source is the addr value of an IONativePacket, as PacketMessageFactory.wrap passes it,
     * handed to PktFactory with offset and length.
     */
    @Override
    public final PacketMessage deserializeFrom(long source, int srcOffset, int length) {
        try {
            checkAndDisposeExistingPacket();
            setMessage(
                    ENCODING_TYPE_CUSTOM, 
                    PktFactory.getInstance().createPacket(source, srcOffset, length));
            return this;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Stores the caller's packet itself, with no acquire() as serializeToPacket makes. Passing the
     * packet already held returns early, so it is not disposed and then attached again.
     */
    @Override
    public final PacketMessage deserializeFromPacket(PktPacket packet) {
        if (this.getMessage() == packet) {
            return this;
        } else {
            checkAndDisposeExistingPacket();
            setMessage(ENCODING_TYPE_CUSTOM, packet);
            return this;
        }
    }

    @Override
    public final PacketMessage deserializeFromJson(String json) {
        throw new UnsupportedOperationException();
    }

    /**
     * Only when the base count reaches zero is the packet released and the instance offered back
     * to its pool; while other owners remain, both stay as they are.
     */
    @Override
    public int dispose()
    {
        int rc = super.dispose();
        if (rc == 0) {
            checkAndDisposeExistingPacket();
            // With no pool assigned, the instance is not put into any pool.
            if (pool != null) {
                pool.put(this); // we have ownership
            }
        }
        return rc;
    }

    /**
     * Resets each metadata and timestamp field for reuse: the packet reference is dropped without
     * being disposed, the key buffer is cleared but kept, and the transport headers are disposed.
     * pool is left alone, so the instance stays tied to its pool.
     */
    @Override
    public final PacketMessage init() {
        setMessage(ENCODING_TYPE_CUSTOM, null);
        messageBus = null;
        messageChannel = null;
        if (messageKeyBuffer != null) {
            messageKeyBuffer.clear(false);
        }
        messageSender = 0;
        messageFlow = 0;
        requestorId = null;
        requestId = 0;
        postWireSendTs = 0;
        messageSno = 0;
        isPossibleDuplicate = false;
        originTs = 0;
        createTs = 0;
        appSendBeginTs = 0;
        appSendDoneTs = 0;
        sendTs = 0;
        sendStartTs = 0;
        outTs = 0;
        preSerializeTs = 0;
        postSerializeTs = 0;
        preWireTs = 0;
        postWireTs = 0;
        preDeserializeTs = 0;
        postDeserializeTs = 0;
        receiveTs = 0;
        preProcessingTs = 0;
        enqueueTs = 0;
        postProcessingTs = 0;
        if (transportHeaders != null) {
            transportHeaders.dispose();
            transportHeaders = null;
        }
        return this;
    }

    @Override
    public final PacketMessage setPool(UtlPool<PacketMessage> pool)
    {
        this.pool = pool;
        return this;
    }

    public final UtlPool<PacketMessage> getPool()
    {
        return pool;
    }
}
