package com.prilavia.sma;

import com.prilavia.event.IEventSource;
import com.prilavia.lang.XString;

import java.util.Properties;

/**
 * {@link MessageChannel} defines a logical channel within an SMA {@link MessageBusBinding} through which messages may be sent.<p>
 * Messages transmitted across a message channel are sent at one of two qualities of service namely
 * <b><em>Best Effort</em></b> and <b><em>Guaranteed</em></b> [see {@link Qos}].
 */
public interface MessageChannel extends IEventSource {

	/**
 	 * The quality of service at which messages are sent over a message channel.
	 */
	enum Qos {
		/** Messages are delivered with the guarantees of the underlying messaging middleware */
		BestEffort,
		/** Messages are guaranteed to be delivered to their intended targets */
		Guaranteed };

	/**
	 * The per-channel policy carried by MessageChannelDescriptor; Default is used when none is
	 * configured.
	 */
	enum PreserveJoinPolicy { Default, Leave, Preserve };

	enum State { Open, Closing, Failed, Closed };

	/**
	 * Each newer lower-case property name has a camel-case "_DEPRECATED" counterpart alongside it.
	 */
	String PROP_MAX_RESOLVED_KEY_LENGTH = "nv.sma.maxresolvedkeylength";
	String PROP_MAX_RESOLVED_KEY_LENGTH_DEPRECATED = "nv.sma.maxResolvedKeyLength";
	int PROP_MAX_RESOLVED_KEY_LENGTH_DEFAULT = 0;

	String PROP_CLEAN_MESSAGE_KEY = "nv.sma.cleanmessagekey";
	String PROP_CLEAN_MESSAGE_KEY_DEPRECATED = "nv.sma.cleanMessageKey";
	boolean PROP_CLEAN_MESSAGE_KEY_DEFAULT = false;

	String PROP_CLEAN_CHANNEL_FILTER = "nv.sma.cleanchannelfilter";
	boolean PROP_CLEAN_CHANNEL_FILTER_DEFAULT = false;

	String PROP_ALLOW_EMPTY_KEY_FIELD = "nv.sma.allowemptykeyfield";
	String PROP_ALLOW_EMPTY_KEY_FIELD_DEPRECATED = "nv.sma.allowEmptyKeyField";
	boolean PROP_ALLOW_EMPTY_KEY_FIELD_DEFAULT = false;

	String PROP_TREAT_EMPTY_KEY_FIELD_AS_NULL = "nv.sma.treatemptykeyfieldasnull";
	boolean PROP_TREAT_EMPTY_KEY_FIELD_AS_NULL_DEFAULT = false;

	String PROP_VALIDATE_MESSAGE_KEY = "nv.sma.validatemessagekey";
	boolean PROP_VALIDATE_MESSAGE_KEY_DEFAULT = false;

	/**
	 * Flag values are distinct powers of two, so they can be OR'd into one bit mask. Example:
	 * FLUSH_FORCE | ALREADY_SYNCD = 3.
	 */
	int FLUSH_FORCE = 1;
	int ALREADY_SYNCD = 2;
	int SENDER_ALREADY_RESOLVED = 4;
	int SNO_ALREADY_RESOLVED = 8;
	int KEY_ALREADY_RESOLVED = 16;
	int KEY_ALREADY_VALIDATED = 32;
	int PRESERVE_CHANNEL_JOINS = 64;

    /**
     * Associates an arbitrary user defined object with this message channel.
     * The attached object may be retrieved using {@link #getAttachment}
     * 
     * @param attachment An arbitrary, user defined object
     */
    void setAttachment(Object attachment);

    /**
     * Retrieves the arbitrary, user defined object (if any) attached to this message channel
     * using {@link #setAttachment}.
     * 
     * @return An arbitrary user defined object attached to this message channel, null if none was attached.
     * 
     * @see #setAttachment
     */
    Object getAttachment();

    /**
     * Retrieves the name of this message channel
     * 
     * @return The name of this message channel.
     */
    String getName();

	/**
	 * Retrieves the name of the message channel represented as a raw {@link XString}.
	 * 
	 * @return the name of the message channel represented as a raw {@link XString}.
	 */
	XString getNameAsRaw();

    /**
     * Retrieves the identifier of this message channel within the {@link MessageBus} to which it belongs.
     * 
     * @return The identifier of this message channel within the message bus to which it belongs.
     */
    short getId();

