package com.prilavia.sma;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;
import com.prilavia.lang.XString;
import com.prilavia.pkt.PktPacket;
import com.prilavia.util.UtlReferenceTracker;

import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * An SMA message interface.
 */
public interface MessageView extends UtlReferenceTracker.HasReferenceTracker {

    /**
     * Custom mesage encoding scheme for views.
     */
    int ENCODING_TYPE_CUSTOM = 1;

    /**
     * Xbuf message encoding scheme for views.
     */
    int ENCODING_TYPE_XBUF = 3;

    /**
     * Protobuf message encoding scheme for views.
     */
    int ENCODING_TYPE_PROTOBUF = 4;

    /**
     * Json message encoding scheme for views.
     */
    int ENCODING_TYPE_JSON = 5;

    /**
     * Quark Wire Format message encoding scheme for views.
     */
    int ENCODING_TYPE_QUARK = 6;

    /**
     * Xbuf2 message encoding scheme for views.
     */
    int ENCODING_TYPE_XBUF2 = 7;

    /**
     * Next free custom encoding type integer for 3rd party versiotns
     */
    int NEXT_FREE_ENCODING_TYPE = 8;

    /**
     * Set a user-specified tag value.
     *
     * @param index
     *            index of tag to be set
     * @param tag
     *            an arbitrary object reference to associate with the message view.
     */
    void setTag(int index, Object tag);

    /**
     * Get the user specified tag value.
     *
     * @param index
     *            index of tag to be set
     * @return previously set tag value.
     */
    Object getTag(int index);

    /**
     * Obtain the view factory identifier for the view
     *
     * @return the view factory identifier for the view
     */
    short getVfid();

    /**
     * Obtain the message type for the view
     *
     * @return the message type for the view
     */
    short getMessageType();

    /**
     * Obtain the encoding protocol type used by this view.
     *
     * @return the encoding protocol type (see #ENCODING_XXX) for this view.
     */
    int getMessageEncodingType();

    /**
     * Set the bus in which the message traveled.
     *
     * @param bus
     *            The bus in which the message is being sent/has been received.
     *
     * @return self (for method chaining).
     */
    MessageView setMessageBus(String bus);

    /**
     * Get the bus in which the message traveled.
     *
     * @return the bus in which the message traveled.
     */
    String getMessageBus();

    /**
     * Set the bus in which the message traveled supplied as an instance of a XString.
     * Note this method is used primarily for performance reasons.
     *
     * @param bus
     *            The bus in which the message was transmitted.
     *
     * @return self (for method chaining)
     */
    MessageView setMessageBusAsRaw(XString bus);

    /**
     * Get the bus in which the message traveled as an instance of a XString. Note
     * this method is used primarily for performance reasons.
     *
     * @return the bus in which the message traveled.
     */
    XString getMessageBusAsRaw();

    /**
     * Set the channel in which the message is to be transmitted/was received.
     *
     * @param channel
     *            The channel in which the message is to be transmitted/was received.
     *
     * @return self (for method chaining).
     */
    MessageView setMessageChannel(String channel);

    /**
     * Get the channel in which the message is to be transmitted/was received.
     *
     * @return channel in which the message is to be transmitted/was received.
     */
    String getMessageChannel();

    /**
     * Set the channel in which the message is to be transmitted/was received,
     * supplied as an instance of a XString. Note this method is used primarily for
     * performance reasons.
     *
     * @param channel
     *            The channel in which the message is to be transmitted/was received.
     *
     * @return self (for method chaining).
     */
    MessageView setMessageChannelAsRaw(XString channel);

    /**
     * Get the channel in which the message is to be transmitted/was received, as an
     * instance of a XString. Note this method is used primarily for performance
     * reasons.
     *
     * @return channel in which the message is to be transmitted/was received.
     */
    XString getMessageChannelAsRaw();

    /**
     * Set the key by which the message is keyed. Key may be used to determine the
     * routing path for the message among a set of possible configurations.
     *
     * @param key
     *            The unique key for the message.
     *
     * @return self (for method chaining).
     */
    MessageView setMessageKey(String key);

    /**
     * Resolve the Key for the message.
     *
     * @param resolver
     *            Special resolver to help with key resolution.
     *
     * @param options
     *            Support for extra resolution options.
     *
     * @throws SmaException
     *             In case of a failure to resolve.
     */
    void resolveMessageKeyWith(MessageChannelKeyResolver resolver, Properties options) throws SmaException;

