package com.prilavia.sma;

import com.prilavia.event.IEventHandler;
import com.prilavia.lang.XString;
import com.prilavia.util.UtlLinkedHashMap;

import java.util.Properties;

/**
 * Provides static factory methods for creating {@link MessageBusBinding} instances.
 */
public final class MessageBusBindingFactory extends SmaObject {

	/**
	 * Eagerly created singleton. The constructor is private, so getInstance is the only way to
	 * reach it.
	 */
	private static final MessageBusBindingFactory instance = new MessageBusBindingFactory();

	private MessageBusBindingFactory()  {
		super(null);
	}

	/**
	 * Returns the singleton instance of this factory
	 */
	public final static MessageBusBindingFactory getInstance() {
		return instance;
	}

	/**
	 * Creates an return a new {@link MessageBusBinding} based on the given descriptor.
	 * 
	 * @param userName the user creating this bus
	 * @param descriptor the descriptor
	 * 
	 * @return a new MessageBusBinding instance
	 * @throws SmaException if the descriptor does not have a provider configured
	 */
	public final MessageBusBinding createBinding(final String userName, final MessageBusDescriptor descriptor, final IEventHandler eventHandler) throws SmaException {
		if (userName == null) {
			throw new IllegalArgumentException("user name cannot be null");
		}
		if (descriptor == null) {
			throw new IllegalArgumentException("descriptor cannot be null");
		}
		// A missing provider config and a config without the Provider property are treated alike.
		final String providerName = descriptor.getProviderConfig() == null ? null : descriptor.getProviderConfig().getProperty(MessageBusDescriptor.PROPNAME_PROVIDER_NAME);
		if (providerName == null) {
			// This is thrown as a permanent error because retrying with the same descriptor cannot
			// succeed.
			throw new SmaPermanentException("a provider has not been configured for the bus");
		}
		// The provider is chosen purely by the Provider property value. The user name and event
		// handler are passed through unchanged.
		return MessagingProviderRegistry.getInstance().getProvider(providerName).createMessageBusBinding(userName, descriptor, eventHandler);
	}

	/**
	 * Creates an return a new {@link MessageBusBinding} based on the bus descriptor which is loaded from the 
	 * registered configuration repository and corresponds to the name specified.
	 * 
	 * @param userName user the user creating this bus 
	 * @param name name the descriptor name
	 * 
	 * @return a new MessageBusBinding instance
	 * @throws SmaException
	 */
	public final MessageBusBinding createBinding(final String userName, final String name, final IEventHandler eventHandler) throws SmaException {
		// The descriptor is loaded from the registered repository each time. A missing bus
		// surfaces as the SmaException thrown by load.
		return this.createBinding(userName, MessageBusDescriptor.load(name, userName), eventHandler);
	}

	 /**
     * Creates and returns a new, empty raw key resolution table.
     */
    public final static MessageChannel.RawKeyResolutionTable createRawKeyResolutionTable() {
        // Each call returns a new, independent table.
        return new DefaultRawKeyResolutionTable();
    }

    /**
     * Backed by a linked hash map, so entries iterate in insertion order.
     */
    private static class DefaultRawKeyResolutionTable extends UtlLinkedHashMap<String,XString> implements MessageChannel.RawKeyResolutionTable {
    	
        private static final long serialVersionUID = 1L;

        @Override
        public XString get(String key) { return super.get(key); }

        @Override
        public XString remove(String key) { return super.remove(key); }

        @Override
        public boolean containsKey(String key) { return super.containsKey(key); }

		@Override
		public XString setProperty(String key, XString value) { return super.put(key, value); }

		@Override
		public XString getProperty(String key) { return super.get(key); }
    }
}
