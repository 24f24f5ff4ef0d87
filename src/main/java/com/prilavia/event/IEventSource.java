package com.prilavia.event;

/**
 * Marker for objects that raise events (message bus bindings and channels, for example).
 */
public interface IEventSource {
}
