/*
 * Reports the result of opening a binding. create fetches an instance from the EventFactory by
 * BINDING_OPEN_COMPLETION, and init records the binding and a status exception, which getStatus
 * returns. toString prints the status, or null when there is none.
 */
package com.prilavia.sma.event;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.sma.MessageBusBinding;

import java.util.Properties;

/**
 * A completion event for opening a message bus
 */
public final class MessageBusBindingOpenCompletionEvent extends Event implements MessageBusBindingEvent {

    private Exception status;
    private MessageBusBinding binding;

    private MessageBusBindingOpenCompletionEvent() {
        super(SmaEventTypes.BINDING_OPEN_COMPLETION);
    }

    /**
     * Returns an uninitialised instance; the Properties argument is unused.
     */
    public static Event create(Properties props) {
        return new MessageBusBindingOpenCompletionEvent();
    }

    public static MessageBusBindingOpenCompletionEvent create(MessageBusBinding binding, Exception status) {
        // The cast assumes the factory maps BINDING_OPEN_COMPLETION to this class.
        return ((MessageBusBindingOpenCompletionEvent)EventFactory.getInstance().createEvent(SmaEventTypes.BINDING_OPEN_COMPLETION)).init(binding, status);
    }

    private final MessageBusBindingOpenCompletionEvent init(MessageBusBinding binding, Exception status) {
        // Hands the binding on with no acknowledger.
        super.init(binding, null);
        this.status = status;
        this.binding = binding;
        return this;
    }

    protected final void reset() {
        binding = null;
    }

    @Override
    public final MessageBusBinding getMessageBusBinding() {
        return binding;
    }

    public final Exception getStatus() {
        return status;
    }

    @Override
    public final String toString() {
        return "[event=OPEN COMPLETION, "+super.toString() + ", status="+(status == null ? "null" : status.toString()) + "]";
    }
}
