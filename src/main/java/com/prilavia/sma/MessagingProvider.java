package com.prilavia.sma;

import com.prilavia.event.IEventHandler;

/**
 * The interface implemented by messaging providers.
 */
public interface MessagingProvider {
	/**
	 * Returns the name of the messaging provider.
	 *
	 * @return The name of the messaging provider.
	 */
	public String getName();
	
	/**
	 * Creates a message bus binding from a bus descriptor.
	 *
	 * @param userName
	 *      The user name creating the binding.
	 * @param descriptor
	 *      The bus descriptor.
	 * @param eventHandler
	 *      The co-located event handler for the binding to call into with state change events and/or messages.
	 *
	 * @return A message bus binding.
	 */
	public MessageBusBinding createMessageBusBinding(
		String userName, 
		MessageBusDescriptor descriptor, 
		IEventHandler eventHandler
	) throws SmaException;
}
