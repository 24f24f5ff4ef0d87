package com.prilavia.discovery;

import com.prilavia.pkt.PktPacket;

import java.util.List;

/**
 * A discovery cache: broadcasts this member's packet to the other members and keeps the packets
 * they broadcast, for as long as they keep refreshing them.
 */
public interface IDiscoveryCache {

    /**
     * Opens the cache. A cache can be opened once.
     *
     * @throws EDiscoveryException
     *      If the cache was already opened or closed, or fails to open.
     */
    void open() throws EDiscoveryException;

    /**
     * Sets this member's packet, replacing the previous one, and broadcasts it. The cache keeps
     * broadcasting it periodically so that the other members do not age it out. The caller keeps
     * its own reference to the packet.
     *
     * @param packet
     *      The packet to broadcast.
     * @throws EDiscoveryException
     *      If the cache is not open or the packet is too large to broadcast.
     */
    void broadcast(PktPacket packet) throws EDiscoveryException;

    /**
     * Returns copies of the packets currently held from the other members. The caller owns the
     * returned packets and disposes them.
     *
     * @return The packets, oldest first.
     */
    List<PktPacket> getEntries();

    /**
     * Returns the name under which this cache takes part in discovery.
     *
     * @return The local member name.
     */
    String getLocalMemberName();

    /**
     * Closes the cache and drops its entries. Closing a closed cache does nothing.
     */
    void close();
}
