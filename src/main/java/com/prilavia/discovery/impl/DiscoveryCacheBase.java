package com.prilavia.discovery.impl;

import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for discovery caches.
 * <p>
 * The base runs the cache lifecycle around the subclass's transport: {@link #open()},
 * {@link #broadcast(PktPacket)} and {@link #close()} call {@link #doOpen()},
 * {@link #doBroadcast(PktPacket)} and {@link #doClose()}. doClose runs at most once, only after a
 * successful doOpen and after every doBroadcast has returned, and never under the cache's own
 * monitor. The subclass hands received packets to {@link #onPacket(PktPacket)}.
 * <p>
 * While open, the cache re-broadcasts this member's packet every <code>broadcastInterval</code>
 * milliseconds. Packets from other members are kept, keyed by their content, and aged out when no
 * copy has been received for <code>ageingTimeout</code> milliseconds, unless ageing is suspended.
 */
public abstract class DiscoveryCacheBase implements IDiscoveryCache {
    /** The descriptor property holding the re-broadcast interval, in milliseconds. */
    public static final String PROPNAME_BROADCAST_INTERVAL = "broadcastInterval";
    /** The descriptor property holding the time after which an entry not refreshed is dropped, in milliseconds. */
    public static final String PROPNAME_AGEING_TIMEOUT = "ageingTimeout";
    /** The descriptor properties read by this class (and so not meant for the transport). */
    public static final Collection<String> DISCOVERY_PROPERTIES = Collections.unmodifiableList(Arrays.asList(PROPNAME_BROADCAST_INTERVAL, PROPNAME_AGEING_TIMEOUT));

    /**
     * With the defaults, an entry is dropped after about five intervals (5000 / 1000) in which no
     * copy arrives.
     */
    private static final long DEFAULT_BROADCAST_INTERVAL = 1000;
    private static final long DEFAULT_AGEING_TIMEOUT = 5000;
    /**
     * The counter keeps member names distinct per cache within one process, e.g. "host-1234-1" and
     * then "host-1234-2".
     */
    private static final AtomicInteger cacheCount = new AtomicInteger();

    protected static final Tracer tracer = Tracer.get("nv.discovery");

    private enum State {
        New,
        Opening,
        Open,
        Closing,
        Closed
    }

    /** The address of this cache. */
    protected final UtlAddressDescriptor descriptor;
    private final int maxBroadcastSize;
    private final long broadcastInterval;
    private final long ageingTimeout;
    private final String localMemberName;
    /** Guards state, timer, localPacket and broadcastsInProgress. Never held while calling out. */
    private final Object lifecycle = new Object();
    /**
     * Volatile because onPacket reads the state without taking the lifecycle lock.
     */
    private volatile State state = State.New;
    private ScheduledExecutorService timer;
    private PktPacket localPacket;
    /**
     * Volatile because onPacket compares received content against it without the lock, to drop
     * this member's own packet.
     */
    private volatile ByteBuffer localContent;
    /**
     * Counts doBroadcast calls in flight. close waits for it to reach zero before calling doClose.
     */
    private int broadcastsInProgress;
    /** Entries from other members: content to the time it was last received. Guarded by itself. */
    private final Map<ByteBuffer, Long> entries = new LinkedHashMap<ByteBuffer, Long>();
    private boolean ageingSuspended;

    /**
     * Constructs a discovery cache.
     *
     * @param descriptor
     *      The address of the cache. Its properties may set the {@link #DISCOVERY_PROPERTIES}.
     * @param maxBroadcastSize
     *      The largest packet (serialized length, in bytes) the cache may broadcast.
     * @throws EDiscoveryException
     *      If a discovery property is invalid.
     */
    protected DiscoveryCacheBase(UtlAddressDescriptor descriptor, int maxBroadcastSize) throws EDiscoveryException {
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor cannot be null");
        }
        this.descriptor = descriptor;
        this.maxBroadcastSize = maxBroadcastSize;
        this.broadcastInterval = getLongProperty(PROPNAME_BROADCAST_INTERVAL, DEFAULT_BROADCAST_INTERVAL);
        this.ageingTimeout = getLongProperty(PROPNAME_AGEING_TIMEOUT, DEFAULT_AGEING_TIMEOUT);
        // Built once, so the name stays the same for the life of the cache.
        this.localMemberName = hostName() + "-" + ProcessHandle.current().pid() + "-" + cacheCount.incrementAndGet();
    }

    private static String hostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }

    private final long getLongProperty(String name, long dflt) throws EDiscoveryException {
        // A descriptor without properties gets both defaults.
        Object value = descriptor.props != null ? descriptor.props.get(name) : null;
        if (value == null) {
            return dflt;
        }
        try {
            long rc = Long.parseLong(value.toString().trim());
            // Zero and negative values are rejected. scheduleWithFixedDelay would throw on a delay
            // of zero or less.
            if (rc > 0) {
                return rc;
            }
        } catch (NumberFormatException e) {
            // reported below
        }
        throw new EDiscoveryException("invalid discovery property " + name + "='" + value + "' (expected a positive number of milliseconds)");
    }

    /**
     * Opens the transport. Called once, by {@link #open()}.
     *
     * @throws EDiscoveryException
     *      If the transport cannot be opened.
     */
    protected abstract void doOpen() throws EDiscoveryException;

    /**
     * Sends a packet to the other members. The caller keeps its reference to the packet.
     *
     * @param packet
     *      The packet to send.
     * @throws EDiscoveryException
     *      If the packet cannot be sent.
     */
    protected abstract void doBroadcast(PktPacket packet) throws EDiscoveryException;

    /**
     * Closes the transport. Called at most once, after a successful {@link #doOpen()}.
     */
    protected abstract void doClose();

    @Override
    public final String getLocalMemberName() {
        return localMemberName;
    }

    @Override
    public final void open() throws EDiscoveryException {
        synchronized (lifecycle) {
            // Only a new cache can be opened. A closed cache, or one whose open failed, can't be
            // reopened.
            if (state != State.New) {
                throw new EDiscoveryException("discovery cache " + localMemberName + " cannot be opened: it is " + state);
            }
            // doOpen runs outside the lock. close waits while the state is Opening.
            state = State.Opening;
        }
        boolean opened = false;
        try {
            doOpen();
            opened = true;
        } finally {
            synchronized (lifecycle) {
                if (opened) {
                    // The timer exists only after doOpen succeeds. Its thread is a daemon, so it
                    // doesn't keep the JVM alive.
                    timer = Executors.newSingleThreadScheduledExecutor(r -> {
                        Thread thread = new Thread(r, "X-Discovery-Timer-" + localMemberName);
                        thread.setDaemon(true);
                        return thread;
                    });
                    // The first tick comes one interval after open. Fixed delay on a single thread
                    // means ticks never overlap.
                    timer.scheduleWithFixedDelay(this::onTimer, broadcastInterval, broadcastInterval, TimeUnit.MILLISECONDS);
                    state = State.Open;
                } else {
                    // a failed doOpen cleans up after itself, so doClose is not called
                    state = State.Closed;
                }
                // Wakes a close() that is waiting for the Opening state to end.
                lifecycle.notifyAll();
            }
        }
        tracer.log("[DiscoveryCache-" + localMemberName + "] Opened.", Tracer.Level.INFO);
    }

    @Override
    public final void broadcast(PktPacket packet) throws EDiscoveryException {
        // The size is checked before taking the lock. A null packet throws NullPointerException
        // here.
        int length = packet.getSerializedLength();
        if (length > maxBroadcastSize) {
            throw new EDiscoveryException("packet of " + length + " bytes exceeds the maximum broadcast size of " + maxBroadcastSize + " bytes");
        }
        // The packet is serialized into a private array, so later changes to the caller's packet
        // don't alter what is re-broadcast. localContent wraps these same bytes.
        byte[] content = new byte[length];
        packet.serialize(content, 0);
        PktPacket copy = PktFactory.getInstance().createPacket(ByteBuffer.wrap(content), 0, length);
        PktPacket previous;
        synchronized (lifecycle) {
            if (state != State.Open) {
                // The copy is released when the cache is not open, so nothing is left held.
                copy.dispose();
                throw new EDiscoveryException("discovery cache " + localMemberName + " is not open: it is " + state);
            }
            previous = localPacket;
            localPacket = copy;
            localContent = ByteBuffer.wrap(content);
            // The extra reference covers this broadcast; localPacket keeps the one from
            // createPacket. The counter rises under the same lock as the state check, so close
            // can't run doClose between the check and doBroadcast.
            copy.acquire();
            broadcastsInProgress++;
        }
        if (previous != null) {
            // The previous packet is released outside the lock. The timer takes its own reference
            // before using a packet.
            previous.dispose();
        }
        try {
            doBroadcast(copy);
        } finally {
            // Releases the reference taken for this broadcast, even when doBroadcast throws.
            copy.dispose();
            // This runs last, so a waiting close proceeds only after the dispose.
            endBroadcast();
        }
    }

    private final void endBroadcast() {
        synchronized (lifecycle) {
            // Waiters are woken only at zero, the only value close waits for.
            if (--broadcastsInProgress == 0) {
                lifecycle.notifyAll();
            }
        }
    }

    /**
     * Timer tick: re-broadcasts this member's packet and ages out stale entries.
     */
    private final void onTimer() {
        try {
            PktPacket packet = null;
            synchronized (lifecycle) {
                // Nothing is re-broadcast until a first broadcast() has set localPacket.
                if (state == State.Open && localPacket != null) {
                    packet = localPacket;
                    packet.acquire();
                    broadcastsInProgress++;
                }
            }
            if (packet != null) {
                try {
                    doBroadcast(packet);
                } finally {
                    packet.dispose();
                    endBroadcast();
                }
            }
            // Ageing runs on every tick, even when there is nothing to send.
            age();
        } catch (Throwable th) {
            tracer.log("[DiscoveryCache-" + localMemberName + "] Timer task failed [" + th.toString() + "].", Tracer.Level.WARNING);
        }
    }

    private final void age() {
        // Example: with ageingTimeout 5000 at time 100000, entries last received before 95000 are
        // dropped.
        long oldest = System.currentTimeMillis() - ageingTimeout;
        synchronized (entries) {
            // While suspended, entries are kept however old they are.
            if (ageingSuspended) {
                return;
            }
            Iterator<Map.Entry<ByteBuffer, Long>> iterator = entries.entrySet().iterator();
            while (iterator.hasNext()) {
                if (iterator.next().getValue() < oldest) {
                    iterator.remove();
                    if (tracer.debug) {
                        tracer.log("[DiscoveryCache-" + localMemberName + "] Aged out an entry.", Tracer.Level.DEBUG);
                    }
                }
            }
        }
    }

    /**
     * Keeps a packet received from another member, or refreshes it if already held. The packet is
     * copied; the caller keeps its reference. Packets equal to this member's own packet, and
     * packets received while the cache is not open, are ignored.
     *
     * @param packet
     *      The received packet.
     */
    protected final void onPacket(PktPacket packet) {
        State current = state;
        // The state is read once. Packets are taken while Opening too, since the transport may
        // deliver before open() finishes.
        if (packet == null || (current != State.Opening && current != State.Open)) {
            return;
        }
        byte[] content = new byte[packet.getSerializedLength()];
        packet.serialize(content, 0);
        ByteBuffer key = ByteBuffer.wrap(content);
        // This member's own packet, echoed back by the transport, is skipped. Before the first
        // broadcast localContent is null, so nothing is skipped.
        if (key.equals(localContent)) {
            return;
        }
        boolean added;
        synchronized (entries) {
            // Putting an existing key refreshes its time but keeps its place, so getEntries stays
            // ordered by first receipt.
            added = entries.put(key, System.currentTimeMillis()) == null;
        }
        if (added && tracer.debug) {
            tracer.log("[DiscoveryCache-" + localMemberName + "] Added an entry of " + content.length + " bytes.", Tracer.Level.DEBUG);
        }
    }

    @Override
    public final List<PktPacket> getEntries() {
        List<ByteBuffer> contents;
        synchronized (entries) {
            // Keys are copied under the lock; packets are built outside it.
            contents = new ArrayList<ByteBuffer>(entries.keySet());
        }
        List<PktPacket> rc = new ArrayList<PktPacket>(contents.size());
        for (ByteBuffer content : contents) {
            // Each buffer wraps an array of exactly the serialized length, so capacity is the
            // packet length.
            rc.add(PktFactory.getInstance().createPacket(content, 0, content.capacity()));
        }
        return rc;
    }

    /**
     * Stops ageing out entries, e.g. while the transport is down. Suspending is not counted: one
     * {@link #resumeAgeing()} undoes any number of suspends.
     */
    public final void suspendAgeing() {
        synchronized (entries) {
            if (!ageingSuspended) {
                ageingSuspended = true;
                tracer.log("[DiscoveryCache-" + localMemberName + "] Ageing suspended.", Tracer.Level.INFO);
            }
        }
    }

    /**
     * Resumes ageing. Every held entry counts as refreshed now, so that the members get a full
     * ageing timeout to re-broadcast.
     */
    public final void resumeAgeing() {
        synchronized (entries) {
            if (ageingSuspended) {
                ageingSuspended = false;
                // Boxed once, so every entry gets the same time.
                Long now = System.currentTimeMillis();
                // Without this reset, entries held through a long suspension would all age out on
                // the next tick.
                entries.replaceAll((content, time) -> now);
                tracer.log("[DiscoveryCache-" + localMemberName + "] Ageing resumed.", Tracer.Level.INFO);
            }
        }
    }

    @Override
    public final void close() {
        boolean interrupted = false;
        ScheduledExecutorService stopped;
        synchronized (lifecycle) {
            // An open in progress is waited out, so doClose never races doOpen. Interrupts are
            // noted and restored on exit, so close still completes.
            while (state == State.Opening) {
                try {
                    lifecycle.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            // A cache that was never opened closes without doClose, and a later open() then fails.
            if (state == State.New) {
                state = State.Closed;
            }
            // A cache that is closing, closed or failed to open returns here, so a second close
            // does nothing.
            if (state != State.Open) {
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                return;
            }
            // Setting Closing before the wait stops new broadcasts and timer sends from starting.
            state = State.Closing;
            stopped = timer;
            timer = null;
            while (broadcastsInProgress > 0) {
                try {
                    lifecycle.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        // shutdown doesn't wait for a running tick. Such a tick sees Closing, so it only ages
        // entries.
        stopped.shutdown();
        try {
            // doClose runs outside the lifecycle lock, as the class contract requires.
            doClose();
        } finally {
            PktPacket packet;
            synchronized (lifecycle) {
                packet = localPacket;
                localPacket = null;
                localContent = null;
                // The state becomes Closed even when doClose throws.
                state = State.Closed;
            }
            if (packet != null) {
                packet.dispose();
            }
            synchronized (entries) {
                entries.clear();
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        tracer.log("[DiscoveryCache-" + localMemberName + "] Closed.", Tracer.Level.INFO);
    }
}
