/*
 * Connects a channel to a loopback bus binding in both directions. Outbound views become metadata
 * plus a payload that is handed to binding.publish under a resolved topic. Inbound deliveries
 * enter through onMessage, are unwrapped per encoding type and passed to the base-class
 * dispatcher, and publish outcomes return through onPublishComplete. Joins and leaves turn filters
 * into topic subscriptions on the binding. The filters from the last completed doJoin are kept so
 * that doLeave unsubscribes the same topics. The send topic builder is a single shared field that
 * each prefixed send overwrites.
 */
package com.prilavia.sma.impl.loopback;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageMetadataFactory;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageChannelBase;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlTime;

/**
 * Loopback implementation of a message channel
 */
public final class LoopbackMessageChannel extends MessageChannelBase
{
    /**
     * The binding the channel operates with
     */
    private final LoopbackMessageBusBinding binding;

    /**
     * Builder for the loopback send topic
     */
    private final XString sendTopicBuilder = XString.create();

    /**
     * Array of current subscription filters
     */
    private String[] filters;

    /**
     * @see MessageChannelBase#MessageChannelBase(com.prilavia.sma.impl.MessageChannelManager, MessageChannelDescriptor, MessageBusBinding)
     */
    LoopbackMessageChannel(final MessageChannelDescriptor descriptor,
            final LoopbackMessageBusBinding binding) throws SmaException
    {
        super(null, descriptor, binding);
        // The binding is kept with its loopback type so that subscribe, unsubscribe, publish,
        // createAcknowledger and the configuration getters can be called without a cast.
        this.binding = binding;
    }

    /**
     * Subscribe to the specific filter
     *
     * @param filter the topic filter
     * @param topicStartsWithChannel true if the topic starts with the channel name
     *
     * @throws SmaException on failure to subscribe
     */
    private final void subscribe(String filter, boolean topicStartsWithChannel) throws SmaException
    {
        // Topic rule: a null filter always maps to the channel name. Otherwise the flag selects
        // between prefixed and raw forms. For example, channel "orders" with filter "EU" gives
        // "orders/EU" when the flag is true and "EU" when it is false.
        final String topic = filter == null ? getName() : topicStartsWithChannel ? getName() + "/" + filter : filter;
        if (tracer.debug) tracer.log(tracePrefix + "Subscribing to '" + topic + "'...", Tracer.Level.DEBUG);
        binding.subscribe(topic);
    }

    /**
     * Unsubscribe from the specific filter
     *
     * @param filter the topic filter
     * @param topicStartsWithChannel true if the topic starts with the channel name
     *
     * @throws SmaException on failure to unsubscribe
     */
    private final void unsubscribe(String filter, boolean topicStartsWithChannel) throws SmaException
    {
        // Uses exactly the same derivation as subscribe, so the topic removed here matches the one
        // added for the same filter and flag.
        final String topic = filter == null ? getName() : topicStartsWithChannel ? getName() + "/" + filter : filter;
        if (tracer.debug) tracer.log(tracePrefix + "Unsubscribing from '" + topic + "'...", Tracer.Level.DEBUG);
        binding.unsubscribe(topic);
    }

    /**
     * Invoked when a message is received.
     *
     * @param sno one up sequence number assigned by the channel per message
     * @param message buffer to decode
     * @param metadata containing message details
     * @param ackRequired true if the message should be acked
     * @param topic the topic on which the message was received
     * @param sendTs timestamp when message was originated
     * @param preWireTs timestamp when message was sent
     * @param postWireTs timestamp when message was received
     */
    final void onMessage(final long sno, final Object message, final MessageMetadata metadata,
        final boolean ackRequired, final XString topic, final long sendTs, final long preWireTs, final long postWireTs)
    {
        // sno is the channel-assigned number used only to build the acknowledger, while
        // metadata.getMessageSno() is the sender's sequence number that is forwarded with the
        // message.
        if (tracer.debug) tracer.log(tracePrefix + "Received message (sno=" + sno + ") is " + message + ". Metadata is " + metadata, Tracer.Level.DEBUG);

        // Stays 0 when leg waypoint recording is off, so downstream timing sees no pre-deserialize
        // stamp.
        final long preDeserializeTs = MessageLatencyManager.recordMsgLegWaypoints ? UtlTime.now() : 0L;

        // The d1 waypoint sees the raw received object before any unwrapping by encoding type.
        MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.d1, MessageWaypointListener.MessagingDirection.Inbound, message);

