/*
 * Holds a messaging provider's name and properties and supplies the shared part of binding
 * creation. The final createMessageBusBinding checks its arguments and warns when no event handler
 * is given, then delegates to the subclass's doCreateBinding. A subclass therefore only has to
 * implement doCreateBinding, and by default it supplies no key normalizer.
 */
package com.prilavia.sma.impl;

import com.prilavia.event.IEventHandler;
import com.prilavia.root.RootConfig;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.trace.Tracer;

import java.util.Properties;

/**
 * Base class for messaging providers.
 */
public abstract class MessagingProviderBase extends SmaObject implements
        MessagingProvider
{
    protected final String name;
    protected final Properties props;

    /**
     * Constructor.
     * 
     * @param config
     * @param name
     * @param props
     */
    protected MessagingProviderBase(RootConfig.ObjectConfig config, String name,
            Properties props)
    {
        super(config);
        this.name = name;
        this.props = props;
    }

    /**
     * Returns null, so a provider that does not override this supplies no key normalizer for any
     * channel.
     */
    public MessageChannelKeyNormalizer createMessageChannelKeyNormalizer(MessageChannelDescriptor channelDescriptor) 
    {
        return null;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public final String getName()
    {
        return this.name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final MessageBusBinding createMessageBusBinding(String userName,
            MessageBusDescriptor descriptor, IEventHandler eventHandler)
            throws SmaException
    {
        // A null user name or descriptor is rejected before any subclass code runs, but a null
        // event handler is allowed and only logged as a warning.
        if (userName == null) throw new IllegalArgumentException("user name cannot be null");
        if (descriptor == null) throw new IllegalArgumentException("descriptor cannot be null");

        if (eventHandler == null)
        {
            tracer.log("[MsgProvider," + this.name + "]  No event handler supplied for binding to bus '"
                + descriptor.getName() + "'.", Tracer.Level.WARNING);
        }

        // The subclass receives the same three arguments, so its binding must cope with an event
        // handler that may be null.
        return doCreateBinding(userName, descriptor, eventHandler);
    }

    public abstract MessageBusBinding doCreateBinding(String userName,
            MessageBusDescriptor descriptor, IEventHandler eventHandler)
            throws SmaException;
}