    /**
     * Get the key associated with a a message.
     *
     * @return key by which the message is keyed.
     */
    String getMessageKey();

    /**
     * Set the key by which the message is keyed. Key may be used to determine the
     * routing path for the message among a set of possible configurations.
     *
     * @param key
     *            The unique key for the message, supplied as an instance of a
     *            XString.
     *
     * @return self (for method chaining).
     */
    MessageView setMessageKeyAsRaw(XString key);

    /**
     * For internal use only!
     * 
     * Resolve the Key for the message.
     *
     * @param resolver
     *            Special resolver to help with key resolution.
     *
     * @param table
     *            Raw Resolution table.
     */
    void resolveMessageKeyWith(MessageChannelKeyResolver resolver, MessageChannel.RawKeyResolutionTable table) throws SmaException;    

    /**
     * Get the key (as a XString) associated with a message. Note this method is
     * used primarily for performance reasons.
     *
     * @return key by which the message is keyed.
     */
    XString getMessageKeyAsRaw();

    /**
     * Set the identifier of the node which sent the message.
     *
     * @param nodeId
     *            The node identifier to be set on the message.
     *
     * @return self (for method chaining).
     */
    MessageView setMessageSender(int nodeId);

    /**
     * Get the identifier of the node which sent the message.
     *
     * @return the node identifier set on the message.
     */
    int getMessageSender();

    /**
     * Set the message flow type.
     *
     * @param flowType
     *            flow type for the message
     *
     * @return self (for method chaining).
     */
    MessageView setMessageFlow(int flowType);

    /**
     * Get the message flow type.
     *
     * @return flow type for message.
     */
    int getMessageFlow();

    /**
     * Set the message sequence number.
     *
     * @param seqNo
     *            Sequence number for message.
     *
     * @return self (for method chaining).
     */
    MessageView setMessageSequenceNumber(long seqNo);

    /**
     * Get the message sequence number.
     *
     * @return Sequence number for message.
     */
    long getMessageSequenceNumber();

    /**
     * Set the requestor Id for the message.
     *
     * @param requestorId
     *            Uniquely identifies the originator of the request.
     *
     * @return self (for method chaining).
     */
    MessageView setRequestorId(String requestorId);

    /**
     * Get the requestor Id for the message.
     *
     * @return Requestor Id for the message.
     */
    String getRequestorId();

    /**
     * Set the requestor Id for the message, supplied as an instance of a XString.
     *
     * @param requestorId
     *            Uniquely identifies the originator of the request.
     *
     * @return self (for method chaining).
     */
    MessageView setRequestorIdAsRaw(XString requestorId);

    /**
     * Get the requestor Id for the message, as an instance of a XString.

     * @return Requestor Id for the message.
     */
    XString getRequestorIdAsRaw();

    /**
     * Set the requestor's id for the message.
     *
     * @param requestId
     *            The uniquely assigned id for the request.
     *
     * @return self (for method chaining).
     */
    MessageView setRequestId(long requestId);

    /**
     * Get the requestor's id for the message.
     *
     * @return the requestor's id for the message.
     */
    long getRequestId();

    /**
     * Set the possible duplicate flag for the message.
     *
     * @return self (for method chaining).
     */
    MessageView setPossibleDuplicate();

    /**
     * Check the possible duplicate flag for the message.
     *
     * @return true if the message is a possible duplicate, false otherwise.
     */
    boolean isPossibleDuplicate();

    /**
     * Activate a set of transport header that can be used for internal metadata propagation
     *
     * @return the set of activated transport headers
     */
    MessageTransportHeaders activateMessageTransportHeaders();

    /**
     * Get the transport headers (if any) active on the message.
     *
     * @return the set of activated transport headers
     */
    MessageTransportHeaders getMessageTransportHeaders();

    /**
     * Set transport headers on the message.
     *
     * @param messageTransportHeaders
     *            The transport headers to set on the message.
     *
     * @return self (for method chaining).
     */
    MessageView setMessageTransportHeaders(MessageTransportHeaders messageTransportHeaders);

    /**
     * Set the timestamp (in nanos) at which the message was originated (i.e. the
     * source node originated the message)
     *
     * @param ts
     *            current system nanotime for origin
     *
     * @return self (for method chaining).
     *
     */
    MessageView setOriginTs(long ts);

