/*
 * Drives the connector bus provider end to end with a stub connector that logs what it is given
 * into a shared queue. The stub's open records the configured classname. Its run keeps the binding
 * callback and pushes one inbound message with sequence number 7. Its processOutbound logs the
 * view and acknowledges at once. Tests read the queue in order through next, so each assertion
 * depends on the order in which the provider calls open, run, processOutbound and close.
 */
package com.prilavia.sma.impl.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.config.Config;
import com.prilavia.event.Event;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessagingProviderDescriptor;
import com.prilavia.sma.PacketMessage;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.sma.event.MessageBusBindingFailedEvent;
import com.prilavia.sma.event.MessageEvent;
import com.prilavia.sma.event.MessageStabilityEvent;
import com.prilavia.sma.spi.connector.Connector;

import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ConnectorBusTest {
    /** What the connector and the handler saw, in order. */
    static final BlockingQueue<Object> seen = new LinkedBlockingQueue<>();
    /**
     * The callback handed to run; tests compare it with the binding and call fail on it to take
     * the link down. It is volatile so the test thread sees the value written inside run.
     */
    static volatile Connector.BindingCallback callback;
    /**
     * One message instance reused by every run; the handler compares views by identity against it,
     * so the inbound event must carry this exact object.
     */
    static final PacketMessage injected = PacketMessage.create();

    public static class TestConnector implements Connector {
        public void open(Properties binding) { seen.add(binding.getProperty("classname")); }
        public void run(BindingCallback cb) {
            callback = cb;
            injected.acquire();
            // The 7 passed here becomes the sequence number in the handler's record, which is why
            // startBinding expects "in:true:7".
            cb.processInbound(injected, 7L, 0L, 0L, null);
        }
        public void processOutbound(MessageView message, OutboundAcknowledger acknowledger, int flags) {
            seen.add(message);
            // Acknowledging at once is what later gives the sender a stability event with a null
            // status on the Guaranteed out channel.
            acknowledger.acknowledge();
        }
        public void close() { seen.add("closed"); }
    }

    @BeforeAll
    static void registerProvider() throws Exception {
        // Registers the provider under the name that the descriptor's Provider property refers to,
        // once for the whole class.
        MessagingProviderDescriptor.create("connector", "com.prilavia.sma.impl.connector.ConnectorBusProvider").save(Config.getRepository());
    }

    /**
     * Builds bus conn with an inbound channel in and a Guaranteed channel out; a null classname or
     * inboundChannel leaves that property unset, which the failure test uses to get a refused
     * configuration.
     */
    private static MessageBusDescriptor bus(String classname, String inboundChannel) throws SmaException {
        MessageBusDescriptor bd = MessageBusDescriptor.create("conn");
        bd.setProviderConfigProperty("Provider", "connector");
        if (classname != null) bd.setProviderConfigProperty("classname", classname);
        if (inboundChannel != null) bd.setProviderConfigProperty("inbound_channel", inboundChannel);
        bd.addChannel(MessageChannelDescriptor.create("in", bd));
        bd.addChannel(MessageChannelDescriptor.create("out", bd).setChannelQos(MessageChannel.Qos.Guaranteed));
        return bd;
    }

    private static Object next() throws InterruptedException {
        // Waits up to 30 seconds, so a missing call fails the test instead of hanging it.
        Object o = seen.poll(30, TimeUnit.SECONDS);
        assertTrue(o != null, "timed out");
        return o;
    }

    /** Records each event as its class and channel or status, since events are reused after the handler returns. */
    private static void record(Event e) {
        if (e instanceof MessageEvent) {
            MessageEvent me = (MessageEvent)e;
            // Example: the injected message arriving on channel in with sequence 7 is recorded as
            // "in:true:7"; the middle part compares identity, not equality.
            seen.add(me.getMessageChannel().getName() + ":" + (me.getMessageView() == injected) + ":" + me.getMessageView().getMessageSequenceNumber());
        } else if (e instanceof MessageStabilityEvent) {
            seen.add("stable:" + ((MessageStabilityEvent)e).getStatus());
        } else if (e instanceof MessageBusBindingFailedEvent) {
            seen.add("failed:" + ((MessageBusBindingFailedEvent)e).getCause().getMessage());
        }
    }

    private static MessageBusBinding startBinding() throws Exception {
        // Creating the binding opens the connector, which logs the classname; start then runs it,
        // which delivers the injected message. The two next calls must therefore come in this
        // order.
        MessageBusBinding binding = MessageBusBindingFactory.getInstance().createBinding("u", bus(TestConnector.class.getName(), "in"), ConnectorBusTest::record);
        assertEquals(TestConnector.class.getName(), next());
        binding.start();
        assertEquals("in:true:7", next());
        // The callback given to run is the binding object itself.
        assertSame(binding, callback);
        return binding;
    }

    @Test
    void connectorCarriesInboundAndOutboundMessages() throws Exception {
        MessageBusBinding binding = startBinding();
        PacketMessage out = PacketMessage.create();
        binding.getMessageChannel("out").sendMessage(out, 0);
        // The connector receives the very view that was sent, not a copy.
        assertSame(out, next());
        assertEquals("stable:null", next());
        binding.close();
        assertEquals("closed", next());
    }

    @Test
    void connectorFailureFailsTheBindingAndBadConfigsAreRefused() throws Exception {
        MessageBusBinding binding = startBinding();
        // Failing through the callback closes the connector before the failed event reaches the
        // handler, as the next two assertions require.
        callback.fail(new Exception("link down"));
        assertEquals("closed", next());
        assertEquals("failed:link down", next());
        assertEquals(MessageBusBinding.State.Failed, binding.getState());
        binding.close();
        // Empties the queue so that the final poll proves the refused configurations never reached
        // open.
        seen.clear();

        // A missing classname and a missing inbound_channel are each rejected as permanent errors
        // at creation. The handler is null because no event is expected.
        assertThrows(SmaPermanentException.class, () -> MessageBusBindingFactory.getInstance().createBinding("u", bus(null, "in"), null));
        assertThrows(SmaPermanentException.class, () -> MessageBusBindingFactory.getInstance().createBinding("u", bus(TestConnector.class.getName(), null), null));
        assertNull(seen.poll());
    }
}
