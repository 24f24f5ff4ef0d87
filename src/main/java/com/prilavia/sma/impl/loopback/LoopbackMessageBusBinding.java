package com.prilavia.sma.impl.loopback;

import com.prilavia.config.Config;
import com.prilavia.event.IEventHandler;
import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageBusBindingBase;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlTime;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.util.Properties;

/**
 * A single JVM bus.
 */
public final class LoopbackMessageBusBinding extends MessageBusBindingBase {

    /**
     * Property naming whether messages are serialized; when absent, the
     * nv.sma.loopback.serializemessages config value decides, defaulting to true.
     */
    private final static String SERIALIZE_MESSAGES = "serialize_messages";
    private final static String QUEUE_WAIT_STRATEGY = "queue_wait_strategy";

    /**
     * Pooled acknowledger carrying the sequence number of an inbound message so the agent can be
     * told when its processing completes.
     */
    private final class LoopbackAcknowledger extends Acknowledger<LoopbackAcknowledger> {
        long sno;

        LoopbackAcknowledger() { }

        final LoopbackAcknowledger init(final long sno) {
            this.sno = sno;
            return this;
        }

        @Override
        public final void doAck() {
            if (tracer.debug) tracer.log(tracePrefix+"Processing for message (sno="+sno+") is complete. Acknowledging...", Tracer.Level.DEBUG);
            onProcessingComplete(sno);
        }

        @Override
        protected void doReset() {
            // -1 marks a reset item with no message.
            sno = -1;
        }
    }

    private boolean serializeMessages;
    private LoopbackBus.AgentQueueWaitStrategy queueWaitStrategy;
    private LoopbackBus.Agent agent;
    private final UtlPool<LoopbackAcknowledger> acknowledgerPool;

    /**
     * The acknowledger pool is built in the constructor, unlike the agent, so acknowledgers can be
     * taken before open.
     */
    LoopbackMessageBusBinding(final String userName, final MessageBusDescriptor descriptor, final IEventHandler eventHandler) throws SmaException {
        super(null, userName, descriptor, eventHandler);
        acknowledgerPool = UtlPool.create("sma_loopback_acknowledger", userName+"."+getName(), new UtlPool.Factory<LoopbackAcknowledger>() {
            @Override
            public LoopbackAcknowledger createItem(final Object object) {
                return new LoopbackAcknowledger();
            }

            @Override
            public LoopbackAcknowledger[] createItemArray(final int size) {
                return new LoopbackAcknowledger[size];
            }
        }, UtlPool.Params.create().setThreaded(true));
    }

    final boolean serializeMessages() {
        return serializeMessages;
    }

    /**
     * Subscribes the given topic to the agent. 
     *
     * @param topic The topic to subscribe to.
     */
    final void subscribe(final String topic) {
    	// The agent is connected in doOpen, so subscribe and unsubscribe before open fail.
    	agent.subscribe(topic);
    }

    /**
     * Unsubscribes the given topic for the agent. 
     *
     * @param topic The topic to unsubscribe to.
     */
    final void unsubscribe(final String topic) {
    	agent.unsubscribe(topic);
    }

    /**
     * Publishes a message on the bus.
     *  
     * @param channel      The channel on which the message is sent
     * @param topic        The topic on which to publish
     * @param view         A view to the message
     * @param payload      A serialized representation of the message (encoded).
     * @param metadata     Metadata section for message.
     *
     * @throw SmaException if an error occurs during publish
     */
    final void publish(final LoopbackMessageChannel channel, final XString topic, final MessageView view, final Object payload, final MessageMetadata metadata) throws SmaException {
        try {
            // Wire timestamps bracket the agent publish; leg latencies are computed only after the
            // post-wire stamp is set.
            if (MessageLatencyManager.recordMsgLegWaypoints) view.setPreWireTs(UtlTime.now());
            agent.publish(channel, topic, view, payload, metadata);
            if (MessageLatencyManager.recordMsgLegWaypoints) view.setPostWireSendTs(UtlTime.now());
            if (MessageLatencyManager.recordMsgLegLatencies) latencyManager.calcAndRecordLegLatencies(view, MessageLatencyManager.MessagingDirection.Outbound);
        } catch (final Exception e) {
            throw new SmaException(e);
        }
    }