    /**
     * Get the timestamp (in nanos) at which the message was originated (i.e. the
     * source node originated the message)
     *
     * @return timestamp (in nanos) at which the message was originated (i.e. the
     *         source node originated the message)
     */
    long getOriginTs();

    /**
     * Set the timestamp (in nanos) at which the message was created at the sender
     * (i.e. the source node deemed the message ready enough to be dispatched,
     * possibly involving aggregation)
     *
     * @param ts
     *            current system nanotime for creation
     *
     * @return self (for method chaining).
     */
    MessageView setCreateTs(long ts);

    /**
     * Get the timestamp (in nanos) at which the message was created at the sender
     * (i.e. the source node deemed the message ready enough to be dispatched,
     * possibly involving aggregation)
     *
     * @return timestamp (in nanos) at which the message was created at the sender
     *         (i.e. the source node deemed the message ready enough to be
     *         dispatched, possibly involving aggregation)
     */
    long getCreateTs();

    /**
     * Set the timestamp (in nanos) just before the message is sent at the sender.
     *
     * @param ts
     *            current system nanotime
     *
     * @return self (for method chaining).
     */
    MessageView setAppSendBeginTs(long ts);

    /**
     * Get the timestamp (in nanos) just before the message is sent at the sender.
     *
     * @return the timestamp (in nanos) just before the message is sent at the
     *         sender.
     */
    long getAppSendBeginTs();

    /**
     * Set the timestamp (in nanos) just after the message is sent at the sender.
     *
     * @param ts
     *            current system nanotime
     *
     * @return self (for method chaining).
     */
    MessageView setAppSendDoneTs(long ts);

    /**
     * Get the timestamp (in nanos) just after the message is sent at the sender.
     *
     * @return timestamp (in nanos) just after the message is sent at the sender.
     */
    long getAppSendDoneTs();

    /**
     * Set the timestamp (in nanos) at which the message was sent from the sender's perspective.
     *
     * @param ts
     *            current system nanotime for send
     *
     * @return self (for method chaining).
     */
    MessageView setSendTs(long ts);

    /**
     * Get the timestamp (in nanos) at which the message was sent from the sender's perspective
     *
     * @return timestamp (in nanos) at which the message was sent from the sender's perspective
     */
    long getSendTs();

    /**
     * Set the timestamp (in nanos) at which the message first started sending
     *
     * @param ts
     *            current system nanotime for send
     *
     * @return self (for method chaining).
     */
    MessageView setSendStartTs(long ts);

    /**
     * Get the timestamp (in nanos) at which the message first started sending
     *
     * @return timestamp (in nanos) at which the message first started sending
     */
    long getSendStartTs();

    /**
     * Set the timestamp (in millis) at which the message left the sender.
     *
     * @param ts
     *            current system milliesecond time
     *
     * @return self (for method chaining).
     */
    @Deprecated
    MessageView setOutTs(long ts);

    /**
     * Get the timestamp (in millis) at which the message left the sender.
     *
     * @return timestamp (in millis) at which the message left the sender.
     */
    long getOutTs();

    /**
     * Set the timestamp (in micros) at which the message left the sender.
     *
     * @param ts
     *            current system microsecond time
     *
     * @return self (for method chaining).
     */
    MessageView setOutTsMicros(long ts);

    /**
     * Get the timestamp (in micros) at which the message left the sender.
     *
     * @return timestamp (in micros) at which the message left the sender.
     */
    long getOutTsMicros();

    /**
     * Set the timestamp (in nanos) just before message serialize.
     *
     * @param ts
     *            current system nanotime.
     *
     * @return self (for method chaining).
     */
    MessageView setPreSerializeTs(long ts);

    /**
     * Get the timestamp (in nanos) just before message serialize.
     *
     * @return timestamp (in nanos) just before message serialize.
     */
    long getPreSerializeTs();

    /**
     * Set the timestamp (in nanos) just after message serialize.
     *
     * @param ts
     *            current system nanotime.
     *
     * @return self (for method chaining).
     */
    MessageView setPostSerializeTs(long ts);

    /**
     * Get the timestamp (in nanos) just after message serialize.
     *
     * @return the timestamp (in nanos) just after message serialize.
     */
    long getPostSerializeTs();

    /**
     * Set the timestamp (in nanos) just before the message is put on the wire.
     *
     * @param ts
     *            the system nanotime
     *
     * @return self (for method chaining).
     */
    MessageView setPreWireTs(long ts);

