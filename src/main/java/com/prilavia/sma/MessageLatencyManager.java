package com.prilavia.sma;

import cern.colt.function.IntObjectProcedure;
import cern.colt.map.OpenIntObjectHashMap;

import com.prilavia.config.Config;
import com.prilavia.stats.IStats;
import com.prilavia.stats.Stats;

/**
 * Manages messaging latency stats.
 */
public final class MessageLatencyManager
{
    public static final String PROP_MESSAGE_LATENCY_WAYPOINT_STATS = "nv.stats.latency.waypoint.messaging.enabled";
    public static final boolean PROP_MESSAGE_LATENCY_WAYPOINT_STATS_DEFAULT = Stats.LatencyManager.recordLegWaypoints;

    public static final String PROP_MESSAGE_LATENCY_LEG_STATS = "nv.stats.latency.leg.messaging.enabled";
    @Deprecated
    public static final String PROP_MESSAGE_LATENCY_STATS = "nv.msg.latency.stats";
    @Deprecated
    public static final boolean PROP_MESSAGE_LATENCY_STATS_DEFAULT = Stats.LatencyManager.recordLegLatencies;
    public static final String PROP_MESSAGETYPE_LATENCY_LEG_STATS = "nv.stats.latency.leg.messaging.type.enabled";
    public static final boolean PROP_MESSAGETYPE_LATENCY_LEG_STATS_DEFAULT = false;
    @Deprecated
    public static final String PROP_MESSAGETYPE_LATENCY_STATS = "nv.msgtype.latency.stats";
    @Deprecated
    public static final boolean PROP_MESSAGETYPE_LATENCY_STATS_DEFAULT = false;
    public static final String PROP_MESSAGE_LATENCY_STATS_INTERVAL = "nv.stats.trace.latency.messaging.interval";
    public static final String PROP_MESSAGE_LATENCY_STATS_INTERVAL_DEFAULT = "0";

    public static interface UpdateListener
    {
        /**
         * Called when a message update triggers stats to be updated.
         *
         * @param binding
         *            The binding on which the update occurred.
         * @param message
         *            The message that was input to the update.
         * @param direction
         *            The direction at which the update was observed.
         */
        public void onUpdate(MessageBusBinding binding, MessageView message, MessagingDirection direction);
    }

    /**
     * Message type stats computation visitor.
     */
    private final static class MessageTypeStatsComputer implements IntObjectProcedure
    {
        @Override
        public final boolean apply(int key, Object value)
        {
            ((MessageLatencyManager) value).compute();
            // Returning true tells forEachPair to keep visiting the remaining entries.
            return true;
        }
    }

    /**
     * Message type stats get visitor.
     */
    private final static class MessageTypeStatsGetter implements IntObjectProcedure
    {
        enum Metric
        {
            c2o,
            o2p,
            o2s,
            s,
            s2w,
            ws,
            w,
            w2d,
            d,
            d2i,
            o2i,
            w2w,
        }

        Metric metric;
        StringBuilder sb;
        boolean csv;

        /**
         * One getter instance is shared and re-initialized on each call, and it returns itself so
         * it can be passed straight to forEachPair. Concurrent get calls would therefore share its
         * state.
         */
        final MessageTypeStatsGetter init(Metric metric, StringBuilder sb, boolean csv)
        {
            this.metric = metric;
            this.sb = sb;
            this.csv = csv;
            return this;
        }

        @Override
        public final boolean apply(int key, Object value)
        {
            final MessageLatencyManager typeStats = (MessageLatencyManager) value;
            if (csv) {
                // In CSV the type name forms the first column; in readable form it is indented
                // under the aggregate row.
                sb.append(typeStats.name).append(",");
            } else {
                sb.append("......").append(typeStats.name);
            }

            switch (metric) {
                case c2o:
                    typeStats.c2o.get(sb, csv);
                    break;
                case o2p:
                    typeStats.o2p.get(sb, csv);
                    break;
                case o2s:
                    typeStats.o2s.get(sb, csv);
                    break;
                case s:
                    typeStats.s.get(sb, csv);
                    break;
                case s2w:
                    typeStats.s2w.get(sb, csv);
                    break;
                case ws:
                    typeStats.ws.get(sb, csv);
                    break;
                case w:
                    typeStats.w.get(sb, csv);
                    break;
                case w2d:
                    typeStats.w2d.get(sb, csv);
                    break;
                case d:
                    typeStats.d.get(sb, csv);
                    break;
                case d2i:
                    typeStats.d2i.get(sb, csv);
                    break;
                case o2i:
                    typeStats.o2i.get(sb, csv);
                    break;
                case w2w:
                    typeStats.w2w.get(sb, csv);
                    break;
                default:
                    break;
            }

            return true;
        }
    }

