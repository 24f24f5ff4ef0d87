/*
 * Runs the loopback bus provider through the public binding API, with two users on one bus: userA
 * sends on orders and userB, joined to orders, receives. Recorder is shared with the other
 * loopback tests; it sets up the provider, builds descriptors, opens bindings and checks each
 * handler's events as text. setUp runs once per class and tearDown after each test, and every test
 * reopens the same user names. The tests cover binding state and identity, concurrent channel
 * lookup, key templates, guaranteed delivery with acknowledgement, waypoint listeners and sequence
 * numbering.
 */
package com.prilavia.sma.impl.loopback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.config.Config;
import com.prilavia.event.IEventAcknowledger;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.PacketMessage;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.event.MessageEvent;

import java.util.Properties;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The loopback jobs as a caller runs them: bindings from MessageBusBindingFactory, provider from the repository. */
class LoopbackBusTest {
    /**
     * Handlers for userA and userB: A's receives stability events for its sends, B's receives
     * messages, in the text forms the expect calls check.
     */
    private final Recorder ha = new Recorder();
    private final Recorder hb = new Recorder();

    @BeforeAll
    static void setUp() throws Exception {
        Recorder.setUp(true);
    }

    @AfterEach
    void tearDown() throws Exception {
        Recorder.tearDown();
    }

    /**
     * Adds channel orders with the given QoS and key. A key such as "${Region}" is filled from the
     * properties passed to sendMessage; for example, Region=US gives the message key orders/US.
     */
    private static MessageBusDescriptor bus(MessageChannel.Qos qos, String key) throws Exception {
        MessageBusDescriptor bd = Recorder.bus("b");
        bd.addChannel(MessageChannelDescriptor.create("orders", bd).setChannelQos(qos).setChannelKey(key));
        return bd;
    }

    /** Opens userA and userB on the bus, userB joined to "orders", both started; returns A's channel. */
    private MessageChannel pair(MessageBusDescriptor bd) throws Exception {
        MessageBusBinding a = Recorder.open("userA", bd, ha);
        MessageBusBinding b = Recorder.open("userB", bd, hb);
        // B joins before either binding starts, so it is a member of orders when A sends.
        b.getMessageChannel("orders").join(0);
        a.start();
        b.start();
        return a.getMessageChannel("orders");
    }

    @Test
    void bindingLifecycleFromTheStoredBus() throws Exception {
        // Saved under userA so that the factory can find the bus by user and bus name instead of
        // being given a descriptor.
        bus(MessageChannel.Qos.BestEffort, null).save(Config.getRepository(), "userA");
        MessageBusBinding a = MessageBusBindingFactory.getInstance().createBinding("userA", "b", ha);
        // Listed with the bindings Recorder opens, since this one comes straight from the factory.
        Recorder.opened.add(a);
        assertEquals(MessageBusBinding.State.Open, a.getState());
        assertEquals("loopback", a.getType());
        // The id is the hash of user@bus, here "userA@b".
        assertEquals("userA@b".hashCode(), a.getId());
        a.start();
        a.getMessageChannel("orders").join(0);
        // Only channels declared in the descriptor can be fetched; trades is not declared.
        assertThrows(SmaException.class, () -> a.getMessageChannel("trades"));
        a.close();
        assertEquals(MessageBusBinding.State.Closed, a.getState());
        // A closed binding cannot be started again.
        assertThrows(SmaException.class, a::start);
    }

    @Test
    void twoThreadsAskingForANewChannelGetTheSameOne() throws Exception {
        MessageBusDescriptor bd = Recorder.bus("b");
        // 200 channels give the two threads many first lookups to race on.
        for (int i = 0; i < 200; i++) bd.addChannel(MessageChannelDescriptor.create("c" + i, bd));
        MessageBusBinding a = Recorder.open("userA", bd, ha);
        MessageChannel[][] got = new MessageChannel[2][200];
        CyclicBarrier barrier = new CyclicBarrier(2);
        Thread[] threads = new Thread[2];
        for (int t = 0; t < 2; t++) {
            final MessageChannel[] row = got[t];
            threads[t] = new Thread(() -> {
                try {
                    for (int i = 0; i < 200; i++) {
                        // Both threads meet at the barrier before each lookup, so each channel is
                        // first asked for by both threads at nearly the same moment.
                        barrier.await(30, TimeUnit.SECONDS);
                        row[i] = a.getMessageChannel("c" + i);
                    }
                } catch (Exception e) {
                    // A Runnable cannot throw checked exceptions from await or the lookup, so they
                    // are wrapped.
                    throw new RuntimeException(e);
                }
            });
            threads[t].start();
        }
        for (Thread t : threads) t.join();
        // Each pair must be the same instance: a race must not create a channel twice.
        for (int i = 0; i < 200; i++) assertSame(got[0][i], got[1][i], "c" + i);
    }

    @Test
    void publishOnOneBindingReceiveOnAnother() throws Exception {
        BlockingQueue<String> got = new LinkedBlockingQueue<>();
        MessageBusDescriptor bd = bus(MessageChannel.Qos.BestEffort, "${Region}");
        MessageBusBinding a = Recorder.open("userA", bd, ha);
        // Records channel, view class, key, sequence number and sender on one line, so each
        // delivery is checked whole.
        MessageBusBinding b = Recorder.open("userB", bd, e -> {
            MessageView v = ((MessageEvent) e).getMessageView();
            got.add(((MessageEvent) e).getMessageChannel().getName() + " " + v.getClass().getSimpleName() + " "
                + v.getMessageKey() + " sno=" + v.getMessageSequenceNumber() + " from=" + v.getMessageSender());
        });
        b.getMessageChannel("orders").join(0);
        a.start();
        b.start();
        Properties krt = new Properties();
        krt.setProperty("Region", "US");
        a.getMessageChannel("orders").sendMessage(PacketMessage.create(), krt, 0);
        a.getMessageChannel("orders").sendMessage(PacketMessage.create(), krt, 0);
        // Sequence numbers start at 1 and rise by one per send here; the sender is A's binding id,
        // and the key is the channel name followed by the resolved Region.
        assertEquals("orders PacketMessage orders/US sno=1 from=" + a.getId(), got.poll(30, TimeUnit.SECONDS));
        assertEquals("orders PacketMessage orders/US sno=2 from=" + a.getId(), got.poll(30, TimeUnit.SECONDS));
        // On a BestEffort channel, A's handler receives nothing at all.
        ha.expectNothingElse();
    }

