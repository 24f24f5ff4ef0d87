package com.prilavia.sma;

/**
 * Listens to waypoints along a message's messaging leg.
 */
public interface MessageWaypointListener {
	/**
	 * Message directions 
	 */
	enum MessagingDirection {
		/** message direction in inbound */
		Inbound, 
		/** message direction is outbound */
		Outbound
	};
	
	/**
	 * Possible waypoints along messaging legs.
	 */
	enum Waypoint {
		/** origination of message within flow (inbound and/or outbound) */  
		o, 
		/** outbound message is being sent by service (straight after serialization) */
		s1, 
		/** outbound message is being sent by the service (right after call in bus binding) */
		s2,
		/** write occurring in bus federate (following replication, for cluster, or no-op in non-cluster scenarios) */
		w1, 
		/** write occurring in driver (right after acquiring buffer for write, in bus binding) */
		w2,
		/** read occurring in driver (right after acquiring read buffer, in bus binding) */
		r,
		/** delivery occurring in bus federate (just prior to publishing to fsm)  */
		d1,
		/** delivery occurring in bus federate (at delivery, in bus binding, after sync to datagrid) */
		d2,
		/** inbound message handed to service framework */
		i
	};
	
	/**
	 * Called back when a message representation is passing through a given waypoint.
	 * 
	 * @param waypoint
	 *            The waypoint with respect to the message direction and completion (see {@link Waypoint}).
	 * @param direction
	 *            The message direction (see {@link MessagingDirection}).
	 * @param messageRepresentation
	 *            A representation of the message (see {@link MessageView}, {@link PktPacket} and {@link IOBuffer}).
	 */
	public void onWaypoint(
		final Waypoint waypoint,
		final MessagingDirection direction,
		final Object messageRepresentation
	);
}
