/*
 * A checked exception carrying a message and, optionally, the cause of a failed discovery
 * operation.
 */
package com.prilavia.discovery;

/**
 * Thrown when a discovery operation fails.
 */
public class EDiscoveryException extends Exception {
    private static final long serialVersionUID = 1L;

    public EDiscoveryException(String message) {
        super(message);
    }

    public EDiscoveryException(String message, Throwable cause) {
        super(message, cause);
    }
}
