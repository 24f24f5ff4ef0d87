/*
 * Checks what a Guaranteed orders channel keeps for receiver userB when userB closes and a new
 * binding opens under the same user name. It covers each PreserveJoinPolicy together with the
 * PRESERVE_CHANNEL_JOINS close flag, and whether an unacknowledged message comes back. start
 * builds the bus with the chosen policy, starts sender userA and keeps its channel in orders, then
 * opens userB through reconnect. Tests call reconnect again later to return under the same name.
 */
package com.prilavia.sma.impl.loopback;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.event.IEventAcknowledger;
import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.PacketMessage;
import com.prilavia.sma.event.MessageEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What a guaranteed channel keeps for a user over a close and a reconnect under the same name. */
class LoopbackGuaranteedTest {
    private final Recorder hb = new Recorder();
    /**
     * Set by start and reused by reconnect, so a reconnect opens the same bus definition.
     */
    private MessageBusDescriptor bd;
    private MessageChannel orders;

    @BeforeAll
    static void setUp() throws Exception {
        Recorder.setUp(true);
    }

    @AfterEach
    void tearDown() throws Exception {
        Recorder.tearDown();
    }

    /** Starts the sender userA and returns the receiver userB, joined and started. */
    private MessageBusBinding start(MessageChannel.PreserveJoinPolicy policy, IEventHandler handler) throws Exception {
        bd = Recorder.bus("b");
        bd.addChannel(MessageChannelDescriptor.create("orders", bd).setChannelQos(MessageChannel.Qos.Guaranteed).setPreserveJoinsOnClose(policy));
        MessageBusBinding a = Recorder.open("userA", bd, new Recorder());
        a.start();
        orders = a.getMessageChannel("orders");
        return reconnect(handler);
    }

    private MessageBusBinding reconnect(IEventHandler handler) throws Exception {
        MessageBusBinding b = Recorder.open("userB", bd, handler);
        b.getMessageChannel("orders").join(0);
        b.start();
        return b;
    }

    @Test
    void unacknowledgedMessageIsRedeliveredAfterReconnect() throws Exception {
        MessageBusBinding b = start(MessageChannel.PreserveJoinPolicy.Default, e -> {
            ((MessageEvent) e).setAutoAck(false);
            hb.onEvent(e);
        });
        orders.sendMessage(PacketMessage.create(), 0);
        hb.expect("msg orders sno=1");
        b.close(MessageBusBinding.PRESERVE_CHANNEL_JOINS);
        reconnect(hb);
        // The same message, sno 1, is delivered again to the new binding, whose handler
        // acknowledges it, so nothing is left pending.
        hb.expect("msg orders sno=1");
        assertTrue(Recorder.loopback().waitForPendingAcks(30000));
    }

    @Test
    void anOutOfOrderAckDoesNotRedeliver() throws Exception {
        final List<IEventAcknowledger> held = new ArrayList<>();
        start(MessageChannel.PreserveJoinPolicy.Default, e -> {
            ((MessageEvent) e).setAutoAck(false);
            held.add(e.getAcknowledger());
            hb.onEvent(e);
        });
        orders.sendMessage(PacketMessage.create(), 0);
        orders.sendMessage(PacketMessage.create(), 0);
        hb.expect("msg orders sno=1", "msg orders sno=2");
        // Acknowledges sno 2 while sno 1 is still unacknowledged.
        held.get(1).ack();
        orders.sendMessage(PacketMessage.create(), 0);
        // Only sno 3 arrives next; the out-of-order ack does not make sno 1 come again.
        hb.expect("msg orders sno=3");
    }

    @Test
    void channelPolicyPreserveKeepsJoinsOnAPlainClose() throws Exception {
        // Preserve keeps the join even though close is called without the flag, so sno 1, sent
        // while B is away, waits for it.
        start(MessageChannel.PreserveJoinPolicy.Preserve, hb).close();
        orders.sendMessage(PacketMessage.create(), 0);
        reconnect(hb);
        hb.expect("msg orders sno=1");
        assertTrue(Recorder.loopback().waitForPendingAcks(30000));
    }

    @Test
    void closingWithoutPreservingDropsTheUsersQueue() throws Exception {
        start(MessageChannel.PreserveJoinPolicy.Default, hb).close();
        orders.sendMessage(PacketMessage.create(), 0);
        // With B's join dropped, the send leaves nothing pending.
        assertTrue(Recorder.loopback().waitForPendingAcks(30000));
        reconnect(hb);
        orders.sendMessage(PacketMessage.create(), 0);
        // The new binding receives only what is sent after it joins, so sno 2 and not sno 1.
        hb.expect("msg orders sno=2");
    }

    @Test
    void policyLeaveOverridesThePreserveFlag() throws Exception {
        // Leave drops the join even with PRESERVE_CHANNEL_JOINS, so sno 1 is never delivered to B.
        start(MessageChannel.PreserveJoinPolicy.Leave, hb).close(MessageBusBinding.PRESERVE_CHANNEL_JOINS);
        orders.sendMessage(PacketMessage.create(), 0);
        reconnect(hb);
        orders.sendMessage(PacketMessage.create(), 0);
        hb.expect("msg orders sno=2");
    }
}
