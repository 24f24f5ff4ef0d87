package com.prilavia.sma;

/**
 * Base class for all SMA exceptions
 */
public class SmaException extends Exception
{
    /**
     * Checked base type; subclasses share its serialization identity of 1.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Creates an SmaException
     * @param rootCause The root cause
     */
    public SmaException(Throwable rootCause)
    {
        super(rootCause);
    }

    /**
     * Create an SmaException with a message
     * @param message The exception message
     */
    public SmaException(String message)
    {
        super(message);
    }

    /**
     * Create an SmaException with a message and causal exception 
     * @param message The exception message
     * @param cause The causal exception
     */
    public SmaException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
