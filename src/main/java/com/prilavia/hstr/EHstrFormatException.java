package com.prilavia.hstr;

/**
 * Thrown when a hierarchical string is not well formed.
 */
public class EHstrFormatException extends Exception {
    /**
     * Fixed serial version for this exception's serialized form.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructs the exception.
     *
     * @param message The detail message.
     */
    public EHstrFormatException(String message) {
        super(message);
    }
}
