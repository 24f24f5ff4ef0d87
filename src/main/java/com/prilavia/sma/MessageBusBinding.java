package com.prilavia.sma;

import com.prilavia.event.IEventHandler;
import com.prilavia.event.IEventSource;
import com.prilavia.lang.XString;

/**
 * Represents a binding to a {@link MessageBus}.
 */
public interface MessageBusBinding extends IEventSource {

	/**
	 * Bus binding states.
	 */
	public enum State {
		/**
		 * Bus state is open.
		 */
		Open, 
		/**
		 * Bus state is closing.
		 */
		Closing, 
		/**
		 * Bus state is failed.
		 */
		Failed, 
		/**
		 * Bus state is closed.
		 */
		Closed
	}

	/**
	 * A stats listener can be configured for a bus that is notified of stats related events.
	 * For event sources that are configured to process concurrently, the listener will be 
	 * invoked on concurrent threads.
	 */
	public interface StatsListener {

		/**
		 * Invoked whenever an ACK has been received for a send message
		 */
		void onAck();
	}

	/**
	 * Optional attributes bit mask for closing a bus
	 */
	public static final int PRESERVE_CHANNEL_JOINS = 1;

	/**
	 * Transport header key holding the channel on which a message was received.
	 */
	public static final XString TRANSPORT_HEADER_RECEIVED_CHANNEL = XString.create("rcvdChannel");

	/**
	 * An opaque 'attachment' that can be associated with a bus. Use setAttachment to set a value.
	 */
	void setAttachment(Object attachment);

	/**
	 * Get the opaque 'attachment' associated with the bus. Use setAttachment to set a value.
	 */
	Object getAttachment();

	/**
	 * Sets any StatsListener that will be notified of stats related events
	 */
	void setStatsListener(StatsListener statsListener);

	//################
	//## Interface

	/**
	 * Supports setting a custom SequenceNumberGenerator implementation on the bus.
	 */
	public interface SequenceNumberGenerator {

		/**
		 * Callback that is invoked when a message needs an sequence number generated for sending
		 * 
		 * <B>IMPLEMENTER NOTE:</B> this callback can be invoked concurrently depending on the concurrency mode indicated by the
		 * underlying transport mechanism.
		 * 
		 * If the event source mode is being used as the means to handle invoking; otherwise, it can be invoked by
		 * multiple senders including the internal buffer flusher (if using deferred sends) and any threads sending messages
		 * out using send on the bus or channel (if using concurrent sends).
		 * 
		 * @param message The message that needs to have a sequence number assigned
		 * @return the sequence number that was generated
		 */
		long nextSno(final MessageView message);
	}

	/**
	 * Set the SequenceNumberGenerator for the bus.
	 * 
	 * @param gen The SequenceNumberGenerator that will be invoked to assign a sequence number to published messages
	 */
	void setSequenceNumberGenerator(final SequenceNumberGenerator gen);

	/**
	 * A PostMesssagePrepProcessor can be registered on a bus via {@link MessageBus#setPostMessagePrepProcessor(PostMessagePrepProcessor)}
	 * which will be invoked during sends. The processor is invoked after a message has been configured with the following:
	 * <ul>
	 * <li> all headers (including reply topic name and correlation id),
	 * <li> its type id
	 * <li> its content
	 * <li> its previous message view id
	 * </ul>
	 * 
	 * The processor is NOT invoked for send (aka SendingMessageChannel.createAndInitMessage) and all other sends methods.
	 * 
	 * <B>IMPLEMENTER NOTE:</B> this callback can be invoked concurrently depending on the concurrency mode indicated by the
	 * underlying transport mechanism.
	 * 
	 * If the event source mode is being used as the means to handle invoking; otherwise, it can be invoked by
	 * multiple senders including the internal buffer flusher (if using deferred sends) and any threads sending messages
	 * out using send on the bus or channel (if using concurrent sends).
	 */
	public interface PostMessagePrepProcessor {

		/**
		 * Callback invoked after a message is prepped for sending.
		 * 
		 * @param msg The message
		 */
		void onSendPrepComplete(final MessageView msg);
	}

	/**
	 * Set a PostMesssagePrepProcessor on the bus. A PostMesssagePrepProcessor can be registered on a bus which will be invoked
	 * during sends. The processor is invoked after a message has been configured with the following:
	 * <ul>
	 * <li> all headers (including reply topic name and correlation id),
	 * <li> its type id
	 * <li> its content
	 * <li> its previous message view id
	 * </ul>
	 * 
	 * The processor is NOT invoked for send (aka using SendingMessageChannel.createAndInitMessage) and all other sends methods.
	 * 
	 * @param processor the processor
	 */
	void setPostMessagePrepProcessor(final PostMessagePrepProcessor processor);

