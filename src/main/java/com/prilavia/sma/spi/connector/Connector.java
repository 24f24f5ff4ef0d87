/*
 * Defines the contract a pluggable transport implements: open configures it from binding
 * properties, run hands it a callback through which received messages flow inward, processOutbound
 * sends messages outward, and close releases it. Each direction carries its own acknowledger, so
 * completion or failure is reported for each message.
 */
package com.prilavia.sma.spi.connector;

import com.prilavia.event.IEventAcknowledger;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaPermanentException;

import java.util.Properties;

public interface Connector {

    public interface InboundAcknowledger extends IEventAcknowledger {};

    public interface OutboundAcknowledger {
        void acknowledge();
        /**
         * Reports that the outbound send failed with the given exception instead of completing.
         */
        void acknowledge(Exception failure);
    }

    /**
     * Inbound messages arrive either as a built MessageView or as a raw payload, with or without
     * origin and pre-wire timestamps; fail passes a connector error to the binding.
     */
    public interface BindingCallback {
        void processInbound(MessageView message, long sno, long originTs, long preWireTs, long postWireTs, long preDeserializeTs, InboundAcknowledger acknowledger);
        /**
         * Like the first overload, without originTs and preWireTs.
         */
        void processInbound(MessageView message, long sno, long postWireTs, long preDeserializeTs, InboundAcknowledger acknowledger);
        /**
         * These two overloads take an unwrapped payload with its view factory id, view type and
         * encoding type instead of a MessageView.
         */
        void processInbound(Object messagePayload, short vfid, short vtype, int encodingType, long sno, long originTs, long preWireTs, long postWireTs, InboundAcknowledger acknowledger);
        void processInbound(Object messagePayload, short vfid, short vtype, int encodingType, long sno, long postWireTs, InboundAcknowledger acknowledger);
        void fail(Throwable error);
    }

    void open(Properties binding) throws Exception, SmaPermanentException;
    void run(BindingCallback callback) throws Exception;
    void processOutbound(MessageView message, OutboundAcknowledger acknowledger, int flags) throws Exception;
    void close() throws Exception;
}
