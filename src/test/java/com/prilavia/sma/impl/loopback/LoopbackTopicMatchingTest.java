/*
 * Checks which messages a loopback receiver gets once a channel key turns per-message properties
 * into a topic and a channel filter selects topics. receiver() saves one bus descriptor, holding
 * the key and filter, under userB. It opens userA from that descriptor as the sender, then has
 * userB build its binding from the repository by bus name. Each test joins the receiver's channel
 * before sending the messages it expects. It then matches the receiver's recorded lines in order,
 * so a message that should have been dropped shows up as a mismatch before the last expected one.
 */
package com.prilavia.sma.impl.loopback;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.prilavia.config.Config;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.PacketMessage;

import java.util.Properties;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Topics from channel keys and the subscriptions channel filters give: '*' stands for one level
 * (or part of one), '...' for any number of levels. Each receiver's last expected message is sent
 * last, so everything it should not get has been forwarded by then.
 */
class LoopbackTopicMatchingTest {
    /**
     * Receiver's recorder. JUnit creates a new instance for each test method by default, so each
     * test starts with an empty queue.
     */
    private final Recorder hb = new Recorder();
    /**
     * Sender channel, set by receiver() and used by send() and the tests' own sends.
     */
    private MessageChannel orders;

    @BeforeAll
    static void setUp() throws Exception {
        // Passing true registers packet views, so received messages reach the handler as
        // MessageEvents that describe() turns into "msg <key> sno=<n>" lines.
        Recorder.setUp(true);
    }

    @AfterEach
    void tearDown() throws Exception {
        // Runs after each test, so every test works on a new bus and its expected sequence numbers
        // start again from 1.
        Recorder.tearDown();
    }

    /** Opens the sender userA with the key; the receiver userB's filter is stored for it in the repository. */
    private MessageBusBinding receiver(String key, String filter) throws Exception {
        MessageBusDescriptor bd = Recorder.bus("b");
        bd.addChannel(MessageChannelDescriptor.create("orders", bd).setChannelKey(key).setChannelFilter(filter));
        // Saved under userB because the binding created further down loads the descriptor, filter
        // included, from the repository by user and bus name.
        bd.save(Config.getRepository(), "userB");
        MessageBusBinding a = Recorder.open("userA", bd, new Recorder());
        a.start();
        orders = a.getMessageChannel("orders");
        MessageBusBinding b = MessageBusBindingFactory.getInstance().createBinding("userB", "b", hb);
        // Registered in Recorder.opened so that tearDown closes it along with the sender.
        Recorder.opened.add(b);
        b.start();
        return b;
    }

    /**
     * Sends one message per value, each carrying a new Properties with only that variable set.
     * With key "${Desk}", send("Desk", "fx", "eq") publishes topics fx then eq as sequence numbers
     * 1 and 2.
     */
    private void send(String variable, String... values) throws Exception {
        for (String value : values) {
            Properties krt = new Properties();
            krt.setProperty(variable, value);
            orders.sendMessage(PacketMessage.create(), krt, 0);
        }
    }

    @Test
    void filterAlternativesAndUnfilteredLevelsMatchOneLevelEach() throws Exception {
        // Only Region is filtered, so Desk must fill exactly one level. US/fx (1) passes and JP/fx
        // (2) fails on region. EU/eq (3) passes. US/fx/spot (4) is dropped because its Desk spans
        // two levels. EU/end (5) passes and is sent last.
        receiver("${Region}/${Desk}", "Region=US|EU").getMessageChannel("orders").join(0);
        Properties krt = new Properties();
        for (String key : new String[] {"US/fx", "JP/fx", "EU/eq", "US/fx/spot", "EU/end"}) {
            // For "US/fx/spot", Region is "US" and Desk is "fx/spot". Both properties are
            // overwritten on each round, so reusing krt carries nothing over.
            krt.setProperty("Region", key.substring(0, 2));
            krt.setProperty("Desk", key.substring(3));
            orders.sendMessage(PacketMessage.create(), krt, 0);
        }
        hb.expect("msg orders/US/fx sno=1", "msg orders/EU/eq sno=3", "msg orders/EU/end sno=5");
    }

