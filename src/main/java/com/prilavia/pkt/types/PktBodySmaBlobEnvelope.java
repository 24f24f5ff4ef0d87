/*
 * Defines the SMA blob envelope packet body as a data body, built only through its static
 * factories.
 */
package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;

import java.util.Properties;

public class PktBodySmaBlobEnvelope extends PktBodyData {
    
	private PktBodySmaBlobEnvelope(Properties props) {
        super(PktBodyTypesSma.SMA_BLOB_ENVELOPE, props);
    }

    public static PktBody create(Properties props) {
        return (new PktBodySmaBlobEnvelope(props));
    }
    
    /**
     * Hands null properties on to the data body constructor.
     */
    public static PktBody create() {
        return (PktBodySmaBlobEnvelope.create(null));
    }
    
}
