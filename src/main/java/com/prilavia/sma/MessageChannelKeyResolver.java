package com.prilavia.sma;

import com.prilavia.lang.XString;

import java.util.Properties;

/**
 * MessageChannelKeyResolver allows user applications to provide a resolver for the keys of messages sent over
 * message channels.
 */
public interface MessageChannelKeyResolver {

	/**
	 * Retrieves the key resolution table to be used with this message channel.
	 * 
	 * @return the key resolution table to be used with this message channel
	 */
	Properties getKeyResolutionTable();

	/**
	 * The XString-valued counterpart of getKeyResolutionTable.
	 */
	MessageChannel.RawKeyResolutionTable getRawKeyResolutionTable();

	/**
	 * Resolves the {@link MessageView#getMessageKey key} of the supplied message.
	 * 
	 * @param message The message for which the key is to be resolved
	 * @param resolutionTable The table to be used to resolve the message key.
	 * 
	 * @return the resolved key value for the message.
	 * 
	 * @throws SmaException if the key could not be resolved.
	 */
	String resolveMessageKey(MessageView message, Properties resolutionTable) throws SmaException;

	/**
	 * The raw counterpart of resolveMessageKey. It takes a caller-supplied XString along with the
	 * message and table.
	 */
	XString resolveMessageKey(XString rawXString, MessageView messageView, MessageChannel.RawKeyResolutionTable table) throws SmaException;
}
