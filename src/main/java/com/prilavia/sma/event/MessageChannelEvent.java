package com.prilavia.sma.event;

import com.prilavia.sma.MessageChannel;

/**
 * Interface for events carrying a MessageChannel.
 */
public interface MessageChannelEvent {
    /**
     * @return the message channel the event applies to.
     */
    public MessageChannel getMessageChannel();

    /**
     * @return true if the message channel is local to this publisher.
     */
    public boolean isLocal();
}
