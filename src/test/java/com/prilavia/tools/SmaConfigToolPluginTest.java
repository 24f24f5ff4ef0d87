/*
 * Runs the config tool plugin end to end. session() feeds command lines to InteractiveTool.main,
 * which loads SmaConfigToolPlugin reflectively and runs each line, then returns everything
 * printed. Each test checks both the printed text and what the descriptors' load and exists
 * methods read back from the repository. The tests cover providers, localizing buses, channels,
 * encoding types and view factories. They also open a binding on a bus made only through the tool,
 * and check refusals for bad syntax, missing items and duplicates.
 */
package com.prilavia.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.prilavia.config.Config;
import com.prilavia.config.IConfigRepository;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel.Qos;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageEncodingTypeDescriptor;
import com.prilavia.sma.MessageViewFactoryDescriptor;
import com.prilavia.sma.MessagingProviderDescriptor;
import com.prilavia.tools.interactive.InteractiveTool;

/**
 * Drives the plugin as a user does: each session runs the host's main with the plugin's class
 * name and the command lines on standard input. The repository is shared by the tests of this
 * class, so each test uses names of its own; buses are left localized or deleted, because buses
 * cannot list a bus without a provider config.
 */
class SmaConfigToolPluginTest {
    /**
     * The same repository that main hands to the plugin, so anything the tool saves can be read
     * back here.
     */
    private static final IConfigRepository repo = Config.getRepository();

    private static String session(String... lines) throws Exception {
        // System.in and System.out are swapped for the session and restored in finally, even if
        // main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The command loop reads these lines until end of input and then returns.
        System.setIn(new ByteArrayInputStream(String.join("\n", lines).getBytes()));
        // Autoflush makes each println reach the buffer before it is read.
        System.setOut(new PrintStream(bytes, true));
        try {
            InteractiveTool.main(new String[] { SmaConfigToolPlugin.class.getName() });
        }
        finally {
            System.setIn(in);
            System.setOut(out);
        }
        // Dropping '\r' lets expected strings with '\n' match where println writes "\r\n".
        return bytes.toString().replace("\r", "");
    }

    private static void assertHas(String out, String... parts) {
        for (String part : parts) {
            // The message supplier is evaluated only on failure, and it shows the whole output.
            assertTrue(out.contains(part), () -> "missing '" + part + "' in:\n" + out);
        }
    }

    @Test
    void providers() throws Exception {
        String out = session("bus_provider_create NilP com.prilavia.sma.impl.nil.NilProvider", "bus_providers");
        // The name given as NilP is stored and listed in lower case as nilp.
        assertHas(out, "  nilp - (nilp, 'com.prilavia.sma.impl.nil.NilProvider', {})");
        assertEquals("com.prilavia.sma.impl.nil.NilProvider", MessagingProviderDescriptor.load(repo, "nilp").getClassName());

        // Deleting with NILP finds the provider stored as nilp.
        out = session("bus_provider_delete NILP", "bus_providers");
        assertHas(out, "....nilp", "Deleting messaging provider 'nilp'...");
        // Once deleted, the later listing has no "  nilp - " entry.
        assertFalse(out.contains("  nilp - "), out);
        assertFalse(MessagingProviderDescriptor.exists(repo, "nilp"));
    }