    /**
     * Called by the agent when a message has arrived. Will find the channel the message 
     * was sent on and dispatch the message on it.
     *
     * @param sno          Sequence number
     * @param topic        topic
     * @param payload      Message data
     * @param metadata     Metadata section for message.
     * @param ackRequired  Whether an ack is required or not
     * @param originTs     Origin timestamp
     * @param preWireTs    Wire ingress timestamp
     */
    final void onMessage(final long sno, final XString topic, final Object payload, final MessageMetadata metadata, final boolean ackRequired, final long originTs, final long preWireTs) {
        // Pin the metadata
        if (metadata != null) metadata.acquire();
        // metadata is used below without a null check; a null metadata makes the lookup throw,
        // which lands in the fault handler.
        try {
            // Record ingress timestamp
            final long now = MessageLatencyManager.recordMsgLegWaypoints ? UtlTime.now() : 0;

            // Find channel
            final LoopbackMessageChannel channel = (LoopbackMessageChannel) findMessageChannelForInboundMessageDispatch(metadata.getMessageChannelNameAsRaw(), metadata.getMessageChannelId());

            // Channel found?
            if (channel == null) {
                // A missing channel is thrown, not dropped, so the message reaches the fault
                // handler with its bytes and an acknowledger.
                if (tracer.debug) tracer.log(tracePrefix+"Channel (name="+metadata.getMessageChannelName()+", id="+metadata.getMessageChannelId()+") not found (or not joined) for inbound message with [sno="+sno+", topic="+topic+"].", Tracer.Level.DEBUG);
                throw new Exception(tracePrefix+"Channel (name="+metadata.getMessageChannelName()+", id="+metadata.getMessageChannelId()+") not found (or not joined) for inbound message with [sno="+sno+", topic="+topic+"].");
            } else {
                if (tracer.debug) tracer.log(tracePrefix+"Dispatching message sent on channel '"+metadata.getMessageChannelName()+"' via channel '"+channel.getName()+"'.", Tracer.Level.DEBUG);
            }

            // Dispatch to channel
            try {
                channel.onMessage(sno, payload, metadata, ackRequired, topic, originTs, preWireTs, now);
            } catch (Exception e) {
                if (tracer.debug) tracer.log(tracePrefix+"Channel threw exception '"+e+"' on processing received message", Tracer.Level.DEBUG);
                throw e;
            }
        } catch (final Throwable e) {
            // Copies metadata and payload bytes for the fault handler, since the metadata is
            // disposed in the finally block once this method returns.
            byte[] serializedMetadata = null;
            if (metadata != null) {
                serializedMetadata = new byte[metadata.getSerializedLength()];
                metadata.getBuffer().getTo(0, serializedMetadata, 0, serializedMetadata.length);
            }
            byte[] serializedMessage = null;
            if (payload != null) {
                if (payload instanceof String) {
                    try {
                        serializedMessage = ((String) payload).getBytes("utf-8");
                    } catch (final UnsupportedEncodingException e1) {
                        tracer.log(tracePrefix+"Error serializing unhandled String encoded message to utf 8", Tracer.Level.WARNING);
                    }
                } else if (payload instanceof ByteBuffer) {
                    final ByteBuffer bbMessage = (ByteBuffer) payload;
                    serializedMessage = new byte[bbMessage.remaining()];
                    // The buffer position is restored so the copy leaves the payload readable as
                    // it was.
                    final int pos = bbMessage.position();
                    try {
                        ((ByteBuffer) payload).get(serializedMessage, 0, serializedMessage.length);
                    } finally {
                        bbMessage.position(pos);
                    }
                } else if (payload instanceof IOBuffer) {
                    final IOBuffer ioMessage = (IOBuffer) payload;
                    serializedMessage = new byte[ioMessage.getLength()];
                    ioMessage.getTo(0, serializedMessage, 0, serializedMessage.length);
                }
            }
            // An acknowledger is passed only when the sender needs one, so the fault handler can
            // still complete the message.
            super.onInboundMessageHandlingFault(sno, topic == null ? null : topic.getValue(), metadata, payload, serializedMetadata, serializedMessage, ackRequired ? createAcknowledger(sno) : null, e);
        } finally {
            // Balances the acquire at entry on every path, including faults.
            if (metadata != null) metadata.dispose();
        }
    }