        final Object smaMessage;
        // Every encoding except JSON expects the received object to be an IOBuffer and forwards
        // the result of getBufferUnsafe(). A non-IOBuffer here fails the cast with a
        // ClassCastException. A null message yields a null payload in every branch.
        switch (metadata.getMessageEncodingType()) {
            case MessageView.ENCODING_TYPE_CUSTOM: {
                if (tracer.debug) tracer.log(tracePrefix + "Encoding type is CUSTOM. Dispatching as is...", Tracer.Level.DEBUG);
                smaMessage = message != null ? ((IOBuffer) message).getBufferUnsafe() : null;
                break;
            }
            case MessageView.ENCODING_TYPE_XBUF: {
                if (tracer.debug) tracer.log(tracePrefix + "Encoding type is XBUF. Dispatching as is...", Tracer.Level.DEBUG);
                smaMessage = message != null ? ((IOBuffer) message).getBufferUnsafe() : null;
                break;
            }
            case MessageView.ENCODING_TYPE_PROTOBUF: {
                if (tracer.debug) tracer.log(tracePrefix + "Encoding type is PROTOBUF. Dispatching as is...", Tracer.Level.DEBUG);
                smaMessage = message != null ? ((IOBuffer) message).getBufferUnsafe() : null;
                break;
            }
            case MessageView.ENCODING_TYPE_JSON: {
                if (tracer.debug) tracer.log(tracePrefix + "Encoding type is JSON. Dispatching as is...", Tracer.Level.DEBUG);
                // JSON payloads are forwarded unchanged, whatever their type, and only a String is
                // echoed in full to the debug log.
                smaMessage = message;
                if (message instanceof String && tracer.debug) {
                    tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + message, Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
                }
                break;
            }
            case MessageView.ENCODING_TYPE_QUARK: {
                if (tracer.debug) tracer.log(tracePrefix + "Encoding type is QUARK. Dispatching as is...", Tracer.Level.DEBUG);
                smaMessage = message != null ? ((IOBuffer) message).getBufferUnsafe() : null;
                break;
            }
            case MessageView.ENCODING_TYPE_XBUF2: {
                if (tracer.debug) tracer.log(tracePrefix + "Encoding type is XBUF2. Dispatching as is...", Tracer.Level.DEBUG);
                smaMessage = message != null ? ((IOBuffer) message).getBufferUnsafe() : null;
                break;
            }
            // An encoding type outside the six handled values aborts the receive with a
            // RuntimeException before anything is dispatched.
            default: throw new RuntimeException("unknown encoding type: " + metadata.getMessageEncodingType());
        }

        if (tracer.debug) {
            tracer.log(tracePrefix + "Dispatching...", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + "... Timestamps {", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + "... ...preDeserialize=" + preDeserializeTs, Tracer.Level.DEBUG);
            tracer.log(tracePrefix + "... }", Tracer.Level.DEBUG);
        }

        // The base dispatcher receives the unwrapped payload plus the view factory, type,
        // encoding, sender, flow, sequence number and request fields from the metadata. An
        // acknowledger is created only when ackRequired is true. The metadata and the IOBuffer are
        // disposed only after this call returns, so the payload taken from the buffer is handed
        // over while the buffer is still live.
        onMessage(smaMessage, null, metadata.getMessageViewFactory(), metadata.getMessageViewType(), metadata.getMessageEncodingType(), metadata.getMessageSender(), metadata.getMessageFlow(),
            metadata.getMessageSno(), metadata.getRequestId(), metadata.getRequestorIdAsRaw(), topic, ackRequired ? binding.createAcknowledger(sno) : null, sendTs, preWireTs, postWireTs,
            preDeserializeTs);

        // Dispose any metadata
        metadata.dispose();

