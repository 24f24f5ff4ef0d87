package com.prilavia.sma.event;

import com.prilavia.config.Config;
import com.prilavia.event.Event;
import com.prilavia.event.EventFactory;
import com.prilavia.event.IEventAcknowledger;
import com.prilavia.event.alert.AlertEvent;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageMetadata;
import com.prilavia.sma.SmaException;
import com.prilavia.trace.Tracer;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * An SMA alert event for carrying a message for which no message channel
 * has been registered.
 */
public class UnhandledMessageEvent extends AlertEvent {

    protected static final Tracer tracer = Tracer.get("nv.sma");

    /** Default setting for nv.sma.unhandledmessageevent.autoack */
    public static final boolean PROP_AUTOACK_DEFAULT = false;

    /** Deprecated configuration parameter, used when nv.sma.unhandledmessageevent.autoack is not set */
    private static final String PROP_AUTOACK_DEPRECATED = "nv.sma.unhandledmessageevent.autoAck";
    /** Configuration parameter to control default auto ack for UnhandledMessageEvent */
    public static final String PROP_AUTOACK = "nv.sma.unhandledmessageevent.autoack";
    /**
     * The new lowercase key wins; the old camel case key is read only when the new one is unset,
     * and the default is false.
     */
    static final boolean autoAckDefault = Config.getValue(PROP_AUTOACK, Config.getValue(PROP_AUTOACK_DEPRECATED, PROP_AUTOACK_DEFAULT));
    static {
        tracer.bind("nv.sma");
        tracer.log("SMA Unhandled message auto ack default is "+autoAckDefault, Tracer.Level.CONFIG);
    }

    private MessageMetadata messageMetadata;
    private String messageKey;
    private String messageSMATransportMessageId;
    private MessageBusBinding messageBus;
    private MessageChannel messageChannel;
    private Object unwrappedMessage;
    private Throwable reason;
    private byte[] serializedPayloadBlob;
    private byte[] serializedMetadataBlob;
    /**
     * This virtual call runs during construction, so subclass overrides must not depend on the
     * subclass's instance state. They return static values, so that holds here.
     */
    private boolean autoAck = autoAckDefault();
    private final AtomicBoolean acked = new AtomicBoolean(false);

    private UnhandledMessageEvent() {
        this(SmaEventTypes.UNHANDLED_MESSAGE);
    }

    /**
     * Lets subclasses such as NonXMessageEvent share this state and logic under their own type id.
     */
    protected UnhandledMessageEvent(short type) {
        super(type);
    }

    public static Event create(Properties props) {
        return new UnhandledMessageEvent();
    }

    /**
     * Creates an unhandled message event
     *
     * @param binding The MessageBusBinding instance
     * @param channel The MessageChannel instance
     * @param messageMetadata the message metadata associated with the message, if any
     * @param messageKey The message key for the message in question
     * @param smaTransportMessageId The transport messageId
     * @param unwrappedMessage The unwrapped message
     * @param serializedMetadataBlob The serialized metadata blob
     * @param serializedPayloadBlob The serialized payload blob
     * @param acknowledger The acknowledger for the message, if any
     * @param reason The reason the event was generated, if any
     */
    public static UnhandledMessageEvent create(
            MessageBusBinding binding,
            MessageChannel channel,
            MessageMetadata messageMetadata,
            String messageKey,
            String smaTransportMessageId,
            Object unwrappedMessage,
            byte[] serializedMetadataBlob,
            byte[] serializedPayloadBlob,
            IEventAcknowledger acknowledger,
            Throwable reason) {
        return ((UnhandledMessageEvent)EventFactory.getInstance().createEvent(
                SmaEventTypes.UNHANDLED_MESSAGE)).init(binding, channel, messageMetadata, messageKey, smaTransportMessageId, unwrappedMessage, serializedMetadataBlob, serializedPayloadBlob, acknowledger, reason);
    }

    protected boolean autoAckDefault() {
        return autoAckDefault;
    }

    /**
     * Auto ack and the acked flag are reset on every init, since pooled instances are reused and
     * must not keep a previous message's ack state.
     */
    protected final UnhandledMessageEvent init(
            MessageBusBinding binding,
            MessageChannel channel,
            MessageMetadata messageMetadata,
            String messageKey,
            String smaTransportMessageId,
            Object unwrappedMessage,
            byte[] serializedMetadataBlob,
            byte[] serializedPayloadBlob,
            IEventAcknowledger acknowledger,
            Throwable reason) {
        super.init(binding);
        this.serializedPayloadBlob = serializedPayloadBlob;
        this.serializedMetadataBlob = serializedMetadataBlob;
        this.messageMetadata = messageMetadata;
        this.messageBus = binding;
        this.messageChannel = channel;
        this.messageKey = messageKey;
        this.messageSMATransportMessageId = smaTransportMessageId;
        this.unwrappedMessage = unwrappedMessage;
        this.reason = reason;
        this.autoAck = autoAckDefault();
        this.acked.set(false);
        // The acknowledger is set apart from the alert init, which takes only the binding.
        super.setAcknowledger(acknowledger);
        return this;
    }

