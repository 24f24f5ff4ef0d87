package com.prilavia.sma.event;

import com.prilavia.config.Config;
import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.event.IEventAcknowledger;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.trace.Tracer;

import java.util.Properties;

/**
 * An Non X message detected on the bus for which no binding could be established on the specified channel
 */
public class NonXMessageEvent extends UnhandledMessageEvent {

    /** Default setting for nv.sma.nonxmessageevent.autoack */
    public static final boolean PROP_AUTOACK_DEFAULT = true;

    /** Configuration parameter to control default auto ack for NonXMessageEvent */
    public static final String PROP_AUTOACK = "nv.sma.nonxmessageevent.autoack";
    static final boolean autoAckDefault = Config.getValue(PROP_AUTOACK, PROP_AUTOACK_DEFAULT);
    static {
        // This uses the tracer inherited from UnhandledMessageEvent.
        tracer.bind("nv.sma");
        tracer.log("SMA non X message auto ack default is "+autoAckDefault, Tracer.Level.CONFIG);
    }


    private NonXMessageEvent() {
        super(SmaEventTypes.NONX_MESSAGE);
    }

    public static Event create(Properties props) {
        return new NonXMessageEvent();
    }

    /**
     * Creates a non X message event
     *
     * @param binding The MessageBusBinding instance
     * @param messageKey The message key
     * @param smaTransportMessageId The transport messageId
     * @param unwrappedMessage The unwrapped message
     * @param serializedPayloadBlob The serialized payload blob
     * @param acknowledger The acknowledger for the message, if any
     */
    public static NonXMessageEvent create(
            MessageBusBinding binding,
            String messageKey,
            String smaTransportMessageId,
            Object unwrappedMessage,
            byte[] serializedPayloadBlob,
            IEventAcknowledger acknowledger) {
        // Channel, metadata and metadata blob are always null, because no channel binding exists
        // for such a message; reason is null too.
        return ((NonXMessageEvent)((NonXMessageEvent)EventFactory.getInstance().createEvent(SmaEventTypes.NONX_MESSAGE)).init(binding, null, null, messageKey, smaTransportMessageId, unwrappedMessage, null, serializedPayloadBlob, acknowledger, null));
    }

    /**
     * Overrides the parent hook so reset and init use this class's default, true, instead of the
     * unhandled default, false.
     */
    @Override
    protected final boolean autoAckDefault() {
        return autoAckDefault;
    }

    @Override
    public final String toString() {
        return super.toString("NONX_MESSAGE");
    }
}
