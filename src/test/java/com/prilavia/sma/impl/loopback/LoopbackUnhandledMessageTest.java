/*
 * Checks that without any view factory registered, a guaranteed message received by userB arrives
 * as an UnhandledMessageEvent with autoAck false. Acknowledging it from the handler lets the
 * loopback bus report its pending acks as done.
 */
package com.prilavia.sma.impl.loopback;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.PacketMessage;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.event.UnhandledMessageEvent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** No view factory is registered in this JVM, so a received packet message cannot be wrapped. */
class LoopbackUnhandledMessageTest {
    @BeforeAll
    static void setUp() throws Exception {
        // Passing false skips registering the packet view factory, which is why the received
        // packet message cannot be wrapped.
        Recorder.setUp(false);
    }

    @AfterAll
    static void tearDown() throws Exception {
        Recorder.tearDown();
    }

    @Test
    void messageWithoutViewFactoryArrivesUnhandledAndIsAcknowledgedByHand() throws Exception {
        Recorder hb = new Recorder();
        MessageBusDescriptor bd = Recorder.bus("b");
        // A Guaranteed channel, so that the bus keeps an acknowledgement pending for the message.
        bd.addChannel(MessageChannelDescriptor.create("orders", bd).setChannelQos(MessageChannel.Qos.Guaranteed));
        MessageBusBinding a = Recorder.open("userA", bd, new Recorder());
        MessageBusBinding b = Recorder.open("userB", bd, e -> {
            hb.onEvent(e);
            // The cast assumes that every event the receiver gets is unhandled. Any other event
            // type would throw ClassCastException inside the handler.
            UnhandledMessageEvent unhandled = (UnhandledMessageEvent) e;
            hb.events.add("autoAck=" + unhandled.getAutoAck() + " " + unhandled.getMessageChannel().getName());
            try {
                unhandled.acknowledge();
            } catch (SmaException x) {
                // acknowledge() throws the checked SmaException, which a lambda handler cannot
                // declare, so it is rethrown unchecked.
                throw new IllegalStateException(x);
            }
        });
        // Joined before either binding starts, so the one message sent is received.
        b.getMessageChannel("orders").join(0);
        a.start();
        b.start();
        a.getMessageChannel("orders").sendMessage(PacketMessage.create(), 0);
        hb.expect("unhandled orders", "autoAck=false orders");
        // True only once the hand-made acknowledgement has cleared the bus's pending acks within
        // the wait.
        assertTrue(Recorder.loopback().waitForPendingAcks(30000));
    }
}
