package com.prilavia.sma.event;

import com.prilavia.sma.MessageBusBinding;

/**
 * Interface for events carrying a message bus binding.
 */
public interface MessageBusBindingEvent {
    /**
     * @return the message bus binding the event applies to.
     */
    public MessageBusBinding getMessageBusBinding();
}
