package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;

import java.util.Properties;

/**
 * A body carrying variable length data.
 */
public class PktBodyData extends PktBody {

    /**
     * Constructs a data body.
     *
     * @param type
     *      The body type id.
     * @param props
     *      The body configuration, or null. This class reads no properties.
     */
    protected PktBodyData(int type, Properties props) {
        // Protected, so only subclasses and classes in this package can create a data body.
        super(type);
    }
}
