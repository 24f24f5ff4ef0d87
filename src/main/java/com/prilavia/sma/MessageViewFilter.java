package com.prilavia.sma;

/**
 * Responsible for supporting optional view-based filtering of messages.
 *
 */
public interface MessageViewFilter {

    /**
     * Called to check if a message view passes a filter
     *
     * @param messageView
     *            The message view to check.
     *
     * @return true if the message passes the filter, false otherwise
     */
    boolean filter(MessageView messageView);
}
