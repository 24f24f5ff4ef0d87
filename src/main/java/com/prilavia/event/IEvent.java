package com.prilavia.event;

/**
 * The interface shared by all events.
 */
public interface IEvent {

    /**
     * Returns the time (in milliseconds since the epoch) when the event was raised.
     *
     * @return The event time.
     */
    long getEventTime();
}