    @Test
    void guaranteedMessagesAreStableAndKeptForAUserThatPreservedItsJoins() throws Exception {
        MessageChannel orders = pair(bus(MessageChannel.Qos.Guaranteed, null));
        orders.sendMessage(PacketMessage.create(), 0);
        // A Guaranteed send gives a stability event at the sender and a message at the receiver.
        ha.expect("stable sno=1");
        hb.expect("msg orders sno=1");
        // True once no acknowledgement is still pending, waiting at most 30 seconds.
        assertTrue(Recorder.loopback().waitForPendingAcks(30000));

        // Entry 1 is userB, the second binding pair opened; closing with PRESERVE_CHANNEL_JOINS
        // keeps its membership of orders while it is away.
        Recorder.opened.get(1).close(MessageBusBinding.PRESERVE_CHANNEL_JOINS);
        orders.sendMessage(PacketMessage.create(), 0);
        orders.sendMessage(PacketMessage.create(), 0);
        // A still gets stability for sno 2 and 3 while B is away.
        ha.expect("stable sno=2", "stable sno=3");
        // Nobody has acknowledged the two messages kept for B, so acknowledgements stay pending.
        assertFalse(Recorder.loopback().waitForPendingAcks(1));

        Recorder hb2 = new Recorder();
        // A new binding under the same user name receives the kept messages in order once it joins
        // and starts.
        MessageBusBinding b2 = Recorder.open("userB", bus(MessageChannel.Qos.Guaranteed, null), hb2);
        b2.getMessageChannel("orders").join(0);
        b2.start();
        hb2.expect("msg orders sno=2", "msg orders sno=3");
        assertTrue(Recorder.loopback().waitForPendingAcks(30000));
    }

    @Test
    void waypointListenerSeesEveryLegAndItsErrorsAreSwallowed() throws Exception {
        Set<String> seen = ConcurrentHashMap.newKeySet();
        // The listener is registered globally, so the finally block sets it back to null to keep
        // it out of other tests.
        MessageWaypointListenerRegistry.registerMessageWaypointListener((waypoint, direction, message) -> {
            seen.add(waypoint + "/" + direction);
            // A fault at s1 must not stop the send, which still has to reach B.
            if (waypoint == MessageWaypointListener.Waypoint.s1) throw new IllegalStateException("listener fault");
        });
        try {
            pair(bus(MessageChannel.Qos.BestEffort, null)).sendMessage(PacketMessage.create(), 0);
            hb.expect("msg orders sno=1");
        } finally {
            MessageWaypointListenerRegistry.registerMessageWaypointListener(null);
        }
        // The set holds each waypoint and direction once: four outbound points and three inbound
        // points along the path.
        assertEquals(Set.of("s1/Outbound", "s2/Outbound", "w1/Outbound", "w2/Outbound", "r/Inbound", "d1/Inbound", "d2/Inbound"), seen);
    }

    @Test
    void sequenceNumberGeneratorAndPostPrepProcessorShapeWhatIsSent() throws Exception {
        MessageChannel orders = pair(bus(MessageChannel.Qos.BestEffort, "${Region}"));
        MessageBusBinding a = orders.getMessageBusBinding();
        long[] next = {100};
        // Sequence numbers now come from this counter, starting at 100 and counting up.
        a.setSequenceNumberGenerator(view -> next[0]++);
        // Runs on each prepared view; setting EU turns the key orders/US, resolved from Region=US,
        // into orders/EU at the receiver.
        a.setPostMessagePrepProcessor(view -> view.setMessageKey("EU"));
        Properties krt = new Properties();
        krt.setProperty("Region", "US");
        orders.sendMessage(PacketMessage.create(), krt, 0);
        orders.sendMessage(PacketMessage.create(), krt, 0);
        hb.expect("msg orders/EU sno=100", "msg orders/EU sno=101");
    }

    @Test
    void receiverThatTurnsAutoAckOffAcknowledgesLater() throws Exception {
        AtomicReference<IEventAcknowledger> acker = new AtomicReference<>();
        MessageBusDescriptor bd = bus(MessageChannel.Qos.Guaranteed, null);
        MessageBusBinding a = Recorder.open("userA", bd, ha);
        MessageBusBinding b = Recorder.open("userB", bd, e -> {
            ((MessageEvent) e).setAutoAck(false);
            acker.set(e.getAcknowledger());
            hb.onEvent(e);
        });
        b.getMessageChannel("orders").join(0);
        a.start();
        b.start();
        a.getMessageChannel("orders").sendMessage(PacketMessage.create(), 0);
        hb.expect("msg orders sno=1");
        // Still pending after 200 ms, because nothing has acknowledged yet.
        assertFalse(Recorder.loopback().waitForPendingAcks(200));
        // A manual ack made outside the handler releases the pending acknowledgement.
        acker.get().ack();
        assertTrue(Recorder.loopback().waitForPendingAcks(30000));
    }
}
