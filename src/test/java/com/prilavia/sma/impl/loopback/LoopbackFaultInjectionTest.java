/*
 * Tests the loopback bus's per-user test controller. It can make connect, start, publish and the
 * connection fail on demand, and can drop, repeat or reorder acknowledgements. The tests also
 * cover message discard and quiescence waiting. Each test gets a controller for a user name from
 * the loopback instance, arms a fault, and then checks the exception or the stability events and
 * deliveries that follow. bus stores its descriptor in bd, so pair and any later opens reuse the
 * same bus definition.
 */
package com.prilavia.sma.impl.loopback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.PacketMessage;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** LoopbackBus's test controller and fault injection, through bindings made by the factory. */
class LoopbackFaultInjectionTest {
    private final Recorder ha = new Recorder();
    private final Recorder hb = new Recorder();
    /**
     * Set by bus(); any test that opens with bd must call bus() or pair() first.
     */
    private MessageBusDescriptor bd;

    @BeforeAll
    static void setUp() throws Exception {
        Recorder.setUp(true);
    }

    @AfterEach
    void tearDown() throws Exception {
        Recorder.tearDown();
    }

    private MessageBusDescriptor bus() throws Exception {
        bd = Recorder.bus("b");
        bd.addChannel(MessageChannelDescriptor.create("orders", bd).setChannelQos(MessageChannel.Qos.Guaranteed));
        return bd;
    }

    /**
     * Controllers are looked up by user name and can be armed before that user has a binding, as
     * the start test does.
     */
    private static LoopbackBus.AgentTestController controller(String user) {
        return Recorder.loopback().getAgentTestController(user);
    }

    /** userA (started) and userB (joined, started); returns A's channel. */
    private MessageChannel pair() throws Exception {
        MessageBusBinding a = Recorder.open("userA", bus(), ha);
        MessageBusBinding b = Recorder.open("userB", bd, hb);
        b.getMessageChannel("orders").join(0);
        a.start();
        b.start();
        return a.getMessageChannel("orders");
    }

    @Test
    void connectFailuresAreTransientPermanentOrRepeated() throws Exception {
        bus();
        // With the second flag true, the next connect fails with SmaPermanentException; with it
        // false, as in the calls below, a plain SmaException is expected.
        controller("userA").failNextConnect(true, true);
        assertThrows(SmaPermanentException.class, () -> Recorder.open("userA", bd, ha));
        controller("userA").failAllConnects(true, false);
        assertThrows(SmaException.class, () -> Recorder.open("userA", bd, ha));
        // failAllConnects keeps failing, so a second attempt fails too.
        assertThrows(SmaException.class, () -> Recorder.open("userA", bd, ha));
        // Stops the repeated failure but arms a single one, so one more open fails and the next
        // one succeeds.
        controller("userA").failAllConnects(false, false).failNextConnect(true, false);
        assertThrows(SmaException.class, () -> Recorder.open("userA", bd, ha));
        Recorder.open("userA", bd, ha);
        // A user may hold only one connection at a time.
        assertEquals("userA already connected", assertThrows(SmaException.class, () -> Recorder.open("userA", bd, ha)).getMessage());
    }

    @Test
    void startPublishAndConnectionFailures() throws Exception {
        // Armed before the binding exists; it affects only the first start.
        controller("userA").failNextStart(true);
        MessageBusBinding a = Recorder.open("userA", bus(), ha);
        assertThrows(SmaException.class, a::start);
        a.start();
        MessageChannel orders = a.getMessageChannel("orders");
        controller("userA").failNextPublish(true);
        // A failed publish does not throw; it appears as the error text on the stability event for
        // sno 1.
        orders.sendMessage(PacketMessage.create(), 0);
        ha.expect("stable sno=1 intentionally failed through test controller");
        controller("userA").failNextPublishWithException(true);
        // This variant throws from sendMessage instead, yet still uses sno 2, so the next good
        // send is sno 3.
        assertThrows(SmaException.class, () -> orders.sendMessage(PacketMessage.create(), 0));
        orders.sendMessage(PacketMessage.create(), 0);
        ha.expect("stable sno=3");
        // Failing the connection moves the binding to Failed and sends a failed event to its
        // handler.
        controller("userA").failConnection();
        ha.expect("failed intentionally failed by test controller");
        assertEquals(MessageBusBinding.State.Failed, a.getState());
    }

    @Test
    void acksCanBeDroppedDuplicatedOrReordered() throws Exception {
        MessageChannel orders = pair();
        controller("userA").dropNextAck(true);
        // Only one ack fault can be armed at a time: dupNextAck is refused while the drop is
        // armed, and it is accepted after the next send uses the drop up.
        assertThrows(IllegalStateException.class, () -> controller("userA").dupNextAck(true));
        orders.sendMessage(PacketMessage.create(), 0);
        controller("userA").dupNextAck(true);
        orders.sendMessage(PacketMessage.create(), 0);
        controller("userA").oooAckGap(1);
        orders.sendMessage(PacketMessage.create(), 0);
        orders.sendMessage(PacketMessage.create(), 0);
        // sno 1's ack is dropped, sno 2's is delivered twice, and with a gap of 1 sno 4's ack
        // arrives before sno 3's. Delivery to B is unaffected and stays in order.
        ha.expect("stable sno=2", "stable sno=2", "stable sno=4", "stable sno=3");
        hb.expect("msg orders sno=1", "msg orders sno=2", "msg orders sno=3", "msg orders sno=4");
    }

    @Test
    void discardedMessagesStillCompleteAndTheBusQuietens() throws Exception {
        bus();
        // waitForQuiescence is refused until it has been enabled.
        assertThrows(UnsupportedOperationException.class, () -> Recorder.loopback().waitForQuiescence(1));
        Recorder.loopback().enableWaitForQuiescence(true);
        MessageChannel orders = pair();
        // While discarding, sends still complete at A with a stability event, but B receives
        // nothing.
        Recorder.loopback().discardMessages();
        orders.sendMessage(PacketMessage.create(), 0);
        Recorder.loopback().clearMessageDiscard();
        orders.sendMessage(PacketMessage.create(), 0);
        ha.expect("stable sno=1", "stable sno=2");
        hb.expect("msg orders sno=2");
        assertTrue(Recorder.loopback().waitForQuiescence(30000));
        // Once enabled, quiescence waiting cannot be switched off directly.
        assertThrows(IllegalStateException.class, () -> Recorder.loopback().enableWaitForQuiescence(false));
    }

    @Test
    void resetClearsControllersAndActivity() throws Exception {
        pair().sendMessage(PacketMessage.create(), 0);
        hb.expect("msg orders sno=1");
        for (MessageBusBinding binding : Recorder.opened) binding.close();
        controller("userA").failNextConnect(true, false);
        // Enabling is refused at this point, after the bus has carried traffic, and is accepted
        // again after reset.
        assertThrows(IllegalStateException.class, () -> Recorder.loopback().enableWaitForQuiescence(true));
        Recorder.loopback().reset().enableWaitForQuiescence(true);
        // reset also cleared the connect failure armed above, so userA opens normally.
        assertEquals(MessageBusBinding.State.Open, Recorder.open("userA", bd, ha).getState());
    }
}
