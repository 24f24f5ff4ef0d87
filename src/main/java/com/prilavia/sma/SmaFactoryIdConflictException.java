package com.prilavia.sma;

/**
 * An SMA factory id conflict exception
 */
public class SmaFactoryIdConflictException extends SmaException
{
    private static final long serialVersionUID = 1L;
    
    /**
     * Both factories are kept so a handler can tell which registrations clashed.
     */
    private final MessageViewFactory factory1;
    private final MessageViewFactory factory2;
    
    /**
     * Creates a factory id conflict exception
     * @param message The exception message
     * @param factory1 The conflicting factory
     * @param factory2  The other conflicting factory
     */
    public SmaFactoryIdConflictException(String message, MessageViewFactory factory1, MessageViewFactory factory2)
    {
        // The message is passed as-is; the factories are not formatted into it.
        super(message);
        this.factory1 = factory1;
        this.factory2 = factory2;
    }
    
    /**
     * Gets the first conflicting factory
     * @return The first conflicting factory
     */
    public MessageViewFactory getFactory1()
    {
        return factory1;
    }
    
    /**
     * Gets the second conflicting factory
     * @return The second conflicting factory
     */
    public MessageViewFactory getFactory2()
    {
        return factory2;
    }
}
