package com.prilavia.event;

/**
 * Receives events.
 */
public interface IEventHandler {

    /**
     * Called synchronously on the raising thread. The event is disposed as soon as this returns,
     * so the handler must not keep a reference to it.
     *
     * @param event The event.
     */
    void onEvent(Event event);
}