    /**
     * Message type stats reset visitor.
     */
    private final static class MessageTypeStatsResetter implements IntObjectProcedure
    {
        @Override
        public final boolean apply(int key, Object value)
        {
            ((MessageLatencyManager) value).reset();
            return true;
        }
    }

    /**
     * Enumeration of messaging directions for which latencies may be captured.
     */
    public enum MessagingDirection
    {
        Inbound,
        Outbound
    }

    private final String name;
    private final Stats.LatencyManager c2o = new Stats.LatencyManager("c2o");
    private final Stats.LatencyManager o2p = new Stats.LatencyManager("o2p");
    private final Stats.LatencyManager o2s = new Stats.LatencyManager("o2s");
    /**
     * Labels are padded to three characters so the readable output lines up in columns.
     */
    private final Stats.LatencyManager s = new Stats.LatencyManager("  s");
    private final Stats.LatencyManager s2w = new Stats.LatencyManager("s2w");
    private final Stats.LatencyManager ws = new Stats.LatencyManager(" ws");
    private final Stats.LatencyManager w = new Stats.LatencyManager("  w");
    private final Stats.LatencyManager w2d = new Stats.LatencyManager("w2d");
    private final Stats.LatencyManager d = new Stats.LatencyManager("  d");
    private final Stats.LatencyManager d2i = new Stats.LatencyManager("d2i");
    private final Stats.LatencyManager o2i = new Stats.LatencyManager("o2i");
    private final Stats.LatencyManager w2w = new Stats.LatencyManager("w2w");

    // Support for latency stats by message type
    private final OpenIntObjectHashMap msgTypeStatsTable = new OpenIntObjectHashMap(1 << 11, 0.1, 0.5);

    // Message type stats visitors
    private final MessageTypeStatsComputer msgTypeStatsComputer = new MessageTypeStatsComputer();
    private final MessageTypeStatsGetter msgTypeStatsGetter = new MessageTypeStatsGetter();
    private final MessageTypeStatsResetter msgTypeStatsResetter = new MessageTypeStatsResetter();

    // The binding for which the manager is tracking latencies.
    private final MessageBusBinding binding;

    /**
     * Outputs stats at an interval if set.
     */
    private final long dumpInterval;
    private final Thread outputThread;
    private boolean recordMsgLegLatenciesHere;

    private boolean done;

    /**
     * Listener for messaging latency stats updates.
     */
    private volatile UpdateListener updateListener;

    /**
     * The newer property wins; the deprecated key is consulted only as the fallback default.
     */
    public static final boolean recordMsgLegLatencies = Config.getValue(PROP_MESSAGE_LATENCY_LEG_STATS, Config.getValue(PROP_MESSAGE_LATENCY_STATS, PROP_MESSAGE_LATENCY_STATS_DEFAULT));
    /**
     * This works the same way: the new key first, then the deprecated key, then false.
     */
    public static final boolean recordMsgTypeLegLatencies = Config.getValue(PROP_MESSAGETYPE_LATENCY_LEG_STATS, Config.getValue(PROP_MESSAGETYPE_LATENCY_STATS, PROP_MESSAGETYPE_LATENCY_STATS_DEFAULT));
    /**
     * Waypoints are recorded when their own property is set or whenever leg latencies are
     * recorded.
     */
    public static final boolean recordMsgLegWaypoints = Config.getValue(PROP_MESSAGE_LATENCY_WAYPOINT_STATS, PROP_MESSAGE_LATENCY_WAYPOINT_STATS_DEFAULT) ? true : recordMsgLegLatencies;
    @Deprecated
    public static final boolean captureMsgLatencyStats = recordMsgLegWaypoints;

    /**
     * Creates a message latency manager. Managers for message type stats never
     * start an output thread.
     */
    private MessageLatencyManager(MessageBusBinding binding, String name, long dumpInterval, boolean forMessageType)
    {
        this.name = name;
        this.binding = binding;
        this.dumpInterval = dumpInterval;
        // Only a top-level manager with a positive interval gets a dump thread.
        if (!forMessageType && dumpInterval > 0) {
            this.outputThread = new Thread(new Runnable() {
                public void run()
                {
                    statsDumpLoop();
                }
            }, "X-MessageLatencyManager-" + name);
        } else {
            this.outputThread = null;
        }
    }

