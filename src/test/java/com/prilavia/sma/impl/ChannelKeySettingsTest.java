package com.prilavia.sma.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.prilavia.config.Config;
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
 * The nv.sma key settings, read once per process: key validation on, keys of at most 16
 * characters with the channel name, key and filter cleaning on, empty key fields taken as absent.
 */
class ChannelKeySettingsTest {
    @BeforeAll
    static void settings() throws Exception {
        System.setProperty("nv.sma.validatemessagekey", "true");
        System.setProperty("nv.sma.maxresolvedkeylength", "16");
        System.setProperty("nv.sma.cleanmessagekey", "true");
        System.setProperty("nv.sma.cleanchannelfilter", "true");
        System.setProperty("nv.sma.treatemptykeyfieldasnull", "true");
        MessagingProviderDescriptor.create("nil", NilProvider.class.getName()).save(Config.getRepository());
    }

    private static MessageBusBinding bind(String user, boolean topicStartsWithChannel) throws SmaException {
        MessageBusDescriptor bus = MessageBusDescriptor.create("settings");
        bus.setProviderConfigProperty("Provider", "nil");
        bus.setProviderConfigProperty("topic_starts_with_channel", String.valueOf(topicStartsWithChannel));
        bus.addChannel(MessageChannelDescriptor.create("c", bus).setChannelKey("k/${a::dflt}").setChannelFilter("a=x.y|z"));
        bus.addChannel(MessageChannelDescriptor.create("channelnamepastsixteen", bus));
        return MessageBusBindingFactory.getInstance().createBinding(user, bus, event -> {});
    }

    private static String send(MessageChannel channel, String key, String a) throws SmaException {
        PacketMessage view = PacketMessage.create();
        if (key != null) {
            view.setMessageKey(key);
        }
        Properties krt = new Properties();
        if (a != null) {
            krt.setProperty("a", a);
        }
        channel.sendMessage(view, krt, 0);
        return view.getMessageKey();
    }

    @Test
    void keysAndFiltersAreCleanedAndEmptyFieldsFallBackToTheDefault() throws Exception {
        MessageBusBinding binding = bind("u1", true);
        MessageChannel channel = binding.getMessageChannel("c");
        assertEquals("k/a_b_c", send(channel, null, "a.b/c"));
        assertEquals("k/dflt", send(channel, null, ""));
        assertArrayEquals(new String[] {"k/x_y", "k/z"}, ((DefaultMessageChannelKeyResolver)channel.getMessageKeyResolver()).getKeyBasedFilters());
        binding.close();
    }

    @Test
    void invalidKeysAreRefusedWhenValidationIsOn() throws Exception {
        MessageBusBinding binding = bind("u2", true);
        MessageChannel channel = binding.getMessageChannel("c");
        // 'c/' and the key may take 16 characters
        assertEquals("k/abcdefghijkl", send(channel, null, "abcdefghijkl"));
        SmaException e = assertThrows(SmaException.class, () -> send(channel, null, "abcdefghijklm"));
        assertTrue(e.getMessage().contains("exceeded the max supported key length (16)"), e.getMessage());
        e = assertThrows(SmaException.class, () -> send(channel, "a//b", null));
        assertTrue(e.getMessage().contains("Empty key level"), e.getMessage());
        assertThrows(SmaException.class, () -> send(channel, "\u0000a", null));
        // a channel whose name alone is past the limit cannot prefix topics
        assertThrows(SmaException.class, () -> binding.getMessageChannel("channelnamepastsixteen"));
        binding.close();

        MessageBusBinding unprefixed = bind("u3", false);
        e = assertThrows(SmaException.class, () -> send(unprefixed.getMessageChannel("channelnamepastsixteen"), null, null));
        assertTrue(e.getMessage().contains("null key"), e.getMessage());
        unprefixed.close();
    }
}
