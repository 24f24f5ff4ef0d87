package com.prilavia.event;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for all events.
 * <p>
 * Events are pooled: they are obtained blank from the {@link EventFactory}, initialized through
 * {@link #init(IEventSource, IEventAcknowledger)} and given back to the pool by {@link #dispose()}.
 */
public abstract class Event implements IEvent {
    /** The type id; the factory pools instances by it. */
    final short type;
    /** Set on dispose and cleared when the factory hands the instance out again. */
    private final AtomicBoolean disposed = new AtomicBoolean(false);
    private IEventSource source;
    private IEventAcknowledger acknowledger;
    private long time;

    /**
     * Constructs an event.
     *
     * @param type
     *      The event type id (see {@link EventTypes}).
     */
    protected Event(short type) {
        this.type = type;
    }

    /**
     * Initializes the event.
     *
     * @param source
     *      The source that raised the event.
     * @param acknowledger
     *      The acknowledger for the event, or null.
     */
    protected final void init(IEventSource source, IEventAcknowledger acknowledger) {
        this.source = source;
        this.acknowledger = acknowledger;
        // The time is taken at init, not at construction, because instances are reused.
        this.time = System.currentTimeMillis();
    }

    /**
     * Clears the subclass state so the instance can be reused. Called by {@link #dispose()} after
     * {@link #preDispose()}.
     */
    protected abstract void reset();

    /**
     * Hook called first by {@link #dispose()}, while the event is still intact (e.g. to acknowledge
     * the message). Does nothing by default.
     */
    protected void preDispose() {
    }

    /**
     * Sets the acknowledger used to acknowledge the message behind this event.
     *
     * @param acknowledger
     *      The acknowledger, or null.
     */
    public final void setAcknowledger(IEventAcknowledger acknowledger) {
        this.acknowledger = acknowledger;
    }

    /**
     * Returns the acknowledger set for this event.
     *
     * @return The acknowledger, or null.
     */
    public final IEventAcknowledger getAcknowledger() {
        return acknowledger;
    }

    /**
     * Returns the time at which this event was initialized.
     *
     * @return The time in milliseconds since the epoch, or 0 if not initialized.
     */
    @Override
    public long getEventTime() {
        return time;
    }

    /**
     * Disposes the event: runs {@link #preDispose()}, then {@link #reset()}, then gives the
     * instance back to its pool. Exceptions from preDispose propagate, but the event is still
     * reset and pooled. Disposing an already disposed event does nothing.
     */
    public final void dispose() {
        // Only the first caller gets past this check, whether the calls are repeated or
        // concurrent. So an instance is never reset or pooled twice.
        if (!disposed.compareAndSet(false, true)) {
            return;
        }
        // The finally block resets and pools the event even when preDispose throws, so a failing
        // hook cannot keep the instance out of its pool.
        try {
            preDispose();
        } finally {
            reset();
            // The base fields are cleared too, so a reused instance starts blank and getEventTime
            // returns 0 until init runs again.
            source = null;
            acknowledger = null;
            time = 0;
            // This must come last. Once the event is pooled, the factory may hand it to another
            // thread.
            EventFactory.getInstance().release(this);
        }
    }

    /**
     * Marks a pooled instance live again. Called by the factory when it hands the instance out.
     */
    final void undispose() {
        // The factory must clear the flag before handing the instance out, or its next dispose
        // would be skipped.
        disposed.set(false);
    }

    @Override
    public String toString() {
        return "type=" + type + ", source=" + source;
    }
}
