/*
 * Base for SMA objects; RootObject receives the global SMA configuration whenever a caller passes
 * none.
 */
package com.prilavia.sma;

import com.prilavia.root.RootConfig;
import com.prilavia.root.RootObject;

public abstract class SmaObject extends RootObject {
    
    public SmaObject(RootConfig.ObjectConfig config)
    {
        // use default config if none passed
        super(config == null ? SmaConfig.getConfig() : config);
    }
}
