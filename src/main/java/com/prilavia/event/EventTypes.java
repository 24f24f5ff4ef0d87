package com.prilavia.event;

/**
 * Base for the classes that hold event type ids. Each id maps to one event class through the
 * {@link EventFactory}; ids up to 100 are reserved for the platform.
 */
public class EventTypes {

    /**
     * Protected, so only subclasses holding id constants can be instantiated.
     */
    protected EventTypes() {
    }
}
