/*
 * Simulates a message bus in one process: agents connect, subscribe to topics and publish messages
 * that the bus copies into the queue of each subscribed agent. A forwarding table maps each topic
 * to a set of agent queues; a publish looks up its exact topic, creating an entry on first use
 * that inherits subscribers of matching entries. Each agent queue hands events to its agent on its
 * own disruptor thread, and guaranteed messages stay pending until acked, replayed in order when
 * the ring has room or the queue restarts. Per-name parameters and test controllers inject limits,
 * failures, delays and altered completions, and counters let callers wait for quiescence or
 * pending acks.
 */
package com.prilavia.sma.impl.loopback;

import cern.colt.list.ObjectArrayList;
import cern.colt.map.OpenIntObjectHashMap;

import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;
import com.prilavia.config.Config;
import com.prilavia.hstr.EHstrFormatException;
import com.prilavia.hstr.Hstr;
import com.prilavia.hstr.HstrTable;
import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XAbstractPooledString;
import com.prilavia.lang.XLongLinkedHashMap;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageViewFactory;
import com.prilavia.sma.MessageViewFactoryRegistry;
import com.prilavia.sma.MessageWaypointListener.MessagingDirection;
import com.prilavia.sma.MessageWaypointListener.Waypoint;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.trace.Tracer.Level;
import com.prilavia.util.UtlDisruptor;
import com.prilavia.util.UtlList;
import com.prilavia.util.UtlListElement;
import com.prilavia.util.UtlPlist;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An in-memory bus implementation for SMA. Agent parameters and test controllers
 * allow queue limits, failures and congestion to be simulated.
 * 
 */
public final class LoopbackBus extends SmaObject {

    /**
     * AgentQueue wait strategy
     */
    public enum AgentQueueWaitStrategy {
        /**
         * An agent queue passes the constant's name to UtlDisruptor.getWaitStrategy when it
         * starts, so renaming a constant changes the string that lookup receives.
         */
        Blocking, BusySpin, Sleeping, Yielding;
    }

    /**
     * Topic
     */
    static final class Topic extends XAbstractPooledString<Topic> {
        /**
         * Pooled factory for Topic strings; the bus takes a mutable topic from it for each
         * non-guaranteed dispatch and for each pooled guaranteed message, and the processor
         * disposes each dispatched topic after delivery.
         */
        static final class Factory extends PooledStringFactory<Topic> {
            protected final String getTypeName() {
                return "sma.loopback.topic";
            }
            protected final Class<Topic> getType() {
                return Topic.class;
            }
            @Override
            protected final Topic create(
                boolean mutable,
                short initialCapacity) {
                return new Topic(mutable, initialCapacity);
            }
            @Override
            protected final Topic[] newArray(int size) {
                return new Topic[size];
            }
            protected int getDefaultInitialCapacity() {
                // Initial capacity used when create() is called without one.
                return 64;
            }
        }
        protected Topic(boolean mutable, short initialCapacity) {
            super(mutable, initialCapacity);
        }
    }

    /**
     * An agent queue within a forwarding set, with its own ref count and a flag telling whether it was
     * explicitly subscribed
     */
    private final class ForwardingElement {
        final AgentQueue queue;
        /**
         * Counts the reasons this queue is in the set: one per implicit add and one for the
         * explicit subscription; the element leaves the set when the count reaches zero.
         */
        int refCount;
        /**
         * True while the queue is subscribed to this exact topic, as opposed to being present only
         * through another topic's subscription.
         */
        boolean explicit;

        /**
         * A new element starts with one reference; ForwardingSet.add sets the explicit flag
         * afterwards.
         */
        ForwardingElement(AgentQueue queue) {
            this.queue = queue;
            this.refCount = 1;
        }

        final void setExplicit(boolean val) {
            this.explicit = val;
        }

        @Override
        public final boolean equals(
            Object obj) {
            // Equality and hash follow the queue alone, so indexOf in the list finds an element by
            // its queue.
            return ((ForwardingElement) obj).queue.equals(this.queue);
        }

        @Override
        public final int hashCode() {
            return this.queue.hashCode();
        }
    }

    /** A list of forwarding elements with an accompanying map keyed by queue address */
    private final class ForwardingSet {
        /**
         * The list keeps insertion order for forwarding and the map gives lookup by queue address;
         * both must always hold the same elements.
         */
        private final ObjectArrayList list;
        private final OpenIntObjectHashMap map;

        ForwardingSet() {
            this.list = new ObjectArrayList();
            this.map = new OpenIntObjectHashMap();
        }

        /**
         * Adds a reference and returns the new count. A repeated explicit add on an element that
         * is already explicit does not count again, so subscribing twice needs only one explicit
         * removal. Example: an implicit add gives 1; an explicit add then gives 2 and sets
         * explicit; another explicit add stays at 2.
         */
        final int add(AgentQueue queue, boolean explicit) {
            ForwardingElement element;
            if ((element = (ForwardingElement) map.get(queue.addr)) == null) {
                list.add(element = new ForwardingElement(queue));
                map.put(queue.addr, element);
            } else if (!explicit || !element.explicit) {
                element.refCount++;
            }
            element.explicit |= explicit;
            return element.refCount;
        }

        final ForwardingElement get(int addr) {
            return (ForwardingElement) map.get(addr);
        }

        final int size() {
            return this.list.size();
        }

        final boolean isEmpty() {
            return size() == 0;
        }

        /**
         * Returns the count after removal, or -1 when the address is absent. An explicit removal
         * changes nothing, returning the current count, unless the element is explicit; then it
         * drops one reference and clears the flag. At zero the element leaves both list and map.
         * Example: explicit element with count 2, explicit remove gives 1 and clears explicit; a
         * later implicit remove gives 0 and deletes it.
         */
        final int remove(int addr, boolean explicit) {
            int ret = -1;
            ForwardingElement element;
            if ((element = (ForwardingElement) map.get(addr)) != null) {
                if (!explicit || element.explicit) {
                    if (--element.refCount == 0) {
                        int index = list.indexOf(element, true);
                        // removeFromTo with equal bounds removes just the element at index.
                        list.removeFromTo(index, index);
                        map.removeKey(element.queue.addr);
                    }
                    if (explicit) {
                        element.explicit = false;
                    }
                }
                ret = element.refCount;
            }
            return ret;
        }

        final Object[] elements() {
            // Returns the list's backing array, which can be longer than size(), so every caller
            // loops only up to size().
            return this.list.elements();
        }
    }

    /**
     * A topic forwarding entry maintains the set of agent queues to which it delivers messages.
     */
    private final class ForwardingEntry {
        /**
         * Created on the first add and set back to null when the last element goes, so null means
         * no subscribers.
         */
        ForwardingSet set;
        /**
         * A pinned entry stays in the table even when it has no subscribers.
         */
        boolean pinned;

        final int add(AgentQueue queue, boolean explicit) {
            if (this.set == null) {
                this.set = new ForwardingSet();
            }
            return this.set.add(queue, explicit);
        }