    /**
     * Get the timestamp (in nanos) just before the message is put on the wire.
     *
     * @return the timestamp (in nanos) just before the message is put on the wire.
     */

    long getPreWireTs();

    /**
     * Set the timestamp (in nanos) just after the message is written to the wire.
     *
     * @param ts
     *            the system nanotime
     *
     * @return self (for method chaining).
     */
    MessageView setPostWireSendTs(long ts);

    /**
     * Get the timestamp (in nanos) just after the message is written to the wire.
     *
     * @return the timestamp (in nanos) just after the message is written to the wire.
     */
    long getPostWireSendTs();

    /**
     * Set the timestamp (in nanos) just after the message is received from the
     * wire.
     *
     * @param ts
     *            the system nanotime
     *
     * @return self (for method chaining).
     */
    MessageView setPostWireTs(long ts);

    /**
     * Get the timestamp (in nanos) just after the message is received from the
     * wire.
     *
     * @return the timestamp (in nanos) just after the message is received from the
     *         wire.
     */
    long getPostWireTs();

    /**
     * Set the timestamp (in nanos) just before the message is deserialized at the
     * receiver.
     *
     * @param ts
     *            the system nanotime
     *
     * @return self (for method chaining).
     */
    MessageView setPreDeserializeTs(long ts);

    /**
     * Get the timestamp (in nanos) the message is deserialized at the receiver.
     *
     * @return the timestamp (in nanos) just before the message is deserialized at
     *         the receiver.
     */
    long getPreDeserializeTs();

    /**
     * Set timestamp (in nanos) after the message is deserialized at the receiver.
     *
     * @param ts
     *            the system nanotime
     *
     * @return self (for method chaining).
     */
    MessageView setPostDeserializeTs(long ts);

    /**
     * Get timestamp (in nanos) after the message is deserialized at the receiver.
     *
     * @return the timestamp (in nanos) after the message is deserialized at the
     *         receiver.
     */
    long getPostDeserializeTs();

    /**
     * Set the timestamp (in nanos) just after at which the message is received at
     * the receiver (i.e. the channel receives the message)
     *
     * @param ts
     *            the system nanotime
     *
     * @return self (for method chaining).
     */
    MessageView setReceiveTs(long ts);

    /**
     * Get the timestamp (in nanos) just after at which the message is received at
     * the receiver (i.e. the channel receives the message)
     *
     * @return timestamp (in nanos) just after at which the message is received at
     *         the receiver (i.e. the channel receives the message)
     */
    long getReceiveTs();

    /**
     * Get the timestamp (in nanos) just after at which the message is enqueued for dispatch at the receiver
     *
     * @return timestamp (in nanos) just after at which the message is enqueued for dispatch at the receiver
     */

    long getEnqueueTs();

    /**
     * Set the timestamp (in microseconds) just after at which the message is enqueued for dispatch at the receiver
     *
     * @param ts the system microsecond time
     * @return self (as MessageView)
     */
    MessageView setEnqueueTsMicros(long ts);

    /**
     * Get the timestamp (in microseconds) just after at which the message is enqueued for dispatch at the receiver
     *
     * @return timestamp (as micros) at which the message is enqueued for dispatch
     */
    long getEnqueueTsMicros();

    /**
     * Set the timestamp (in milliseconds) just before the first receive filter is invoked at the receiver
     *
     * @param ts
     *            the system millisecond time
     *
     * @return self (for method chaining).
     */
    @Deprecated
    MessageView setPreProcessingTs(long ts);

    /**
     * Get the timestamp (in milliseconds) at which the message is about to be
     * processed at the receiver
     *
     * @return timestamp (in milliseconds) at which the message is about to be
     *         processed at the receiver
     */
    long getPreProcessingTs();

    /**
     * Set the timestamp (in microseconds) just before the first receive filter is invoked at the receiver
     *
     * @param ts
     *            the system microsecond time
     *
     * @return self (for method chaining).
     */
    MessageView setPreProcessingTsMicros(long ts);

    /**
     * Get the timestamp (in microseconds) at which the message is about to be
     * processed at the receiver
     *
     * @return timestamp (in microseconds) at which the message is about to be
     *         processed at the receiver
     */
    long getPreProcessingTsMicros();

    /**
     * Set the timestamp (in milliseconds) just after the final receive filter is invoked at the receiver
     * and before the user's message processed is invoked.
     *
     * @param ts
     *            the system milliseconds time
     *
     * @return self (for method chaining).
     */
    @Deprecated
    MessageView setPostProcessingTs(long ts);

