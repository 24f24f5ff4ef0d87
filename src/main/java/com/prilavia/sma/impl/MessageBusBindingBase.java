/*
 * Base for a message bus binding: it reads the bus's provider settings, opens the binding, keeps
 * the table of message channels, and turns inbound provider traffic into events for one event
 * handler. The constructor reads the settings and calls open, which moves the binding from Closed
 * to Open. Provider subclasses implement the do* hooks and call wrap, onMessage, onCongestion,
 * onNonXMessage, onInboundMessageHandlingFault and onFail from their receive paths. Channels are
 * created lazily by getMessageChannel and indexed by String name, XString name and numeric id
 * under one read/write lock. Sends are serialised either by a fair lock or by a single-owner
 * check, chosen by enable_concurrent_sends. close and fail are how the binding leaves Open; close
 * tears down channels before provider resources.
 */
package com.prilavia.sma.impl;

import cern.colt.map.OpenIntIntHashMap;
import cern.colt.map.OpenIntObjectHashMap;

import com.prilavia.config.Config;
import com.prilavia.event.Event;
import com.prilavia.event.IEventAcknowledger;
import com.prilavia.event.IEventHandler;
import com.prilavia.lang.XIterator;
import com.prilavia.lang.XLinkedHashMap;
import com.prilavia.lang.XString;
import com.prilavia.root.RootConfig;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageMetadataFactory;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageViewFactory;
import com.prilavia.sma.MessageViewFactoryRegistry;
import com.prilavia.sma.MessageViewTags;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.MessagingProviderRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.sma.event.BusCongestedEvent;
import com.prilavia.sma.event.MessageBusBindingFailedEvent;
import com.prilavia.sma.event.MessageEvent;
import com.prilavia.sma.event.NonXMessageEvent;
import com.prilavia.sma.event.UnhandledMessageEvent;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class MessageBusBindingBase extends SmaObject implements MessageBusBinding {

    /**
     * Fallback generator installed by the constructor; it ignores the message and counts up from
     * zero, so the first call returns 1, the next 2, and so on.
     */
    private final class DefaultSequenceNumberGenerator implements SequenceNumberGenerator {
        private long sno;

        @Override
        public final long nextSno(final MessageView message) {
            return this.sno += 1;
        }
    }

    /**
     * Pooled acknowledger that subclasses extend with a self type T, so that init and setPool can
     * return the concrete subclass for chaining.
     */
    protected abstract class Acknowledger<T extends Acknowledger<T>> implements com.prilavia.event.IEventAcknowledger, UtlPool.Item<T> {
        private UtlPool<T> pool;

        protected abstract void doAck();
        protected abstract void doReset();

        @Override
        public final void ack() {
            // The provider acknowledgement runs first; the stats listener is told only if doAck
            // returns without throwing.
            this.doAck();
            if (statsListener != null) {
                statsListener.onAck();
            }
        }

        /**
         * Returns this acknowledger to its pool, if it has one; without a pool the call does
         * nothing.
         */
        final public void dispose() {
            if (this.pool != null) {
                try {
                    this.pool.put((T) this);
                } catch (final IllegalStateException re) {

                    // A pool that rejects the item is tolerated only once the binding is Closed,
                    // Closing or Failed; in any other state the IllegalStateException propagates
                    // to the caller.
                    switch (getState()) {
                        case Closed:
                        case Closing:
                        case Failed:
                            if (tracer.debug) {
                                tracer.log(tracePrefix + "Ignoring pool error for closed binding [" + re.getMessage() + "]",
                                        Tracer.Level.DEBUG);
                            }
                            break;
                        default:
                            throw re;
                    }
                }
            }
        }

        @Override
        final public T init() {
            // Called when the item is handed out again, so doReset must clear whatever state the
            // previous message left behind.
            this.doReset();
            return (T) this;
        }

        @Override
        final public T setPool(final UtlPool<T> pool) {
            this.pool = pool;
            return (T) this;
        }

        public final UtlPool<T> getPool() {
            return this.pool;
        }
    }

    /**
     * Names of binding configuration properties; most of them are read from the provider config in
     * the constructor below.
     */
    protected static final List<String> knownProperties = Arrays.asList(new String [] {
        "Provider",
        "Address",
        "sma_metadata_version",
        "set_flow_on_receipt",
        "set_sno_on_receipt",
        "set_bus_and_channel_on_receipt",
        "set_key_on_receipt",
        "enable_inbound_transport_headers",
        "enable_concurrent_sends",
        "topic_starts_with_channel",
        "auto_add_catchall_channel",
        "raw_mode",
        "additional_properties_file",
        "initWaitTime",
    });

    /**
     * Must lie between MessageMetadata.V1 and V3 inclusive, or the constructor throws
     * SmaPermanentException.
     */
    protected final int metadataVersion;
    protected final boolean setFlowOnReceipt;
    protected final boolean setBusAndChannelOnReceipt;
    protected final boolean setKeyOnReceipt;
    /**
     * Gates both the sender and the sequence number in setInboundMetadata; defaults to true,
     * unlike the other receipt flags.
     */
    protected final boolean setSnoOnReceipt;
    protected final boolean enableInboundTransportHeaders;
    protected final boolean topicStartsWithChannel;
    protected final boolean enableConcurrentSends;
    protected final boolean rawMode;

    protected final MessagingProvider provider;
    protected final MessageBusDescriptor descriptor;
    protected final IEventHandler eventHandler;
    protected final MessageLatencyManager latencyManager;
    /**
     * Hash code of the string "userName@busName", so it is the same for the same user and bus
     * names.
     */
    protected final int id;
    protected final String userName;
    protected final String tracePrefix;
    /**
     * Moves through Closed, Open, Closing and Failed; the public operations check it before they
     * act.
     */
    protected State state;

    private final MessageViewFactoryRegistry viewFactoryRegistry;
    /**
     * The three channel tables and the blacklist are filled in getMessageChannel, trimmed in
     * onChannelClose and cleared at the end of close, always while holding channelTablesLock.
     */
    private final XLinkedHashMap<String, MessageChannel> channelsByName;
    private final XLinkedHashMap<XString, MessageChannel> channelsByXString;
    private final OpenIntObjectHashMap channelsById;
    /**
     * Channel ids whose received name did not match the local id; lookups by id alone skip them.
     * It is guarded by its own monitor because it is written while only the read lock is held.
     */
    private final OpenIntIntHashMap blacklistedChannelIds;
    private final ReentrantReadWriteLock channelTablesLock;
    private final Lock channelTablesReadLock;
    private final Lock channelTablesWriteLock;
    /**
     * Fair lock used when enable_concurrent_sends is true; null otherwise.
     */
    private final Lock sendLock;
    /**
     * Records the thread currently sending when sends are not concurrent; null when sendLock is
     * used.
     */
    private final AtomicReference<Thread> currentSendThread;
    private final SequenceNumberGenerator defaultSnoGenerator;
    private final XString name;
    private final XString type;
    /**
     * Starts as defaultSnoGenerator and can be replaced only while Open.
     */
    private SequenceNumberGenerator snoGenerator;
    private PostMessagePrepProcessor postMessagePrepProcessor;
    private Object attachment;
    private StatsListener statsListener;

    /**
     * Throws SmaPermanentException when the provider config is missing, has no "Provider" entry,
     * or names a metadata version outside V1..V3. It ends by opening the binding, so a constructed
     * instance is Open.
     */
    protected MessageBusBindingBase(RootConfig.ObjectConfig config, String userName, MessageBusDescriptor descriptor, IEventHandler eventHandler) throws SmaException {
        super(config);

        final Properties pcfg = descriptor.getProviderConfig();
        final String providerName = pcfg == null ? null : pcfg.getProperty("Provider");
        if (providerName == null) {
            throw new SmaPermanentException("a provider has not been configured for the bus");
        }
        this.provider = MessagingProviderRegistry.getInstance().getProvider(providerName);
        this.userName = userName;
        this.descriptor = descriptor;
        this.eventHandler = eventHandler;
        this.name = XString.create(descriptor.getName());
        this.type = XString.create(descriptor.getProviderConfig().getProperty("Provider"));
        // Example: user "app" on bus "bus1" gives the id "app@bus1".hashCode().
        this.id = (this.getUserName() + "@" + this.getName()).hashCode();
        this.latencyManager = new MessageLatencyManager(this, this.userName + "@" + descriptor.getName());
        this.viewFactoryRegistry = MessageViewFactoryRegistry.getInstance();
        this.channelsByXString = new XLinkedHashMap<XString, MessageChannel>();
        this.channelsByName = new XLinkedHashMap<String, MessageChannel>();
        this.channelsById = new OpenIntObjectHashMap();
        this.blacklistedChannelIds = new OpenIntIntHashMap();
        this.channelTablesLock = new ReentrantReadWriteLock();
        this.channelTablesReadLock = this.channelTablesLock.readLock();
        this.channelTablesWriteLock = this.channelTablesLock.writeLock();
        this.snoGenerator = this.defaultSnoGenerator = new DefaultSequenceNumberGenerator();
        this.tracePrefix = "[MsgBusBinding<" + this.getUserName() + "." + this.getName() + ">] ";

        // deal with properties
        final Properties properties = descriptor.loadAdditionalPropertiesFile();
        // The additional properties are only logged here, and only their keys, at CONFIG level.
        if (properties != null && !properties.isEmpty() && tracer.isEnabled(Tracer.Level.CONFIG)) {
            tracer.log(tracePrefix + "Loaded additonal descriptor properties: " + properties.keySet(), Tracer.Level.CONFIG);
        }

        // resolve metadata version
        this.metadataVersion = UtlProps.getValue(descriptor.getProviderConfig(), "sma_metadata_version", MessageBusDescriptor.PROPNAME_METADATA_VERSION_DEFAULT);
        if (this.metadataVersion > MessageMetadata.V3 || this.metadataVersion < MessageMetadata.V1) {
            throw new SmaPermanentException("invalid metadata version '" + this.metadataVersion + "'.");
        }

        // read the inbound metadata and send options
        this.setFlowOnReceipt = UtlProps.getValue(descriptor.getProviderConfig(), "set_flow_on_receipt", false);
        this.setSnoOnReceipt = UtlProps.getValue(descriptor.getProviderConfig(), "set_sno_on_receipt", true);
        this.setBusAndChannelOnReceipt = UtlProps.getValue(descriptor.getProviderConfig(), "set_bus_and_channel_on_receipt", false);
        this.setKeyOnReceipt = UtlProps.getValue(descriptor.getProviderConfig(), "set_key_on_receipt", false);
        this.enableInboundTransportHeaders = UtlProps.getValue(descriptor.getProviderConfig(), "enable_inbound_transport_headers",
                false);
        this.enableConcurrentSends = UtlProps.getValue(descriptor.getProviderConfig(), "enable_concurrent_sends", false);
        this.topicStartsWithChannel = UtlProps.getValue(descriptor.getProviderConfig(), "topic_starts_with_channel", true);
        this.rawMode = UtlProps.getValue(descriptor.getProviderConfig(), "raw_mode", false);
        if (this.rawMode) {
            tracer.log(tracePrefix + "Operating in raw mode", Tracer.Level.INFO);
        }

        // create any auto-created channels
        this.descriptor.createAutoCreatedChannels();

        // setup send locking
        this.sendLock = this.isEnableConcurrentSends() ? new ReentrantLock(true) : null;
        this.currentSendThread = this.sendLock != null ? null : new AtomicReference<Thread>();

        // open
        this.state = State.Closed;
        this.open();
    }

    /**
     * Builds, but does not throw, an exception naming the current state; callers throw it after a
     * state check fails.
     */
    private final SmaException prepareStateValidationErrorException() {
        switch(this.state) {
            case Open:
                return new SmaException("binding is open");
            case Closed:
                return new SmaException("binding is closed");
            case Closing:
                return new SmaException("binding is closing");
            case Failed:
                return new SmaException("binding has failed");
            default:
                throw new InternalError("Unknown state!!");
        }
    }

    /**
     * Reads a QoS name from Config. It returns null when the property is absent or its value is
     * not an exact Qos constant name, and the caller then tries a broader property.
     */
    private final MessageChannel.Qos channelQosFromProperty(final String property) {
        MessageChannel.Qos qos = null;
        final String qosStr = Config.getValue(property, null);
        if (qosStr != null) {
            try {
                qos = MessageChannel.Qos.valueOf(qosStr);
            } catch (final Exception e) {
            }
        }
        return qos;
    }

    /**
     * Looks the view factory up by vfid and wraps the message as a view of type vtype. A missing
     * factory or a failed wrap is logged at SEVERE with the encoding, vfid and vtype, then
     * rethrown to the provider.
     */
    private final MessageView createMessageView(final int encodingType, final Object message, final short vfid, final short vtype) {
        if (tracer.debug) {
            tracer.log(tracePrefix + "Creating message view for message (encodingType=" + encodingType + ", vfid=" + vfid + ", vtype="
                    + vtype + ")", Tracer.Level.DEBUG);
        }

        try {
            final MessageViewFactory factory = this.viewFactoryRegistry.getMessageViewFactory(vfid);
            if (factory == null) {
                throw new RuntimeException("View factory '" + vfid + "' could not be found");
            }
            return factory.wrap(vtype, encodingType, message);
        } catch (final RuntimeException t) {
            final StringBuilder sb = new StringBuilder();
            sb.append(this.tracePrefix).append("Failed to deserialize message\n")
                    .append("...encoding=").append(encodingType).append("\n")
                    .append("...vfid=").append(vfid).append("\n")
                    .append("...vtype=").append(vtype).append("\n")
                    .append(UtlThrowable.prepareStackTrace(t));
            tracer.log(sb.toString(), Tracer.Level.SEVERE);
            throw t;
        }
    }

    /**
     * Drops a closed channel from all three tables. While Closing or Failed it does nothing,
     * because close and onFail walk the tables and close clears them at the end.
     */
    final void onChannelClose(final MessageChannel channel) {
        if (this.state == State.Closing || this.state == State.Failed) {
            return;
        }
        if (tracer.debug) {
            tracer.log(this.tracePrefix + "Removing channel '" + channel.getName() + "' from binding channel table.", Tracer.Level.DEBUG);
        }
        this.channelTablesWriteLock.lock();
        try {
            this.channelsByXString.remove(channel.getNameAsRaw());
            this.channelsByName.remove(channel.getName());
            // Only channels with a valid id were put in channelsById, so only they are removed
            // from it.
            if (MessageChannelBase.hasValidId(channel)) {
                this.channelsById.removeKey(channel.getId());
            }
        } finally {
            this.channelTablesWriteLock.unlock();
        }
    }

    /**
     * With concurrent sends enabled this blocks on the fair lock. Otherwise it claims
     * currentSendThread and throws IllegalStateException if another thread already held it, so
     * overlapping sends fail fast instead of waiting.
     */
    final void acquireSendLock() {
        Thread currentThread;
        if (this.sendLock != null) {
            this.sendLock.lock();
        } else if ((currentThread = this.currentSendThread.getAndSet(Thread.currentThread())) != null) {
            final String msg = "concurrent sends attempted with the binding not configured for concurrent send [thread1=" + currentThread.getName()
                    + ", thread2=" + Thread.currentThread().getName() + "] (to fix this issue, configure the binding with "
                    + "enable_concurrent_sends" + "=true)";
            tracer.log(this.tracePrefix + msg, Tracer.Level.SEVERE);
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Must pair with a successful acquireSendLock, as flush does with try/finally; in single-owner
     * mode it clears the recorded thread.
     */
    final void releaseSendLock() {
        if (this.sendLock != null) {
            this.sendLock.unlock();
        } else {
            this.currentSendThread.set(null);
        }
    }

    final long getNextSno(final MessageView message) {
        return this.snoGenerator.nextSno(message);
    }

    /**
     * Does nothing when no processor has been installed.
     */
    final void invokePostMessagePrepProcessor(final MessageView view) {
        if (this.postMessagePrepProcessor != null) {
            this.postMessagePrepProcessor.onSendPrepComplete(view);
        }
    }

    /**
     * Provider hooks: doOpen is called from open only while Closed; doGetMessageChannel only from
     * getMessageChannel under the channel-table write lock; doFlush under the send lock; doClose
     * from both close and fail.
     */
    protected abstract void doOpen() throws SmaException;
    protected abstract void doStart() throws SmaException;
    protected abstract MessageChannel doGetMessageChannel(final MessageChannelDescriptor descriptor) throws SmaException;
    protected abstract void doFlush() throws SmaException;
    protected abstract boolean doCanFail();
    protected abstract boolean doAcksRequireFlush();
    protected abstract void doClose() throws SmaException;

    /**
     * Copies transport metadata onto the view only where the receipt flags allow. The request id
     * and the four waypoint timestamps are always set; the requestor id is set only when it is
     * non-null.
     */
    protected final MessageView setInboundMetadata(final MessageView view, final int sender, final int flow, final long sno, final long requestId,
            final XString requestorId, final XString key, final MessageTransportHeaders headers, final long originTs, final long preWireTs,
            final long postWireTs, final long preDeserializeTs) {
        // set message metadata (if configured)
        if (this.setFlowOnReceipt) {
            view.setMessageFlow(flow);
        }
        if (this.setSnoOnReceipt) {
            view.setMessageSender(sender);
            view.setMessageSequenceNumber(sno);
        }
        if (this.setKeyOnReceipt) {
            view.setMessageKeyAsRaw(key);
        }
        if (this.enableInboundTransportHeaders) {
            view.setMessageTransportHeaders(headers);
        }

        // set user metadata if any
        view.setRequestId(requestId);
        if (requestorId != null) {
            view.setRequestorIdAsRaw(requestorId);
        }

        // set waypoints
        view.setOriginTs(originTs);
        view.setPreWireTs(preWireTs);
        view.setPostWireTs(postWireTs);
        view.setPreDeserializeTs(preDeserializeTs);

        return view;
    }

    @SuppressWarnings("deprecation")
    protected final MessageView wrap(final Object message, final short vfid, final short vtype, final int encodingType, final int sender, final int flow, final long sno, final long requestId, final XString requestorId, final XString key, final MessageTransportHeaders headers, final long originTs, final long preWireTs, final long postWireTs, final long preDeserializeTs) {
        // The view is created first, so a missing factory throws before any metadata is applied.
        return setInboundMetadata(createMessageView(encodingType, message, vfid, vtype), sender, flow, sno, requestId, requestorId, key, headers, originTs, preWireTs, postWireTs, preDeserializeTs);
    }

    /**
     * Passes the event to the handler and always disposes it afterwards, even when the handler
     * throws. An Error is rethrown unchanged; any other throwable is logged, then swallowed when
     * trapException is true or rethrown when it is false.
     */
    protected final void onEvent(final Event event, final boolean trapException) {
        try {
            if (this.eventHandler != null) {
                this.eventHandler.onEvent(event);
            }
        } catch (final Throwable th) {
            if (th instanceof Error) {
                throw (Error) th;
            }
            final StringBuilder sb = new StringBuilder();
            sb.append("SMA event handler [" + this.eventHandler + "] faulted with error [" + th.toString() + "] on event {"
                    + event + "} with the following stack trace:\n");
            sb.append(UtlThrowable.prepareStackTrace(th));

            tracer.log(tracePrefix + sb.toString(), Tracer.Level.SEVERE);
            if (!trapException) {
                throw (RuntimeException) th;
            }
        } finally {
            event.dispose();
        }
    }

    protected final void onEvent(final Event event) {
        this.onEvent(event, true);
    }

    /**
     * Tags the view with its event and the latency manager so that code holding only the view can
     * reach both.
     */
    protected final MessageEvent prepareMessageEvent(final MessageChannel channel, final MessageView view, final IEventAcknowledger acker) {
        final MessageEvent event = MessageEvent.create(this, channel, view, acker);

        // tag the view with its event and the latency manager
        view.setTag(MessageViewTags.TAG_SMA_MESSAGE_EVENT, event);
        view.setTag(MessageViewTags.TAG_SMA_LATENCY_MANAGER, this.latencyManager);

        return event;
    }

    @SuppressWarnings("deprecation")
    protected final void onMessage(final MessageChannel channel, final MessageView view, final IEventAcknowledger acker) {
        if (this.setBusAndChannelOnReceipt) {
            view.setMessageChannelAsRaw(channel.getNameAsRaw());
            view.setMessageBusAsRaw(channel.getMessageBusBinding().getNameAsRaw());
        }

        // set the post deserialize ts if we're measuring latency
        if (MessageLatencyManager.recordMsgLegWaypoints) {
            view.setPostDeserializeTs(UtlTime.now());
        }

        // fire waypoint
        MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.d2, MessageWaypointListener.MessagingDirection.Inbound, view);

        if (tracer.debug) {
            tracer.log(this.tracePrefix + "Deserialize complete...", Tracer.Level.DEBUG);
            tracer.log(this.tracePrefix + "... Timestamps {", Tracer.Level.DEBUG);
            tracer.log(this.tracePrefix + "... ...origin=" + view.getOriginTs(), Tracer.Level.DEBUG);
            tracer.log(this.tracePrefix + "... ...preWire=" + view.getPreWireTs(), Tracer.Level.DEBUG);
            tracer.log(this.tracePrefix + "... ...postWire=" + view.getPostWireTs(), Tracer.Level.DEBUG);
            tracer.log(this.tracePrefix + "... ...preDeserialize=" + view.getPreDeserializeTs(), Tracer.Level.DEBUG);
            tracer.log(this.tracePrefix + "... ...postDeserialize=" + view.getPostDeserializeTs(), Tracer.Level.DEBUG);
            tracer.log(this.tracePrefix + "... }", Tracer.Level.DEBUG);
        }

        this.onEvent(prepareMessageEvent(channel, view, acker), false);
    }

    /**
     * Congestion notices go to the handler with exceptions trapped, so a faulty handler cannot
     * break the provider's notification path.
     */
    protected final void onCongestion() {
        if (tracer.debug) {
            tracer.log(this.tracePrefix + "Received congestion notification.", Tracer.Level.DEBUG);
        }

        // the following call will always trap exceptions from
        // the global message listener
        this.onEvent(BusCongestedEvent.create(this), true);
    }

    /**
     * Dispatches a NonXMessageEvent only while Open; in any other state the message is just
     * traced. Any failure while building or dispatching is logged and swallowed.
     */
    protected void onNonXMessage(final Object transportMessageId, final String transportMessageHeader, final Object message, final byte[] rawBytes, final Acknowledger<?> acker) {
        try {
            if (this.state == State.Open) {
                this.onEvent(NonXMessageEvent.create(this, transportMessageHeader, transportMessageId != null ? transportMessageId.toString() : null, message, rawBytes, acker));
            } else if (tracer.debug) {
                tracer.log(this.tracePrefix + "Non X message received in state '" + this.state + "'", Tracer.Level.DEBUG);
            }
        } catch (final Throwable t) {
            tracer.log(this.tracePrefix + "Error preparing NonXMessageEvent " + UtlThrowable.prepareStackTrace(t), Tracer.Level.SEVERE);

        }
    }

    /**
     * Turns a message that could not be handled into an UnhandledMessageEvent. When no metadata
     * object is given, it tries to deserialize one from metadataBytes; a corrupt buffer is logged
     * and the event is still built.
     */
    protected void onInboundMessageHandlingFault(final Object transportMessageId, final String transportMessageHeader,
            MessageMetadata metadata, final Object message, final byte[] metadataBytes, final byte[] messageBytes, final Acknowledger<?> acker, final Throwable fault) {
        try {
            if (metadata == null) {
                if (metadataBytes != null) {
                    try {
                        metadata = MessageMetadataFactory.getInstance().createMessageMetadata();
                        metadata.deserialize(ByteBuffer.wrap(metadataBytes));
                    } catch (final SmaException smaEx) {
                        tracer.log(tracePrefix + "Failed to wrap metadata (corrupt?) for inbound message handling fault: "
                                + smaEx.getMessage(), Tracer.Level.VERBOSE);
                    }
                } else {
                    tracer.log(tracePrefix + "Missing metadata for inbound message handling fault.", Tracer.Level.VERBOSE);
                }
            } else {
                // Metadata supplied by the caller is acquired before it is handed to the event.
                metadata.acquire();
            }

            MessageChannel channel;
            // Any failure of the lookup, including a null pointer when no metadata could be built,
            // leaves channel null, and the event is dispatched without a channel.
            try {
                channel =
                        findMessageChannelForInboundMessageDispatch(metadata.getMessageChannelNameAsRaw(), metadata.getMessageChannelId());
            } catch (Throwable thrown) {
                channel = null;
            }

            if (this.state == State.Open) {
                tracer.log(this.tracePrefix + "Inbound message handling fault, dispatching UnhandledMessageEvent: " + UtlThrowable.prepareStackTrace(fault), Tracer.Level.VERBOSE);
                final UnhandledMessageEvent ume =  UnhandledMessageEvent.create(this, channel, metadata, transportMessageHeader,
                                                                                transportMessageId != null ? transportMessageId.toString() : null, message, metadataBytes,
                                                                                messageBytes, acker, fault);
                onEvent(ume);
            } else {
                tracer.log(this.tracePrefix + "Inbound message handling fault in state '" + this.state + "': " + UtlThrowable.prepareStackTrace(fault), Tracer.Level.VERBOSE);
            }
        } catch (final Throwable t) {
            tracer.log(this.tracePrefix + "Error preparing UnhandledMessageEvent on inbound message fault '" + fault.getMessage() + "' " + UtlThrowable.prepareStackTrace(t) + " Original Fault was: "
                    + UtlThrowable.prepareStackTrace(fault), Tracer.Level.SEVERE);
        }
    }


    /**
     * The state becomes Failed before the channels are failed, so onChannelClose calls made
     * meanwhile return early. The failure event, when requested, goes through the trapping
     * onEvent.
     */
    protected void onFail(final Exception e, final boolean dispatchFailureEvent) {
        this.state = State.Failed;
        this.channelTablesReadLock.lock();
        try {
            if (tracer.debug) {
                tracer.log(this.tracePrefix + "Failing channels (count=" + this.channelsByXString.size() + ").", Tracer.Level.DEBUG);
            }
            final Iterator<MessageChannel> iterator = this.channelsByXString.reuseableValueIterator();
            while (iterator.hasNext()) {
                ((MessageChannelBase) iterator.next()).onFail(e);
            }
        } finally {
            this.channelTablesReadLock.unlock();
        }
        if (dispatchFailureEvent) {
            this.onEvent(MessageBusBindingFailedEvent.create(this, e));
        }
    }

    protected void onFail(final Exception e) {
        onFail(e, true);
    }

    /**
     * First tries the catch-all id. If no channel is registered under it, it creates or returns
     * the channel named "_CATCHALL_", which throws SmaException if the bus does not configure it.
     */
    protected final MessageChannel getCatchAllChannel() throws SmaException {
        MessageChannel channel = findMessageChannelForInboundMessageDispatch(null, MessageBusDescriptor.CATCH_ALL_CHANNEL_ID);
        if (channel == null) {
            // fall back to the channel named "_CATCHALL_" in this bus
            channel = getMessageChannel("_CATCHALL_");
        }
        return channel;
    }

    /**
     * Resolves the channel for an inbound message from its name, its id or both. A match that is
     * missing or not joined falls back to the catch-all channel registered by id, which may itself
     * be absent, giving null.
     */
    protected final MessageChannel findMessageChannelForInboundMessageDispatch(final XString channelName, final short channelId) {
        MessageChannel channel = null;

        if (tracer.debug) {
            tracer.log(tracePrefix + "Finding message channel using <channelName=" + channelName + ", channelId=" + channelId + ">...",
                    Tracer.Level.DEBUG);
        }

        final boolean validId = MessageChannelBase.isValidId(channelId);

        this.channelTablesReadLock.lock();
        try {
            // A name counts only if it is non-null, has a value and is not empty, so an empty name
            // takes the id-only branch.
            final boolean hasChannelName = channelName != null && channelName.hasValue() && channelName.length() > 0;
            if (hasChannelName && validId) {
                if ((channel = this.channelsByXString.get(channelName)) != null) {
                    // Example: "orders" arrives with id 5 but the local "orders" has id 7. The
                    // local channel is still returned, and id 5 is blacklisted, so later messages
                    // carrying id 5 and no name go to the catch-all.
                    if (channelId == channel.getId()) {
                        if (tracer.debug) {
                            tracer.log(tracePrefix + "Found message channel with supplied name and id.", Tracer.Level.DEBUG);
                        }
                    } else {
                        tracer.log(tracePrefix + "Received channel <name, id> combination does not match local one [channel='" + channelName + "' <receivedId="
                                + channelId + ", localId=" + channel.getId() + ">]. Blackilisting channelId=" + channelId + "...", Tracer.Level.WARNING);
                        synchronized (this.blacklistedChannelIds) {
                            this.blacklistedChannelIds.put(channelId, channelId);
                        }
                    }
                } else if (tracer.debug) {
                    tracer.log(tracePrefix + "No local message channel with name=" + channelName + ".", Tracer.Level.DEBUG);
                }
            } else if (hasChannelName && !validId) {
                if ((channel = this.channelsByXString.get(channelName)) != null) {
                    if (tracer.debug) {
                        tracer.log(tracePrefix + "Found message channel with supplied name.", Tracer.Level.DEBUG);
                    }
                } else if (tracer.debug) {
                    tracer.log(tracePrefix + "No local message channel with name=" + channelName + ".", Tracer.Level.DEBUG);
                }
            } else if (!hasChannelName && validId) {
                // Only this branch consults the blacklist; lookups that carry a name ignore it.
                boolean blacklisted;
                synchronized (this.blacklistedChannelIds) {
                    blacklisted = this.blacklistedChannelIds.containsKey(channelId);
                }
                if (!blacklisted) {
                    if ((channel = (MessageChannel) this.channelsById.get(channelId)) != null) {
                        if (tracer.debug) {
                            tracer.log(tracePrefix + "Found message channel with supplied id.", Tracer.Level.DEBUG);
                        }
                    } else if (tracer.debug) {
                        tracer.log(tracePrefix + "No local message channel with id=" + channelId + ".", Tracer.Level.DEBUG);
                    }
                } else if (tracer.debug) {
                    tracer.log(tracePrefix + "Received channel id is blacklisted!", Tracer.Level.DEBUG);
                }
            }
            // Also reached when neither a name nor a valid id was supplied. The catch-all itself
            // is taken from channelsById without checking that it is joined.
            if (channel == null || !channel.isJoined()) {
                if (channel != null && tracer.debug) {
                    tracer.log(tracePrefix + "Found message channel is not joined.", Tracer.Level.DEBUG);
                }
                if ((channel = (MessageChannel) this.channelsById.get(MessageBusDescriptor.CATCH_ALL_CHANNEL_ID)) != null) {
                    if (tracer.debug) {
                        tracer.log(tracePrefix + "Found catchall message channel.", Tracer.Level.DEBUG);
                    }
                } else if (tracer.debug) {
                    tracer.log(tracePrefix + "No catchall message channel.", Tracer.Level.DEBUG);
                }
            }
        } finally {
            this.channelTablesReadLock.unlock();
        }

        return channel;
    }

    /**
     * Runs doOpen and marks the binding Open before starting the latency manager. If the manager
     * fails to start, close runs from the Open state and the cause is rethrown wrapped in
     * SmaException.
     */
    private final void open() throws SmaException {
        if (this.state == State.Closed) {
            this.doOpen();
            this.state = State.Open;

            // start latency manager
            if (this.latencyManager != null) {
                try {
                    this.latencyManager.start();
                } catch (Throwable e) {
                    this.close();
                    throw new SmaException(e);
                }
            }

        } else {
            throw this.prepareStateValidationErrorException();
        }
    }

    @Override
    public final void setAttachment(final Object object) {
        this.attachment = object;
    }

    @Override
    public final void setStatsListener(final StatsListener statsListener) {
        this.statsListener = statsListener;
    }

    /**
     * Rejects null and any state other than Open; the generator supplies the numbers returned by
     * getNextSno.
     */
    @Override
    public final void setSequenceNumberGenerator(final SequenceNumberGenerator generator) {
        if (generator == null) {
            throw new IllegalArgumentException("generator cannot be null");
        }
        if (this.state != State.Open) {
            throw new IllegalStateException("sequence number generator can only installed in Open state");
        }
        this.snoGenerator = generator;
    }

    /**
     * Same rules as the generator setter: it must be non-null and the binding must be Open.
     */
    @Override
    public final void setPostMessagePrepProcessor(final PostMessagePrepProcessor processor) {
        if (processor == null) {
            throw new IllegalArgumentException("processor cannot be null");
        }
        if (this.state != State.Open) {
            throw new IllegalStateException("post message prep processor can only installed in Open state");
        }
        this.postMessagePrepProcessor = processor;
    }

    @Override
    public final Object getAttachment() {
        return this.attachment;
    }

    @Override
    public final String getType() {
        return this.type.getValue();
    }

    @Override
    public final XString getTypeAsRaw() {
        return this.type;
    }

    public final String getName() {
        return this.name.getValue();
    }

    @Override
    public final XString getNameAsRaw() {
        return this.name;
    }

    @Override
    public final int getId() {
        return this.id;
    }

    @Override
    public final String getUserName() {
        return this.userName;
    }

    @Override
    public final MessageBusDescriptor getDescriptor() {
        return this.descriptor;
    }

    /**
     * Default report for providers that keep no statistics; subclasses may override it.
     */
    @Override
    public void getStats(final StringBuilder sb) {
        sb.append("<No Stats Available>");
    }

    @Override
    public final MessageLatencyManager getLatencyManager() {
        return this.latencyManager;
    }

    @Override
    public IEventHandler getEventHandler() {
        return this.eventHandler;
    }

    @Override
    public State getState() {
        return this.state;
    }

    /**
     * Returns the cached channel, creating it on first use. The read lock covers the fast path; on
     * a miss the table is checked again under the write lock before doGetMessageChannel is called,
     * so each name gets only one channel.
     */
    @Override
    public final MessageChannel getMessageChannel(final String channelName) throws SmaException {
        if (channelName == null) {
            throw new IllegalArgumentException("channel name cannot be null");
        }
        if (this.state != State.Open) {
            throw this.prepareStateValidationErrorException();
        }
        MessageChannel channel;
        this.channelTablesReadLock.lock();
        try {
            channel = channelsByName.get(channelName);
        } finally {
            this.channelTablesReadLock.unlock();
        }
        if (channel == null) {
            try {
                this.channelTablesWriteLock.lock();
                // Another thread may have created it while this one waited for the lock.
                if ((channel = channelsByName.get(channelName)) != null) {
                    return channel;
                }

                // A name must be configured in the bus descriptor; otherwise SmaException is
                // thrown and nothing is created.
                final MessageChannelDescriptor descriptor = this.descriptor.getChannel(channelName);
                if (descriptor == null) {
                    throw new SmaException("channel '" + channelName + "' not configured in bus '" + this.getName() + "'");
                }

                // see if there is a qos override
                MessageChannel.Qos qosOverride = this.channelQosFromProperty("nv.sma." + this.getName() + "." + channelName + ".qosoverride");
                if (qosOverride == null) {
                    qosOverride = this.channelQosFromProperty("nv.sma." + this.getName() + ".qosoverride");
                }
                if (qosOverride == null) {
                    qosOverride = this.channelQosFromProperty("nv.sma.qosoverride");
                }
                if (qosOverride != null && descriptor.getChannelQos() != qosOverride) {
                    tracer.log(tracePrefix + "Overriding QOS of channel '" + channelName + "' in bus '" + this.getName() + "' (configured="
                            + descriptor.getChannelQos() + ", override=" + qosOverride + ")", Tracer.Level.WARNING);
                    // The override is written into the descriptor itself, so the channel created
                    // next and any later reader of the descriptor see the overridden QoS.
                    descriptor.setChannelQos(qosOverride);
                }

                // create the channel
                channel = this.doGetMessageChannel(descriptor);
                this.channelsByName.put(channelName, channel);
                this.channelsByXString.put(channel.getNameAsRaw(), channel);
                // Channels without a valid id are reachable only by name, so inbound lookups by id
                // alone cannot find them.
                if (MessageChannelBase.hasValidId(channel)) {
                    this.channelsById.put(channel.getId(), channel);
                }
            } finally {
                this.channelTablesWriteLock.unlock();
            }
        }

        return channel;
    }

    @Override
    public final void start() throws SmaException {
        if (this.state != State.Open) {
            throw this.prepareStateValidationErrorException();
        }
        this.doStart();
    }

    @Override
    public final void flush() throws SmaException {
        if (this.state != State.Open) {
            throw this.prepareStateValidationErrorException();
        }
        this.acquireSendLock();
        try {
            this.doFlush();
        } finally {
            this.releaseSendLock();
        }
    }

    @Override
    public final boolean canFail() {
        return this.doCanFail();
    }

    public final int getMetadataVersion() {
        return this.metadataVersion;
    }

    public final boolean isSetFlowOnReceipt() {
        return this.setFlowOnReceipt;
    }

    public final boolean isSetBusAndChannelOnReceipt() {
        return this.setBusAndChannelOnReceipt;
    }

    public final boolean isSetKeyOnReceipt() {
        return this.setKeyOnReceipt;
    }

    public final boolean isSetSnoOnReceipt() {
        return this.setSnoOnReceipt;
    }

    public final boolean isEnableInboundTransportHeaders() {
        return this.enableInboundTransportHeaders;
    }

    public final boolean topicStartsWithChannel() {
        return this.topicStartsWithChannel;
    }

    public final boolean isEnableConcurrentSends() {
        return this.enableConcurrentSends;
    }

    public final boolean rawMode() {
        return this.rawMode;
    }

    @Override
    public final boolean acksRequireFlush() {
        return this.doAcksRequireFlush();
    }

    /**
     * Accepted from Open or Closing, and only when the provider reports that it can fail. Provider
     * resources are closed before the channels are failed and the state becomes Failed.
     */
    @Override
    public final void fail(final Exception e, boolean dispatchFailureEvent) throws SmaException {
        if (this.state != State.Open && this.state != State.Closing) {
            throw this.prepareStateValidationErrorException();
        }
        if (!this.doCanFail()) {
            throw new IllegalStateException("binding does not support failed state.");
        }
        if (tracer.debug) {
            tracer.log(this.tracePrefix + "Failing binding...", Tracer.Level.DEBUG);
        }
        this.doClose();
        this.onFail(e, dispatchFailureEvent);
    }

    @Override
    public final void close() throws SmaException {
        this.close(0);
    }

    @Override
    public final void close(final int flags) throws SmaException {
        if (this.state == State.Closed || this.state == State.Closing) {
            return;
        }
        if (this.state != State.Failed) {
            this.state = State.Closing;
        }
        try {
            // shutdown latency manager
            if (this.latencyManager != null) {
                this.latencyManager.shutdown();
            }

            // grab necessary flags for channel close
            final boolean preserveChannelJoins = (flags & MessageBusBinding.PRESERVE_CHANNEL_JOINS) != 0;

            // grab a local ref to the channels so that there's no concurrent
            // change
            this.channelTablesWriteLock.lock();
            final ArrayList<MessageChannel> channelList = new ArrayList<>(channelsByXString.size());
            try {
                if (tracer.debug) {
                    tracer.log(this.tracePrefix + "Closing channels (count=" + channelsByXString.size() + ", preserveChannelJoins="
                            + preserveChannelJoins + ").", Tracer.Level.DEBUG);
                }
                final XIterator<MessageChannel> iterator = this.channelsByXString.reuseableValueIterator();
                while (iterator.hasNext()) {
                    channelList.add(iterator.next());
                }
            } finally {
                this.channelTablesWriteLock.unlock();
            }

            // close each channel
            for (int i = 0; i < channelList.size(); i++) {
                final MessageChannel channel = channelList.get(i);
                boolean preserveThisChannelJoin = preserveChannelJoins;
                // A channel's own setting overrides the flags. Example: with
                // PRESERVE_CHANNEL_JOINS set, a channel whose descriptor says Leave is closed with
                // 0; any other setting keeps the bus-level choice.
                switch (channel.getDescriptor().getPreserveJoinsOnClose()) {
                    case Leave:
                        preserveThisChannelJoin = false;
                        break;
                    case Preserve:
                        preserveThisChannelJoin = true;
                        break;
                    default:
                }
                channel.close(preserveThisChannelJoin ? MessageChannel.PRESERVE_CHANNEL_JOINS : 0);
            }

            // close resources held by binding
            this.doClose();

            // lastly, clear channels etc
            this.channelTablesWriteLock.lock();
            try {
                this.channelsByXString.clear();
                this.channelsByName.clear();
                this.channelsById.clear();
                this.blacklistedChannelIds.clear();
            } finally {
                this.channelTablesWriteLock.unlock();
            }

            // and finally, mark the binding as closed
            this.state = State.Closed;
        } catch (final Throwable th) {
            // A failure during close leaves the binding Failed without an event when the provider
            // can fail, and Closed otherwise. A binding that was already Failed stays Failed; the
            // error always reaches the caller as SmaException.
            if (this.state == State.Closing) {
                if (this.canFail()) {
                    this.onFail(new SmaException(this.tracePrefix + "Exception during binding close: " + th.getMessage(), th), false);
                } else {
                    this.state = State.Closed;
                }
            }
            if (th instanceof SmaException) {
                throw (SmaException) th;
            } else {
                throw new SmaException(tracePrefix + "Exception during binding close: " + th.getMessage(), th);
            }
        }
    }

    @Override
    protected final void finalize() {
        try {
            this.close();
        } catch (final SmaException t) {
            // do nothing
        }
    }
}
