/*
 * Saves provider, bus and channel descriptors to the shared config repository, then loads, lists
 * and deletes them, checking what each step gives back. The static load, exists and loadAll calls
 * read the same repository the saves write to, so descriptors are deleted after their checks and
 * the raw entity of the refusal test is removed in a finally block, keeping later listings
 * predictable. Bus and channel descriptors are saved per user, and the tests check which channel
 * settings follow that user and which are shared.
 */
package com.prilavia.sma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.prilavia.config.Config;
import com.prilavia.config.IConfigRepository;
import com.prilavia.sma.MessageChannel.PreserveJoinPolicy;
import com.prilavia.sma.MessageChannel.Qos;

class DescriptorsTest {
    private static final String LOOPBACK = "com.prilavia.sma.impl.loopback.LoopbackProvider";
    private final IConfigRepository repo = Config.getRepository();

    @Test
    void providerDescriptorsAreSavedLoadedListedAndDeleted() throws Exception {
        MessagingProviderDescriptor lb = MessagingProviderDescriptor.create("lb", LOOPBACK);
        lb.setProperty("serialize_messages", "false");
        lb.save(repo);
        MessagingProviderDescriptor.create("nil", "com.prilavia.sma.impl.nil.NilProvider").save(repo);

        assertTrue(MessagingProviderDescriptor.exists("lb"));
        // The class name is stored as the Class property of the entity at /sma/providers/<name>,
        // and load keeps it out of the properties, which hold only serialize_messages.
        assertEquals(LOOPBACK, repo.getSimpleEntity("/sma/providers/lb").getProperty("Class", null));
        MessagingProviderDescriptor loaded = MessagingProviderDescriptor.load("lb");
        assertEquals(LOOPBACK, loaded.getClassName());
        Properties expected = new Properties();
        expected.setProperty("serialize_messages", "false");
        assertEquals(expected, loaded.getProperties());
        // loadAll is expected to list just these two descriptors, lb before nil.
        assertEquals(List.of("lb", "nil"), MessagingProviderDescriptor.loadAll().stream().map(MessagingProviderDescriptor::getName).toList());

        lb.delete(repo);
        assertFalse(MessagingProviderDescriptor.exists("lb"));
        // Loading a deleted provider throws rather than returning null.
        assertThrows(SmaException.class, () -> MessagingProviderDescriptor.load("lb"));
        assertEquals(1, MessagingProviderDescriptor.loadAll().size());
    }

    @Test
    void busDescriptorsWithTheirChannelsAreSavedLoadedListedAndDeleted() throws Exception {
        MessageBusDescriptor bus = MessageBusDescriptor.create("orders");
        // One string carries the provider name before ://, the address after it and options after
        // &; on load each becomes its own property, as the checks below show.
        bus.setProviderConfig("loopback://ordersaddr&serialize_messages=false");
        MessageChannelDescriptor trades = MessageChannelDescriptor.create("trades/eu", bus);
        trades.setChannelId((short)3);
        // The key's ${...} placeholders are stored as written, not expanded.
        trades.setChannelKey("${region}/${desk::main}").setChannelQos(Qos.Guaranteed).setChannelFilter("region=eu|us")
                .setPreserveJoinsOnClose(PreserveJoinPolicy.Preserve);
        bus.addChannel(trades).addChannel(MessageChannelDescriptor.create("quotes", bus));
        // Saved for user alice; the filter and join policy are kept for that user only.
        bus.save(repo, "alice");

        MessageBusDescriptor forAlice = MessageBusDescriptor.load("orders", "alice");
        assertEquals("loopback", forAlice.getProviderConfig().getProperty("Provider"));
        assertEquals("ordersaddr", forAlice.getProviderConfig().getProperty("Address"));
        assertEquals("false", forAlice.getProviderConfig().getProperty("serialize_messages"));
        // the live config, changed and handed back, is kept whole
        Properties config = forAlice.getProviderConfig();
        config.setProperty("raw_mode", "false");
        forAlice.setProviderConfig(config);
        assertEquals("ordersaddr", forAlice.getProviderConfig().getProperty("Address"));
        assertEquals("false", forAlice.getProviderConfig().getProperty("raw_mode"));
        // Channels come back in the order they were added.
        assertEquals(List.of("trades/eu", "quotes"), forAlice.getChannels().stream().map(MessageChannelDescriptor::getName).toList());
        MessageChannelDescriptor loaded = forAlice.getChannel("trades/eu");
        assertEquals(3, loaded.getChannelId());
        assertEquals(Qos.Guaranteed, loaded.getChannelQos());
        assertEquals("${region}/${desk::main}", loaded.getChannelKey());
        assertEquals("region=eu|us", loaded.getChannelFilter());
        assertEquals(PreserveJoinPolicy.Preserve, loaded.getPreserveJoinsOnClose());
        // A channel saved without a Qos loads as BestEffort.
        assertEquals(Qos.BestEffort, forAlice.getChannel("quotes").getChannelQos());

        // the filter and join policy belong to the user that saved them
        MessageChannelDescriptor forBob = MessageBusDescriptor.load("orders", "bob").getChannel("trades/eu");
        assertNull(forBob.getChannelFilter());
        assertEquals(PreserveJoinPolicy.Default, forBob.getPreserveJoinsOnClose());
        // The key is shared by every user, unlike the filter and join policy.
        assertEquals("${region}/${desk::main}", forBob.getChannelKey());

        assertEquals(List.of("orders"), MessageBusDescriptor.loadAll("alice").stream().map(MessageBusDescriptor::getName).toList());
        assertTrue(MessageChannelDescriptor.exists("orders", "trades/eu"));

        // Deleting the bus also removes its channels.
        forAlice.delete(repo);
        assertFalse(MessageBusDescriptor.exists("orders"));
        assertFalse(MessageChannelDescriptor.exists("orders", "trades/eu"));
        assertTrue(MessageBusDescriptor.loadAll().stream().noneMatch(b -> b.getName().equals("orders")));
        assertThrows(SmaException.class, () -> MessageBusDescriptor.load("orders"));
    }