        /**
         * With explicit true only an explicit element counts; with false any element for the
         * address does.
         */
        final boolean contains(int addr, boolean explicit) {
            ForwardingElement element = this.set != null ? this.set.get(addr) : null;
            if (element != null) {
                if (explicit && !element.explicit) {
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        }

        /**
         * Returns the remaining count from the set, or -1 when there is no set.
         */
        final int remove(int addr, boolean explicit) {
            int ret = -1;
            if (this.set != null) {
                ret = this.set.remove(addr, explicit);
                if (this.set.isEmpty()) {
                    this.set = null;
                }
            }
            return ret;
        }

        final void setPinned(boolean val) {
            this.pinned = val;
        }

        final boolean isPinned() {
            return this.pinned;
        }

        final boolean isEmpty() {
            return this.set == null;
        }
    }

    /**
     * The forwarding table maps topics, including wildcard topics, to their forwarding entries.
     * 
     */
    private final class ForwardingTable extends HstrTable<ForwardingEntry> {

        ForwardingTable() {
            super(null, 0);
        }

        /**
         * Adds or removes one explicit subscription of queue to topic and keeps the implicit
         * copies in step: an explicit subscriber of one entry becomes an implicit element of each
         * entry matches() reports, and a new entry inherits the explicit subscribers of the
         * entries matched the same way. The method is synchronized, so calls from forward(), which
         * holds only the bus read lock, do not interleave. With queue null it only makes sure the
         * entry exists. Returns the entry, possibly already removed from the table, or null when
         * removing from a topic without an entry.
         */
        final synchronized ForwardingEntry update(
            String topic,
            boolean flgAddRemove,
            AgentQueue queue) throws EHstrFormatException {
            HstrTable.Node node = get(topic);
            ForwardingEntry entry = node == null ? null : (ForwardingEntry) get(topic).getObject();
            // A node found for the topic must carry an entry; any other state is treated as a
            // broken table.
            if (node != null && entry == null) {
                throw new InternalError("HSTR table returned a node with a null entry!");
            }
            if (entry == null) {
                // Removing from a topic with no entry leaves entry null, so nothing below runs and
                // null is returned.
                if (flgAddRemove) {
                    // create the entry and inherit the explicit subscribers of all matching topics
                    if (tracer.debug) {
                        tracer.log(tracePrefix + "  c[" + topic + "]", Level.DEBUG);
                    }
                    put(topic, entry = new ForwardingEntry());
                    LinkedHashMap<String, HstrTable.Node> map = matches(topic);
                    Iterator<Map.Entry<String, HstrTable.Node>> matchesIterator = map.entrySet().iterator();
                    while (matchesIterator.hasNext()) {
                        Map.Entry<String, HstrTable.Node> mapEntry = matchesIterator.next();
                        ForwardingEntry matchEntry = (ForwardingEntry) mapEntry.getValue().getObject();
                        // copy over all explicit elements of the matched entry
                        if (matchEntry.set != null) {
                            Object[] elements = matchEntry.set.elements();
                            for (int i = 0; i < matchEntry.set.size(); i++) {
                                ForwardingElement element = (ForwardingElement) elements[i];
                                if (element.explicit) {
                                    // Inherited as implicit, so the new entry's explicit flag for
                                    // this queue stays false until the queue subscribes to this
                                    // exact topic.
                                    int count = entry.add(element.queue, false);
                                    if (tracer.debug) {
                                        tracer.log(
                                            tracePrefix + "  +i" + count + "[" + topic + ", " + element.queue + "] via '"
                                                + mapEntry.getKey() + "'",
                                            Level.DEBUG);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (entry != null && queue != null) {
                if (flgAddRemove) {
                    // A repeated explicit subscription is only logged, so neither this entry nor
                    // the matched entries gain a second reference.
                    if (!entry.contains(queue.addr, true)) {
                        int count = entry.add(queue, true);
                        if (tracer.debug) {
                            tracer.log(tracePrefix + "  +e" + count + "[" + topic + ", " + queue + "]", Level.DEBUG);
                        }
                        // add the queue as an implicit subscriber of all matching topics
                        LinkedHashMap<String, HstrTable.Node> map = matches(topic);
                        Iterator<Map.Entry<String, HstrTable.Node>> matchesIterator = map.entrySet().iterator();
                        while (matchesIterator.hasNext()) {
                            Map.Entry<String, HstrTable.Node> mapEntry = matchesIterator.next();
                            ForwardingEntry matchEntry = (ForwardingEntry) mapEntry.getValue().getObject();
                            count = matchEntry.add(queue, false);
                            if (tracer.debug) {
                                tracer.log(
                                    tracePrefix + "  +i" + count + "[" + mapEntry.getKey() + ", " + queue + "] via '"
                                        + topic + "'",
                                    Level.DEBUG);
                            }
                        }
                    } else {
                        if (tracer.debug) {
                            tracer.log(tracePrefix + "  !d[" + topic + ", " + queue + "]", Level.DEBUG);
                        }
                    }
                } else {
                    // Only an existing explicit subscription can be removed; removing one that
                    // does not exist is logged and changes nothing.
                    if (entry.contains(queue.addr, true)) {
                        int count = entry.remove(queue.addr, true);
                        if (tracer.debug) {
                            tracer.log(tracePrefix + "  -e" + count + "[" + topic + ", " + queue + "]", Level.DEBUG);
                        }
                        LinkedHashMap<String, HstrTable.Node> map = matches(topic);
                        Iterator<Map.Entry<String, HstrTable.Node>> matchesIterator = map.entrySet().iterator();
                        ArrayList<Map.Entry<String, HstrTable.Node>> matchEntriesToRemove = new ArrayList<Map.Entry<String, HstrTable.Node>>();
                        while (matchesIterator.hasNext()) {
                            Map.Entry<String, HstrTable.Node> mapEntry = matchesIterator.next();
                            ForwardingEntry matchEntry = (ForwardingEntry) mapEntry.getValue().getObject();
                            // Drops the implicit reference added at subscribe time; the result is
                            // -1 when the matched entry does not hold the queue.
                            count = matchEntry.remove(queue.addr, false);
                            if (tracer.debug) {
                                tracer.log(
                                    tracePrefix + "  -i" + count + "[" + mapEntry.getKey() + ", " + queue + "] via '"
                                        + topic + "'",
                                    Level.DEBUG);
                            }
                            // Empty unpinned matched entries are only collected here and removed
                            // after the loop over the matches has finished.
                            if (matchEntry.isEmpty() && !matchEntry.isPinned()) {
                                matchEntriesToRemove.add(mapEntry);
                            }
                        }
                        // If matchEntry is empty and is not pinned, we can remove it from the table
                        Iterator<Map.Entry<String, HstrTable.Node>> removeIterator = matchEntriesToRemove
                            .iterator();
                        while (removeIterator.hasNext()) {
                            Map.Entry<String, HstrTable.Node> mapEntry = removeIterator.next();
                            if (tracer.debug) {
                                tracer.log(tracePrefix + "  d[" + mapEntry.getKey() + "]", Level.DEBUG);
                            }
                            this.remove(mapEntry.getKey());
                        }
                    } else {
                        if (tracer.debug) {
                            tracer.log(tracePrefix + "  !x[" + topic + ", " + queue + "]", Level.DEBUG);
                        }
                    }
                }
                // If entry is empty and is not pinned, we can remove it from the table
                if (entry.isEmpty() && !entry.isPinned()) {
                    if (tracer.debug) {
                        tracer.log(tracePrefix + "  d[" + topic + "]", Level.DEBUG);
                    }
                    // This check sits inside the branch that needs a queue, so an entry created by
                    // forward() with a null queue stays in the table even while it has no
                    // subscribers.
                    remove(topic);
                }
            }

            return entry;
        }
    }

    /**
     * Maps an agent queue address to the set of normalized topics it explicitly subscribed to; the
     * bus reads it to decide whether a disconnecting agent's queue is kept.
     */
    private final class SubscriptionTable extends OpenIntObjectHashMap {
        // (*SUPPRESS52*)
        private static final long serialVersionUID = 3947454293545394843L;

        @SuppressWarnings({
            "unchecked",
            "unused",
            "boxing" })
        private final void update(
            int addr,
            String topic,
            boolean flgAdd) {
            // A key exists only while its set is non-empty, so get() returns null for an address
            // with no subscriptions.
            Set<String> subscriptionSet = (Set<String>) get(addr);
            if (flgAdd) {
                if (subscriptionSet == null) {
                    subscriptionSet = new HashSet<String>();
                    put(addr, subscriptionSet);
                }
                // A set ignores a second add of the same topic, which matches the single explicit
                // reference the forwarding table keeps.
                subscriptionSet.add(topic);
            } else {
                if (subscriptionSet != null) {
                    subscriptionSet.remove(topic);
                    if (subscriptionSet.isEmpty()) {
                        removeKey(addr);
                    }
                }
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public Set<String> get(
            int address) {
            return (Set<String>) super.get(address);
        }

    }

    /**
     * The AgentQueue manages all data structures used to maintain agent messaging state and contains the logic
     * necessary to ensure in-order delivery for both guaranteed and non-guaranteed messages.
     * 
     */
    // (*SUPPRESS52*)
    @SuppressWarnings("synthetic-access") 
    private final class AgentQueue {
        /**
         * Message queues take unique addresses from the bus counter, starting at 1; ack queues get
         * 0, so all ack queues compare equal to one another.
         */
        private final int addr;
        private final String name;
        /**
         * The per-name parameters object is shared, so a later change to capacity or queue-full
         * behaviour applies to this queue at once; the wait strategy is read only in start().
         */
        private final AgentParameters parameters;
        /**
         * Its monitor guards the pending list and the dispatch position; the queue's methods lock
         * it before touching either.
         */
        private final GuaranteedQueue guarQueue; 
        /**
         * Present only for addressable queues, the ones that receive messages.
         */
        private final UtlPool<GuarMessage> messagePool;
        private Disruptor<Event> disruptor;
        private RingBuffer<Event> ringBuffer;
        private Agent agent;
        /**
         * Set by ProcessorThreadFactory when the disruptor creates its thread, and joined in
         * stop().
         */
        private Thread processorThread;
        /**
         * Volatile because publishing threads read it in dispatch() and offerPublishCompletion()
         * while start() and stop() change it.
         */
        private volatile AgentQueueState state;

        /**
         * GuaranteedMessage holds all data required to re-deliver messages
         * 
         */
        private final class GuarMessage implements UtlPool.Item<GuarMessage> {
            /**
             * Each pooled message owns one mutable Topic and copies the topic value into it on
             * init.
             */
            final Topic topic = topicFactory.create(true);
            long sno;
            LoopbackMessageChannel channel;
            Object message;
            MessageMetadata metadata;
            long originTs;
            long preWireTs;
            ActivityTracker.ActivityRecord activityRecord;
            /**
             * Holds the bus counter that was current at init, so a message created before reset()
             * replaced the counter still decrements the counter it incremented.
             */
            AtomicLong pendingGuarCount;
            UtlPool<GuarMessage> pool;


            /**
             * Fills a pooled message and takes a reference on the metadata and, when the payload
             * is an IOBuffer, on the payload; dispose() releases both. Each call adds one to the
             * pending count, which onAck() takes back.
             */
            public final GuarMessage init(
                long sno,
                LoopbackMessageChannel channel,
                XString topic,
                Object message,
                MessageMetadata metadata, 
                long originTs, 
                long preWireTs,
                ActivityTracker.ActivityRecord activityRecord) {
                this.sno = sno;
                this.channel = channel;
                this.topic.setValue(topic);
                this.message = message;
                this.metadata = metadata;
                this.metadata.acquire();
                this.originTs = originTs;
                this.preWireTs = preWireTs;
                this.activityRecord = activityRecord;
                this.pendingGuarCount = LoopbackBus.this.pendingGuarCount;
                if (activityRecord != null) {
                    this.activityRecord.setDescription(toString());
                }
                this.pendingGuarCount.incrementAndGet();

                if (message != null && (message instanceof IOBuffer)) {
                    ((IOBuffer) message).acquire();
                }
                return this;
            }

            @Override
            public GuarMessage init() {
                this.sno = 0;
                this.channel = null;
                this.topic.clear(false);
                this.message = null;
                this.metadata = null;
                this.originTs = 0;
                this.preWireTs = 0;
                this.activityRecord = null;
                this.pendingGuarCount = null;

                return this;
            }            
            
            @Override
            public GuarMessage setPool(
                UtlPool<GuarMessage> pool) {
                this.pool = pool;

                return this;
            }
            public UtlPool<GuarMessage> getPool() {
                return this.pool;
            }
            /**
             * Releases the references taken in init and returns the message to its pool. A failed
             * put is rethrown only when the pool is closed while the queue is still Started;
             * otherwise it is ignored.
             */
            public void dispose() {
                this.metadata.dispose();
                if (message != null && (message instanceof IOBuffer)) {
                    ((IOBuffer) message).dispose();
                }
                if (this.pool != null) {
                    try {
                        pool.put(this);
                    } catch (IllegalStateException re) {
                        if (pool.isClosed() && AgentQueue.this.state == AgentQueueState.Started) {
                            throw re;
                        }
                    }
                }
            }

            @Override
            public final String toString() {
                return "Message [channel=" + this.channel.getName() + ", topic=" + this.topic + ", sno=" + this.sno
                    + "]";
            }

            /**
             * Decrements the pending count and throws when it goes negative. Reaching zero wakes
             * waitForPendingAcks callers, but the notify monitor is taken only when
             * waitingForPendingAcks is positive.
             */
            public final void onAck() {
                long pendingGuars = pendingGuarCount.decrementAndGet();
                if (pendingGuars < 0) {
                    throw new IllegalStateException(
                        AgentQueue.this.toString() + ": Negative pending guar count onAck: " + pendingGuars);
                }
                if (pendingGuars == 0 && LoopbackBus.this.waitingForPendingAcks > 0) {
                    synchronized (pendingGuarNotify) {
                        pendingGuarNotify.notifyAll();
                    }
                }
            }
            /**
             * Writes channel, topic, sno and payload for pending-ack dumps. When a view factory is
             * registered for the metadata the payload is wrapped in a view: for the listed
             * encodings the IOBuffer's underlying buffer is wrapped, and for any other encoding
             * the message object itself is passed.
             */
            public void dump(
                StringBuilder sb) {
                sb.append("  Channel....").append(metadata.getMessageChannelName()).append("\n");
                sb.append("  Topic......").append(this.topic).append("\n");
                sb.append("  SeqNo......").append(metadata.getMessageSno()).append("\n");
                
                // Left out when preWireTs is not positive, as for a message initialized with 0.
                if (preWireTs > 0 ) {
                    sb.append("  PreWireTs...").append(new Date(preWireTs)).append("\n");
                }
                
                // Without a factory the payload is written through its own toString.
                MessageViewFactory factory = MessageViewFactoryRegistry.getInstance().getMessageViewFactory(metadata.getMessageViewFactory());
                if (factory != null) {
                    short type = metadata.getMessageViewType();
                    byte encodingType = metadata.getMessageEncodingType();
                    Object smaMessage = this.message;
                    switch(encodingType) {
                        case MessageView.ENCODING_TYPE_CUSTOM:
                            smaMessage = this.message != null ? ((IOBuffer)this.message).getBufferUnsafe() : null;
                            break;
                        case MessageView.ENCODING_TYPE_XBUF:
                        case MessageView.ENCODING_TYPE_QUARK:
                        case MessageView.ENCODING_TYPE_XBUF2:
                            smaMessage = this.message != null ? ((IOBuffer)this.message).getBufferUnsafe() : null;
                            break;
                        case MessageView.ENCODING_TYPE_PROTOBUF:
                            smaMessage = this.message != null ? ((IOBuffer)this.message).getBufferUnsafe() : null;
                            break;
                    }
                    MessageView view = factory.wrap(type, encodingType, smaMessage);
                    view.setPreWireTs(preWireTs);
                    view.setOriginTs(originTs);
                    view.setMessageChannel(metadata.getMessageChannelName());
                    view.setMessageSender(metadata.getMessageSender());
                    view.setMessageFlow(metadata.getMessageFlow());
                    view.setMessageSequenceNumber(sno);
                    sb.append("  Payload...").append(view.toString()).append("\n");
                } else {
                    sb.append("  Payload...").append(this.message).append("\n");
                }
            }
        }

        /**
         * A ring buffer entry carrying either a message or a publish completion.
         */
        private final class Event {
            private LoopbackMessageChannel channel;
            private Topic topic;
            private MessageView view;
            private Object message;
            private MessageMetadata metadata;
            /**
             * Distinguishes a publish completion, which carries a view and a status, from a
             * message, which carries topic, payload and sno; Processor branches on it.
             */
            private boolean isPublishCompletion;
            private Exception publishCompletionStatus;
            private long sno;
            private long originTs;
            private long preWireTs;
            private ActivityTracker.ActivityRecord activityRecord;

            /**
             * Ring slots are reused for every sequence, so each producer calls this before filling
             * a slot.
             */
            public final Event init() {
                this.channel = null;
                this.view = null;
                this.message = null;
                this.metadata = null;
                this.isPublishCompletion = false;
                this.publishCompletionStatus = null;
                this.sno = 0;
                this.originTs = 0;
                this.preWireTs = 0;
                this.setActivityRecord(null);

                return this;
            }

            public final Event setSno(
                long sno) {
                this.sno = sno;

                return this;
            }

            public final long getSno() {
                return this.sno;
            }

            public final Event setChannel(
                LoopbackMessageChannel channel) {
                this.channel = channel;

                return this;
            }

            public final LoopbackMessageChannel getChannel() {
                return this.channel;
            }

            /**
             * True only for events on a Guaranteed channel; the agent receives the flag with each
             * message.
             */
            public final boolean ackRequired() {
                return this.channel != null && this.channel.getQos() == MessageChannel.Qos.Guaranteed;
            }

            public final Event setTopic(
                Topic topic) {
                this.topic = topic;

                return this;
            }

            public final Topic getTopic() {
                return this.topic;
            }

            /**
             * Takes a reference on the view, as the setters below do for metadata and an IOBuffer
             * payload, so the event keeps them alive after the publisher releases its own.
             */
            public final Event setMessageView(
                MessageView view) {
                this.view = view;
                if (this.view != null) {
                    this.view.acquire();
                }
                return this;
            }

            public final MessageView getMessageView() {
                return this.view;
            }

            public final Event setMessage(
                Object message) {
                this.message = message;
                if (message instanceof IOBuffer) {
                    ((IOBuffer) message).acquire();
                }
                return this;
            }

            public final Object getMessage() {
                return this.message;
            }

            public final Event setMessageMetadata(
                MessageMetadata metadata) {
                this.metadata = metadata;
                if (metadata != null) {
                    this.metadata.acquire();
                }
                return this;
            }

            public final MessageMetadata getMessageMetadata() {
                return this.metadata;
            }

            /**
             * Marks the event as a completion even when status is null, which is what publish()
             * passes when forwarding succeeded.
             */
            public final Event setPublishCompletionStatus(
                Exception status) {
                this.isPublishCompletion = true;
                this.publishCompletionStatus = status;

                return this;
            }

            public final boolean isPublishCompletion() {
                return this.isPublishCompletion;

            }

            public final Exception getPublishCompletionStatus() {
                return this.publishCompletionStatus;
            }

            public final Event setOriginTs(
                long ts) {
                this.originTs = ts;

                return this;
            }

            public final long getOriginTs() {
                return this.originTs;
            }

            public final Event setPreWireTs(
                long ts) {
                this.preWireTs = ts;

                return this;
            }

            public final long getPreWireTs() {
                return this.preWireTs;
            }

            /**
             * The description comes from toString(), which reads channel, so the channel must be
             * set before this call.
             */
            public final Event setActivityRecord(
                ActivityTracker.ActivityRecord record) {
                this.activityRecord = record;
                if (record != null) {
                    record.setDescription(toString());
                }
                return this;
            }

            public ActivityTracker.ActivityRecord getActivityRecord() {
                return this.activityRecord;
            }

            @Override
            public final String toString() {
                return "Event [channel=" + this.channel.getName() + ", sno=" + this.sno + ", isCompletion="
                    + this.isPublishCompletion + "]";
            }
        }

        /**
         * A class to create instances of carrier events
         * 
         */
        // (*SUPPRESS53*)
        private final class CarrierEventFactory implements EventFactory<Event> {
            /**
             * The disruptor creates one Event per ring slot when it is built; slots are then
             * reused.
             */
            @Override
            public final Event newInstance() {
                return new Event();
            }
        }

        /**
         * Runs on the agent queue's processor thread and hands disruptor events to the agent as message or publish
         * completion events, replaying pending guaranteed messages at the end of each batch.
         * 
         */
        private final class Processor implements EventHandler<Event> {
            /**
             * Runs for each published sequence on the queue's single consumer thread. Completions
             * go to the agent's completion handler; messages go to onMessageEvent, and their topic
             * is disposed afterwards even if delivery throws, releasing the topic reference the
             * event was given. Each event then ends one unit of quiescence activity.
             */
            @Override
            public final void onEvent(
                Event event,
                long sequence,
                boolean endOfBatch) throws Exception {
                if (event.isPublishCompletion()) {
                    agent.onPublishCompletionEvent(event);
                } else {
                    try {
                        agent.onMessageEvent(
                            event.getTopic(),
                            event.getSno(),
                            event.getMessage(),
                            event.getMessageMetadata(),
                            event.ackRequired(),
                            event.getOriginTs(),
                            event.getPreWireTs());
                    } finally {
                        // dispose of the allocated Topic object
                        event.getTopic().dispose();
                    }
                }

                onActivityQuieten(event.getActivityRecord());

                // A guaranteed replay stops when the ring is full; the end of a batch means slots
                // were consumed, so the next pending messages are pushed from here under the queue
                // lock.
                if (endOfBatch) {
                    synchronized (guarQueue) {
                        guarQueue.play();
                    }
                }
            }
        }

        /**
         * implements Thread
         * 
         */
        private final class ProcessorThread extends Thread {
            private final Runnable r;

            ProcessorThread(
                String name,
                Runnable r) {
                // A daemon thread, so a queue that is never stopped does not keep the JVM alive.
                setDaemon(true);
                setName(name);
                this.r = r;
            }

            @Override
            public final void run() {
                r.run();
            }
        }

        /**
         * Implements ThreadFactory
         * 
         */
        private final class ProcessorThreadFactory implements ThreadFactory {
            @Override
            public final Thread newThread(
                Runnable r) {
                // Records the thread in processorThread, which stop() joins; the name carries the
                // queue name and address.
                return processorThread = new ProcessorThread(
                    "X-Loopback-AgentQueue-" + AgentQueue.this.name + "-"
                        + AgentQueue.this.addr,
                    r);
            }
        }

        /**
         * A GuarQueue tracks sequence numbers for, and replays pending messages for the associated agent.
         * 
         */
        private final class GuaranteedQueue {

            /**
             * Runs play() on its own thread under the queue lock; exceptions are printed, not
             * propagated.
             */
            private final class Replayer extends Thread {
                @Override
                public final void run() {
                    try {
                        synchronized (GuaranteedQueue.this) {
                            play();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            /**
             * Maps sno to its element in the pending list, giving direct lookup when an ack
             * arrives.
             */
            private final XLongLinkedHashMap<UtlPlist.Element<GuarMessage>> ackPendingMap;

            // (*SUPPRESS54*)
            private final UtlPlist<GuarMessage> ackPendingList;

            /**
             * Last element handed to the ring; null means nothing has been dispatched since the
             * last reset, so play() starts from the first element.
             */
            private UtlPlist.Element<GuarMessage> last;
            /**
             * Grows by one for each accepted message and is never rewound, so sno values stay
             * unique within the queue.
             */
            private long sno;

            GuaranteedQueue() {
                this.ackPendingMap = new XLongLinkedHashMap<UtlPlist.Element<GuarMessage>>(1024);
                this.ackPendingList = UtlPlist.create();
            }

            /**
             * Rewinds the dispatch position so the next play() sends every pending message again;
             * start() relies on this so messages dispatched before a stop but never acked are
             * delivered again.
             */
            final GuaranteedQueue reset() {
                this.last = null;

                return this;
            }

            final GuaranteedQueue enque(
                LoopbackMessageChannel channel,
                XString topic,
                Object message,
                MessageMetadata metadata, 
                long originTs, 
                long preWireTs) {
                // The cap counts unacked messages, dispatched or not. Example: capacity 2 with two
                // pending means a third is dropped silently, or rejected with
                // IllegalStateException when errorOnQueueFull is set; a dropped message takes no
                // sno. Each accepted message starts one unit of activity, ended in onAck.
                if (this.ackPendingList.count() < parameters.getQueueCapacity()) {
                    ++this.sno;
                    ackPendingMap.put(
                        this.sno,
                        this.ackPendingList.append(messagePool.get(null).init(this.sno, 
                            channel,
                            topic,
                            message,
                            metadata,
                            originTs,
                            preWireTs,
                            onActivity())));
                } else {
                    if (parameters.getErrorOnQueueFull()) {
                        throw new IllegalStateException("queue is full");
                    }
                }

                return this;
            }

            /**
             * Removes the acked message from map and list, ends its activity and releases it. An
             * unknown sno, such as a second ack for the same message, still ends one unit of
             * activity but touches nothing else.
             */
            final void onAck(
                long sno) {
                UtlPlist.Element<GuarMessage> element = ackPendingMap.remove(sno);
                if (element != null) {
                    onActivityQuieten(element.getObject().activityRecord);
                    GuarMessage msg = element.getObject();
                    msg.onAck();
                    // If the acknowledged element was the dispatch position, the position moves
                    // back to the element before it, so play() goes on after what it dispatched.
                    if (this.last == element) {
                        this.last = element.prev();
                    }
                    this.ackPendingList.remove(element);
                    msg.dispose();
                } else {
                    onActivityQuieten(null);
                }
            }

            /**
             * Dispatches pending messages after the last one already sent, in list order, without
             * blocking. It stops at the first message the ring refuses, keeping order, and the
             * rest is retried at the next end of batch or start. Example: five pending, last at
             * the second, room for two: the third and fourth go out, last moves to the fourth, the
             * fifth waits.
             */
            final void play() throws Exception {
                UtlPlist.Element<GuarMessage> element = this.last == null ? ackPendingList.first() : this.last.next();
                while (element != null) {
                    GuarMessage message = element.getObject();
                    // dispatch() hands the topic to the event, which the processor disposes, or
                    // disposes it itself on failure; this acquire keeps the message's own topic
                    // alive in both cases.
                    message.topic.acquire();
                    if (!dispatch(
                        message.sno,
                        message.channel,
                        message.topic,
                        message.message,
                        message.metadata,
                        false,
                        message.originTs,
                        message.preWireTs)) {
                        break;
                    }
                    this.last = element;
                    element = element.next();
                }
            }

            /**
             * Starts a Replayer thread and returns at once, giving the caller no signal of when
             * play() has finished.
             */
            final void replay() throws Exception {
                Replayer replayer = new Replayer();
                replayer.setName(
                    "X-Loopback-GuarQueueReplayer-" + AgentQueue.this.name + "-"
                        + AgentQueue.this.addr);
                replayer.start();
            }

            /**
             * Drops pending messages whose topic entry no longer lists this queue, acking each so
             * the pending count and activity fall. A queue present in the entry only as an
             * implicit element still counts as a match.
             */
            final void dropUndeliveredOrphanMessages() {
                UtlPlist.Element<GuarMessage> pendingGuarElement = ackPendingList.first();
                while (pendingGuarElement != null) {
                    boolean matches = false;
                    GuarMessage message = pendingGuarElement.getObject();
                    // A topic with no entry at all makes the message orphaned.
                    HstrTable.Node node = forwardingTable.get(message.topic.getValue());
                    if (node != null) {
                        ForwardingEntry entry = (ForwardingEntry) node.getObject();
                        if (entry.set != null) {
                            Object[] elements = entry.set.elements();
                            int size = entry.set.size();
                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    ForwardingElement element = (ForwardingElement) elements[i];
                                    if (element.queue != null && element.queue.guarQueue == this) {
                                        matches = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // The next element is read before onAck unlinks the current one.
                    UtlPlist.Element<GuarMessage> current = pendingGuarElement;
                    pendingGuarElement = pendingGuarElement.next();
                    if (!matches) {
                        if (tracer.debug) {
                            tracer.log("Discarding orphaned guaranteed message: " + current.getObject(), Level.DEBUG);
                        }
                        onAck(current.getObject().sno);
                    }
                }
            }
        }

        AgentQueue(
            String name,
            boolean addressable) {
            // addressable is true for an agent's message queue and false for its ack queue, which
            // gets address 0 and no message pool; Agent gives the ack queue only publish
            // completions.
            this.addr = addressable ? currentAddr.incrementAndGet() : 0;
            this.name = name;
            this.parameters = getAgentParameters(name);
            if (addressable) {
                this.messagePool = UtlPool.create("sma.loopback.guarmessage", name, new UtlPool.Factory<GuarMessage>() {

                    @Override
                    public GuarMessage createItem(
                        Object object) {
                        return new GuarMessage();
                    }

                    @Override
                    public GuarMessage[] createItemArray(
                        int size) {
                        return new GuarMessage[size];
                    }
                }, UtlPool.Params.create().setThreaded(false));
            } else {
                this.messagePool = null;
            }
            this.guarQueue = new GuaranteedQueue();
            this.state = AgentQueueState.Init;
        }

        /**
         * Claims a ring slot, fills it and publishes it. With canBlock, ringBuffer.next() waits
         * for a free slot; without it the event is refused when the ring is full. Returns false
         * when the queue is not Started or the ring is full, and then disposes the topic itself,
         * since the topic passes to the event only on success.
         */
        private final boolean dispatch(
            long sno,
            LoopbackMessageChannel channel,
            Topic topic,
            Object message,
            MessageMetadata metadata,
            boolean canBlock,
            long originTs, 
            long preWireTs) throws Exception {
            if (this.state == AgentQueueState.Started) {
                if (canBlock || this.ringBuffer.hasAvailableCapacity(1)) {
                    long sequence = this.ringBuffer.next();
                    Event event = this.ringBuffer.get(sequence);
                    event
                        .init()
                        .setSno(sno)
                        .setChannel(channel)
                        .setTopic(topic)
                        .setMessage(message)
                        .setMessageMetadata(metadata)
                        .setOriginTs(originTs)
                        .setPreWireTs(preWireTs);
                    // One unit of activity per dispatched event, ended by the processor after
                    // delivery.
                    event.setActivityRecord(onActivity());
                    this.ringBuffer.publish(sequence);
                    return true;
                }
            }
            topic.dispose();
            return false;
        }

        /**
         * Creates the disruptor with 1024 as its size, multiple producers and Processor as
         * handler, then marks the queue Started and pushes pending guaranteed messages before the
         * consumer runs. Those events wait in the ring until disruptor.start(); play() fills at
         * most the free slots and the rest follow at the end of the first batch.
         */
        final void start(Agent agent) throws Exception {
            this.state = AgentQueueState.Starting;
            this.disruptor = UtlDisruptor.createSingleConsumerDisruptor(
                new CarrierEventFactory(),
                1024,
                new ProcessorThreadFactory(),
                ProducerType.MULTI,
                UtlDisruptor.getWaitStrategy(this.parameters.getQueueWaitStrategy().name(), false),
                new Processor());
            this.ringBuffer = this.disruptor.getRingBuffer();
            this.agent = agent;
            // State and replay change under the queue lock, so an offerMessage on another thread
            // cannot run its own play() in between.
            synchronized (this.guarQueue) {
                this.state = AgentQueueState.Started;
                this.guarQueue.reset().play();
            }
            if (tracer.debug) {
                tracer.log(tracePrefix + "...starting agent queue (agent=" + agent + "')...", Level.DEBUG);
            }
            this.disruptor.start();
            if (tracer.debug) {
                tracer.log(tracePrefix + "...agent queue successfully started.", Level.DEBUG);
            }
        }

        /**
         * Guaranteed messages are appended and played in order under the queue lock, and are kept
         * even when the queue is not Started. Others go straight to the ring with sno 0, blocking
         * until a slot frees, each with its own Topic copy because the caller's topic does not
         * pass to the event; they are lost when the queue is not Started.
         */
        final void offerMessage(
            LoopbackMessageChannel channel,
            XString topic,
            Object message,
            MessageMetadata metadata, 
            long originTs, 
            long preWireTs) throws Exception {
            if (channel.getQos() == MessageChannel.Qos.Guaranteed) {
                synchronized (this.guarQueue) {
                    this.guarQueue.enque(channel, topic, message, metadata, originTs, preWireTs).play();
                }
            } else {
                this
                    .dispatch(
                        0,
                        channel, 
                        topicFactory.create(topic, true),
                        message,
                        metadata,
                        true, 
                        originTs, 
                        preWireTs);
            }
        }

        final void offerPublishCompletion(
            LoopbackMessageChannel channel,
            MessageView view,
            MessageMetadata metadata,
            Exception status) throws Exception {
            // Completions offered while the queue is not Started are dropped without notice;
            // otherwise next() blocks until a slot frees.
            if (this.state == AgentQueueState.Started) {
                if (tracer.debug) {
                    tracer.log(
                        tracePrefix + "enqueuing publish completion in queue (agent=" + this.agent + "') (status='"
                            + status + "')...",
                        Level.DEBUG);
                }
                long sequence = this.ringBuffer.next();
                Event event = this.ringBuffer.get(sequence);
                event.init().setChannel(channel).setMessageView(view).setMessageMetadata(metadata).setPublishCompletionStatus(status);
                event.setActivityRecord(onActivity());
                this.ringBuffer.publish(sequence);
            }
        }

        /**
         * Entry point for an agent's ack; sno is the value enque() assigned.
         */
        final void onProcessingComplete(
            long sno) {
            synchronized (this.guarQueue) {
                this.guarQueue.onAck(sno);
            }
        }

        /**
         * Called when the agent closes, after its queues are stopped.
         */
        final void dropOrphanedMessages() {
            synchronized (this.guarQueue) {
                this.guarQueue.dropUndeliveredOrphanMessages();
            }
        }

        /**
         * Moves to Stopping first so dispatch() and offerPublishCompletion() refuse new events,
         * then halts the disruptor and joins its thread in 500 ms slices until it has ended,
         * ignoring interrupts. Pending guaranteed messages stay in the list for the next start().
         */
        final void stop() {
            if (tracer.debug) {
                tracer.log(tracePrefix + "...stopping agent queue (agent=" + this.agent + ")...", Level.DEBUG);
            }
            if (this.state == AgentQueueState.Started) {
                this.state = AgentQueueState.Stopping;
                while (this.processorThread.isAlive()) {
                    try {
                        this.disruptor.halt();
                        this.processorThread.join(500);
                    } catch (InterruptedException ie) {}
                }
                this.disruptor = null;
                this.ringBuffer = null;
                this.agent = null;
                UtlThread.deregister(processorThread);
                this.processorThread = null;
                this.state = AgentQueueState.Stopped;
                if (tracer.debug) {
                    tracer.log(tracePrefix + "...agent queue successfully stopped.", Level.DEBUG);
                }
            } else {
                if (tracer.debug) {
                    tracer.log(tracePrefix + "...agent queue not started.", Level.DEBUG);
                }
            }
        }

        /**
         * Closes the message pool under the queue lock; a pooled message disposed later goes
         * through GuarMessage.dispose's handling of a closed pool.
         */
        final void close() {
            if (this.messagePool != null) {
                synchronized (this.guarQueue) {
                    messagePool.close();
                }
            }
        }

        @Override
        public final boolean equals(
            Object obj) {
            // Queues compare by address alone.
            return ((AgentQueue) obj).addr == this.addr;
        }

        @Override
        public final int hashCode() {
            return this.addr;
        }

        @Override
        public final String toString() {
            return this.name + "<online=" + (this.agent != null) + ">(" + this.addr + ")";
        }

        /**
         * Lists the pending guaranteed messages in order; an exception while dumping one is
         * written into the output and ends the listing.
         */
        public final void dump(
            StringBuilder sb) {
            sb.append("AgentQueue [").append(toString()).append("]\n");
            sb.append("State: ").append(this.state).append("\n");
            synchronized (this.guarQueue) {
                sb.append("Guaranteed Messages Pending Ack: ").append(this.guarQueue.ackPendingList.count()).append(
                    "\n");
                int i = 1;
                if (this.guarQueue.ackPendingList.count() > 0) {
                    try {
                        UtlPlist.Element<GuarMessage> elem = this.guarQueue.ackPendingList.first();
                        while (elem != null) {
                            sb.append("Message ").append(i).append(": \n");
                            elem.getObject().dump(sb);
                            sb.append("\n");

                            elem = elem.next();
                            i++;
                        }
                    } catch (Throwable thrown) {
                        sb.append("ERROR dumping Message ").append(i).append(": \n");
                        sb.append(UtlThrowable.prepareStackTrace(thrown)).append("\n");
                    }
                }
            }
        }
    }

    /**
     * Per-name settings, created on demand and read by the agent queue of that name.
     */
    public final class AgentParameters {
        /**
         * Integer.MAX_VALUE leaves the pending guaranteed list effectively unbounded; 0 makes
         * every guaranteed message to this agent be dropped or rejected.
         */
        private int queueCapacity = Integer.MAX_VALUE;

        public final void setQueueCapacity(int val) {
            if (val < 0) {
                throw new IllegalArgumentException("capacity must be >= 0");
            }
            this.queueCapacity = val;
        }

        public final int getQueueCapacity() {
            return this.queueCapacity;
        }

        /**
         * When false, guaranteed messages beyond the capacity are dropped silently; when true,
         * enque throws IllegalStateException, which reaches the publisher through forward() and
         * skips that publish's remaining recipients.
         */
        private boolean errorOnQueueFull = false;

        public final void setErrorOnQueueFull(boolean val) {
            this.errorOnQueueFull = val;
        }

        public final boolean getErrorOnQueueFull() {
            return this.errorOnQueueFull;
        }

        /**
         * Read only when the agent queue starts, by constant name.
         */
        private AgentQueueWaitStrategy queueWaitStrategy = AgentQueueWaitStrategy.Sleeping;

        public final void setQueueWaitStrategy(
            AgentQueueWaitStrategy val) {
            this.queueWaitStrategy = val;
        }

        public final AgentQueueWaitStrategy getQueueWaitStrategy() {
            return this.queueWaitStrategy;
        }
    }

    /**
     * Injects a message with no publishing agent, so no completion is produced and no agent test
     * controller flags apply.
     */
    public final class TestController {
        public final void forward(
            LoopbackMessageChannel channel,
            XString topic,
            Object message,
            MessageMetadata metadata, 
            long originTs, 
            long preWireTs) throws Exception {
            LoopbackBus.this.forward(null, channel, topic, message, metadata, originTs, preWireTs);
        }
    }

    /**
     * Acts as a test controller for an agent. The test controller is capable of making the agent behave awkwardly in
     * ways such as failing particular messges, introducing delays, etc...
     * 
     */
    public final class AgentTestController {
        private final String agentName;

        /**
         * The one-shot flags are cleared by the code that acts on them: publish() clears both
         * publish flags, connect() the connect flags and start() failNextStart.
         */
        private boolean failNextPublishWithException;
        private boolean failNextPublish;
        private boolean failNextConnect;
        private boolean failNextConnectPermanent;
        private boolean failAllConnects;
        private boolean failNextStart;
        /**
         * Makes publish() sleep 1 to 9 ms on roughly three in ten calls by this agent.
         */
        private boolean congested;
        private boolean dropNextAck;
        private boolean dupNextAck;
        /**
         * Number of following guaranteed completions to hold back; held ones are released right
         * after the next completion that is offered.
         */
        private int oooAckGap;

        AgentTestController(
            String agentName) {
            this.agentName = agentName;
        }

        public final String getAgentName() {
            return this.agentName;
        }

        /**
         * permanent chooses the flag: the permanent one makes connect() throw
         * SmaPermanentException, the other SmaException.
         */
        public final AgentTestController failNextConnect(
            boolean val,
            boolean permanent) {
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Setting failNextConnect=" + val + " (permanent=" + permanent + ") for agent "
                        + this.agentName + ".",
                    Level.DEBUG);
            }
            if (permanent) {
                this.failNextConnectPermanent = val;
            } else {
                this.failNextConnect = val;
            }
            return this;
        }

        public final boolean failNextConnect() {
            return this.failNextConnect;
        }

        public final boolean failNextConnectPermanent() {
            return this.failNextConnectPermanent;
        }

        /**
         * Sets failAllConnects to val. The connect failure keeps repeating only while the
         * matching failNextConnect flag is also true.
         */
        public final AgentTestController failAllConnects(
            boolean val,
            boolean permanent) {
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Setting failAllConnects=" + val + " (permanent=" + permanent + ") for agent "
                        + this.agentName + ".",
                    Level.DEBUG);
            }
            // We set failAllConnects and use failNextConnect because we reset failNextConnect for each connect
            failNextConnect(val, permanent);
            this.failAllConnects = val;
            return this;
        }

        /**
         * Both flags must be true; connect() clears failNextConnect after a failure only when this
         * returns false, so the failure repeats until failAllConnects(false, ...) is called.
         */
        public final boolean failAllConnects() {
            return this.failNextConnect && this.failAllConnects;
        }

        public final boolean failAllConnectsPermanent() {
            return this.failNextConnectPermanent && this.failAllConnects;
        }

        public final AgentTestController failNextStart(
            boolean val) {
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Setting failNextStart=" + val + " for agent " + this.agentName + ".",
                    Level.DEBUG);
            }
            this.failNextStart = val;
            return this;
        }

        public final boolean failNextStart() {
            return this.failNextStart;
        }

        public final AgentTestController failNextPublish(
            boolean val) {
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Setting failNextPublish=" + val + " for agent " + this.agentName + ".",
                    Level.DEBUG);
            }
            this.failNextPublish = val;
            return this;
        }

        public final AgentTestController failNextPublishWithException(
            boolean val) {
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Setting failNextPublishWithException=" + val + " for agent " + this.agentName + ".",
                    Level.DEBUG);
            }
            this.failNextPublishWithException = val;
            return this;
        }

        public final boolean failNextPublish() {
            return this.failNextPublish;
        }

        public final boolean failNextPublishWithException() {
            return this.failNextPublishWithException;
        }

        /**
         * Fails the connected agent's binding at once; throws when no agent of this name is
         * connected.
         */
        public final AgentTestController failConnection() throws SmaException {
            Agent agent = getAgent(this.agentName);
            if (agent != null) {
                agent.fail();
                return this;
            } else {
                throw new IllegalStateException("agent is not connected to the bus");
            }
        }

        public final AgentTestController setCongested(
            boolean val) {
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Setting congestion=" + val + " for agent " + this.agentName + ".",
                    Level.DEBUG);
            }
            this.congested = val;
            return this;
        }

        public final boolean isCongested() {
            return this.congested;
        }

        /**
         * Setting any of drop, dup or a positive ooo gap while another of them is active throws
         * IllegalStateException.
         */
        public final AgentTestController dropNextAck(
            boolean val) {
            if (this.dupNextAck) {
                throw new IllegalStateException(
                    "'dup next ack' is set. cannot configure 'dup next ack' and 'drop next ack' together");
            }
            if (this.oooAckGap > 0) {
                throw new IllegalStateException(
                    "'ooo gap size' is set. cannot configure 'drop next ack' and 'ooo ack dispatch' together");
            }
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Setting 'drop next ack'=" + val + " for agent " + this.agentName + ".",
                    Level.DEBUG);
            }
            this.dropNextAck = val;
            return this;
        }

        public final boolean dropNextAck() {
            return this.dropNextAck;
        }

        public final AgentTestController dupNextAck(
            boolean val) {
            if (this.dropNextAck) {
                throw new IllegalStateException(
                    "'drop next ack' is set. cannot configure 'dup next ack' and 'drop next ack' together");
            }
            if (this.oooAckGap > 0) {
                throw new IllegalStateException(
                    "'ooo gap size' is set. cannot configure 'dup next ack' and 'ooo ack dispatch' together");
            }
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Setting 'dup next ack'=" + val + " for agent " + this.agentName + ".",
                    Level.DEBUG);
            }
            this.dupNextAck = val;
            return this;
        }

        public final boolean dupNextAck() {
            return this.dupNextAck;
        }

        /**
         * publish() counts the gap down by one for each completion it holds back.
         */
        public final AgentTestController oooAckGap(
            int val) {
            if (val > 0 && dupNextAck) {
                throw new IllegalStateException(
                    "'dup next ack' is set. cannot configure 'dup next ack' and 'ooo ack dispatch' together");
            }
            if (val > 0 && dropNextAck) {
                throw new IllegalStateException(
                    "'drop next ack' is set. cannot configure 'dup next ack' and 'ooo ack dispatch' together");
            }
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Setting 'out of order ack gap size'=" + val + " for agent " + this.agentName + ".",
                    Level.DEBUG);
            }
            this.oooAckGap = val;
            return this;
        }

