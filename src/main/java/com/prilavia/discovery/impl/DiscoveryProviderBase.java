package com.prilavia.discovery.impl;

import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryProvider;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.Properties;

/**
 * Base class for discovery providers.
 */
public abstract class DiscoveryProviderBase implements IDiscoveryProvider {
    /** The provider property holding the largest packet its caches may broadcast, in bytes. */
    public static final String PROPNAME_MAX_DATAGRAM_PACKET_SIZE = "maxDatagramPacketSize";
    /** The default maximum packet size: the largest UDP payload. */
    public static final int DEFAULT_MAX_DATAGRAM_PACKET_SIZE = 65507;

    private final String name;
    private final int maxDatagramPacketSize;

    /**
     * Constructs a discovery provider.
     *
     * @param name
     *      The provider name.
     * @param props
     *      The provider properties, or null.
     */
    protected DiscoveryProviderBase(String name, Properties props) {
        this.name = name;
        // A null props or a missing property gives the default. The value is trimmed first, so "
        // 1400 " parses. A non-numeric value makes parseInt throw NumberFormatException, which is
        // an IllegalArgumentException.
        String value = props != null ? props.getProperty(PROPNAME_MAX_DATAGRAM_PACKET_SIZE) : null;
        this.maxDatagramPacketSize = value != null ? Integer.parseInt(value.trim()) : DEFAULT_MAX_DATAGRAM_PACKET_SIZE;
        // Zero and negative limits are rejected, so every cache gets a positive limit. No upper
        // bound is checked, so a value above 65507 is accepted.
        if (maxDatagramPacketSize <= 0) {
            throw new IllegalArgumentException("invalid " + PROPNAME_MAX_DATAGRAM_PACKET_SIZE + " '" + value + "'");
        }
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final IDiscoveryCache createCache(UtlAddressDescriptor descriptor) throws EDiscoveryException {
        // A null descriptor is rejected here, so doCreateCache never sees one.
        if (descriptor == null) {
            throw new IllegalArgumentException("descriptor cannot be null");
        }
        // Every cache gets the same limit, fixed when the provider was constructed.
        return doCreateCache(descriptor, maxDatagramPacketSize);
    }

    /**
     * Creates the provider's cache for an address descriptor.
     *
     * @param descriptor
     *      The address of the cache.
     * @param maxDatagramPacketSize
     *      The largest packet the cache may broadcast.
     * @return The new, unopened cache.
     * @throws EDiscoveryException
     *      If the cache cannot be created.
     */
    public abstract IDiscoveryCache doCreateCache(UtlAddressDescriptor descriptor, int maxDatagramPacketSize) throws EDiscoveryException;
}