    /**
     * Retrieves the type of this message channel.
     * 
     * @return The type of this message channel.
     */
    String getType();

    /**
     * Retrieve the descriptor that was used to create this message channel.
     * 
     * @return The descriptor that was used to create this message channel
     */
    MessageChannelDescriptor getDescriptor();

    /**
     * Retrieves the SMA {@link MessageBusBinding} to which this message channel belongs.
     * 
     * @return The SMA binding to which this message channel belongs. 
     */
    MessageBusBinding getMessageBusBinding();

    /**
     * Retrieves the lifecycle state of this message channel
     * 
     * @return the current lifecycle state of this message channel
     */
    State getState();

    /**
     * Retrieves the qos at which messages will be sent over this channel.
     * 
     * @return the quality of service at which messages will be sent over this channel.
     */
    Qos getQos();

    /**
     * Sets the key resolution table to be used with this message channel.
     */
    void setKeyResolutionTable(Properties properties) throws IllegalStateException;

    /**
     * Retrieves the key resolution table to be used with this message channel.
     * 
     * @return the key resolution table to be used with this message channel
     */
    Properties getKeyResolutionTable();

    /**
     * The XString-valued counterpart of setKeyResolutionTable.
     */
    void setRawKeyResolutionTable(RawKeyResolutionTable table) throws IllegalStateException;

    RawKeyResolutionTable getRawKeyResolutionTable();

    /**
     * Retrieves the {@link MessageChannelKeyResolver} used by this message channel if one is
     * used.
     * 
     * @return the {@link MessageChannelKeyResolver} used by this message channel if one is used, null otherwise
     */
    MessageChannelKeyResolver getMessageKeyResolver();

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
     * The XString counterpart of resolveMessageKey. It takes a caller-supplied XString along with
     * the message and table.
     */
    XString resolveMessageKeyToRaw(XString rawXString, MessageView messageView, RawKeyResolutionTable table) throws SmaException;

    /**
     * Validates a message key set on the target message [see {@link MessageView#getMessageKey()}]
     * @param message The target message whose key is to be validated
     * @throws SmaException An exception is thrown if the key is found to be invalid
     */
    void validateResolvedMessageKey(MessageView message) throws SmaException;

    /**
     * Sends a message over this channel, resolving its key with the supplied resolution table.
     * 
     * @see #sendMessage(MessageView, int)
     */
    boolean sendMessage(MessageView message, Properties resolutionTable, int flags) throws SmaException;

    /**
     * Like sendMessage(MessageView, Properties, int), but resolves the key with a raw XString
     * table.
     */
    boolean sendMessage(MessageView message, RawKeyResolutionTable table, int flags) throws SmaException;

    /**
     * Sends a message over this channel.
     * 
     * @param message The message to be sent.
     * @param flags A bit mask controlling the behavior of this operation.
     * 
     * @return <code>true</code> if the message was accepted for dispatch, <code>false</code> otherwise.
     */
    boolean sendMessage(MessageView message, int flags) throws SmaException;

    /**
     * Determines whether this message channel is joined [see {@link #join(int)}]
     * 
     * @return true if this channel is joined
     */
    boolean isJoined();

    /**
     * Joins this channel.
     * 
     * @param flags A bit mask controlling the behavior of this operation, such as {@link #FLUSH_FORCE} or
     * {@link #ALREADY_SYNCD}.
     * 
     * @see #FLUSH_FORCE
     * @see #ALREADY_SYNCD
     */
    void join(int flags) throws SmaException;

    /**
     * Leaves this channel.
     * 
     * @param flags A bit mask controlling the behavior of this operation.
     * 
     * @see #join(int)
     */
    void leave(int flags) throws SmaException;

    /**
     * Closes this channel.
     */
    void close() throws SmaException;

    /**
     * Closes this channel.
     * 
     * @param flags A bit mask controlling the behavior of this operation, such as {@link #FLUSH_FORCE}.
     * 
     * @see #FLUSH_FORCE
     */
    void close(int flags) throws SmaException;

    /**
     * A minimal String-to-XString map mirroring the Properties methods used for key resolution.
     * put and setProperty are paired, as are get and getProperty.
     */
    interface RawKeyResolutionTable {

        XString put(String name, XString value);

        XString setProperty(String name, XString value);

        XString get(String name);

        XString getProperty(String name);

        XString remove(String name);

        boolean containsKey(String name);
    }

}
