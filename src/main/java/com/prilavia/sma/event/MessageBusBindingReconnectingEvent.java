/*
 * Alert event raised while a binding is reconnecting. create takes an instance from the
 * EventFactory by BINDING_RECONNECTING. init passes the binding to AlertEvent.init and also stores
 * it locally for getMessageBusBinding, and reset clears both.
 */
package com.prilavia.sma.event;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.event.alert.AlertEvent;
import com.prilavia.sma.MessageBusBinding;

import java.util.Properties;

/**
 * An SMA alert event for reporting message bus binding reconnecting.
 */
public final class MessageBusBindingReconnectingEvent extends AlertEvent implements MessageBusBindingEvent {

    private MessageBusBinding binding;

    private MessageBusBindingReconnectingEvent() {
        super(SmaEventTypes.BINDING_RECONNECTING);
    }

    public static Event create(Properties props) {
        return new MessageBusBindingReconnectingEvent();
    }

    public static MessageBusBindingReconnectingEvent create(MessageBusBinding binding) {
        // The cast assumes the factory maps BINDING_RECONNECTING to this class.
        return ((MessageBusBindingReconnectingEvent)EventFactory.getInstance().createEvent(SmaEventTypes.BINDING_RECONNECTING)).init(binding);
    }

    private final MessageBusBindingReconnectingEvent init(MessageBusBinding binding) {
        super.init(binding);
        this.binding = binding;
        return this;
    }

    @Override
    protected void reset() {
       // AlertEvent's state is cleared first, then the local binding reference is dropped.
       super.reset();
       this.binding = null;
    }

    @Override
    public final MessageBusBinding getMessageBusBinding() {
        return binding;
    }

    @Override
    public final String toString() {
        return "[event=BINDING_RECONNECTING, "+super.toString()+"]";
    }
}