    @Test
    void busesLocalizeAndUnlocalize() throws Exception {
        String out = session("bus_provider_create nilb com.prilavia.sma.impl.nil.NilProvider",
                             "bus_create b1",
                             "bus_localize b1 nilb://a1&x=1",
                             "buses");
        assertHas(out, "  Bus (name=b1, channelcount=0, providerconfig=nilb://a1&x=1)", "  ....<no channels>");
        Properties config = MessageBusDescriptor.load(repo, "b1", null).getProviderConfig();
        assertEquals("nilb", config.getProperty("Provider"));
        assertEquals("a1", config.getProperty("Address"));
        assertEquals("1", config.getProperty("x"));

        // a refused or unparsable localization keeps the bus's own, also when the bus is saved next
        out = session("bus_localize b1 other://a2", "bus_localize b1 other://a3 OTHERWORD", "bus_localize b1 a3",
                      "channel_add b1 c", "channel_remove b1 c", "buses");
        assertHas(out, "invalid messaging provider 'other'", "invalid address descriptor 'a3'",
                  "  Bus (name=b1, channelcount=0, providerconfig=nilb://a1&x=1)");
        config = MessageBusDescriptor.load(repo, "b1", null).getProviderConfig();
        assertEquals("a1", config.getProperty("Address"));
        assertEquals("1", config.getProperty("x"));

        // With force, the unknown provider is accepted. The whole provider config is replaced, so
        // x is gone.
        out = session("bus_localize b1 other://a2 force", "buses");
        assertHas(out, "  Bus (name=b1, channelcount=0, providerconfig=other://a2)");
        config = MessageBusDescriptor.load(repo, "b1", null).getProviderConfig();
        assertEquals("other", config.getProperty("Provider"));
        assertNull(config.getProperty("x"));

        session("bus_unlocalize b1");
        // Unlocalizing leaves the bus with an empty provider config.
        assertTrue(MessageBusDescriptor.load(repo, "b1", null).getProviderConfig().isEmpty());
        out = session("bus_delete b1", "bus_localize b1 nilb://a1");
        // Once the bus is deleted, localizing it is refused.
        assertHas(out, "Bus 'b1' cannot be localized ");
        assertFalse(MessageBusDescriptor.exists(repo, "b1"));
    }

    @Test
    void channels() throws Exception {
        String out = session("bus_create cb",
                             "bus_localize cb nil://c force",
                             "channel_add cb ch",
                             "channel_set_id cb ch 5",
                             "channel_set_qos cb ch Guaranteed",
                             "channel_set_key cb ch k/${a}",
                             "channel_set_filter cb ch a=1|2",
                             "buses");
        // Only the start of the listing line is compared. The trailing comma allows further fields
        // after filter.
        assertHas(out, "  ....Channel (name=ch, id=5, qos=Guaranteed, key=k/${a}, filter=a=1|2,");
        MessageChannelDescriptor ch = MessageBusDescriptor.load(repo, "cb", null).getChannel("ch");
        assertEquals(5, ch.getChannelId());
        assertEquals(Qos.Guaranteed, ch.getChannelQos());
        assertEquals("k/${a}", ch.getChannelKey());

        session("channel_set_qos cb ch BestEffort", "channel_remove cb ch");
        // channel_remove takes the channel out of the bus but keeps its descriptor in the
        // repository. channel_delete, further down, removes both.
        assertEquals(0, MessageBusDescriptor.load(repo, "cb", null).getChannelCount());
        assertTrue(MessageChannelDescriptor.exists(repo, "cb", "ch"));

        // added again, the stored channel comes back with its settings; 'null' clears the key
        out = session("channel_add cb ch", "channel_set_key cb ch null", "buses");
        // Adding the channel back restores id 5 and the BestEffort qos set before the removal.
        assertHas(out, "Channel in repository but not in bus", "  ....Channel (name=ch, id=5, qos=BestEffort, key=null,");
        ch = MessageBusDescriptor.load(repo, "cb", null).getChannel("ch");
        assertEquals(5, ch.getChannelId());
        assertEquals(Qos.BestEffort, ch.getChannelQos());
        assertNull(ch.getChannelKey());

        out = session("channel_delete cb ch", "buses");
        assertHas(out, "  Bus (name=cb, channelcount=0, providerconfig=nil://c)");
        assertEquals(0, MessageBusDescriptor.load(repo, "cb", null).getChannelCount());
        // After channel_delete, the channel is gone from both the bus and the repository.
        assertFalse(MessageChannelDescriptor.exists(repo, "cb", "ch"));
    }

    @Test
    void encodingTypes() throws Exception {
        String out = session("encoding_type_create Enc 3 a.Ser a.Ref", "encoding_types");
        // Created as Enc, stored and listed as enc, with id 3 and the two class names.
        assertHas(out, "  enc - (enc, 3, 'a.Ser, 'a.Ref)");
        MessageEncodingTypeDescriptor enc = MessageEncodingTypeDescriptor.load(repo, "enc");
        assertEquals(3, enc.getId());
        assertEquals("a.Ser", enc.getSerializerClassName());
        assertEquals("a.Ref", enc.getReflectorClassName());

        // Deleting with ENC finds the type stored as enc.
        out = session("encoding_type_delete ENC", "encoding_types");
        assertHas(out, "....enc", "Deleting message encoding type 'enc'...");
        assertFalse(out.contains("  enc - "), out);
        assertFalse(MessageEncodingTypeDescriptor.exists(repo, "enc"));
    }

