/*
 * Tests channel key resolution on a nil-provider bus bound for one user. Keys are built from
 * ${...} variables with optional defaults and from #[...] functions hash, concat and env, and
 * channel filters become key-based filters. Missing, empty, overlong and malformed keys are
 * refused. One started binding is shared by every test and closed once at the end. Tests change
 * its channels' resolution tables, so each test sets the table it relies on before sending.
 */
package com.prilavia.sma.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.prilavia.config.Config;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessagingProviderDescriptor;
import com.prilavia.sma.PacketMessage;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.nil.NilProvider;

/**
 * Channel keys on the nil bus, with the default key settings but a maximum key length of 40.
 */
class ChannelKeyTest {
    /**
     * Five key levels: region, desk defaulting to main, a bucket from hashing account into 4,
     * region concatenated with x, and the keytest.site system property, so region emea and account
     * A7 give emea/main/N/emeax/ldn.
     */
    private static final String KEY = "${region}/${desk::main}/#[p=hash(${account},4)]/#[c=concat(${region},x)]/#[e=env(keytest.site)]";
    private static MessageBusBinding binding;

    @BeforeAll
    static void openBinding() throws Exception {
        // Both properties are set before the binding is created below, the second so
        // env(keytest.site) resolves to ldn.
        System.setProperty("nv.sma.maxresolvedkeylength", "40");
        System.setProperty("keytest.site", "ldn");
        MessagingProviderDescriptor.create("nil", NilProvider.class.getName()).save(Config.getRepository());
        MessageBusDescriptor bus = MessageBusDescriptor.create("keys");
        bus.setProviderConfigProperty("Provider", "nil");
        // In the filter, | separates alternative values and ; separates fields. Region emea or
        // apac with desk fx becomes two filters with wildcards for the three unfiltered levels.
        bus.addChannel(MessageChannelDescriptor.create("orders", bus).setChannelKey(KEY).setChannelFilter("region=emea|apac;desk=fx"));
        // keytest.zone is never set, so env falls back to its default none.
        bus.addChannel(MessageChannelDescriptor.create("raw", bus).setChannelKey("${region}/#[e=env(keytest.zone,none)]"));
        // The bus is saved under alice, so alice's binding carries this channel filter while bob's
        // binding to the same bus gets only wildcards.
        bus.save("alice");
        binding = MessageBusBindingFactory.getInstance().createBinding("alice", "keys", event -> {});
        binding.start();
    }

    @AfterAll
    static void closeBinding() throws Exception {
        binding.close();
    }

    private static Properties table(String... pairs) {
        Properties props = new Properties();
        // Arguments are name, value pairs; an odd count would index past the end of the array.
        for (int i = 0; i < pairs.length; i += 2) {
            props.setProperty(pairs[i], pairs[i + 1]);
        }
        return props;
    }

    private static String keyOfSend(MessageChannel channel, Properties krt) throws SmaException {
        PacketMessage view = PacketMessage.create();
        // The send resolves the channel key and stores it on the view, which is read back as the
        // result.
        channel.sendMessage(view, krt, 0);
        return view.getMessageKey();
    }

    private static String hash(String value) {
        return String.valueOf(1 + Math.abs(XString.create(value).hashCode()) % 4);
    }

