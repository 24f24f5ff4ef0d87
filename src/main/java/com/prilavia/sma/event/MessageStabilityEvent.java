/*
 * Delivers a message together with a stability outcome. create obtains an instance from the
 * EventFactory by MESSAGE_STABILITY, and init stores the binding, channel, view and a status
 * exception. The class is not final and its constructor and init are protected, so subclasses can
 * reuse the same setup. preDispose disposes the view, and no acknowledger is attached.
 */
package com.prilavia.sma.event;

import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageView;

import java.util.Properties;

/**
 * An SMA event carrying a message that has become stable.
 */
public class MessageStabilityEvent extends Event implements MessageChannelEvent {

    private MessageChannel channel;
    private MessageView view;
    private Exception status;

    protected MessageStabilityEvent() {
        super(SmaEventTypes.MESSAGE_STABILITY);
    }

    public static Event create(Properties props) {
        return new MessageStabilityEvent();
    }

    public static MessageStabilityEvent create(MessageBusBinding binding, MessageChannel channel, MessageView view, Exception status) {
        return ((MessageStabilityEvent)EventFactory.getInstance().createEvent(SmaEventTypes.MESSAGE_STABILITY)).init(binding, channel, view, status);
    }

    protected final MessageStabilityEvent init(MessageBusBinding binding, MessageChannel channel, MessageView view, Exception status) {
        // No acknowledger is passed to Event.init.
        super.init(binding, null);
        this.channel = channel;
        this.view = view;
        this.status = status;
        return this;
    }

    protected final void reset() {
        channel = null;
        view = null;
    }

    @Override
    public final MessageChannel getMessageChannel() {
        return channel;
    }

    public final MessageView getMessageView() {
        return view;
    }

    public final Exception getStatus() {
        return status;
    }

    @Override
    public final boolean isLocal() {
        // Always false, whatever the view holds, unlike MessageEvent.
        return false;
    }

    protected void preDispose() {
        if (view != null) {
            view.dispose();
        }
    }

    @Override
    public String toString() {
        // The status is shown by its message, falling back to its toString when the message is
        // null; for example, an exception with no message text prints as its class name.
        return "[event=STABILITY, "+super.toString()+", message="+getMessageView()+", status="+(status == null ? "null" : (status.getMessage() == null ? status.toString() : status.getMessage()))+"]";
    }
}
