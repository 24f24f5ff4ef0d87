package com.prilavia.discovery;

import com.prilavia.util.UtlAddressDescriptor;

/**
 * A discovery provider: creates discovery caches for address descriptors.
 */
public interface IDiscoveryProvider {

    /**
     * Returns the name of this provider.
     *
     * @return The provider name.
     */
    String getName();

    /**
     * Creates a discovery cache for an address descriptor. The cache is returned unopened.
     *
     * @param descriptor
     *      The address of the cache, with its properties.
     * @return The new cache.
     * @throws EDiscoveryException
     *      If the cache cannot be created.
     */
    IDiscoveryCache createCache(UtlAddressDescriptor descriptor) throws EDiscoveryException;
}
