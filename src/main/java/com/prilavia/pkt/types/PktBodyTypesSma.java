/*
 * Type ids passed by the SMA ack and blob envelope packet bodies.
 */
package com.prilavia.pkt.types;

import com.prilavia.pkt.PktBodyTypes;

public final class PktBodyTypesSma extends PktBodyTypes {

    public final static int SMA_BLOB_ENVELOPE = 456;

    public final static int SMA_ACK = 457;

}
