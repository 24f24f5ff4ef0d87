package com.prilavia.sma;

import com.prilavia.root.RootConfig;

/**
 * SMA global configuration (package "nv.sma").
 * @see RootConfig
 */
public abstract class SmaConfig extends RootConfig
{
    /**
     * Key under which RootConfig stores the SMA configuration.
     */
    public final static String PACKAGE_NAME = "nv.sma";
    
    /**
     * Gets the global SMA configuration object.
     * @return The global SMA configuration object
     */
    public static ObjectConfig getConfig() {
        return RootConfig.getObjectConfig(PACKAGE_NAME);
    }
    
    /**
     * Regenerates the SMA global configuration object.
     */
    public static void flushConfig() {
        RootConfig.flushObjectConfig(PACKAGE_NAME);
    }    
}