    @Test
    void channelNamesWithSeparatorsAndDollarsKeepTheirNamesInTheRepository() throws Exception {
        MessageBusDescriptor bus = MessageBusDescriptor.create("names");
        // A backslash is saved as a separator and comes back as /, while / and $ keep their place.
        for (String name : new String[] {"a/b", "a$b", "x\\y"}) {
            bus.addChannel(MessageChannelDescriptor.create(name, bus));
        }
        bus.save(repo, null);
        // A null user loads the channels saved with a null user.
        assertEquals(List.of("a/b", "a$b", "x/y"),
                MessageChannelDescriptor.loadAll(repo, bus, null).stream().map(MessageChannelDescriptor::getName).toList());
        assertEquals(List.of("a/b", "a$b", "x/y"),
                MessageBusDescriptor.load("names").getChannels().stream().map(MessageChannelDescriptor::getName).toList());
        bus.delete(repo);
        // Once the bus is deleted, listing its channels gives an empty list rather than an
        // exception.
        assertTrue(MessageChannelDescriptor.loadAll(repo, bus, null).isEmpty());
    }

    @Test
    void badDescriptorsAreRefused() throws Exception {
        // A provider entity without a Class property; load and loadAll must refuse it, and the
        // finally removes it so later provider listings are not broken.
        repo.createSimpleEntityContainer("/sma/providers").createEntity("noclass");
        try {
            assertThrows(SmaException.class, () -> MessagingProviderDescriptor.load("noclass"));
            SmaException e = assertThrows(SmaException.class, () -> MessagingProviderDescriptor.loadAll());
            // loadAll's message names the bad entity in quotes.
            assertTrue(e.getMessage().contains("'noclass'"), e.getMessage());
        }
        finally {
            repo.getSimpleEntityContainer("/sma/providers").removeEntity("noclass");
        }

        // Bus names may not contain /.
        assertThrows(IllegalArgumentException.class, () -> MessageBusDescriptor.create("a/b"));
        MessageBusDescriptor bus = MessageBusDescriptor.create("b1");
        // Channel names may not start with / or hold an empty segment.
        assertThrows(IllegalArgumentException.class, () -> MessageChannelDescriptor.create("/c", bus));
        assertThrows(IllegalArgumentException.class, () -> MessageChannelDescriptor.create("c//d", bus));
        // "c/$d" and "c$/d" would share one entity name
        assertThrows(IllegalArgumentException.class, () -> MessageChannelDescriptor.create("c/$d", bus));
        assertThrows(IllegalArgumentException.class, () -> MessageChannelDescriptor.create("c$/d", bus));
        // A channel created for one bus cannot be added to another.
        assertThrows(IllegalArgumentException.class,
                () -> bus.addChannel(MessageChannelDescriptor.create("c", MessageBusDescriptor.create("b2"))));
        // b1 was never saved, so loading its channel fails.
        assertThrows(SmaException.class, () -> MessageChannelDescriptor.load(repo, bus, "c", null));
    }
}