        public final int oooAckGap() {
            return this.oooAckGap;
        }
    }

    /**
     * start() moves a queue from Init through Starting to Started, stop() through Stopping to
     * Stopped; only Started accepts events.
     */
    private enum AgentQueueState {
        Init, Starting, Started, Stopping, Stopped
    }

    /**
     * An Agent holds the data structures and logic used for handling agent IO
     * 
     */
    public final class Agent {
        /**
         * Same address as the message queue, used for equality, hashing and the subscription
         * table.
         */
        private final int addr;
        private final LoopbackMessageBusBinding binding;
        private final AgentTestController testController;
        private final AgentQueue msgQueue;
        /**
         * A separate queue with its own thread carries this agent's publish completions, so they
         * do not wait behind its incoming messages.
         */
        private final AgentQueue ackQueue;
        /**
         * Completions held back by the oooAckGap setting, in publish order.
         */
        private final List<OooAckContext> oooAckQueue;
        /**
         * Seeded from the clock; used only for congestion delays.
         */
        private final Random random;
        
        private final class OooAckContext {
            final LoopbackMessageChannel channel;
            final MessageView view;
            final MessageMetadata metadata;
            final Exception status;
            
            /**
             * Takes references on view and metadata so they outlive publish(); publish() releases
             * them once the held completion has been offered.
             */
            OooAckContext(
                LoopbackMessageChannel channel, 
                MessageView view,
                MessageMetadata metadata,
                Exception status) {
                this.channel = channel;
                this.view = view;
                this.view.acquire();
                this.metadata = metadata;
                this.metadata.acquire();
                this.status = status;
            }
        }

