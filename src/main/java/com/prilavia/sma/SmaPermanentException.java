package com.prilavia.sma;

/**
 * A permanent SMA exception is an exception that happens whenever a 
 * given operation is attempted.
 */
public class SmaPermanentException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Creates a permanent exception with a reason and its underlying cause
     * @param reason The reason for the failure
     * @param rootCause The cause of the exception
     */
    public SmaPermanentException(String reason, Throwable rootCause)
    {
        super(reason, rootCause);
    }
    
    /**
     * Creates a permanent exception that was caused by an exception
     * @param rootCause The cause of the exception
     */
    public SmaPermanentException(Throwable rootCause)
    {
        super(rootCause);
    }

    /**
     * Creates a permanent exception that was caused by a specified reason
     * @param reason The reason for the failure
     */
    public SmaPermanentException(String reason)
    {
        super(reason);
    }
}
