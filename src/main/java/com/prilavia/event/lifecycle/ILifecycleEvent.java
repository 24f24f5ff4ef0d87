package com.prilavia.event.lifecycle;

import com.prilavia.event.IEvent;
import com.prilavia.sma.MessageView;

/**
 * Provides the interface for all application lifecycle events (including SMA events).
 */
public interface ILifecycleEvent extends IEvent {

    /**
     * {@inheritDoc}
     * <p>
     * Provides the UTC time (in milliseconds) when the event was raised.  This may
     * be different from the time the event is delivered with the framework because
     * of window ordering semantics that may be configured.
     */
    @Override
    public abstract long getEventTime();

	/**
	 * Sets the assiciated messageview for this envent.
	 * 
	 * @param backingMessage The MessageView to back this event
	 */
    public abstract void setBackingMessage(MessageView backingMessage);

	/**
	 * Returns the assiciated messageview for this envent.
	 * 
	 * @return the associated MessageView
	 */
    public abstract MessageView getBackingMessage();
}
