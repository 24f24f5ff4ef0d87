package com.prilavia.sma;

/**
 * Exception thrown when an {@link MessageViewFactory} is requested to wrap a message view of an unsupported encoding type.
 */
public class UnsupportedMessageEncodingTypeException extends SmaException
{
    private static final long serialVersionUID = 1L;

    public UnsupportedMessageEncodingTypeException() {
        // A fixed message, since the unsupported encoding value is not recorded.
        super("unsupported message content encoding type");
    }
}