        Agent(
            LoopbackMessageBusBinding binding,
            AgentParameters parameters,
            AgentQueue msgQueue,
            AgentTestController testController) {
            this.addr = msgQueue.addr;
            this.binding = binding;
            this.testController = testController;
            this.msgQueue = msgQueue;
            // The ack queue is made per agent, while the message queue is looked up by name and
            // can outlive the agent.
            this.ackQueue = new AgentQueue(msgQueue.name, false);
            this.oooAckQueue = new ArrayList<OooAckContext>();
            this.random = new Random(System.currentTimeMillis());
        }

        final void start() throws Exception {
            if (tracer.debug) {
                tracer.log(tracePrefix + "Agent " + this + " is starting...", Level.DEBUG);
            }
            // A pending failNextStart throws before either queue starts and is cleared, so the
            // next start proceeds.
            if (this.testController.failNextStart()) {
                this.testController.failNextStart = false;
                throw new SmaException("intentionally failed by test controller");
            }
            // Starting the message queue replays its pending guaranteed messages, including those
            // kept from an earlier connection under the same name.
            this.msgQueue.start(this);
            this.ackQueue.start(this);
            if (tracer.debug) {
                tracer.log(tracePrefix + "Agent " + this + " is started...", Level.DEBUG);
            }
        }

