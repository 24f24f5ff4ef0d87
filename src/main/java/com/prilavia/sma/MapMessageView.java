package com.prilavia.sma;

/**
 * An extension to MessageView and subclassed by MapMessage for reflectively constructing a 'map like' view of
 * message data.
 * 
 */
public interface MapMessageView extends MessageView {

	/**
	 * Returns the response from reflective message processing.
	 */
    public abstract MessageReflector getMessageReflector();
}
