/*
 * Discovery provider whose caches are SmaDiscoveryCache instances; it can only be built through
 * the static create factory, because the constructor is private.
 */
package com.prilavia.discovery.impl.sma;

import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryProvider;
import com.prilavia.discovery.impl.DiscoveryProviderBase;
import com.prilavia.util.UtlAddressDescriptor;

import java.util.Properties;

/**
 * SMA based discovery provider.
 */
public final class SmaDiscoveryProvider extends DiscoveryProviderBase {

    private SmaDiscoveryProvider(final String name, final Properties props) {
        super(name, props);
    }

	@Override
	public final IDiscoveryCache doCreateCache(UtlAddressDescriptor descriptor, int maxDatagramPacketSize) throws EDiscoveryException {
        // The provider's maximum datagram packet size becomes the cache's maximum broadcast size.
        return new SmaDiscoveryCache(descriptor, maxDatagramPacketSize);
	}
	
	public final static IDiscoveryProvider create(final String name, final Properties props) throws EDiscoveryException {
		return new SmaDiscoveryProvider(name, props);
	}
}