    /**
     * Get the timestamp (in milliseconds) at which the message is processed at the
     * receiver
     *
     * @return timestamp (in milliseconds) at which the message is processed at the
     *         receiver
     */
    @Deprecated
    long getPostProcessingTs();

    /**
     * Set the timestamp (in microseconds) just after the final receive filter is invoked at the receiver
     * and before the user's message processed is invoked.
     *
     * @param ts
     *            the system microseconds time
     *
     * @return self (for method chaining).
     */
    MessageView setPostProcessingTsMicros(long ts);

    /**
     * Get the timestamp (in microseconds) at which the message is processed at the
     * receiver
     *
     * @return timestamp (in microseconds) at which the message is processed at the
     *         receiver
     */
    long getPostProcessingTsMicros();

    /**
     * Get the message wrapped by the view.
     *
     * @return the message wrapped by the view.
     */
    Object getMessage();

    /**
     * Sync the message view's content with the underlying message. This is not
     * required for any message that is populated as of result of deserialization
     * through the views serialization interface. However, if the view is mutated
     * locally either by an application on native types or through the views
     * administration interface, this method must be called prior to the message
     * being sent.
     */
    void sync();

    /**
     * Serializes the message into a byte buffer.
     *
     * @return the serialized message byte[].
     */
    byte[] serializeToByteArray();

    /**
     * Serializes the message into a byte buffer large enough to hold the serialized message.
     *
     * @param buffer where the serialized message will be placed.
     * @param offset to start writing.
     *
     * @return number of bytes written into the buffer.
     */
    int serializeTo(byte[] buffer, int offset);

    /**
     * Serializes the message into a byte buffer.
     *
     * @return the serialized message byte buffer.
     */
    ByteBuffer serializeToByteBuffer();

    /**
     * Serializes the message into a byte buffer large enough to hold the serialized message.
     *
     * @param buffer where the serialized view will be placed.
     *
     * @return number of bytes written into the buffer.
     */
    int serializeTo(ByteBuffer buffer);

    /**
     * Serialize the message into an IOBuffer without copying data if possible.
     *
     * @param forSending
     *            true if the resulting buffer is going to be immediately sent over a
     *            communication channel, false if it will be byte-copied prior to
     *            sending (false will never be passed to an SMA)
     * @return the serialized message as an IOBuffer.
     */
    IOBuffer serializeToIOBuffer(boolean forSending);

    /**
     * Serializes the message into a IOBuffer large enough to hold the serialized message.
     *
     * @param buffer where the serialized view will be placed.
     * @param offset where to start writing in passed in buffer.
     *
     * @return number of bytes written into the buffer.
     */
    int serializeTo(IOBuffer buffer, int offset);

    /**
     * Serializes the message into a IOElasticBuffer large enough to hold the serialized message.
     *
     * @param buffer where the serialized view will be placed.
     * @param offset where to start writing in passed in buffer.
     *
     * @return number of bytes written into the buffer.
     */
    int serializeTo(IOElasticBuffer buffer, int offset);

    /**
     * Serialize the view into an PktPacket without copying data if possible.
     *
     * @return the serialized view as a packet.
     */
    PktPacket serializeToPacket();

    /**
     * Serialize the view into an PktPacket large enough to hold the serialized message.
     *
     * @param packet where the serialized view will be placed.
     *
     * @return number of bytes written into the packet.
     */
    int serializeTo(PktPacket packet);

    /**
     * Serializes the message into a native buffer.
     *
     * @param address
     *            where the serialized message will be placed.
     * @param maxLength
     *            The maximum number of bytes available to write.
     *
     * @return number of bytes written into the buffer or -1 if insufficient space
     *         exists to serialize the message.
     */
    int serializeTo(long address, int maxLength);

    /**
     * Serializes the message to a JSON string.
     *
     * @return the message as JSON.
     */
    String serializeToJson();

    /**
     * Deserialize a message into the view from a byte array.
     *
     * @param buffer
     *            The buffer from which the message is to be deserialized.
     *
     * @return the view of the successfully deserialized message or null if buffer
     *         did not contain a valid message.
     */
    MessageView deserializeFromByteArray(byte[] buffer);

    /**
     * Deserialize a message into the view from a byte array.
     *
     * @param buffer
     *            The buffer from which the message is to be deserialized.
     * @param offset
     *            Offset to start in.
     * @param length
     *            The length of the data to be deserialized.
     *
     * @return the view of the successfully deserialized message or null if buffer
     *         did not contain a valid message.
     */
    MessageView deserializeFrom(byte[] buffer, int offset, int length);

