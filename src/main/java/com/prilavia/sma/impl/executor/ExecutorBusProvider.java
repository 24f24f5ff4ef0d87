/*
 * Entry point for the executor bus messaging provider. The static create method is the only way to
 * build one, and each binding it creates is a new ExecutorBusBinding.
 */
package com.prilavia.sma.impl.executor;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessagingProviderBase;

import java.util.Properties;

public final class ExecutorBusProvider extends MessagingProviderBase {

    /**
     * Private so that instances come only from create.
     */
    private ExecutorBusProvider(final String name, final Properties props) {
        super(null, name, props);
    }

    @Override
    public final MessageBusBinding doCreateBinding(final String userName, final MessageBusDescriptor descriptor, final IEventHandler eventHandler) throws SmaException {
        // Passes the user name, descriptor and event handler straight to a new binding.
        return new ExecutorBusBinding(userName, descriptor, eventHandler);
    }

    public static final MessagingProvider create(final String name, final Properties props) throws SmaException{
        return new ExecutorBusProvider(name, props);
    }
}
