package com.prilavia.sma;

import com.prilavia.util.UtlPool;

/**
 * Responsible for creating MessageMetadata instances.
 *
 */
final public class MessageMetadataFactory implements UtlPool.Factory<MessageMetadata> {
    
    /**
     * Static singleton instance
     */
    private static final MessageMetadataFactory _instance = new MessageMetadataFactory();
    
    /**
     * Pool of MessageMetadata objects
     */
    private final UtlPool<MessageMetadata> messageMetadataPool = 
        UtlPool.create("sma_metadata", "singleton", this, UtlPool.Params.create().setThreaded(true));

    /**
     * Constructor
     */
    private MessageMetadataFactory() {
    }

    /**
     * Acquire the singleton instance of the factory
     * @return the singleton instance of the factory
     */
    public final static MessageMetadataFactory getInstance() {
        return _instance;
    }

    /**
     * @inheritDoc
     */
    @Override
    public final MessageMetadata createItem(Object owner) {
        // Called by the pool only when it has no free instance to hand out.
        return new MessageMetadata();
    }

    /**
     * @inheritDoc
     */
    @Override
    public final MessageMetadata[] createItemArray(int size) {
        return new MessageMetadata[size];
    }

    /**
     * Create an instance of MessageMetadata
     * @return created instance
     */
    public final MessageMetadata createMessageMetadata() {
        // Takes a pooled instance rather than allocating. The pool is created threaded, so this
        // may be called from any thread. The null owner is passed through to createItem, which
        // ignores it.
        return messageMetadataPool.get(null);
    }

}
