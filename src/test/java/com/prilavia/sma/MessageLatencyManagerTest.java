/*
 * Sends three messages through a started binding on the nil provider and records one receive by
 * hand, then checks the latency manager's update listener, its text report and its CSV report, and
 * that reset empties them.
 */
package com.prilavia.sma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.prilavia.config.Config;
import com.prilavia.sma.MessageLatencyManager.MessagingDirection;
import com.prilavia.sma.impl.nil.NilProvider;

/**
 * Messaging latency statistics of a nil bus binding, with the leg and per-type settings on. The
 * settings are read once per process, so they are set before anything reads them.
 */
class MessageLatencyManagerTest {
    @BeforeAll
    static void settings() throws Exception {
        System.setProperty("nv.stats.latency.leg.messaging.enabled", "true");
        System.setProperty("nv.stats.latency.leg.messaging.type.enabled", "true");
        MessagingProviderDescriptor.create("nil", NilProvider.class.getName()).save(Config.getRepository());
    }

    @Test
    void aBindingsSendsFillTheLegsAndGetPrintsThem() throws Exception {
        MessageBusDescriptor bus = MessageBusDescriptor.create("lat");
        bus.setProviderConfigProperty("Provider", "nil");
        bus.addChannel(MessageChannelDescriptor.create("c", bus));
        // The binding is for user alice on bus lat, which the report header shows as alice@lat;
        // binding events are ignored.
        MessageBusBinding binding = MessageBusBindingFactory.getInstance().createBinding("alice", bus, event -> {});
        binding.start();
        MessageLatencyManager latencies = binding.getLatencyManager();
        List<MessagingDirection> updates = new ArrayList<>();
        // Collects the direction of every recorded message, in order.
        latencies.setUpdateListener((b, view, direction) -> updates.add(direction));

        MessageChannel channel = binding.getMessageChannel("c");
        for (int i = 0; i < 3; i++) {
            PacketMessage view = PacketMessage.create();
            // Create stays at 100 while send goes 130, 140, 150, so c2o samples are 30, 40 and 50:
            // min 30, max 50, mean 40.00, median 40.
            view.setCreateTs(100);
            view.setSendTs(130 + 10 * i);
            channel.sendMessage(view, 0);
        }
        // what a receiver records for a message it got
        PacketMessage received = PacketMessage.create();
        // Origin 1000 to receive 1250 gives one o2i sample of 250.
        received.setOriginTs(1000);
        received.setReceiveTs(1250);
        latencies.calcAndRecordLegLatencies(received, MessagingDirection.Inbound);
        // Each send records one Outbound update and the manual call one Inbound, in call order.
        assertEquals(List.of(MessagingDirection.Outbound, MessagingDirection.Outbound, MessagingDirection.Outbound, MessagingDirection.Inbound), updates);

        // The text report opens with the alice@lat header; the c2o and o2i lines are each followed
        // by a ......PacketMessage line with the per-type statistics.
        String text = latencies.compute().get(new StringBuilder(), false).toString();
        assertTrue(text.startsWith("[Messaging Latencies (alice@lat)]\n"
                + " c2o: sample=3 min=30 max=50 mean=40.00 median=40 75%ile=50 90%ile=50 99%ile=50\n"
                + "......PacketMessage c2o: sample=3 min=30 max=50 mean=40.00 median=40 75%ile=50 90%ile=50 99%ile=50\n"
                + " o2p: sample=0 "), text);
        // Each of the three sends also adds a zero ws sample.
        assertTrue(text.contains("\n  ws: sample=3 min=0 max=0 "), text);
        assertTrue(text.contains("\n o2i: sample=1 min=250 max=250 mean=250.00 median=250 75%ile=250 90%ile=250 99%ile=250\n"
                + "......PacketMessage o2i: sample=1 min=250 max=250 mean=250.00 median=250 75%ile=250 90%ile=250 99%ile=250\n"
                + " w2w: sample=0 "), text);

        // The CSV form has a header and 24 rows; each segment's All row is followed by its
        // PacketMessage row, as the indexes of c2o, ws and o2i show.
        String[] csv = latencies.get(new StringBuilder(), true).toString().split("\n");
        assertEquals(25, csv.length);
        assertEquals("type,segment,sample,min,max,mean,median,75%ile,90%ile,99%ile", csv[0]);
        assertEquals("All,c2o,3,30,50,40.00,40,50,50,50", csv[1]);
        assertEquals("PacketMessage,c2o,3,30,50,40.00,40,50,50,50", csv[2]);
        assertEquals("All,ws,3,0,0,0.00,0,0,0,0", csv[11]);
        assertEquals("PacketMessage,o2i,1,250,250,250.00,250,250,250,250", csv[22]);

        // After reset and a fresh compute, the per-type c2o count reads 0.
        latencies.reset();
        assertTrue(latencies.compute().get(new StringBuilder(), true).toString().contains("PacketMessage,c2o,0,"));
        binding.close();
    }
}