    /**
     * Create a message stats manager for the specified name.
     *
     * @param name
     *            The name of the message stats manager.
     */
    public MessageLatencyManager(MessageBusBinding binding, String name)
    {
        // The interval is configured in seconds and converted to milliseconds, so 5 becomes 5000.
        // The default of 0 means no output thread is created. The legacy key is only a fallback.
        this(binding, name, Config.getValue(PROP_MESSAGE_LATENCY_STATS_INTERVAL, Config.getValue("nv.msg.latency.stats.interval", Long.valueOf(PROP_MESSAGE_LATENCY_STATS_INTERVAL_DEFAULT).longValue())) * 1000L, false);
    }

    /**
     * Gets the message type stats manager for the specified message.
     *
     * @param message
     *            The message for which to get the message type stats manager.
     *
     * @return The message type stats manager associated with the specified
     *         message.
     */
    private final MessageLatencyManager getMessageTypeStats(MessageView message)
    {
        if (recordMsgTypeLegLatencies) {
            MessageLatencyManager typeStats = null;
            // The vfid goes in the upper 16 bits and the message type in the lower 16. For
            // example, vfid 3 with type 7 gives 0x30007 = 196615. A message type above 0xFFFF
            // would spill into the vfid bits.
            final int key = (message.getVfid() << 16) | message.getMessageType();
            // The lookup runs without the lock; only insertion and iteration are synchronized on
            // the table.
            typeStats = (MessageLatencyManager) msgTypeStatsTable.get(key);
            if (typeStats == null) {
                // Per-type managers pass forMessageType=true and an interval of 0, so they never own
                // an output thread. Each is labelled by the message's simple class name.
                typeStats = new MessageLatencyManager(this.binding, message.getClass().getSimpleName(), 0L, true);
                synchronized (msgTypeStatsTable) {
                    msgTypeStatsTable.put(key, typeStats);
                }
            }
            return typeStats;
        }
        return null;
    }

    /**
     * Appends the value of the specified metric for all message types to the
     * provided StringBuilder.
     *
     * @param metric
     *            The metric to add.
     * @param sb
     *            The StringBuilder to which the stats should be appended.
     * @param csv
     *            True if csv format should be used; false for english readable.
     */
    private final void getTypeSpecific(MessageTypeStatsGetter.Metric metric, StringBuilder sb, boolean csv)
    {
        // This cheap unlocked emptiness check avoids taking the lock in the common case. The size
        // is checked again under the lock before iterating.
        if (!msgTypeStatsTable.isEmpty()) {
            synchronized (msgTypeStatsTable) {
                if (msgTypeStatsTable.size() > 0) {
                    msgTypeStatsTable.forEachPair(msgTypeStatsGetter.init(metric, sb, csv));
                }
            }
        }
    }

    private final void recordLegLatencies(MessageView message, MessagingDirection messagingDirection)
    {
        switch (messagingDirection) {
            case Inbound: {
                // Wire latency (i.e. message size/bw + transit time).
                if (message.getPostWireTs() > 0 && message.getPreWireTs() > 0) {
                    w.add(message.getPostWireTs() - message.getPreWireTs());
                }

                // Wire to full deserialization latency
                if (message.getPreDeserializeTs() > 0 && message.getPostWireTs() > 0) {
                    w2d.add(message.getPreDeserializeTs() - message.getPostWireTs());
                }

                // Full deserialization latency.
                if (message.getPostDeserializeTs() > 0 && message.getPreDeserializeTs() > 0) {
                    d.add(message.getPostDeserializeTs() - message.getPreDeserializeTs());
                }

                // Deserialization to receive latency.
                if (message.getReceiveTs() > 0 && message.getPostDeserializeTs() > 0) {
                    d2i.add(message.getReceiveTs() - message.getPostDeserializeTs());
                }

                // Origin to receive.
                if (message.getReceiveTs() > 0 && message.getOriginTs() > 0) {
                    o2i.add(message.getReceiveTs() - message.getOriginTs());
                }

                break;
            }

            case Outbound: {
                // Create to send latency.
                if (message.getSendTs() > 0 && message.getCreateTs() > 0) {
                    c2o.add(message.getSendTs() - message.getCreateTs());
                }

                // Send to poll latency.
                if (message.getSendStartTs() > 0 && message.getSendTs() > 0) {
                    o2p.add(message.getSendStartTs() - message.getSendTs());
                }

                // Send to serialize.
                if (message.getPreSerializeTs() > 0 && message.getSendTs() > 0) {
                    // o2s is measured from the send start when one was recorded, and otherwise
                    // falls back to the send timestamp.
                    if (message.getSendStartTs() > 0) {
                        o2s.add(message.getPreSerializeTs() - message.getSendStartTs());
                    } else {
                        o2s.add(message.getPreSerializeTs() - message.getSendTs());
                    }
                }

                // Serialization latency.
                if (message.getPostSerializeTs() > 0 && message.getPreSerializeTs() > 0) {
                    s.add(message.getPostSerializeTs() - message.getPreSerializeTs());
                }

                // Serialize to wire latency (i.e. serialize + queue time).
                if (message.getPreWireTs() > 0 && message.getPostSerializeTs() > 0) {
                    s2w.add(message.getPreWireTs() - message.getPostSerializeTs());
                }

                // Wire send latency (i.e. network latency or zero copy time)
                if (message.getPreWireTs() > 0 && message.getPostWireSendTs() > 0) {
                    ws.add(message.getPostWireSendTs() - message.getPreWireTs());
                }

                // Wire to wire latency.
                if (message.getPostWireTs() > 0 && message.getPreWireTs() > 0) {
                    w2w.add(message.getPreWireTs() - message.getPostWireTs());
                }

                break;
            }

            default:
                // Only reachable if MessagingDirection gains a value without a case here.
                throw new IllegalArgumentException("unknown messaging direction '" + messagingDirection + "'");
        }
    }

