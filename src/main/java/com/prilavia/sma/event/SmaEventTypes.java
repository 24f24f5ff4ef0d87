/*
 * Type ids for SMA events. Each event class passes its id both to its constructor and to
 * EventFactory.createEvent, so the values must stay distinct.
 */
package com.prilavia.sma.event;

import com.prilavia.event.EventTypes;

/**
 * Event Type ID space for SMA events.
 */
public final class SmaEventTypes extends EventTypes {
    public static final short BINDING_OPEN_COMPLETION       = 101;
    public static final short BINDING_FAILED                = 102;
    public static final short BUS_CONGESTED                 = 103;
    public static final short MESSAGE_STABILITY             = 104;
    public static final short MESSAGE                       = 105;

    // 106 to 108 free
    public static final short BINDING_RECONNECTING          = 109;
    public static final short BINDING_RECONNECTED           = 110;
    public static final short UNHANDLED_MESSAGE             = 111;
    /**
     * NonXMessageEvent uses this id while extending the event typed 111.
     */
    public static final short NONX_MESSAGE                  = 112;

}