    /**
     * Called when an outbound publish is complete. Notifies channel of publish completion.
     * 
     * @param channel The channel on which the message was sent
     * @param view    The view to the message that was sent
     */
    final void onPublishComplete(final LoopbackMessageChannel channel, final MessageView view, final MessageMetadata metadata, final Exception status) {
        try {
            channel.onPublishComplete(view, metadata, status);
            // The view is disposed only after the channel has been told; if the channel throws, it
            // is not disposed and the error is just logged.
            view.dispose();
        } catch (final Exception e) {
            tracer.log(tracePrefix+"Channel threw exception '"+e+"' on processing publish completion", Tracer.Level.SEVERE);
            e.printStackTrace();
        }
    }

    /**
     * Called when an inbound message's processing is complete.
     * Notifies the agent of message processing complete.
     * 
     * @param sno     The sequence number of the message just processed complete.
     */
    final void onProcessingComplete(final long sno) {
        try {
            // Agent errors are logged rather than thrown, because this runs from an acknowledger's
            // ack.
            agent.onProcessingComplete(sno);
        } catch (final Exception e) {
            tracer.log(tracePrefix+"Bus threw exception '"+e+"' on processing process completion (sno="+sno+")", Tracer.Level.SEVERE);
            e.printStackTrace();
        }
    }

    @Override
    protected final void doOpen() throws SmaException {
        final Properties providerConfig = descriptor.getProviderConfig();

        if (tracer.debug) tracer.log(tracePrefix+"Opening binding (props="+providerConfig+")...", Tracer.Level.DEBUG);

        // Extract serialize setting
        serializeMessages = UtlProps.getValue(providerConfig, SERIALIZE_MESSAGES, Config.getValue("nv.sma.loopback.serializemessages", true));

        // Get wait strategy
        try {
            // Defaults to Sleeping; a name that is not a constant of the enum fails open.
            queueWaitStrategy = LoopbackBus.AgentQueueWaitStrategy.valueOf(UtlProps.getValue(providerConfig, QUEUE_WAIT_STRATEGY, "Sleeping"));
        } catch (final Exception e) {
            throw new SmaException(e);
        }

        // Find the address for the loopback bus
        final String address = UtlProps.getValue(providerConfig, "Address", (String) null);

        // Set the wait strategy in the agent parameters
        if (tracer.debug) tracer.log("Setting agent parameters for '"+getUserName()+"' (queueWaitStrategy="+queueWaitStrategy+")...", Tracer.Level.DEBUG);
        // Agent parameters are set before connect so the wait strategy applies to the new agent.
        LoopbackBus.getInstance(address).getAgentParameters(getUserName()).setQueueWaitStrategy(queueWaitStrategy);

        // Connect to loopback bus
        agent = LoopbackBus.getInstance(address).connect(this);
    }

    final LoopbackAcknowledger createAcknowledger(final long sno) {
        return acknowledgerPool.get(null).init(sno);
    }
    
    @Override
    protected final MessageChannel doGetMessageChannel(final MessageChannelDescriptor descriptor) throws SmaException {
        return new LoopbackMessageChannel(descriptor, this);
    }

    @Override
    protected final void doStart() throws SmaException {
        try {
            agent.start();
        } catch (final Exception e) {
            // SmaExceptions pass through unwrapped so their type is kept.
            if (e instanceof SmaException) throw (SmaException) e;
            else throw new SmaException(e);
        }
    }

    @Override
    protected final void doFlush() throws SmaException { /* no-op */ }

    @Override
    protected final boolean doCanFail() {
        return true;
    }

    @Override
    protected final boolean doAcksRequireFlush() {
        return false;
    }

    @Override
    protected final void doClose() throws SmaException {
        // The agent is closed before the pool, so no more inbound messages take acknowledgers from
        // a closed pool.
        agent.close();
        acknowledgerPool.close();
    }
}
