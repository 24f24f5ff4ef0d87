package com.prilavia.sma;

import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlThrowable;

/**
 * Registry of MessageWaypointListener listeners.<p>
 *
 * <b>Notes:<br>
 * </b> &nbsp;&nbsp;&nbsp;- Only one listener is held at a time; registering a listener replaces any
 * previously registered one.<br>
 * &nbsp;&nbsp;&nbsp;- A registered MessageWaypointListener is called w/ in a try/catch block. Should the listener
 * throw an exception, it is caught and ignored.<br>
 */
public final class MessageWaypointListenerRegistry {
    private static final Tracer tracer = RootConfig.ObjectConfig.createTracer(SmaConfig.getConfig());

	private static volatile MessageWaypointListener registeredListener;

	/**
	 * Registers a waypoint listener, replacing any previously registered listener. <b>Note:</b> The given listener will be
	 * called via this instance (without any marshalling). It therefore must be thread safe and will be called with "internal"
	 * message representations (pool safe).
	 *
	 * @param listener
	 *            The listener to be registered.
	 */
	public static final void registerMessageWaypointListener(final MessageWaypointListener listener) {
		// A single volatile write replaces the previous listener; passing null turns dispatch off.
		registeredListener = listener;
	}

	/**
	 * Dispatches a waypoint event to registered waypoint listener (if there is one)
	 * 
	 * @param waypoint
	 *            The waypoint with respect to the message direction and completion (see {@link MessageWaypointListener.Waypoint}).
	 * @param direction
	 *            The message direction (see {@link MessageWaypointListener.MessagingDirection}).
	 * @param messageRepresentation
	 *            A representation of the message (see {@link MessageView}, {@link PktPacket} and {@link IOBuffer}).
	 */
	public static final void dispatch(
		final MessageWaypointListener.Waypoint waypoint,
		final MessageWaypointListener.MessagingDirection direction,
		final Object messageRepresentation
	) {
		// The field is read once into a local, so a listener registered at the same moment cannot
		// change which listener handles this call.
		final MessageWaypointListener listener = registeredListener;
		if(listener != null) {
			try {
				listener.onWaypoint(waypoint, direction, messageRepresentation);
			}
			catch(Throwable t) {
				tracer.log("[WAYPOINT LISTENER] Error in MessageWaypointListener listener ... ignoring: " + UtlThrowable.prepareStackTrace(t), Tracer.Level.WARNING);
			}
		}
	}
}