    @Override
    protected final void reset() {
        // Restores auto ack to the subclass default rather than false, so a reused pooled event
        // behaves like a fresh one.
        super.reset();

        if (serializedMetadataBlob != null) {
            serializedMetadataBlob = null;
        }
        if (serializedPayloadBlob != null) {
            serializedPayloadBlob = null;
        }
        this.autoAck = autoAckDefault();
        this.messageSMATransportMessageId = null;
        this.messageMetadata = null;
        this.messageKey = null;
        this.unwrappedMessage = null;
        this.messageBus = null;
        this.messageChannel = null;
        this.reason = null;
        this.acked.set(false);
    }

    /**
     * Only SmaException is caught and logged; any other throwable from ack escapes dispose.
     */
    protected final void preDispose() {
        if (getAutoAck()) {
            try {
                acknowledge();
            } catch(SmaException e) {
                tracer.log("auto ack failed for: "+this, Tracer.Level.WARNING);
            }
        }
    }

    protected final String toString(String eventType) {
        return "[event="+eventType+", "+super.toString()+", metadata="+(messageMetadata != null ? messageMetadata.toString() : "null")+", key="+messageKey+", messageId='"+messageSMATransportMessageId+"', reason="+reason+"]";
    }

    /**
     * Acknowledges the message associated with this event. When auto ack
     * is enabled, the message will be acknowledged when the event is disposed.
     * <p>
     * Multiple invokations of acknowledge will be noop... e.g. only the first
     * will have any effect.
     * <p>
     * AutoAck of UnhandledMessage can be globally controlled with the
     * <code>nv.sma.unhandledmessageevent.autoack</code> boolean parameter.
     * <p>
     * @see {@link Event#setAcknowledger(IEventAcknowledger)} for details
     *      on event acknowledgement.
     */
    public final void acknowledge() throws SmaException {
        // The compare-and-set makes sure ack runs at most once, even if explicit and auto ack
        // race. With no acknowledger nothing is marked acked. Auto ack is cleared before ack, so a
        // failed ack is not retried on dispose.
        IEventAcknowledger acknowledger = getAcknowledger();
        if (acknowledger != null && acked.compareAndSet(false, true)) {
            setAutoAck(false);
            acknowledger.ack();
        }
    }

    /**
     * Sets whether the message should always be acknowledged whenever the event is disposed.
     *
     * @param val the new auto ack setting.
     */
    public final void setAutoAck(boolean val) {
        autoAck = val;
    }

    /**
     * @return whether the message will be always be acknowledged when the event is disposed.
     */
    public final boolean getAutoAck() {
        return autoAck;
    }

    /**
     * Returns the message metadata
     */
    public final MessageMetadata getMessageMetadata() {
        return messageMetadata;
    }

    /**
     * @return the message key for the message associated with the event.
     */
    public final String getMessageKey() {
        return messageKey;
    }

    /**
     * @return the message id of the message associated with the event.
     */
    public final String getMessageSMATransportMessageId() {
        return messageSMATransportMessageId;
    }

    /**
     * Returns the message payload blob
     */
    public final byte[] getSerializedPayloadBlob() {
        return serializedPayloadBlob;
    }

    /**
     * Returns the message metadata blob
     */
    public final byte[] getSerializedMetadataBlob() {
        return serializedMetadataBlob;
    }

    /**
     * @return the message associated with the event in its unwrapped form.
     */
    public final Object getUnwrappedMessage() {
        return unwrappedMessage;
    }

    /**
     *
     * @return message bus that received the message
     */
    public final MessageBusBinding getMessageBusBinding() {
        return messageBus;
    }

    /**
     *
     * @return message channel that should have received the message, if any
     */
    public final MessageChannel getMessageChannel() {
        return messageChannel;
    }

    /**
     * @return the reason why the event was generated, if any
     */
    public final Throwable getReason() {
        return reason;
    }

    @Override
    public String toString() {
        return toString("UNHANDLED_MESSAGE");
    }
}