	/**
	 * The process-wide unique id of this instance.
	 */
	int getId();

	/**
	 * The caller-assigned type of this instance.
	 */
	String getType();

	/**
	 * The caller-assigned type of this instance as a raw string.
	 * @see #getType()
	 */
	XString getTypeAsRaw();

	
	/**
	 * The caller-assigned name of this instance as a raw string.
	 */
	XString getNameAsRaw();
	
	/**
	 * The user name to send when initiating the connection to the bus.
	 */
	String getUserName();

	/**
	 * Get the descriptor for the bus.
	 */
	MessageBusDescriptor getDescriptor();
	
	/**
	 * Get the latency manager
	 */
	MessageLatencyManager getLatencyManager();
	
	  /**
	   * Read this bus's statistics and write a readable string describing them to the given {@link StringBuilder}. Content
	   * and format will depend on the transport and is intended to give the user more information about the state of the
	   * bus.
	   * <p>
	   * Values in double brackets <b><i>[[as such]]</i></b> represent replaceable values and should be replaced with the
	   * relevant data.
	   * <p>
	   * For all working buses, this string will contain the following keys:
	   * <ul>
	   * <li><b>DIRECTION:</b> [[send | recv]] {status} [[num]] messages, [[num]] bytes</li>
	   * <li><b>ACKS:</b> sent [[num]], rcvd [[num]], matched [[num]], avg/min/max/sd : [[num]]/[[num]]/[[num]]/[[num]]
	   * millis</li>
	   * </ul>
	   * where <b><i>DIRECTION</i></b> is either <b><i>send</i></b>, for buses that can only send, <b><i>recv</i></b> for
	   * buses that can only receive, or both on separate lines. And<br/>
	   * <b><i>{status}</i></b> is the string representation of the bus' {@link MessageBus.State}.
	   * <p>
	   * The content of the <b><i>ACKS</i></b> line value will change depending on whether this bus is equipped to calculate
	   * latency statistics in the current run mode, see: {@link MessageBus#isEnabledForLatencyStats()}. When this is false
	   * the <b><i>ACKS</i></b> line will contain:
	   * <ul>
	   * <li><b>ACKS:</b> sent [[num]], rcvd [[num]], matched [[num]]</li>
	   * </ul>
	   * where <i><b>[[num]]</b></i> values represent the number of ACKs sent and received and those matching the range.
	   * 
	   * @param b The {@link StringBuilder} the stats string should be written to.
	   */
	void getStats(final StringBuilder b);
	
	/**
	 * Returns the {@link IEventHandler} used by messages that originate from MessageChannels under this
	 * bus.
	 */
	IEventHandler getEventHandler();

	/**
	 * Return the state of the bus. Once {@link State#Closed} it is safe for the caller to terminate the process.
	 * 
	 * @return the state
	 */
	State getState();

	/**
	 * Returns an existing or creates and returns a new {@link MessageChannel} with the given name.
	 *
	 * @param name the name of the channel
	 * 
	 * @return the channel
	 */
	MessageChannel getMessageChannel(String name) throws SmaException;

	/**
	 * Starts the bus. 
	 * 
	 * @throws SmaException
	 */
	void start() throws SmaException;
	
	/**
	 * Flushes any pending updates to the bus.
	 * 
	 * @throws SmaException
	 */
	void flush() throws SmaException;

	/**
	 * Returns whether the bus may fail or not.
	 * 
	 * @return true if it can fail, false otherwise
	 */
	boolean canFail();
	
	/**
	 * Returns whether or not this bus acks require a flush to send them out. If not every ack could be result in
	 * a flush of the bus internal buffer -- regardless of the buffering mode configured. However, this flush
	 * will only be done when automatic flushes are enabled.
	 * 
	 * @return true if every received message internally results in an ack being sent that should be flushed out, false otherwise
	 */
	boolean acksRequireFlush();
	
	/**
	 * Fails the bus notifying the users with the given exception
	 * 
	 * @param e the exception
	 * @param permanent Whether or not the error is permanent.
	 * 
	 * @throws SmaException
	 */
	void fail(Exception e, boolean permanent) throws SmaException;

	/**
	 * Closes the bus. 
	 * 
	 * @throws SmaException
	 */
	void close() throws SmaException;
	
	/**
	 * Closes the bus. 
	 * 
	 * @param attributes Optional {@link MessageBusBinding} attributes to control how the bus closes
	 * 
	 * @throws SmaException
	 */
	void close(int attributes) throws SmaException;

}