    @Test
    void sendsResolveChannelKeysAndFiltersBecomeKeyBasedFilters() throws Exception {
        MessageChannel orders = binding.getMessageChannel("orders");
        // The channel table gives region emea and the per-send table gives account, while desk
        // falls back to main. In the second send the per-send region and desk take precedence over
        // the channel's emea.
        orders.setKeyResolutionTable(table("region", "emea"));
        assertEquals("emea/main/" + hash("A7") + "/emeax/ldn", keyOfSend(orders, table("account", "A7")));
        assertEquals("apac/fx/" + hash("B9") + "/apacx/ldn", keyOfSend(orders, table("account", "B9", "region", "apac", "desk", "fx")));

        MessageChannel raw = binding.getMessageChannel("raw");
        // A raw table holds XString values; passed with the send or set on the channel, it gives
        // the same key us/none.
        MessageChannel.RawKeyResolutionTable rawTable = MessageBusBindingFactory.createRawKeyResolutionTable();
        rawTable.setProperty("region", XString.create("us"));
        PacketMessage view = PacketMessage.create();
        raw.sendMessage(view, rawTable, 0);
        assertEquals("us/none", view.getMessageKey());
        raw.setRawKeyResolutionTable(rawTable);
        view = PacketMessage.create();
        raw.sendMessage(view, 0);
        assertEquals("us/none", view.getMessageKey());

        DefaultMessageChannelKeyResolver resolver = assertInstanceOf(DefaultMessageChannelKeyResolver.class, orders.getMessageKeyResolver());
        assertArrayEquals(new String[] {"emea/fx/*/*/*", "apac/fx/*/*/*"}, resolver.getKeyBasedFilters());
        // With no filter, the raw channel's two key levels become a single all-wildcard filter.
        assertArrayEquals(new String[] {"*/*"}, ((DefaultMessageChannelKeyResolver)raw.getMessageKeyResolver()).getKeyBasedFilters());
        // the filter is the user's own
        MessageBusBinding bob = MessageBusBindingFactory.getInstance().createBinding("bob", "keys", event -> {});
        assertArrayEquals(new String[] {"*/*/*/*/*"},
                ((DefaultMessageChannelKeyResolver)bob.getMessageChannel("orders").getMessageKeyResolver()).getKeyBasedFilters());
        bob.close();
    }

    @Test
    void keysThatCannotBeResolvedOrAreTooLongAreRefused() throws Exception {
        MessageChannel orders = binding.getMessageChannel("orders");
        // With no channel table, a missing or empty region fails the send with a RuntimeException
        // whose cause is the SmaException describing the field.
        orders.setKeyResolutionTable(null);
        RuntimeException e = assertThrows(RuntimeException.class, () -> keyOfSend(orders, table("account", "A7")));
        assertInstanceOf(SmaException.class, e.getCause());
        assertTrue(e.getCause().getMessage().contains("'region' was not found"), e.getCause().getMessage());
        e = assertThrows(RuntimeException.class, () -> keyOfSend(orders, table("account", "A7", "region", "")));
        assertTrue(e.getCause().getMessage().contains("'region' is empty"), e.getCause().getMessage());
        // 'orders/' and the key may take 40 characters
        assertEquals(33, keyOfSend(orders, table("account", "A7", "region", "r".repeat(10))).length());
        // The limit covers orders/ (7 characters) plus the key, leaving 33. Ten r's give
        // 10+6+1+1+11+4=33 for rrrrrrrrrr/main/N/rrrrrrrrrrx/ldn; an eleventh r appears twice,
        // through region and concat, making 35.
        e = assertThrows(RuntimeException.class, () -> keyOfSend(orders, table("account", "A7", "region", "r".repeat(11))));
        assertTrue(e.getCause().getMessage().contains("exceeded the max supported key length (40)"), e.getCause().getMessage());

        // a channel given a raw table takes no Properties table from the caller
        MessageChannel raw = binding.getMessageChannel("raw");
        // Once the channel holds a raw table, a send passing a Properties table throws
        // IllegalArgumentException before any key is set on the view.
        raw.setRawKeyResolutionTable(MessageBusBindingFactory.createRawKeyResolutionTable());
        PacketMessage view = PacketMessage.create();
        assertThrows(IllegalArgumentException.class, () -> raw.sendMessage(view, table("region", "us"), 0));
        assertNull(view.getMessageKey());
    }

    @Test
    void malformedChannelKeysAreRefused() {
        MessageBusDescriptor bus = MessageBusDescriptor.create("malformed");
        // Each key is malformed in one way: an unclosed variable, two defaults, a blank name, text
        // after a variable in an argument, a missing =, a missing ], hash without its bucket
        // count, or an empty concat argument.
        for (String key : new String[] {"a/${region", "${a::b::c}", "${ }", "#[p=hash(${a}x,4)]", "#[p hash(${a})]", "#[p=hash(${a},4)",
                "#[p=hash(${a})]", "#[p=concat(${a},)]"}) {
            MessageChannelDescriptor channel = MessageChannelDescriptor.create("c", bus).setChannelKey(key);
            assertThrows(RuntimeException.class, () -> DefaultMessageChannelKeyResolver.create(channel), key);
        }
        // An unknown function name is refused specifically with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> DefaultMessageChannelKeyResolver.create(MessageChannelDescriptor.create("c", bus).setChannelKey("#[p=nosuch(${a})]")));
    }
}
