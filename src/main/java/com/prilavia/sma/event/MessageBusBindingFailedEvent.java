/*
 * Reports that a message bus binding failed. create fetches an instance from the EventFactory by
 * BINDING_FAILED, and init stores the binding and its cause. getMessageBusBinding and getCause
 * return those until reset clears both.
 */
package com.prilavia.sma.event;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.sma.MessageBusBinding;

import java.util.Properties;

/**
 * An SMA event for reporting failure of a message bus binding
 */
public final class MessageBusBindingFailedEvent extends Event implements MessageBusBindingEvent {

    private Exception cause;
    private MessageBusBinding binding;

    private MessageBusBindingFailedEvent() {
        super(SmaEventTypes.BINDING_FAILED);
    }

    /**
     * Builds an uninitialised instance with no binding or cause; the Properties argument is not
     * read.
     */
    public static Event create(Properties props) {
        return new MessageBusBindingFailedEvent();
    }

    public static MessageBusBindingFailedEvent create(MessageBusBinding binding, Exception cause) {
        // The cast only holds if the factory returns an instance of this class for BINDING_FAILED.
        return ((MessageBusBindingFailedEvent)EventFactory.getInstance().createEvent(SmaEventTypes.BINDING_FAILED)).init(binding, cause);
    }

    private final MessageBusBindingFailedEvent init(MessageBusBinding binding, Exception cause) {
        // Passes null as the acknowledger, so a failure event carries none.
        super.init(binding, null);
        this.cause = cause;
        this.binding = binding;
        return this;
    }

    protected final void reset() {
        cause = null;
        binding = null;
    }

    @Override
    public final MessageBusBinding getMessageBusBinding() {
        return binding;
    }

    public final Exception getCause() {
        return cause;
    }

    @Override
    public final String toString() {
        return "[event=BINDING FAILURE, "+super.toString()+", cause="+getCause()+"]";
    }
}
