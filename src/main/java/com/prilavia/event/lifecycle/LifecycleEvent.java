package com.prilavia.event.lifecycle;

import com.prilavia.event.Event;
import com.prilavia.event.IEventSource;
import com.prilavia.sma.MessageView;

/**
 * Base for lifecycle events that stamps the raise time in init and owns the backing message view
 * until reset.
 */
public abstract class LifecycleEvent extends Event implements ILifecycleEvent {

    private long ts;
    private MessageView backingMessageView;

    /**
     * Creates an instance of lifecycle event based on the inboudn type
     * 
     * @param type
     *            The event type (not lifecycle event type i.e. IN_DATA, OUT_DATA, etc.)
     */
    protected LifecycleEvent(short type) {
        super(type);
    }

    /**
     * Initializes this lifecycle event.
     * 
     * @param source
     *            The source that generated the event. Can not be NULL.
     */
    protected final void init(IEventSource source) {
        // No second argument is passed to the parent init, so lifecycle events always start with
        // it null.
        super.init(source, null);
        // The time is taken at init, not at construction, so an instance reused after reset gets a
        // fresh raise time.
        this.ts = System.currentTimeMillis();
    }

    /**
     * Resets this lifecycle event.
     */
    protected void reset() {
        // Zero marks an event that has not been initialized since its last reset.
        this.ts = 0;
        if (this.backingMessageView != null) {
            // The event owns the backing view and disposes of it on reset. Callers must not keep
            // using a view after handing it over.
            this.backingMessageView.dispose();
            this.backingMessageView = null;
        }
    }

    @Override
    public final long getEventTime() {
        return ts;
    }

    @Override
    public void setBackingMessage(MessageView backingMessageView) {
        // Replacing a view does not dispose the previous one. Only reset disposes the view held at
        // that moment.
        this.backingMessageView = backingMessageView;

    }

    @Override
    public MessageView getBackingMessage() {
        return backingMessageView;
    }

    @Override
    public String toString() {
        return super.toString() + ", time=" + ts;
    }

}