        final void subscribe(
            String topic) {
            tracer.log(tracePrefix + "Agent " + this + " is subscribing to '" + topic + "'...", Level.VERBOSE);
            // Takes the bus write lock, so it waits for publishes in progress to finish
            // forwarding.
            subscribeUnsubscribe(this, topic, true);
        }

        final void unsubscribe(
            String topic) {
            tracer.log(tracePrefix + "Agent " + this + " is unsubscribing from '" + topic + "'...;", Level.VERBOSE);
            subscribeUnsubscribe(this, topic, false);
        }

        /**
         * Both queues must be Started. The view is held for the whole call, so completions queued
         * below can acquire it before it is released at the end; a held-back completion holds its
         * own view and metadata until it is offered.
         */
        final void publish(
            LoopbackMessageChannel channel,
            XString topic,
            MessageView view,
            Object message,
            MessageMetadata metadata) throws Exception {
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Agent " + this + " is publishing a message to topic '" + topic + "' through channel '"
                        + channel.getName() + "'...",
                    Level.DEBUG);
                tracer.log(tracePrefix + "...Message is " + message, Level.DEBUG);
                if (!busActive) {
                    tracer.log(tracePrefix + "... bus is going active", Level.DEBUG);
                }
            }
            // Publishing before start() or after stop() fails at once, before any forwarding.
            if (this.msgQueue.state != AgentQueueState.Started) {
                throw new IllegalStateException(
                    tracePrefix + "Invalid message queue state for publish: " + this.msgQueue.state);
            }
            if (this.ackQueue.state != AgentQueueState.Started) {
                throw new IllegalStateException(
                    tracePrefix + "Invalid ack queue state for publish: " + this.ackQueue.state);
            }