    /**
     * Gets the name of the message latency manager.
     *
     * @return The name of the message latency manager.
     */
    public final String name()
    {
        return this.name;
    }

    /**
     * Starts the manager.
     */
    public final void start()
    {
        // This does nothing for managers without a thread. Calling it twice on one that has a
        // thread throws IllegalThreadStateException.
        if (this.outputThread != null) {
            this.outputThread.start();
        }
    }

    /**
     * Sets a listener that can optionally be called on latency updates.
     */
    public final void setUpdateListener(UpdateListener listener)
    {
        updateListener = listener;
    }

    /**
     * Updates stats for the specified message and messaging direction.
     *
     * @param message
     *            The message for which to update stats.
     * @param messagingDirection
     *            The messaging direction.
     */
    public final void calcAndRecordLegLatencies(MessageView message, MessagingDirection messagingDirection)
    {
        if (recordMsgLegLatencies) {
            recordLegLatencies(message, messagingDirection);
            final MessageLatencyManager typeStats = getMessageTypeStats(message);
            if (typeStats != null) {
                typeStats.recordLegLatencies(message, messagingDirection);
            }
        }

        // Always notify listener
        final UpdateListener listener = updateListener;
        if (listener != null) {
            // The listener is notified even when leg latency recording is disabled.
            listener.onUpdate(this.binding, message, messagingDirection);
        }
    }

    /**
     * Updates stats for the specified message and messaging direction.
     *
     * @param message
     *            The message for which to update stats.
     * @param messagingDirection
     *            The messaging direction.
     */
    @Deprecated
    public final void update(MessageView message, MessagingDirection messagingDirection)
    {
        calcAndRecordLegLatencies(message, messagingDirection);
    }

    /**
     * Computes stats for all metrics and message types.
     *
     * @return This instance for method chaining.
     */
    public final MessageLatencyManager compute()
    {
        this.c2o.compute();
        this.o2p.compute();
        this.o2s.compute();
        this.s.compute();
        this.s2w.compute();
        this.ws.compute();
        this.w.compute();
        this.w2d.compute();
        this.d.compute();
        this.d2i.compute();
        this.o2i.compute();
        this.w2w.compute();

        // Compute message type stats
        synchronized (msgTypeStatsTable) {
            msgTypeStatsTable.forEachPair(msgTypeStatsComputer);
        }

        return this;
    }

