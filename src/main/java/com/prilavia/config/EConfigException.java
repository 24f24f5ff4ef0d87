package com.prilavia.config;

/**
 * Thrown when the configuration repository can't carry out an operation.
 */
public class EConfigException extends Exception {
    /**
     * Exception is Serializable, so a fixed serial version is declared.
     */
    private static final long serialVersionUID = 1L;

    public EConfigException(String message) {
        super(message);
    }

    public EConfigException(String message, Throwable cause) {
        super(message, cause);
    }

    public EConfigException(Throwable cause) {
        super(cause);
    }
}
