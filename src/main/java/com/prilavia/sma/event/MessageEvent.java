/*
 * Carries one received message to handlers. create fetches an instance from the EventFactory by
 * MESSAGE, and init records the binding, acknowledger, channel and view, with auto ack switched
 * on. When the event is disposed, preDispose acknowledges the message if auto ack is still on and
 * an acknowledger exists, then disposes the view. A handler can call setAutoAck(false) to take
 * over acknowledgement itself.
 */
package com.prilavia.sma.event;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.event.IEventAcknowledger;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageView;

import java.util.Properties;

/**
 * An SMA event carrying a message received on a message channel.
 */
public final class MessageEvent extends Event implements MessageChannelEvent {

    private MessageChannel channel;
    private MessageView view;
    private boolean autoAck;

    private MessageEvent() {
        super(SmaEventTypes.MESSAGE);
    }

    public static Event create(Properties props) {
        return new MessageEvent();
    }

    /**
     * Creates a message event
     *
     * @param binding The MessageBusBinding instance
     * @param channel The MessageChannel instance
     * @param view The MessageView instance
     * @param acknowledger The acknowledger for the message, if any
     */
    public static MessageEvent create(MessageBusBinding binding, MessageChannel channel, MessageView view, IEventAcknowledger acknowledger) {
        return ((MessageEvent)EventFactory.getInstance().createEvent(SmaEventTypes.MESSAGE)).init(binding, channel, view, acknowledger);
    }

    private final MessageEvent init(MessageBusBinding binding, MessageChannel channel, MessageView view, IEventAcknowledger acknowledger) {
        // The acknowledger goes to Event.init and is read back through getAcknowledger in
        // preDispose.
        super.init(binding, acknowledger);
        this.channel = channel;
        this.view = view;
        // Each initialised event starts with auto ack on; reset leaves it off until the next init.
        this.autoAck = true;
        return this;
    }

    protected final void reset() {
        channel = null;
        view = null;
        this.autoAck = false;
    }

    protected final void preDispose() {
        IEventAcknowledger acknowledger = getAcknowledger();
        if (acknowledger != null && getAutoAck()) {
            // Any Throwable from ack is swallowed so that the view below is still disposed.
            try {
                acknowledger.ack();
            } catch (Throwable e) {
                // ack failures are ignored
            }
        }
        if (view != null) {
            view.dispose();
        }
    }

    @Override
    public final MessageChannel getMessageChannel() {
        return channel;
    }

    public final MessageView getMessageView() {
        return view;
    }

    public final void setAutoAck(boolean val) {
        autoAck = val;
    }

    public final boolean getAutoAck() {
        return autoAck;
    }

    @Override
    public final boolean isLocal() {
        // True when there is no view, when the view has no raw channel, or when that raw channel
        // reports isNull.
        return view == null || view.getMessageChannelAsRaw() == null || view.getMessageChannelAsRaw().isNull();
    }

    @Override
    public final String toString() {
        return "[event=MESSAGE, "+super.toString()+", channel="+(channel == null ? "null" : channel.getName())+", view="+(view != null ? view.getClass().getName() : "null")+", autoAck="+getAutoAck()+", local="+isLocal()+"]";
    }
}
