package com.prilavia.event;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Creates and pools events by type id.
 * <p>
 * Each known type id maps to an event class name. The class is loaded on first use, and blank
 * instances are built through its <code>public static Event create(Properties)</code>. Disposed
 * events are kept in a pool per type id and handed out again.
 */
public final class EventFactory {
    /**
     * Type id to event class name. Ids as in com.prilavia.sma.event.SmaEventTypes.
     */
    private static final Object[][] EVENT_CLASSES = {
        { (short)101, "com.prilavia.sma.event.MessageBusBindingOpenCompletionEvent" },
        { (short)102, "com.prilavia.sma.event.MessageBusBindingFailedEvent" },
        { (short)103, "com.prilavia.sma.event.BusCongestedEvent" },
        { (short)104, "com.prilavia.sma.event.MessageStabilityEvent" },
        { (short)105, "com.prilavia.sma.event.MessageEvent" },
        { (short)109, "com.prilavia.sma.event.MessageBusBindingReconnectingEvent" },
        { (short)110, "com.prilavia.sma.event.MessageBusBindingReconnectedEvent" },
        { (short)111, "com.prilavia.sma.event.UnhandledMessageEvent" },
        { (short)112, "com.prilavia.sma.event.NonXMessageEvent" },
    };

    /**
     * The creator and the free instances of one event type.
     */
    private static final class EventType {
        private final short type;
        private final Method create;
        private final ConcurrentLinkedQueue<Event> free = new ConcurrentLinkedQueue<Event>();

        private EventType(short type, Method create) {
            this.type = type;
            this.create = create;
        }

        private Event newInstance() {
            final Event event;
            try {
                // The method is static, so the target is null. Each instance is built with a
                // fresh, empty Properties.
                event = (Event)create.invoke(null, new Properties());
            } catch (InvocationTargetException e) {
                // The exception thrown inside create is unwrapped, so the cause names the real
                // failure.
                throw new IllegalStateException("failed to create event of type " + type, e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("failed to create event of type " + type, e);
            }
            // release pools by event.type. A class that reported a different type would put its
            // instances into another type's pool.
            if (event == null || event.type != type) {
                throw new IllegalStateException("event class for type " + type + " created " + (event == null ? "null" : "an event of type " + event.type));
            }
            return event;
        }
    }

    private static final EventFactory instance = new EventFactory();

    /**
     * Only the ids listed in EVENT_CLASSES are known; any other id fails in createEvent. This map
     * is filled in the constructor and never changed afterwards.
     */
    private final Map<Short, String> classNames = new HashMap<Short, String>();
    private final ConcurrentHashMap<Short, EventType> types = new ConcurrentHashMap<Short, EventType>();

    private EventFactory() {
        for (Object[] entry : EVENT_CLASSES) {
            classNames.put((Short)entry[0], (String)entry[1]);
        }
    }

    /**
     * Returns the event factory.
     *
     * @return The singleton event factory.
     */
    public static EventFactory getInstance() {
        return instance;
    }

    /**
     * Creates a blank event of the given type, reusing a pooled instance if one is free.
     *
     * @param type
     *      The event type id.
     * @return The blank event, to be initialized by the caller.
     * @throws IllegalArgumentException
     *      If the type id is unknown.
     */
    public Event createEvent(short type) {
        // computeIfAbsent loads each class at most once per id, even with concurrent callers. If
        // load throws, no mapping is stored, so a later call tries again.
        final EventType eventType = types.computeIfAbsent(type, this::load);
        final Event event = eventType.free.poll();
        if (event != null) {
            // The flag is cleared before the event is returned, so a later dispose of this
            // instance is not skipped.
            event.undispose();
            return event;
        }
        // When the pool is empty a new instance is built. The pools have no size bound.
        return eventType.newInstance();
    }

    /**
     * Gives a disposed event back to the pool of its type.
     */
    final void release(Event event) {
        // An event whose type was never loaded through createEvent is not pooled, and the
        // reference is dropped.
        final EventType eventType = types.get(event.type);
        if (eventType != null) {
            eventType.free.offer(event);
        }
    }

    private EventType load(Short type) {
        final String className = classNames.get(type);
        if (className == null) {
            throw new IllegalArgumentException("unknown event type " + type);
        }
        try {
            // getMethod finds only public methods, so each event class must declare a public
            // static create(Properties).
            final Method create = Class.forName(className).getMethod("create", Properties.class);
            return new EventType(type, create);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new IllegalStateException("cannot load event class '" + className + "' for type " + type, e);
        }
    }
}
