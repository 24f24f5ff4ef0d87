package com.prilavia.sma.spi.connector;

import com.prilavia.event.IEventAcknowledger;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaPermanentException;

import java.util.Properties;

/**
 * Contract a bus connector implements: open, run with a callback, send outbound, close.
 */
public interface Connector {

    public interface InboundAcknowledger extends IEventAcknowledger {};

    public interface OutboundAcknowledger {
        void acknowledge();
        void acknowledge(Exception failure);
    }

    public interface BindingCallback {
        void processInbound(MessageView message, long nanoTime, long midNetworkTs, long preReceiveWireTs, long wireReceiptTs, long messageReceiptTs, InboundAcknowledger acknowledger);
        /**
         * Argument order differs from the first overload: messageReceiptTs comes before
         * midNetworkTs.
         */
        void processInbound(MessageView message, long nanoTime, long messageReceiptTs, long midNetworkTs, InboundAcknowledger acknowledger);
        /**
         * These two overloads take an unparsed source with its type, format and size instead of a
         * MessageView.
         */
        void processInbound(Object source, short sourceType, short format, int messageSize, long preReceiveWireTs, long wireReceiptTs, long messageReceiptTs, long preDeliveryTs, InboundAcknowledger acknowledger);
        void processInbound(Object source, short sourceType, short format, int messageSize, long messageReceiptTs, long preDeliveryTs, InboundAcknowledger acknowledger);
        /**
         * Reports an error the connector cannot handle itself.
         */
        void fail(Throwable error);
    }

    void open(Properties binding) throws Exception, SmaPermanentException;
    void run(BindingCallback callback) throws Exception;
    void processOutbound(MessageView message, OutboundAcknowledger acknowledger, int flags) throws Exception;
    void close() throws Exception;
}
