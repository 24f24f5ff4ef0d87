/*
 * Messaging provider whose bindings are ConnectorBusBinding instances, obtained only through the
 * static create because the constructor is private. The base class checks the arguments and warns
 * about a missing event handler before doCreateBinding builds each binding.
 */
package com.prilavia.sma.impl.connector;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessagingProviderBase;

import java.util.Properties;

/**
 * Messaging provider for connectors. 
 */
public final class ConnectorBusProvider extends MessagingProviderBase
{
    /**
     * Constructor.
     * 
     * @param name
     * @param props
     */
    private ConnectorBusProvider(String name, Properties props)
    {
        // No object config is given to the base, only the name and properties.
        super(null, name, props);
    }

    /* (non-Javadoc) */
    /* @see com.prilavia.sma.impl.MessagingProviderBase#doCreateBinding(java.lang.String, com.prilavia.sma.MessageBusDescriptor, com.prilavia.event.IEventHandler) */
    @Override
    public final MessageBusBinding doCreateBinding(String userName, MessageBusDescriptor descriptor, IEventHandler eventHandler) throws SmaException
    {
        // Each call builds a new binding; the connector class is loaded and opened later, in the
        // binding's doOpen.
        return new ConnectorBusBinding(userName,descriptor,eventHandler);
    }

    public static final MessagingProvider create(String name, Properties props) throws SmaException
    {
        return new ConnectorBusProvider(name, props);
    }
}
