/*
 * Base for alert events that stamps each event with wall-clock time when initialised and may hold
 * a backing message view, which reset disposes.
 */
package com.prilavia.event.alert;

import com.prilavia.event.Event;
import com.prilavia.event.IEventSource;
import com.prilavia.sma.MessageView;

public abstract class AlertEvent extends Event implements IAlertEvent {
    private long ts;
    private MessageView backingMessageView;

    protected AlertEvent(short type) {
        super(type);
    }

    /**
     * Sets the source with a null second argument and records the time in milliseconds at this
     * call.
     */
    protected final void init(IEventSource source) {
        super.init(source, null);
        this.ts = System.currentTimeMillis();
    }

    @Override
    protected void reset() {
        this.ts = 0l;
        if (backingMessageView != null) {
            backingMessageView.dispose();
            backingMessageView = null;
        }
    }

    @Override
    public final long getEventTime() {
        return this.ts;
    }

    @Override
    public void setBackingMessage(final MessageView view) {
        this.backingMessageView = view;
    }

    @Override
    public MessageView getBackingMessage() {
        return this.backingMessageView;
    }

    @Override
    public MessageView getTriggeringMessage() {
        return null;
    }

    @Override
    public String toString() {
        return super.toString() + ", time=" + this.ts;
    }
}
