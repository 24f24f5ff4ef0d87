package com.prilavia.sma.impl;

/**
 * Defines a key normalizer for message channel keys.
 */
public interface MessageChannelKeyNormalizer
{
    /**
     * Maximum size of a channel key for the associated messaging bus.
     */
    int getMaxKeyLength();

    /**
     * Hierarchical channel key delimiter.
     */
    char getHierarchicalKeyDelimiter();
    
    /**
     * Applicable for hierarchical channel keys.
     * <p>
     * Cleans/processes a hierarchical filter level to the format anticipated by the bus.
     */
    String cleanFilterLevel(String level);
   
}