    @Test
    void viewFactories() throws Exception {
        // Created as Pkt with id 1, then stored and listed as pkt.
        String out = session("view_factory_create Pkt 1 com.prilavia.sma.PacketMessageFactory", "view_factories");
        assertHas(out, "  pkt - (pkt, 1, 'com.prilavia.sma.PacketMessageFactory)");
        MessageViewFactoryDescriptor vf = MessageViewFactoryDescriptor.load(repo, "pkt");
        assertEquals(1, vf.getId());
        assertEquals("com.prilavia.sma.PacketMessageFactory", vf.getClassName());

        // Deleting with PKT finds the factory stored as pkt.
        out = session("view_factory_delete PKT", "view_factories");
        assertHas(out, "....pkt", "Deleting message view factory 'pkt'...");
        assertFalse(out.contains("  pkt - "), out);
        assertFalse(MessageViewFactoryDescriptor.exists(repo, "pkt"));
    }

    @Test
    void aLoopbackBusDefinedThroughTheToolOpensABinding() throws Exception {
        // The provider, bus and channel exist only through these tool commands.
        session("bus_provider_create loopback com.prilavia.sma.impl.loopback.LoopbackProvider",
                "bus_create lb",
                "bus_localize lb loopback://addr1",
                "channel_add lb ch1");
        // createBinding by bus name loads the bus from the repository. The handler ignores every
        // event.
        MessageBusBinding binding = MessageBusBindingFactory.getInstance().createBinding("u1", "lb", event -> {});
        try {
            // A new binding is Open before start is called.
            assertEquals(MessageBusBinding.State.Open, binding.getState());
            binding.start();
            assertEquals("ch1", binding.getMessageChannel("ch1").getName());
        }
        finally {
            // Closed in finally, so a failed assertion still releases the binding.
            binding.close();
        }
        assertEquals(MessageBusBinding.State.Closed, binding.getState());
    }