    @Test
    void starInsideALevelMatchesPartOfIt() throws Exception {
        // f* keeps fx (1), f (3, where '*' matches nothing) and fut (6). It drops eq (2), xf (4,
        // since the level must start with f) and fx/spot (5, since '*' does not cross a '/').
        receiver("${Desk}", "Desk=f*").getMessageChannel("orders").join(0);
        send("Desk", "fx", "eq", "f", "xf", "fx/spot", "fut");
        hb.expect("msg orders/fx sno=1", "msg orders/f sno=3", "msg orders/fut sno=6");
    }

    @Test
    void levelWildcardMatchesAnyDepthIncludingNone() throws Exception {
        MessageBusBinding b = receiver("${Path}", "Path=US/...");
        // Sent before the receiver joins, so it is not delivered, yet it still takes sequence
        // number 1.
        send("Path", "US/fx");
        b.getMessageChannel("orders").join(0);
        // US/fx (2), US (4, zero extra levels) and US/fx/spot (6) match. EU/fx (3) and USA/fx (5)
        // do not, because the first level must be exactly US.
        send("Path", "US/fx", "EU/fx", "US", "USA/fx", "US/fx/spot");
        hb.expect("msg orders/US/fx sno=2", "msg orders/US sno=4", "msg orders/US/fx/spot sno=6");
    }

    @Test
    void publishersCreatingTheSameNewTopicsTogetherAllReachTheReceiver() throws Exception {
        // A null filter subscribes to every topic.
        receiver("${Desk}", null).getMessageChannel("orders").join(0);
        MessageChannel[] senders = {orders, null, null};
        for (int t = 1; t < senders.length; t++) {
            // Two more senders, user1 and user2, opened from the same bus descriptor as the first
            // sender.
            MessageBusBinding s = Recorder.open("user" + t, orders.getMessageBusBinding().getDescriptor(), new Recorder());
            s.start();
            senders[t] = s.getMessageChannel("orders");
        }
        // One party per sender, so in every round all three senders publish the same new topic
        // d<i> at the same moment.
        CyclicBarrier barrier = new CyclicBarrier(senders.length);
        Thread[] threads = new Thread[senders.length];
        for (int t = 0; t < senders.length; t++) {
            final MessageChannel sender = senders[t];
            threads[t] = new Thread(() -> {
                try {
                    Properties krt = new Properties();
                    for (int i = 0; i < 1000; i++) {
                        krt.setProperty("Desk", "d" + i);
                        barrier.await(30, TimeUnit.SECONDS);
                        sender.sendMessage(PacketMessage.create(), krt, 0);
                    }
                } catch (Exception e) {
                    // Any failure, including a 30-second barrier timeout, ends that thread with an
                    // unchecked exception. Its unsent messages then fail the count below.
                    throw new RuntimeException(e);
                }
            });
            threads[t].start();
        }
        // All senders have finished before counting starts.
        for (Thread t : threads) t.join();
        int got = 0;
        while (got < senders.length * 1000 && hb.events.poll(5, TimeUnit.SECONDS) != null) got++;
        assertEquals(senders.length * 1000, got);
    }

    @Test
    void leavingStopsDelivery() throws Exception {
        MessageBusBinding b = receiver("${Desk}", null);
        b.getMessageChannel("orders").join(0);
        send("Desk", "fx");
        hb.expect("msg orders/fx sno=1");
        // Between leave and join, the message with sequence number 2 is not delivered. The next
        // expected line is therefore sno=3.
        b.getMessageChannel("orders").leave(0);
        send("Desk", "fx");
        b.getMessageChannel("orders").join(0);
        send("Desk", "eq");
        hb.expect("msg orders/eq sno=3");
    }
}