    /**
     * Deserialize a message into the view from a byte buffer.
     *
     * @param buffer
     *            The buffer from which the message is to be deserialized.
     *
     * @return the view of the successfully deserialized message or null if buffer
     *         did not contain a valid message.
     */
    MessageView deserializeFromByteBuffer(ByteBuffer buffer);

    /**
     * Deserialize a message into the view from a byte buffer.
     *
     * @param buffer
     *            The buffer from which the message is to be deserialized.
     *
     * @return the view of the successfully deserialized message or null if buffer
     *         did not contain a valid message.
     */
    MessageView deserializeFrom(ByteBuffer buffer);

    /**
     * Deserialize a message directly from an IO buffer. Note that the message MUST
     * not contain any IO buffer references. To deserialize message containing
     * IOBuffer, passed messages as IOElasticBuffers.
     *
     * @param buffer
     *            The buffer from which the message is to be deserialized.
     * @param offset
     *            Offset to start in.
     * @param length
     *            The length of the data to be deserialized.
     *
     * @return the view of the message or null if the buffer did not contain a
     *         message of the target type.
     *
     * @throws IllegalArgumentException
     *             if the target type contains IOBuffer references.
     */
    MessageView deserializeFrom(IOBuffer buffer, int offset, int length);

    /**
     * Deserialize a message directly from an IO buffer. If the message contains IO
     * buffer references, they will be retained by the message and will be valid
     * until the message is disposed.
     *
     * @param buffer
     *            The buffer from which the message is to be deserialized.
     * @param offset
     *            Offset to start in.
     * @param length
     *            The length of the data to be deserialized.
     *
     * @return the message or null if the buffer did not contain a message of the
     *         target type.
     */
    MessageView deserializeFrom(IOElasticBuffer buffer, int offset, int length);

    /**
     * Deserialize a message directly from an packer packet.
     *
     * @param packet
     *            The packet from which the message is to be deserialized.
     *
     * @return the view of the message or null if the buffer did not contain a
     *         message of the target type.
     */
    MessageView deserializeFromPacket(PktPacket packet);

    /**
     * Deserialize a message directly from an packer packet returning a reference to
     * the message that must be disposed by the caller. The resulting message may
     * contain references to the packet. If so, the viewer of the message should
     * generally copy any incoming packet data of if it needs stable access to it
     * through the message.
     *
     * @param packet
     *            The packet from which the message is to be deserialized. Note that
     *            the view will retain a reference to the packet until the message
     *            returned is cleared or disposed of.
     *
     * @return the view of the message or null if the buffer did not contain a
     *         message of the target type.
     */
    MessageView deserializeFrom(PktPacket packet);

    /**
     * Deserialize a message directly from a native buffer.
     *
     * @param address
     *            The native buffer from which the message is to be deserialized.
     * @param offset
     *            Offset to start in.
     * @param length
     *            The length of the data to be deserialized.
     *
     * @return the view of the message or null if the buffer did not contain a
     *         message of the target type.
     */
    MessageView deserializeFrom(long address, int offset, int length);

    /**
     * Deserialize a message from a JSON string.
     *
     * @param json
     *            The JSON string to convert to a message view
     *
     * @return the view of the message or null if the JSON did not represent a
     *         message of the target type.
     */
    MessageView deserializeFromJson(String json);

    /**
     * Acquire ownership of the message view. Callers must call dispose after using
     * the viewer when done. Note that this method also implicitly acquire ownership
     * of the underlying message (if also implemented adaptively) and thus should
     * not be used in the SMA's sending thread the message or the views has not been
     * serialized to the same thread. Furthermore, though reference counting is not
     * thread-safe, message view implementations may not be thread safe either and
     * hence should be only accessed by the thread that originated them.
     */
    void acquire();

    /**
     * Obtain the ownership count for the viewer.
     *
     * @return the view ownership count.
     */
    int getOwnershipCount();

    /**
     * Release a ownership/reference to the viewer. When ownership reaches zero, the
     * viewer and any and any underlying message will be reset and returned to
     * memory pools.
     *
     * @return remaining ownership count for the viewer.
     */
    int dispose();

    /**
     * Save memory by paging out any free/unused buffer segments to memory map files on disk.
     */
    void saveMemory();
}
