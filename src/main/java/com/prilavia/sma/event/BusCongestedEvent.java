package com.prilavia.sma.event;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.sma.MessageBusBinding;

import java.util.Properties;

/**
 * An SMA event for reporting congestion on a message bus
 */
public final class BusCongestedEvent extends Event {

    private BusCongestedEvent() {
        super(SmaEventTypes.BUS_CONGESTED);
    }

    /**
     * Factory hook used by the event factory to build a blank instance; the properties are ignored
     * and no binding is set until init runs.
     */
    public static Event create(Properties props) {
        return new BusCongestedEvent();
    }

    /**
     * Creates a bus congested event
     *
     * @param binding The congested message bus binding
     */
    public static BusCongestedEvent create(MessageBusBinding binding) {
        // Instances come from the event factory rather than the constructor, so the cast assumes
        // BUS_CONGESTED is registered to this class.
        return ((BusCongestedEvent)EventFactory.getInstance().createEvent(SmaEventTypes.BUS_CONGESTED)).init(binding);
    }

    private final BusCongestedEvent init(MessageBusBinding binding) {
        super.init(binding, null);
        return this;
    }

    protected final void reset() {
    }

    @Override
    public final String toString() {
        return "[event=CONGESTION, "+super.toString()+"]";
    }
}
