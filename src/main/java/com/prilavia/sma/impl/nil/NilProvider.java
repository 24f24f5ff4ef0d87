/*
 * Supplies the nil messaging implementation: callers get a provider only through the static create
 * factory, since the constructor is private, and every binding it creates is a new
 * NilMessageBusBinding built from the given user name, descriptor and event handler.
 */
package com.prilavia.sma.impl.nil;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessagingProviderBase;

import java.util.Properties;

public final class NilProvider extends MessagingProviderBase {

    private NilProvider(String name, Properties props) {
        super(null, name, props);
    }

    @Override
    public final MessageBusBinding doCreateBinding(String userName, MessageBusDescriptor descriptor, IEventHandler eventHandler) throws SmaException {
        return new NilMessageBusBinding(userName, descriptor, eventHandler);
    }

    public static final MessagingProvider create(String name, Properties props) throws SmaException {
        return new NilProvider(name, props);
    }
}