    @Test
    void refusals() throws Exception {
        // Every line has the wrong number of words. For example, "bus_localize b d force x" has
        // four arguments where at most three are allowed. channel_set_key and channel_set_filter
        // report the missing or extra argument by name.
        String out = session("bus_provider_create p", "bus_providers x", "bus_provider_delete",
                             "bus_create", "buses x", "bus_delete", "bus_localize b", "bus_localize b d force x", "bus_unlocalize",
                             "channel_add b", "channel_remove b", "channel_delete b", "channel_set_id b c", "channel_set_qos b c",
                             "channel_set_key b c", "channel_set_filter b c f x",
                             "encoding_type_create e 1 s", "encoding_types x", "encoding_type_delete",
                             "view_factory_create v 1", "view_factories x", "view_factory_delete");
        assertHas(out, "Syntax error: bus_provider_create <providerName> <providerClassName>\n",
                  "Syntax error: bus_providers\n", "Syntax error: bus_provider_delete <providerName>\n",
                  "Syntax error: bus_create <busName>\n", "Syntax error: buses\n", "Syntax error: bus_delete <busName>\n",
                  "Syntax error: bus_localize <busName> <descriptorStr> [force]\n", "Syntax error: bus_unlocalize <busName>\n",
                  "Syntax error: channel_add <busName> <channelName>\n", "Syntax error: channel_remove <busName> <channelName>\n",
                  "Syntax error: channel_delete <busName> <channelName>\n", "Syntax error: channel_set_id <busName> <channelName> <id>\n",
                  "Syntax error: channel_set_qos <busName> <channelName> <qos>\n",
                  "Syntax error: missing argument <key>. Usage: channel_set_key <busName> <channelName> <key>\n",
                  "Syntax error: too many arguments. Usage: channel_set_filter <busName> <channelName> <filter>\n",
                  "Syntax error: encoding_type_create <encodingTypeName> <encodingTypeId> <encodingTypeSerializerClassName> <encodingTypeReflectorClassName>\n",
                  "Syntax error: encoding_types\n", "Syntax error: encoding_type_delete <encodingTypeName>\n",
                  "Syntax error: view_factory_create <viewFactoryName> <viewFactoryId> <viewFactoryClassName>\n",
                  "Syntax error: view_factories\n", "Syntax error: view_factory_delete <viewFactoryName>\n");

        // np, nb, ne, nv and c were never created, so each command is refused for a missing item.
        // rb gets channel c only near the end, and then the lower-case qos "guaranteed" is
        // rejected.
        out = session("bus_provider_delete np", "bus_delete nb", "bus_unlocalize nb", "channel_add nb c", "channel_remove nb c",
                      "channel_delete nb c", "channel_set_id nb c 1", "channel_set_qos nb c Guaranteed",
                      "channel_set_key nb c k", "channel_set_filter nb c f", "encoding_type_delete ne", "view_factory_delete nv",
                      "bus_create rb", "bus_localize rb nil://r force",
                      "channel_remove rb c", "channel_delete rb c", "channel_set_id rb c 1", "channel_set_qos rb c Guaranteed",
                      "channel_set_key rb c k", "channel_set_filter rb c f",
                      "channel_add rb c", "channel_set_qos rb c guaranteed");
        assertHas(out, "messaging provider 'np' cannot be deleted because it does not exist.",
                  "Bus 'nb' cannot be deleted because it does not exist.", "Bus 'nb' cannot be unlocalized because it does not exist.",
                  "Bus 'nb' does not exist, cannot add channel 'c'", "Bus 'nb' does not exist, cannot remove channel 'c' from it.",
                  "Bus 'nb' does not exist, channel 'c' cannot be deleted from it.",
                  "Bus 'nb' does not exist, cannot set channel id for channel 'c'.", "INFO] Bus 'nb' does not exist.\n",
                  "Bus 'nb' does not exist, cannot set channel key for channel 'c' to 'k'.",
                  "Bus 'nb' does not exist, cannot set channel filter for channel 'c' to 'f'.",
                  "message encoding type 'ne' cannot be deleted because it does not exist.",
                  "message view factory 'nv' cannot be deleted because it does not exist.",
                  "Channel 'c' not in bus 'rb' so it cannot be removed.", "Channel 'c' not in bus 'rb' so it cannot be deleted.",
                  "Channel 'c' not in bus 'rb', cannot set channel id.", "Channel 'c' not in bus 'rb', cannot set its QOS.",
                  "Channel 'c' not in bus 'rb', cannot set its key to 'k.", "Channel 'c' not in bus 'rb', cannot set channel filter to 'f'.",
                  "Invalid QOS 'guaranteed' for channel 'c' in bus 'rb'.");
        // The refused lower-case qos leaves channel c at BestEffort.
        assertEquals(Qos.BestEffort, MessageBusDescriptor.load(repo, "rb", null).getChannel("c").getChannelQos());

        // duplicates are refused and leave the stored entry as it was
        session("bus_provider_create dp a.First", "encoding_type_create de 1 a.S a.R", "view_factory_create dv 1 a.V");
        // DP, DE and DV match the stored lower-case dp, de and dv. rb and its channel c already
        // exist from the previous session.
        out = session("bus_provider_create DP a.Second", "bus_create rb", "channel_add rb c",
                      "encoding_type_create DE 2 b.S b.R", "view_factory_create DV 2 b.V");
        assertHas(out, "messaging provider 'DP' cannot be created because it already exists.", "Bus 'rb' already exists.",
                  "Channel 'c' already in bus 'rb'.", "message encoding type 'DE' cannot be created because it already exists.",
                  "message view factory 'DV' cannot be created because it already exists.");
        assertEquals("a.First", MessagingProviderDescriptor.load(repo, "dp").getClassName());
        assertEquals(1, MessageEncodingTypeDescriptor.load(repo, "de").getId());
        assertEquals(1, MessageViewFactoryDescriptor.load(repo, "dv").getId());
        assertEquals("nil://r", MessageBusDescriptor.load(repo, "rb", null).getProviderConfigAsAddressDescriptor().toString());
        assertEquals(1, MessageBusDescriptor.load(repo, "rb", null).getChannelCount());
    }
}
