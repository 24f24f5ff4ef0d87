/*
 * Checks that discovery caches made by one SMA discovery provider over the in-process loopback bus
 * see each other's broadcasts. setUp saves the loopback messaging provider descriptor and
 * registers a packet message view factory before the provider is created, so every cache made
 * later can open its bus. Each test makes two caches on one address, opens both, broadcasts from
 * one and polls the other through await and bodies until the expected entries show. The second
 * test also drives the bus's agent test controller to cut and restore one member's connection.
 */
package com.prilavia.discovery.impl.sma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.config.Config;
import com.prilavia.discovery.IDiscoveryCache;
import com.prilavia.discovery.IDiscoveryProvider;
import com.prilavia.pkt.PktFactory;
import com.prilavia.pkt.PktPacket;
import com.prilavia.sma.MessageViewFactoryRegistry;
import com.prilavia.sma.MessagingProviderDescriptor;
import com.prilavia.sma.PacketMessageFactory;
import com.prilavia.sma.impl.loopback.LoopbackBus;
import com.prilavia.util.UtlAddressDescriptor;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class SmaDiscoveryTest {
    /**
     * Created once in setUp, after the loopback descriptor and the view factory are registered.
     */
    private static IDiscoveryProvider provider;

    @BeforeAll
    static void setUp() throws Exception {
        MessagingProviderDescriptor.create("loopback", "com.prilavia.sma.impl.loopback.LoopbackProvider").save(Config.getRepository());
        MessageViewFactoryRegistry.getInstance().registerMessageViewFactory(PacketMessageFactory.create(null));
        provider = SmaDiscoveryProvider.create("sma", null);
    }

    /**
     * Builds a packet from three ints; the third, the body, starts at byte 8 (after two 4 byte
     * ints), which is where bodies reads it back.
     */
    private static PktPacket packet(int body) {
        return PktFactory.getInstance().createPacket(ByteBuffer.allocate(12).putInt(12).putInt(99).putInt(body), 0, 12);
    }

    /** The bodies of the packets a cache holds. */
    private static List<Integer> bodies(IDiscoveryCache cache) {
        List<Integer> rc = new ArrayList<>();
        for (PktPacket p : cache.getEntries()) {
            // Reads the body int at byte 8 of each entry, then disposes the entry.
            rc.add(p.getInt(8));
            p.dispose();
        }
        return rc;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms and fails with "timed out" after 30 seconds, so a condition that never
        // holds cannot hang the run.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
        }
    }

    @Test
    void aPacketOneMemberBroadcastsShowsInTheOthersCache() throws Exception {
        // Both caches use the same address, so they share the loopback bus that getInstance("lan")
        // returns below.
        String address = "loopback://lan&discoveryChannel=members";
        IDiscoveryCache a = provider.createCache(UtlAddressDescriptor.parse(address, null));
        IDiscoveryCache b = provider.createCache(UtlAddressDescriptor.parse(address, null));
        // Each cache gets its own member name, even on the same address.
        assertNotEquals(a.getLocalMemberName(), b.getLocalMemberName());
        a.open();
        b.open();
        a.broadcast(packet(1));
        await(() -> bodies(b).equals(List.of(1)));
        // A member's own broadcast is not kept in its own cache.
        assertEquals(List.of(), bodies(a));
        // b's agent holds subscriptions on the bus under b's member name.
        assertTrue(LoopbackBus.getInstance("lan").agentHasSubscriptions(b.getLocalMemberName()));
        a.close();
        b.close();
    }

    @Test
    void aFailedBusIsReconnectedWhileAgeingIsSuspended() throws Exception {
        // A short ageing timeout and broadcast interval keep the waits in this test short.
        String address = "loopback://wan&ageingTimeout=200&broadcastInterval=50";
        IDiscoveryCache a = provider.createCache(UtlAddressDescriptor.parse(address, null));
        IDiscoveryCache b = provider.createCache(UtlAddressDescriptor.parse(address, null));
        a.open();
        b.open();
        a.broadcast(packet(1));
        await(() -> bodies(b).equals(List.of(1)));

        LoopbackBus bus = LoopbackBus.getInstance("wan");
        String bName = b.getLocalMemberName();
        // Drops b's connection and makes its reconnect attempts fail, so b stays disconnected.
        bus.getAgentTestController(bName).failAllConnects(true, false).failConnection();
        assertFalse(bus.isAgentConnected(bName));
        // Sent while b is down, so it cannot reach a yet.
        b.broadcast(packet(2));
        // longer than the ageing timeout, with no refresh reaching b
        Thread.sleep(1000);
        // b still holds a's entry after the wait: ageing is suspended while b's bus is down, so
        // the entry is not dropped.
        assertEquals(List.of(1), bodies(b));
        assertEquals(List.of(), bodies(a));

        // Letting connects succeed again lets b reconnect, after which the broadcast made while
        // down reaches a.
        bus.getAgentTestController(bName).failAllConnects(false, false);
        await(() -> bodies(a).equals(List.of(2)));
        assertTrue(bus.isAgentConnected(bName));
        a.close();
        // Once a closes, its entry is expected to leave b's cache.
        await(() -> bodies(b).isEmpty());

        // b is closed while disconnected and unable to reconnect; the close must still stop the
        // reconnector thread, which the thread name check confirms.
        bus.getAgentTestController(bName).failAllConnects(true, false).failConnection();
        b.close();
        assertFalse(bus.isAgentConnected(bName));
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("X-EDP-SMA-Reconnector")));
    }
}
