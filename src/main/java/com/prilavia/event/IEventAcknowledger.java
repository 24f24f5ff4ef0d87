package com.prilavia.event;

/**
 * Acknowledges the message behind an event.
 */
public interface IEventAcknowledger {

    /**
     * Acknowledges the message.
     */
    void ack();
}