    /**
     * Gets stats representation.
     *
     * @param sb
     *            The StringBuilder to which the stats should be appended.
     * @param csv
     *            True if csv format should be used; false for english readable.
     *
     * @return StringBuilder The provided StringBuilder.
     */
    public final StringBuilder get(final StringBuilder sb, boolean csv)
    {
        if (csv) {
            // The CSV header is written once. Each metric row below starts with "All," and is
            // followed by one row per message type, which begins with the type name.
            sb.append("type").append(",").append("segment").append(",").append("sample").append(",").append("min").append(",").append("max").append(",").append("mean").append(",").append("median").append(",").append("75%ile").append(",").append("90%ile").append(",").append("99%ile").append("\n");
        } else {
            sb.append("[Messaging Latencies (" + name() + ")]").append("\n");
        }
        if (csv) {
            sb.append("All,");
        }
        this.c2o.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.c2o, sb, csv);
        if (csv) {
            sb.append("All,");
        }
        this.o2p.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.o2p, sb, csv);
        if (csv) {
            sb.append("All,");
        }
        this.o2s.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.o2s, sb, csv);
        if (csv) {
            sb.append("All,");
        }
        this.s.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.s, sb, csv);
        if (csv) {
            sb.append("All,");
        }
        this.s2w.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.s2w, sb, csv);
        if (csv) {
            sb.append("All,");
        }
        this.ws.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.ws, sb, csv);
        if (csv) {
            sb.append("All,");
        }
        this.w.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.w, sb, csv);
        if (csv) {
            sb.append("All,");
        }
        this.w2d.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.w2d, sb, csv);
        if (csv) {
            sb.append("All,");
        }
        this.d.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.d, sb, csv);
        if (csv) {
            sb.append("All,");
        }
        this.d2i.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.d2i, sb, csv);
        if (csv) {
            sb.append("All,");
        }
        this.o2i.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.o2i, sb, csv);
        if (csv) {
            sb.append("All,");
        }
        this.w2w.get(sb, csv);
        this.getTypeSpecific(MessageTypeStatsGetter.Metric.w2w, sb, csv);

        return sb;
    }

    public final IStats.Latencies getCreateToSendLatencies()
    {
        return c2o;
    }

    public final IStats.Latencies getSendToPollLatencies()
    {
        return o2p;
    }

    public final IStats.Latencies getSendToSerializeLatencies()
    {
        return o2s;
    }

    public final IStats.Latencies getSerializeLatencies()
    {
        return s;
    }

    public final IStats.Latencies getSerializeToWireLatencies()
    {
        return s2w;
    }

    public final IStats.Latencies getWireSendLatencies()
    {
        return ws;
    }

    public final IStats.Latencies getWireLatencies()
    {
        return w;
    }

    public final IStats.Latencies getWireToDeserializeLatencies()
    {
        return w2d;
    }

    public final IStats.Latencies getDeserializeLatencies()
    {
        return d;
    }

    public final IStats.Latencies getDeserializeToReceiveLatencies()
    {
        return d2i;
    }

    public final IStats.Latencies getOriginToReceiveLatencies()
    {
        return o2i;
    }

    public final IStats.Latencies getWireToWireLatencies()
    {
        return w2w;
    }

    /**
     * Resets stats.
     */
    public final void reset()
    {
        this.c2o.reset();
        this.o2p.reset();
        this.o2s.reset();
        this.s.reset();
        this.s2w.reset();
        this.ws.reset();
        this.w.reset();
        this.w2d.reset();
        this.d.reset();
        this.d2i.reset();
        this.o2i.reset();
        this.w2w.reset();

        if (!msgTypeStatsTable.isEmpty()) {
            synchronized (msgTypeStatsTable) {
                if (msgTypeStatsTable.size() > 0) {
                    msgTypeStatsTable.forEachPair(msgTypeStatsResetter);
                }
            }
        }
    }

    /**
     * Shuts down the manager.
     */
    public final void shutdown()
    {
        // done is set before the interrupt, so the woken loop sees it and exits instead of
        // sleeping again.
        done = true;
        if (this.outputThread != null) {
            this.outputThread.interrupt();
            try {
                // Waits for the dump loop to finish; any exception during the wait is ignored.
                this.outputThread.join();
            } catch (final Exception e) {
            }
        }
    }

    private final void statsDumpLoop()
    {
        while (!done) {
            try {
                // The sleep is cut short by the interrupt from shutdown, which the catch below
                // absorbs before the loop rechecks done.
                Thread.sleep(dumpInterval);
                // Output is printed only once at least one metric has a sample, so idle bindings
                // stay silent.
                if (this.c2o.count() > 0L || this.o2p.count() > 0L || this.o2s.count() > 0L || this.s.count() > 0L || this.s2w.count() > 0L || this.ws.count() > 0L || this.w.count() > 0L
                    || this.w2d.count() > 0L || this.d.count() > 0L || this.d2i.count() > 0L || this.o2i.count() > 0L || this.w2w.count() > 0L) {
                    // compute runs before get so that the printed figures reflect the latest
                    // samples.
                    System.out.println(this.compute().get(new StringBuilder(), false).toString());
                }
            } catch (final InterruptedException e) {
            }
        }
    }
}
