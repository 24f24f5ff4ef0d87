/*
 * Defines the SMA acknowledgement packet body, which callers build only through the static create
 * methods.
 */
package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBody;
import com.prilavia.pkt.PktBodyFixed;

import java.util.Properties;

public final class PktBodySmaAck extends PktBodyFixed {

    private PktBodySmaAck(Properties props) {
        super(PktBodyTypesSma.SMA_ACK, 0); 
    }

    /**
     * The properties argument is never passed to the superclass, so every body created here is the
     * same.
     */
    public static PktBody create(Properties props) {
        return (new PktBodySmaAck(props));
    }

    public static PktBody create() {
        return (PktBodySmaAck.create(null));
    }

    @Override
    public final String toString() {
        return "<>";
    }

}