            view.acquire();
            // Once set, enableWaitForQuiescence refuses changes until reset().
            busActive = true;
            if (this.testController.isCongested()) {
                // nextInt(30) gives 0 to 29 and only 21 to 29 sleep, for 1 to 9 ms. Example: 27
                // sleeps 7 ms; 12 does not sleep.
                int sleepTime = this.random.nextInt(30);
                if (sleepTime > 20) {
                    Thread.sleep(sleepTime - 20);
                }
            }
            Exception status = null;
            try {
                // Both flags raise the same exception here; the catch decides whether it becomes
                // the completion status or is rethrown.
                if (this.testController.failNextPublish() || this.testController.failNextPublishWithException()) {
                    throw new Exception("intentionally failed through test controller");
                }
                forward(this, channel, topic, message, metadata, view.getOriginTs(), view.getPreWireTs());
            } catch (Exception e) {
                // Without failNextPublish, any exception, whether from
                // failNextPublishWithException or from forwarding, clears both flags, releases the
                // view and propagates, and no completion is sent. With failNextPublish the
                // exception becomes the completion status.
                if (!this.testController.failNextPublish()) {
                    this.testController.failNextPublish = false;
                    this.testController.failNextPublishWithException = false;
                    view.dispose();
                    throw e;
                }
                status = e;
                this.testController.failNextPublish = false;
                this.testController.failNextPublishWithException = false;
            }
            // Only guaranteed publishes produce a completion. Example with oooAckGap 2:
            // completions for A and B are held, then C's completion is offered, followed by A's
            // and B's.
            if (channel.getQos() == MessageChannel.Qos.Guaranteed) {
                if (this.testController.dropNextAck()) {
                    // The dropped completion is never offered, so the binding gets no outcome for
                    // this publish.
                    this.testController.dropNextAck(false);
                } else if (this.testController.oooAckGap() > 0) {
                    this.oooAckQueue.add(new OooAckContext(channel, view, metadata, status));
                    this.testController.oooAckGap(this.testController.oooAckGap() - 1);
                } else {
                    this.ackQueue.offerPublishCompletion(channel, view, metadata, status);
                    if (this.oooAckQueue.size() > 0) {
                        for (OooAckContext context: this.oooAckQueue) {
                            this.ackQueue.offerPublishCompletion(context.channel, context.view, context.metadata, context.status);
                            context.view.dispose();
                            context.metadata.dispose();
                        }
                        this.oooAckQueue.clear();
                    }
                    // The duplicate repeats the same view, metadata and status, after any released
                    // held completions.
                    if (this.testController.dupNextAck()) {
                        this.ackQueue.offerPublishCompletion(channel, view, metadata, status);
                        this.testController.dupNextAck(false);
                    }
                }
            }
            // Releases the reference taken at the start; queued events and held contexts keep
            // their own.
            view.dispose();
        }

        final void onPublishCompletionEvent(
            AgentQueue.Event event) {
            this.binding.onPublishComplete(
                event.getChannel(),
                event.getMessageView(),
                event.getMessageMetadata(),
                event.getPublishCompletionStatus());
        }

        final void onMessageEvent(
            XString topic,
            long sno,
            Object message,
            MessageMetadata metadata,
            boolean ackRequired, 
            long originTs, 
            long preWireTs) {
            // Called on the message queue's processor thread; the waypoint listeners see the
            // message before the binding does.
            MessageWaypointListenerRegistry.dispatch(Waypoint.r, MessagingDirection.Inbound, message);
            this.binding.onMessage(sno, topic, message, metadata, ackRequired, originTs, preWireTs);
        }

        final void onProcessingComplete(
            long sno) {
            // Routes the binding's ack to the message queue, which releases the pending guaranteed
            // message with this sno.
            this.msgQueue.onProcessingComplete(sno);
        }

        final void stop() {
            if (tracer.debug) {
                tracer.log(tracePrefix + "Agent " + this + " is stopping...", Level.DEBUG);
            }
            // The ack queue stops first, then the message queue; each stop blocks until its thread
            // has ended.
            this.ackQueue.stop();
            this.msgQueue.stop();
        }

        final void fail() throws SmaException {
            this.binding.fail(new Exception("intentionally failed by test controller"), true);
        }

        final void close() {
            // Stops both queues, drops pending guaranteed messages for topics this queue no longer
            // receives while the read lock keeps subscriptions from changing, then removes the
            // agent, closing its queue only when it has no subscriptions left.
            stop();
            acquireReadLock();
            try {
                this.msgQueue.dropOrphanedMessages();
            } finally {
                releaseReadLock();
            }
            disconnect(this);
        }

        public final AgentTestController getTestController() {
            return this.testController;
        }

        @Override
        public final boolean equals(
            Object obj) {
            // Agents compare by message-queue address.
            return ((Agent) obj).addr == this.addr;
        }

        @Override
        public final int hashCode() {
            return this.addr;
        }

        @Override
        public final String toString() {
            return this.binding.getUserName() + "(" + this.addr + ")";
        }
    }
    
    /**
     * Tracks pending and completed bus activity so that it can be dumped, e.g. when waiting for quiescence appears to hang.
     */
    final class ActivityTracker {
        /**
         * Number of records not yet quietened; a negative value means more quietens than
         * activities and is logged with a dump.
         */
        private AtomicLong activityCount;
        /**
         * Records still outstanding, in creation order.
         */
        private UtlList pendingActivity;
        /**
         * Most recently completed records, trimmed to ACTIVITY_TRACKING_HISTORY_SIZE.
         */
        private UtlList historicalActivity;
        private long lastReset;
        
        /**
         * One unit of activity with the thread and stack that began it and, once complete() runs,
         * the thread and stack that ended it; on completion it moves from the pending list to the
         * history list.
         */
        public class ActivityRecord extends UtlListElement{
            long activityCount;
            long timestamp;
            String threadName;
            private boolean complete;
            StackTraceElement[] stack;
            String activityDescription;
            String completionThreadName;
            StackTraceElement[] completionStack;
            
            ActivityRecord(long activityCount) {
                this.complete = false;
                this.activityCount = activityCount;
                this.timestamp = System.currentTimeMillis();
                this.threadName = Thread.currentThread().getName();
                // A stack is captured for every record, and records exist only while the tracker
                // exists, which configuration decides.
                this.stack = Thread.currentThread().getStackTrace();
            }
            
            public void dump(StringBuilder sb) {
                appendSummary(sb, true);
            }
            
            public void setDescription(String description) {
                this.activityDescription = description;
            }
            
            public void complete() {
                this.complete = true;
                this.completionThreadName = Thread.currentThread().getName();
                this.completionStack = Thread.currentThread().getStackTrace();
            }

            public String toString() {
                StringBuilder sb = new StringBuilder();
                appendSummary(sb, false);
                
                return sb.toString();
            }
            
            /**
             * includeStack is true for dump() and false for toString(); stack listings start at
             * index 4 of each captured stack.
             */
            private final void appendSummary(StringBuilder sb, boolean includeStack) {
                sb.append("ActivityRecord [timestamp='").append(UtlTime.format(new Date(this.timestamp))); //$NON-NLS-1$
                sb.append("', count=").append(this.activityCount).append("]\n"); //$NON-NLS-1$ //$NON-NLS-2$
                if (this.activityDescription != null) {
                    sb.append(this.activityDescription).append("\n"); //$NON-NLS-1$
                } else {
                    sb.append("No activity description available \n"); //$NON-NLS-1$
                }
                sb.append("Status: ").append(this.complete ? "COMPLETE" : "PENDING").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                sb.append("Initiating thread: ").append(this.threadName).append(":").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$

                if (includeStack) {
                    for (int i=4; i<this.stack.length; i++) {
                        sb.append("  at ").append(this.stack[i].toString()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                if (this.completionThreadName != null) {
                    sb.append("Completing thread: ").append(this.completionThreadName).append(":").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$                    
                    if (includeStack) {
                        for (int i=4; i<this.completionStack.length; i++) {
                            sb.append("  at ").append(this.completionStack[i].toString()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                        }
                    }
                }
            }
        }

        ActivityTracker() {
            activityCount = new AtomicLong(0);
            pendingActivity = UtlList.create();
            historicalActivity = UtlList.create();
            lastReset = System.currentTimeMillis();
        }

        /**
         * The counter is atomic and the list append synchronized, so records can come from any
         * producer thread.
         */
        public ActivityRecord onActivity(String activityDescription) {
            ActivityRecord record = new ActivityRecord(activityCount.incrementAndGet());
            record.setDescription(activityDescription);
            synchronized (this) {
                pendingActivity.append(record);
            }
            
            return record;
        }

        /**
         * Completes the record and moves it to history, dropping the oldest records beyond the
         * history size. A record that is not linked, for example one quietened a second time, is
         * only logged as untracked.
         */
        public final synchronized void onQuieten(ActivityRecord record) {
            long count = activityCount.decrementAndGet();
            record.complete();
            
            if (count < 0) {
                tracer.log("Negative activityCount onQuieten for " + record, Level.SEVERE); //$NON-NLS-1$
                dumpPendingActivity();
            }
            if (record.isLinked()) {
                record.unlink();
                historicalActivity.append(record);
                // Example: history size 20 and a 21st record appended: the oldest is unlinked,
                // leaving 20.
                while(historicalActivity.count > ACTIVITY_TRACKING_HISTORY_SIZE) {
                    historicalActivity.first().unlink();
                }
            } else {
                tracer.log("onQuieten for untracked record: " + record, Level.SEVERE); //$NON-NLS-1$
            }
        }

        /**
         * Starts a fresh pending list rather than clearing the old one; a record still linked to
         * the old list moves to history if it is quietened later.
         */
        public final synchronized void onReset() {
            lastReset = System.currentTimeMillis();
            activityCount.set(0);
            pendingActivity = UtlList.create();
            historicalActivity.clear();
        }
        
        /**
         * Builds the text under the tracker lock and logs it after releasing the lock.
         */
        public void dumpPendingActivity() {
            StringBuilder sb = new StringBuilder();
            ActivityRecord record;
            
            synchronized (this) {
                sb.append("Activity Dump for ").append(tracePrefix).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("Last Activity Reset: ").append(UtlTime.format(new Date(lastReset))).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("Activity Count: ").append(activityCount.get()).append("\n"); //$NON-NLS-1$ //$NON-NLS-2$
                sb.append("Pending Activity (size=").append(pendingActivity.count()).append("):").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                record = (ActivityRecord) pendingActivity.first();
                while(record != null) {
                    record.dump(sb);
                    record = (ActivityRecord) record.next();
                }

                sb.append("\nHistorical Activity (size=").append(historicalActivity.count()).append("):").append("\n"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                record = (ActivityRecord) historicalActivity.first();
                while(record != null) {
                    record.dump(sb);
                    record = (ActivityRecord) record.next();
                }

            }
            
            tracer.log(sb.toString(), Level.SEVERE);
        }
    }

    // State
    private final String name;
    /**
     * Write lock for subscribe and unsubscribe; read lock for forwarding, orphan dropping and
     * subscription reads, so publishes run in parallel with each other but not during a
     * subscription change.
     */
    private final ReentrantReadWriteLock lock;
    /**
     * The name-keyed tables each use their own monitor, taken alone or in the order agentTable,
     * then agentQueueTable, then the read lock.
     */
    private final Map<String, AgentParameters> agentParameterTable;
    private final Map<String, AgentTestController> agentTestControllerTable;
    private final Map<String, AgentQueue> agentQueueTable;
    private final Map<String, Agent> agentTable;
    private final SubscriptionTable subscriptionTable;
    private final ForwardingTable forwardingTable;
    /**
     * Source of message-queue addresses, the first being 1; reset() sets it back to 0.
     */
    private final AtomicInteger currentAddr;
    /**
     * Monitor on which waitForPendingAcks sleeps and which GuarMessage.onAck and reset() notify.
     */
    private final Object pendingGuarNotify = new Object();
    private final Topic.Factory topicFactory;

    /**
     * Set by the first publish and cleared by reset(); while set, wait for quiescence cannot be
     * switched on or off.
     */
    private volatile boolean busActive;
    private volatile boolean waitForQuiescenceEnabled;
    /**
     * Number of threads inside waitForPendingAcks; onAck notifies only when it is positive.
     */
    private volatile int waitingForPendingAcks;
    /**
     * Outstanding units of activity, guarded by the bus's own monitor, on which waitForQuiescence
     * waits.
     */
    private int nonQuiescentActivity;
    private final String tracePrefix;
    private final ActivityTracker activityTracker;
    /**
     * When set, forward() drops every message, test controller injections included, with a
     * warning.
     */
    private boolean discardMessages;
    /**
     * Guaranteed messages accepted but not yet acked across all queues; reset() replaces the
     * object instead of zeroing it.
     */
    private AtomicLong pendingGuarCount = new AtomicLong(0);

    // Statics
    private static final Map<String, LoopbackBus> instances = new HashMap<String, LoopbackBus>();
    /**
     * Read once when the class loads: the tracking switch, the history length and the seconds
     * between activity dumps while waiting.
     */
    private static final boolean ACTIVITY_TRACKING_ENABLED = Config.getValue("nv.sma.loopback.activitytracker.enabled", false); //$NON-NLS-1$
    private static final int ACTIVITY_TRACKING_HISTORY_SIZE = Config.getValue("nv.sma.loopback.activitytracker.historySize", 20); //$NON-NLS-1$
    private static final int ACTIVITY_DUMP_WAIT_LIMIT = Config.getValue("nv.sma.loopback.activitytracker.dumpWaitThreshold", 60); //$NON-NLS-1$
    
    private LoopbackBus(
        String name) {
        super(null);
        this.name = name;
        this.lock = new ReentrantReadWriteLock();
        // These Hstr setters are static, so each bus construction sets the same process-wide topic
        // syntax: '/' between elements, '*' as element wildcard and '...' as level wildcard.
        Hstr.setElementSeparator("/");
        Hstr.setElementWildcard('*');
        Hstr.setLevelWildcard("...");
        this.topicFactory = new Topic.Factory();
        this.agentTable = new HashMap<String, Agent>();
        this.agentParameterTable = new HashMap<String, AgentParameters>();
        this.agentTestControllerTable = new HashMap<String, AgentTestController>();
        this.agentQueueTable = new HashMap<String, AgentQueue>();
        this.forwardingTable = new ForwardingTable();
        this.subscriptionTable = new SubscriptionTable();
        this.currentAddr = new AtomicInteger();
        this.busActive = false;
        this.waitForQuiescenceEnabled = false;
        this.nonQuiescentActivity = 0;
        this.tracePrefix = "[LoopbackBus " + '<' + this.name + ">] ";
        // With tracking off, activityTracker stays null and onActivity returns no records.
        if (ACTIVITY_TRACKING_ENABLED) {
            this.activityTracker = new ActivityTracker();
            tracer.log(this.tracePrefix + " QUIESCENCE TRACKING ENABLED", Level.WARNING); //$NON-NLS-1$
        } else {
            this.activityTracker = null;
        }
    }

    public static LoopbackBus getInstance(
        String name) {
        // Holding the map's lock while checking and creating makes each name get one bus.
        synchronized (instances) {
            LoopbackBus bus = instances.get(name);
            if (bus == null) {
                instances.put(name, bus = new LoopbackBus(name));
            }
            return bus;
        }
    }

    public static LoopbackBus getInstance() {
        return getInstance(null);
    }

    /**
     * Drops only the registry; existing buses keep working and a later getInstance builds a new
     * one.
     */
    public static void clearAllInstances() {
        instances.clear();
    }

    private final void acquireReadLock() {
        this.lock.readLock().lock();
    }

    private final void releaseReadLock() {
        this.lock.readLock().unlock();
    }

    private final void acquireWriteLock() {
        this.lock.writeLock().lock();
    }

    private final void releaseWriteLock() {
        this.lock.writeLock().unlock();
    }

    /**
     * Updates both tables under the write lock. Subscribe updates forwarding first and then the
     * subscription set; unsubscribe updates the subscription set first. Errors, a null topic
     * included, are logged and printed instead of reaching the caller.
     */
    private final void subscribeUnsubscribe(
        Agent agent,
        String topic,
        boolean flgSubscribe) {
        acquireWriteLock();
        try {
            if (topic == null) {
                throw new Exception("topic is null");
            }
            // Both tables store the normalized form, so subscribe and unsubscribe must normalize
            // to the same string to meet.
            topic = Hstr.normalize(topic);
            if (flgSubscribe) {
                if (tracer.debug) {
                    tracer.log(
                        tracePrefix + "Updating forwarding table for <" + agent + ", '" + topic + "', subscribe>",
                        Level.DEBUG);
                }
                this.forwardingTable.update(topic, true, agent.msgQueue);
                this.subscriptionTable.update(agent.addr, topic, true);
                tracer
                    .log(tracePrefix + "Agent " + agent + " has subscribed to '" + topic + "'", Level.VERBOSE);
            } else {
                if (tracer.debug) {
                    tracer.log(
                        tracePrefix + "Updating forwarding table for <" + agent + ", '" + topic + "', unsubscribe>",
                        Level.DEBUG);
                }
                this.subscriptionTable.update(agent.addr, topic, false);
                this.forwardingTable.update(topic, false, agent.msgQueue);
                tracer.log(tracePrefix + "Agent " + agent + " has unsubscribed from '" + topic + "'", Level.VERBOSE);
            }
        } catch (Exception e) {
            if (flgSubscribe) {
                tracer.log(
                    tracePrefix + "Error in agent " + agent + " joining '" + topic + "' [" + e.getMessage() + "]",
                    Level.WARNING);
            } else {
                tracer.log(
                    tracePrefix + "Error in agent " + agent + " leaving '" + topic + "' [" + e.getMessage() + "]",
                    Level.WARNING);
            }
            e.printStackTrace();
        } finally {
            releaseWriteLock();
        }
    }

    /**
     * Delivers a message to each queue in the exact topic's forwarding entry, under the read lock.
     * A topic seen for the first time gets an entry from update(), inheriting explicit subscribers
     * of matching entries, and the call repeats to deliver through it; ReentrantReadWriteLock lets
     * the nested call take the read lock again. Routing depends on the topic only, so a subscribed
     * publisher also receives its own message.
     */
    private final void forward(
        Agent agent,
        LoopbackMessageChannel channel,
        XString topic,
        Object message,
        MessageMetadata metadata, 
        long originTs, 
        long preWireTs) throws Exception {
        if (!this.discardMessages) {
            acquireReadLock();
            try {
                if (tracer.debug) {
                    tracer.log(tracePrefix + "Resolving forwarding entry for topic '" + topic + "'...", Level.DEBUG);
                }
                HstrTable.Node node = this.forwardingTable.get(topic.getValue());
                if (node != null) {
                    ForwardingEntry entry = (ForwardingEntry) node.getObject();
                    if (entry == null) {
                        throw new InternalError("HSTR table returned a node with a null entry!");
                    } else {
                        if (tracer.debug) {
                            tracer.log(tracePrefix + "Forwarding entry found. Forwarding to agents in entry...", Level.WARNING);
                        }
                        if (entry.set != null) {
                            Object[] elements = entry.set.elements();
                            int size = entry.set.size();
                            if (size > 0) {     
                                MessageWaypointListenerRegistry.dispatch(Waypoint.w1, MessagingDirection.Outbound, message);
                                // Each recipient after the first gets its own IOBuffer copy.
                                // Example with three queues: the first gets the original and a
                                // copy is made for the second; the second gets that copy and a
                                // copy of it is made for the third; the third gets the last copy.
                                // Copies are disposed after offerMessage, which has taken its own
                                // reference.
                                Object nextForwardCopy = message;
                                for (int i = 0; i < size; i++) {
                                    ForwardingElement element = (ForwardingElement) elements[i];
                                    if (tracer.debug) {
                                        tracer.log(
                                            tracePrefix + "Forwarding to " + element.queue + "...",
                                            Level.WARNING);                                        
                                    }
                                    if (element.queue != null) {
                                        Object toForward = nextForwardCopy;
                                        if ((i+1) < size && nextForwardCopy instanceof IOBuffer) {
                                            nextForwardCopy = ((IOBuffer)nextForwardCopy).copy();
                                        }
                                        try {
                                            element.queue.offerMessage(channel, topic, toForward, metadata, originTs, preWireTs);
                                        } finally {
                                            if (toForward != message && toForward instanceof IOBuffer) {
                                                ((IOBuffer)toForward).dispose();
                                            }
                                        }
                                    } else {
                                        if (tracer.debug) {
                                            tracer.log(
                                                tracePrefix + "Agent in forwarding element = null. Ignoring...",
                                                Level.WARNING);                                        
                                        }
                                    }                                     
                                }
                                // Told after every recipient in the entry has been offered the
                                // message.
                                MessageWaypointListenerRegistry.dispatch(Waypoint.w2, MessagingDirection.Outbound, message);
                            } else {
                                if (tracer.debug) {
                                    tracer.log(tracePrefix + "No forwarding agents for entry (size=0).", Level.WARNING);
                                }
                            }
                        } else {
                            if (tracer.debug) {
                                tracer.log(tracePrefix + "No forwarding agents for entry (set=null).", Level.WARNING);
                            }
                        }
                    }
                } else {
                    if (tracer.debug) {
                        tracer.log(tracePrefix + "No forwarding entry found for '" + topic + "'. Creating entry...", Level.WARNING);
                    }
                    try {
                        // Only the bus read lock is held here, so publishers of other new topics
                        // may run update() at the same time: it holds the table's monitor, which
                        // get() also takes, so the new node is seen only once it is complete. The
                        // recursive call then finds it.
                        this.forwardingTable.update(topic.getValue(), true, null);
                        forward(agent, channel, topic, message, metadata, originTs, preWireTs);
                    } catch (EHstrFormatException e) {
                        // A malformed topic is logged and the message dropped, and the publisher
                        // still sees success.
                        tracer.log(tracePrefix + "Topic string '" + topic + "' is incorrecly formatted. Discarding...", Level.WARNING);
                    }
                }
            } finally {
                releaseReadLock();
            }
        } else {
            tracer.log(tracePrefix + "*** Discarding published message ***", Level.WARNING);
        }
    }

    /**
     * Removes the agent and removes and closes its queue only when the queue has no subscriptions;
     * otherwise the queue stays in the table with its subscriptions and pending guaranteed
     * messages, and a reconnect under the same name gets it back through getAgentQueue. The close
     * runs after the table locks are released.
     */
    private final void disconnect(
        Agent agent) {
        if (tracer.debug) {
            tracer.log(tracePrefix + "Disconnecting agent " + agent + "'...", Level.DEBUG);
        }
        AgentQueue queueToClose = null;
        synchronized (this.agentTable) {
            this.agentTable.remove(agent.binding.getUserName());
            int remainingSubCount = 0;
            // the agent queue is only removed and closed when the agent holds no remaining subscriptions
            synchronized(this.agentQueueTable) {
                acquireReadLock();
                try {
                    Set<String> subscriptionSet = this.subscriptionTable.get(agent.addr);
                    if (subscriptionSet != null) {
                        remainingSubCount = subscriptionSet.size();
                    }
                    if (remainingSubCount == 0) {
                        queueToClose = this.agentQueueTable.remove(agent.binding.getUserName());
                    }
                } finally {
                    releaseReadLock();
                }
            }
            if (tracer.debug) {
                tracer.log(
                    tracePrefix + "Agent '" + agent.binding.getUserName() + "'disconnected (with "
                        + ((remainingSubCount > 0) ? remainingSubCount : "no") + " subs still joined)",
                    Level.DEBUG);
            }
        }
        if (queueToClose != null) {
            if (tracer.debug) {
                tracer.log(tracePrefix + "Closing agent queue '" + agent.binding.getUserName() + "'", Level.DEBUG);
            }
            queueToClose.close();
        }
    }

    /**
     * Creates an addressable queue on the first request for a name and returns the same queue
     * afterwards until disconnect removes it.
     */
    private final AgentQueue getAgentQueue(
        String name) {
        synchronized (this.agentQueueTable) {
            AgentQueue queue = this.agentQueueTable.get(name);
            if (queue == null) {
                this.agentQueueTable.put(name, queue = new AgentQueue(name, true));
            }
            return queue;
        }
    }

    /**
     * Counts one unit of outstanding activity when waiting for quiescence is enabled, and returns
     * a record only when tracking is also on; otherwise null.
     */
    final ActivityTracker.ActivityRecord onActivity() {
        if (this.waitForQuiescenceEnabled) {
            synchronized (this) {
                ++this.nonQuiescentActivity;
            }
            if (this.activityTracker != null) {
                return this.activityTracker.onActivity(null);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Ends one unit: reaching zero wakes waitForQuiescence, and a negative count prints a stack
     * trace. The record is completed only when one was created.
     */
    final void onActivityQuieten(ActivityTracker.ActivityRecord activityRecord) {
        if (this.waitForQuiescenceEnabled) {
            synchronized (this) {
                if (--this.nonQuiescentActivity == 0) {
                    this.notifyAll();
                }
                if (this.nonQuiescentActivity < 0) {
                    new Exception("nonQuiescentActivity dropped to below zero (val=" + this.nonQuiescentActivity + ")" ).printStackTrace();
                }
            }
            if (activityRecord != null) {
                this.activityTracker.onQuieten(activityRecord);
            }
        }
    }

    /**
     * Creates an Agent for a name not already connected, after applying the test controller's
     * connect failures. The permanent flag is checked before the transient one, and each is
     * cleared after firing unless its failAll variant holds it. The message queue comes from
     * getAgentQueue, so a reconnect reuses a retained queue and its pending guaranteed messages.
     */
    final Agent connect(
        LoopbackMessageBusBinding binding) throws SmaException {
        String name = binding.getUserName();
        if (tracer.debug) {
            tracer.log(tracePrefix + "Connecting agent " + name + "'...", Level.DEBUG);
        }
        synchronized (this.agentTable) {
            Agent agent = this.agentTable.get(name);
            if (agent != null) {
                if (tracer.debug) {
                    tracer.log(tracePrefix + "...already exists. throwing error...", Level.DEBUG);
                }
                throw new SmaException(name + " already connected");
            } else {
                if (tracer.debug) {
                    tracer.log(tracePrefix + "...not found. creating a new one...", Level.DEBUG);
                }
                AgentTestController testController = getAgentTestController(name);
                if (testController.failNextConnectPermanent()) {
                    if (!testController.failAllConnectsPermanent()) {
                        testController.failNextConnectPermanent = false;
                    }
                    throw new SmaPermanentException("intentionally and permanently failed by test controller");
                }
                if (testController.failNextConnect()) {
                    if (!testController.failAllConnects()) {
                        testController.failNextConnect = false;
                    }
                    throw new SmaException("intentionally failed by test controller");
                }
                this.agentTable.put(name, agent = new Agent(binding, getAgentParameters(name), getAgentQueue(name), testController));
                return agent;
            }
        }
    }

    /**
     * Created on demand, so a test can configure an agent before it connects; its queue reads the
     * same object.
     */
    public final AgentParameters getAgentParameters(
        String name) {
        synchronized (this.agentParameterTable) {
            AgentParameters parameters = this.agentParameterTable.get(name);
            if (parameters == null) {
                this.agentParameterTable.put(name, parameters = new AgentParameters());
            }
            return parameters;
        }
    }

    /**
     * Created on demand, so failures can be set before the agent connects; reset() discards them.
     */
    public final AgentTestController getAgentTestController(
        String name) {
        synchronized (this.agentTestControllerTable) {
            AgentTestController controller = this.agentTestControllerTable.get(name);
            if (controller == null) {
                this.agentTestControllerTable.put(name, controller = new AgentTestController(name));
            }
            return controller;
        }
    }

    /**
     * Each call returns a new controller; it holds no state of its own.
     */
    public TestController getTestController() {
        return new TestController();
    }

    /**
     * Returns the bus to an empty state: parameters, controllers, agents, subscriptions and
     * forwarding entries are cleared, the queues' message pools closed, addresses restarted,
     * quiescence waiting disabled with waiters woken and a fresh pending-ack counter installed.
     * Messages pending before the reset decrement the old counter, so later waits see only new
     * messages.
     */
    public final LoopbackBus reset() {
        if (tracer.debug) {
            tracer.log(tracePrefix + "Resetting the bus...", Level.DEBUG);
        }
        this.agentParameterTable.clear();
        this.agentTestControllerTable.clear();
        final List<AgentQueue> queuesToClose = new ArrayList<LoopbackBus.AgentQueue>();
        synchronized (this.agentQueueTable) {
            queuesToClose.addAll(this.agentQueueTable.values());
        }
        // Closed from a copy, outside the table lock.
        for (AgentQueue queue : queuesToClose) {
            queue.close();
        }
        this.agentTable.clear();
        this.subscriptionTable.clear();
        this.forwardingTable.clear();
        this.currentAddr.set(0);
        if (this.waitForQuiescenceEnabled) {
            synchronized (this) {
                if (tracer.debug) {
                    tracer.log(tracePrefix + "Resetting bus quiescence...", Level.DEBUG);
                }
                this.waitForQuiescenceEnabled = false;
                this.nonQuiescentActivity = 0;
                this.notifyAll();
            }
        } else {
            this.waitForQuiescenceEnabled = false;
            this.nonQuiescentActivity = 0;
        }
        if (this.activityTracker != null) {
            this.activityTracker.onReset();
        }
        this.pendingGuarCount = new AtomicLong(0);
        // Waiters are woken so they re-read pendingGuarCount, now the new counter at zero, and
        // return.
        if (this.waitingForPendingAcks > 0) {
            synchronized(this.pendingGuarNotify) {
                this.pendingGuarNotify.notifyAll();
            }            
        }
        this.discardMessages = false;
        this.busActive = false;

        return this;
    }

    public final boolean isAgentConnected(
        String name) {
        return getAgent(name) != null;
    }

    /**
     * True when the named queue exists and its address has at least one subscribed topic, whether
     * or not the agent is connected.
     */
    public final boolean agentHasSubscriptions(
        String name) {
        synchronized (this.agentQueueTable) {
            AgentQueue queue = this.agentQueueTable.get(name);
            if (queue != null) {
                acquireReadLock();
                try {
                    Set<String> subscriptionSet = this.subscriptionTable.get(queue.addr);
                    return subscriptionSet != null && subscriptionSet.size() > 0;
                } finally {
                    releaseReadLock();
                }
            }
            return false;
        }
    }

    public final Agent getAgent(
        String name) {
        synchronized (this.agentTable) {
            return this.agentTable.get(name);
        }
    }

    /**
     * Fails once any publish has happened since construction or the last reset().
     */
    public final void enableWaitForQuiescence(
        boolean val) {
        synchronized (this) {
            if (this.busActive) {
                throw new IllegalStateException(
                    "bus is active (wait for quiescence cannot be enabled/disabled on an active bus)");
            }
            if (tracer.debug) {
                tracer.log(tracePrefix + " Enabling wait for quiescence.", Level.DEBUG);
            }
        }
        this.waitForQuiescenceEnabled = val;
    }

    /**
     * Waits for pending guaranteed messages to be acknowledged.
     * 
     * @return true if no acknowledgements remain pending.
     */
    public final boolean waitForPendingAcks(
        long timeout,
        TimeUnit timeUnit) {
        return waitForPendingAcks(timeUnit.toMillis(timeout));
    }

    /**
     * Waits until no guaranteed message is pending, in slices of at most 100 ms, re-reading the
     * counter after each. A timeout of 0 or less means no deadline. Example: timeout 250 waits
     * about 100, 100 and 50 ms, then returns false if messages remain. An interrupt restores the
     * flag and returns the current state.
     */
    public final boolean waitForPendingAcks(
        long timeout) {
        if (this.pendingGuarCount.get() > 0) {
            this.waitingForPendingAcks++;
            long tte = timeout > 0L ? System.currentTimeMillis() + timeout : 0L;
            try {
                while (this.pendingGuarCount.get() > 0) {
                    try {
                        if (tte > 0L) {
                            timeout = tte - System.currentTimeMillis();
                            if (timeout <= 0L) {
                                break;
                            } else {             
                                synchronized (this.pendingGuarNotify) {
                                    this.pendingGuarNotify.wait(Math.min(100, timeout));
                                }    
                            }
                        } else {
                            // no deadline: poll until all acknowledgements have arrived
                            synchronized (this.pendingGuarNotify) {
                                this.pendingGuarNotify.wait(100);
                            }                                
                        }
                    } catch(InterruptedException ie) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            } finally {
                this.waitingForPendingAcks--;
            }
            return this.pendingGuarCount.get() <= 0L;
        }
        return true;
    }

    /**
     * Takes queue references under the table lock only; each queue's dump locks its own guaranteed
     * queue.
     */
    public final void dumpPendingAck(StringBuilder builder) {
        builder.append("Pending Ack for bus '").append(this.name).append("'\n");
        if (pendingGuarCount.get() <= 0L) {
            builder.append("No outstanding acknowldegements\n");    
            return;
        }
        final List<AgentQueue> queues;
        
        synchronized (this.agentQueueTable) {
            queues = new ArrayList<LoopbackBus.AgentQueue>(this.agentQueueTable.values());
        }
        for (AgentQueue queue : queues) {
            builder.append("\n"); //$NON-NLS-1$
            queue.dump(builder);
        }
    }
    
    /**
     * Waits without limit until outstanding activity reaches zero, in 1 s slices. With tracking
     * on, it logs an activity dump every ACTIVITY_DUMP_WAIT_LIMIT seconds, 60 by default, while
     * still waiting. Interrupts do not end the wait; the flag is restored afterwards.
     */
    public final void waitForQuiescence() {
        if (this.waitForQuiescenceEnabled) {
            boolean interrupted = false;
            long dumpLimit;
            if (this.activityTracker != null) {
                dumpLimit = System.currentTimeMillis() + (ACTIVITY_DUMP_WAIT_LIMIT * 1000);
            } else {
                dumpLimit = 0;
            }
            synchronized (this) {
                while (this.nonQuiescentActivity > 0) {
                    if (this.activityTracker != null) {
                        if (System.currentTimeMillis() > dumpLimit) {
                            tracer.log("Possibly hung waiting for quiescence, activity dump to follow...",
                                Level.SEVERE);
                            dumpActivityTrackingInfo();
                            dumpLimit = System.currentTimeMillis() + (ACTIVITY_DUMP_WAIT_LIMIT * 1000);
                        }
                    }
                    try {
                        this.wait(1000);
                    } catch (InterruptedException e) {
                        interrupted = true;
                    }
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        } else {
            throw new UnsupportedOperationException(
                "wait for quiescence feature needs to be enabled before use. use enableWaitForQuiescence() to enable it.");
        }
    }

    /**
     * A negative timeout waits without limit and returns true; 0 returns at once with the current
     * state. Interrupts are swallowed and waiting resumes with the remaining time. Example:
     * timeout 500 and a wake-up at 200 ms leaves 300 ms.
     */
    public final boolean waitForQuiescence(
        long timeout) {
        if (timeout < 0) {
            waitForQuiescence();
            return true;
        }
        if (this.waitForQuiescenceEnabled) {
            boolean quiescent;
            synchronized (this) {
                long start = System.currentTimeMillis();
                long remaining = timeout;
                while (remaining > 0 && this.nonQuiescentActivity > 0) {
                    try {
                        this.wait(remaining);
                    } catch (InterruptedException e) {
                    } finally {
                        remaining = timeout - (System.currentTimeMillis() - start);
                    }
                }
                if (this.activityTracker != null && this.nonQuiescentActivity > 0) {
                    tracer.log(this.tracePrefix + "****waitForQuiescence Timeout ******", Level.SEVERE); //$NON-NLS-1$
                    dumpActivityTrackingInfo();
                }
                quiescent = this.nonQuiescentActivity == 0;
            }
            return quiescent;
        }
        throw new UnsupportedOperationException(
            "wait for quiescence feature needs to be enabled before use. use enableWaitForQuiescence() to enable it.");
    }

    public final boolean waitForQuiescence(
        long timeout,
        TimeUnit timeUnit) {
        return waitForQuiescence(timeUnit.toMillis(timeout));
    }
    
    public final void dumpActivityTrackingInfo() {
        if (this.activityTracker == null) {
            tracer.log(this.tracePrefix + "**** Activity Tracking not enabled ******", Level.WARNING);
        } else {
            this.activityTracker.dumpPendingActivity();
        }
    }
    
    /**
     * Until clearMessageDiscard() or reset(), publishes report success but deliver nothing.
     */
    public final void discardMessages() {
        tracer.log(this.tracePrefix + "**** Setting message discard = true ******", Level.INFO);
        this.discardMessages = true;
    }
    
    public final void clearMessageDiscard() {
        tracer.log(this.tracePrefix + "**** Setting message discard = false ******", Level.INFO);
        this.discardMessages = false;
    }
}