        // If the message is a buffer fragment - dispose of it here
        if (message instanceof IOBuffer) {
            ((IOBuffer) message).dispose();
        }
    }

    /**
     * Invoked when a publish completes with the specified status.
     *
     * @param view that the described the original message
     * @param metadata describing the message
     * @param status the completion status, null on success.
     */
    final void onPublishComplete(MessageView view, final MessageMetadata metadata, final Exception status)
    {
        // A null status is treated as a positive acknowledgement, and any non-null exception as a
        // negative one.
        if (tracer.debug) {
            if (status == null) {
                tracer.log(tracePrefix + "Publish for sno=" + metadata.getMessageSno() + " positively acknowledged", Tracer.Level.DEBUG);
            } else {
                tracer.log(tracePrefix + "Publish for sno=" + metadata.getMessageSno() + " negatively acknowledged (status=" + status + ").", Tracer.Level.DEBUG);
            }
        }
        // The metadata is released before the stability callback, and the view and status are then
        // passed unchanged to onMessageStability.
        metadata.dispose();
        onMessageStability(view, status);
    }

    /**
     * Send implementation
     *
     * @see MessageChannelBase#doSend(com.prilavia.sma.MessageView, int)
     */
    @Override
    protected final boolean doSend(final MessageView view, final int flags) throws SmaException
    {
        if (tracer.debug) tracer.log(tracePrefix + "Received request to send message...", Tracer.Level.DEBUG);

        // Raw mode is rejected before any waypoint is dispatched or metadata is allocated, so
        // nothing needs cleanup on this path.
        if (binding.rawMode()) {
            throw new UnsupportedOperationException("the loopback bus does not support raw mode operation");
        }

        // The s1 waypoint and the pre-serialize timestamp are taken before any metadata or payload
        // work, so they bracket the whole serialization leg together with s2.
        MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.s1, MessageWaypointListener.MessagingDirection.Outbound, view);
        if (MessageLatencyManager.recordMsgLegWaypoints) view.setPreSerializeTs(UtlTime.now());

        IOBuffer serializedMessage = null;
        // This metadata belongs to the send. The finally block disposes it on every path,
        // including an unsupported metadata version, an unsupported encoding or a failed publish.
        final MessageMetadata metadata = MessageMetadataFactory.getInstance().createMessageMetadata();
        try {
            // Serialize the metadata.
            switch (binding.getMetadataVersion()) {
                // V2 carries the encoding, view ids, sender, flow, sequence number and channel id
                // and name. V3 adds the request id and requestor id. Any other configured version
                // throws IllegalArgumentException.
                case MessageMetadata.V2:
                    metadata.serializeV2((byte) view.getMessageEncodingType(), view.getVfid(), view.getMessageType(), view.getMessageSender(), view.getMessageFlow(),
                        view.getMessageSequenceNumber(), wireInfo.getChannelId(), wireInfo.getChannelNameAsRaw());
                    break;
                case MessageMetadata.V3:
                    metadata.serializeV3((byte) view.getMessageEncodingType(), view.getVfid(), view.getMessageType(), view.getMessageSender(), view.getMessageFlow(),
                        view.getMessageSequenceNumber(), wireInfo.getChannelId(), wireInfo.getChannelNameAsRaw(), view.getRequestId(), view.getRequestorIdAsRaw());
                    break;
                default:
                    throw new IllegalArgumentException("unsupported metadata version [" +binding.getMetadataVersion() + "]");
            }


            // Determine content -  serialize if needed.
            final Object messageToSend;
            // For every encoding except JSON, binding.serializeMessages() decides between an
            // IOBuffer produced by serializeToIOBuffer(true) and the live message object from
            // view.getMessage(). An encoding outside the handled set throws SmaException.
            switch (view.getMessageEncodingType()) {
                case MessageView.ENCODING_TYPE_CUSTOM: {
                    if (tracer.debug) tracer.log(tracePrefix + "Encoding type is CUSTOM.", Tracer.Level.DEBUG);
                    if (binding.serializeMessages()) {
                        if (tracer.debug) tracer.log(tracePrefix + "...serializing...", Tracer.Level.DEBUG);
                        // The chained assignment also records the buffer in serializedMessage so
                        // that the finally block can dispose it after publish.
                        messageToSend = serializedMessage = view.serializeToIOBuffer(true);
                    } else {
                        if (tracer.debug) tracer.log(tracePrefix + "...not serializing...", Tracer.Level.DEBUG);
                        messageToSend = view.getMessage();
                    }
                    break;
                }
                case MessageView.ENCODING_TYPE_XBUF: {
                    if (tracer.debug) tracer.log(tracePrefix + "Encoding type is XBUF.", Tracer.Level.DEBUG);
                    if (binding.serializeMessages()) {
                        if (tracer.debug) tracer.log(tracePrefix + "...serializing...", Tracer.Level.DEBUG);
                        messageToSend = serializedMessage = view.serializeToIOBuffer(true);
                    } else {
                        if (tracer.debug) tracer.log(tracePrefix + "...not serializing...", Tracer.Level.DEBUG);
                        messageToSend = view.getMessage();
                    }
                    break;
                }
                case MessageView.ENCODING_TYPE_PROTOBUF: {
                    if (tracer.debug) tracer.log(tracePrefix + "Encoding type is PROTOBUF.", Tracer.Level.DEBUG);
                    if (binding.serializeMessages()) {
                        if (tracer.debug) tracer.log(tracePrefix + "...serializing...", Tracer.Level.DEBUG);
                        messageToSend = serializedMessage = view.serializeToIOBuffer(true);
                    } else {
                        if (tracer.debug) tracer.log(tracePrefix + "...not serializing...", Tracer.Level.DEBUG);
                        messageToSend = view.getMessage();
                    }
                    break;
                }
                case MessageView.ENCODING_TYPE_JSON: {
                    if (tracer.debug) tracer.log(tracePrefix + "Encoding type is JSON.", Tracer.Level.DEBUG);
                    // JSON is never serialized here, whatever serializeMessages() returns, so
                    // serializedMessage stays null for it.
                    messageToSend = view.getMessage();
                    break;
                }
                case MessageView.ENCODING_TYPE_QUARK: {
                    if (tracer.debug) tracer.log(tracePrefix + "Encoding type is QUARK.", Tracer.Level.DEBUG);
                    if (binding.serializeMessages()) {
                        if (tracer.debug) tracer.log(tracePrefix + "...serializing...", Tracer.Level.DEBUG);
                        messageToSend = serializedMessage = view.serializeToIOBuffer(true);
                    } else {
                        if (tracer.debug) tracer.log(tracePrefix + "...not serializing...", Tracer.Level.DEBUG);
                        messageToSend = view.getMessage();
                    }
                    break;
                }
                case MessageView.ENCODING_TYPE_XBUF2: {
                    if (tracer.debug) tracer.log(tracePrefix + "Encoding type is XBUF2.", Tracer.Level.DEBUG);
                    if (binding.serializeMessages()) {
                        if (tracer.debug) tracer.log(tracePrefix + "...serializing...", Tracer.Level.DEBUG);
                        messageToSend = serializedMessage = view.serializeToIOBuffer(true);
                    } else {
                        if (tracer.debug) tracer.log(tracePrefix + "...not serializing...", Tracer.Level.DEBUG);
                        messageToSend = view.getMessage();
                    }
                    break;
                }
                default: throw new SmaException("unsupported encoding type '" + view.getMessageEncodingType() + "'");
            }

            // Get/Build the message key/topic
            final XString key = view.getMessageKeyAsRaw();
            final boolean topicStartsWithChannel = binding.topicStartsWithChannel();
            // Only a null key is rejected. An empty key passes this check, and resolveSendTopic
            // then maps it to the channel name even though the binding does not prefix topics.
            if (key == null && !topicStartsWithChannel) {
                throw new SmaException("send performed with null key but binding configured to not prepend topic with channel");
            }
            // The result may be the shared sendTopicBuilder, so its contents are valid only until
            // the next prefixed send rebuilds it.
            final XString topic = resolveSendTopic(key, topicStartsWithChannel);

            // Wrap up message leg timings and waypoints
            if (MessageLatencyManager.recordMsgLegWaypoints) view.setPostSerializeTs(UtlTime.now());
            // The s2 waypoint follows the post-serialize stamp, so the interval from s1 to s2
            // covers metadata and payload preparation and topic resolution.
            MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.s2, MessageWaypointListener.MessagingDirection.Outbound, view);

            // Publish the message
            if (tracer.debug) {
                tracer.log(tracePrefix + "Publishing message. Message is " + messageToSend + ", metadata is " + metadata + ", topic is '" + topic + "'", Tracer.Level.DEBUG);
                tracer.log(tracePrefix + "... Timestamps {", Tracer.Level.DEBUG);
                tracer.log(tracePrefix + "... ...preSerialize=" + view.getPreSerializeTs(), Tracer.Level.DEBUG);
                tracer.log(tracePrefix + "... ...postSerialize=" + view.getPostSerializeTs(), Tracer.Level.DEBUG);
                tracer.log(tracePrefix + "... }", Tracer.Level.DEBUG);
                if (messageToSend instanceof IOBuffer) {
                    tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + messageToSend.toString(), Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
                } else {
                    tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + messageToSend, Tracer.Level.DEBUG);
                    tracer.log(tracePrefix + "--------------------------------------------------", Tracer.Level.DEBUG);
                }
            }
            // The channel itself is passed along with the topic, view, payload and metadata. When
            // publish returns, the finally block immediately disposes the serialized buffer, if
            // any, and the metadata.
            binding.publish(this, topic, view, messageToSend, metadata);
        } finally {
            // Buffer was serialized for the send and can now be disposed of
            if (serializedMessage != null) {
                // This runs only when the payload was serialized here. A live message object from
                // view.getMessage() is never disposed by the channel.
                serializedMessage.dispose();
            }

            // Always dispose of the metadata as it is always owned by the channel and not the event
            metadata.dispose();
        }
        
        // The method returns true whenever it does not throw. Failures are reported only as
        // exceptions.
        return true;
    }

    /**
     * Builds a send topic
     * 
     * @param keyOrFilter the message key, may be null or empty
     * @param topicStartsWithChannel true if the topic is prefixed with the channel name
     * 
     * @return the send topic
     */
    private final XString resolveSendTopic(final XString keyOrFilter, final boolean topicStartsWithChannel)
    {
        XString topic = null;
    
        if (tracer.debug) tracer.log(tracePrefix + "Constructing topic using [keyOrFilter=" + keyOrFilter + ", topicStartsWithChannel=" + topicStartsWithChannel + "]...", Tracer.Level.DEBUG);
    
        // A null or empty key ignores the prefix flag and uses the channel name as the topic.
        if (keyOrFilter == null || keyOrFilter.length() == 0) {
            if (tracer.debug) tracer.log(tracePrefix + "...keyOrFilter is null. using static topic", Tracer.Level.DEBUG);
            return getNameAsRaw();
        }
    
        if (topicStartsWithChannel) {
            if (tracer.debug)
                tracer.log(tracePrefix + "...keyOrFilter is not null and topic starts with channel. preparing topic...", Tracer.Level.DEBUG);
            // The builder is reused rather than allocated per send, so it must be cleared before
            // each new topic is appended.
            sendTopicBuilder.clear(false);
            // The prefix comes from descriptor.getName(). For example, channel "orders" with key
            // "EU" builds "orders/EU".
            sendTopicBuilder.append(descriptor.getName()).append("/").append(keyOrFilter);
            topic = sendTopicBuilder;
        }
        else {
            if (tracer.debug)
                tracer.log(tracePrefix + "...keyOrFilter is not null and topic does not starts with channel. using keyOrFilter as topic...", Tracer.Level.DEBUG);
            // Without prefixing, the key object itself becomes the topic and is returned without a
            // copy.
            topic = keyOrFilter;
        }
    
        return topic;
    }

    /**
     * Join implementation
     *
     * @see MessageChannelBase#doJoin(String[], int)
     */
    @Override
    protected final void doJoin(final String[] filters, final int flags) throws SmaException
    {
        final boolean topicStartsWithChannel = binding.topicStartsWithChannel();
        // Joining with no filters is allowed only when topics are prefixed with the channel, in
        // which case the single subscription is to the bare channel name.
        if ((filters == null || filters.length == 0) && !topicStartsWithChannel) {
            throw new SmaException("join performed with null filter but binding configured to not prepend subscription with channel");
        }

        if (filters != null && filters.length != 0) {
            for (final String filter : filters) {
                 subscribe(filter, topicStartsWithChannel);
             }
        } else {
            subscribe(null, topicStartsWithChannel);
        }

        // The filters are stored only after every subscribe call succeeds. If one throws partway,
        // the earlier subscriptions stay in place and the previously stored filters are kept.
        this.filters = filters;
    }

    /**
     * Leave implementation
     *
     * @see MessageChannelBase#doLeave(int)
     */
    @Override
    protected final void doLeave(final int flags) throws SmaException
    {
        // Leave works from the filters stored by the last completed join, and they are not cleared
        // afterward, so a repeated leave issues the same unsubscribe calls again.
        final boolean topicStartsWithChannel = binding.topicStartsWithChannel();
        // This check mirrors doJoin's, so a leave with no stored filters fails when the binding
        // does not prefix subscriptions.
        if ((filters == null || filters.length == 0) && !topicStartsWithChannel) {
            throw new SmaException("leave performed with null filter but binding configured to not prepend subscription with channel");
        }

        if (filters != null && filters.length != 0) {
            for (final String filter : filters) {
                unsubscribe(filter, topicStartsWithChannel);
            }
        } else {
            unsubscribe(null, topicStartsWithChannel);
        }
    }

    /**
     * Close implementation
     *
     * @see MessageChannelBase#doClose()
     */
    @Override
    protected final void doClose() throws SmaException
    {
        // Closing only logs, and it issues no unsubscribe calls.
        if (tracer.debug) tracer.log(tracePrefix + "Closing channel...", Tracer.Level.DEBUG);
    }

    /**
     * Gets the channel type
     *
     * @return the type of the channel
     */
    @Override
    public final String getType()
    {
        // This is a fixed identifier that is the same for every loopback channel, independent of
        // the channel's name or binding.
        return "Loopback";
    }
}
