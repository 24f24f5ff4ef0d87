/*
 * Tests the provider, view factory and encoding type registries against descriptors stored in the
 * config repository before any test. The nested classes stand in for what those descriptors name:
 * a serializer that does nothing, and a proxy reflector whose needsSync returns true. There is
 * also a factory of another class that claims id 1, and a factory class whose static initializer
 * throws. Assertions check lookups by name or id, instance reuse, replacement by direct
 * registration, id conflicts, and entries left out when their classes cannot be loaded.
 */
package com.prilavia.sma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.prilavia.config.Config;
import com.prilavia.io.IOBuffer;
import com.prilavia.sma.impl.nil.NilProvider;
import com.prilavia.trace.Tracer;

/**
 * The view factory and encoding type registries load the repository once, when first used: what
 * they must find is stored before any test runs.
 */
class RegistriesTest {
    /**
     * Returns length 0, writes nothing and deserializes to null; the tests only check the class
     * the registry hands back.
     */
    public static final class Serializer implements MessageSerializer {
        public static MessageSerializer create(Properties props) {
            return new Serializer();
        }

        @Override
        public int getSerializedLength(Object message) {
            return 0;
        }

        @Override
        public void serialize(Object message, IOBuffer buffer, Tracer tracer) {
        }

        @Override
        public Object deserialize(ByteBuffer buffer, Tracer tracer) {
            return null;
        }
    }

    public static final class Reflector {
        public static MessageReflector create(Properties props) {
            // Every proxied call returns null except needsSync, which returns true; a call to any
            // other method with a primitive return type would fail unboxing the null.
            return (MessageReflector)Proxy.newProxyInstance(Reflector.class.getClassLoader(), new Class<?>[] {MessageReflector.class},
                    (proxy, method, args) -> method.getName().equals("needsSync") ? Boolean.TRUE : null);
        }
    }

    /** A factory of another class that claims the packet factory's id. */
    public static final class OtherFactory implements MessageViewFactory {
        @Override
        public short getVfid() {
            // Returns 1, the packet factory's id, so registering it must raise a conflict; create
            // and wrap return null because only the id is exercised.
            return 1;
        }

        @Override
        public MessageView create(short messageType) {
            return null;
        }

        @Override
        public MessageView wrap(short messageType, int nativeTypeId, Object nativeContext) {
            return null;
        }
    }

    /** A factory class whose static initializer fails. */
    public static final class BrokenFactory {
        /**
         * Parsing "none" throws NumberFormatException while the class initializes, so loading this
         * factory fails and id 9 stays unregistered.
         */
        static final int SIZE = Integer.parseInt("none");

        public static MessageViewFactory create(Properties props) {
            return new OtherFactory();
        }
    }

    @BeforeAll
    static void storeDescriptors() throws Exception {
        // Stores a working provider and one naming a missing class, the packet factory as id 1 and
        // the failing factory as id 9, and encoding type 7 with working classes and type 8 with a
        // missing serializer class.
        MessagingProviderDescriptor.create("nil", NilProvider.class.getName()).save(Config.getRepository());
        MessagingProviderDescriptor.create("ghost", "com.prilavia.sma.NoSuchProvider").save(Config.getRepository());
        MessageViewFactoryDescriptor.create("packet", (short)1, PacketMessageFactory.class.getName()).save(Config.getRepository());
        MessageViewFactoryDescriptor.create("broken", (short)9, BrokenFactory.class.getName()).save(Config.getRepository());
        MessageEncodingTypeDescriptor.create("custom", 7, Serializer.class.getName(), Reflector.class.getName()).save(Config.getRepository());
        MessageEncodingTypeDescriptor.create("broken", 8, "com.prilavia.sma.NoSuchSerializer", Reflector.class.getName()).save(Config.getRepository());
    }

    @Test
    void aStoredProviderIsCreatedByNameOnceAndAnUnknownNameIsRefused() throws Exception {
        // The first lookup by name creates the provider and later lookups return that same
        // instance. An unknown name and a name whose class is missing each raise
        // SmaPermanentException, the latter naming the class.
        MessagingProvider provider = MessagingProviderRegistry.getInstance().getProvider("nil");
        assertInstanceOf(NilProvider.class, provider);
        assertEquals("nil", provider.getName());
        assertSame(provider, MessagingProviderRegistry.getInstance().getProvider("nil"));

        SmaPermanentException e = assertThrows(SmaPermanentException.class, () -> MessagingProviderRegistry.getInstance().getProvider("unknown"));
        assertEquals("invalid provider 'unknown'", e.getMessage());
        e = assertThrows(SmaPermanentException.class, () -> MessagingProviderRegistry.getInstance().getProvider("ghost"));
        assertTrue(e.getMessage().contains("com.prilavia.sma.NoSuchProvider"), e.getMessage());
    }

    @Test
    void thePacketFactoryIsRegisteredAsIdOneFromItsDescriptorAndDirectly() throws Exception {
        MessageViewFactoryRegistry registry = MessageViewFactoryRegistry.getInstance();
        // The descriptor alone makes id 1 resolve to a PacketMessageFactory; registering a new
        // instance directly then replaces it, as the assertSame shows.
        assertInstanceOf(PacketMessageFactory.class, registry.getMessageViewFactory((short)1));

        PacketMessageFactory direct = PacketMessageFactory.create(null);
        registry.registerMessageViewFactory(direct);
        assertSame(direct, registry.getMessageViewFactory((short)1));
        assertInstanceOf(PacketMessage.class, registry.getMessageViewFactory((short)1).create((short)0));
        // Registering by class name returns false when a factory of that class already holds the
        // id, while a factory of another class with the same id throws. The exception reports the
        // held factory as getFactory1, and the registry keeps it.
        assertFalse(registry.registerIfNoConflict(PacketMessageFactory.class.getName()));

        SmaFactoryIdConflictException e = assertThrows(SmaFactoryIdConflictException.class, () -> registry.registerIfNoConflict(new OtherFactory()));
        assertSame(direct, e.getFactory1());
        assertSame(direct, registry.getMessageViewFactory((short)1));
        // Id 2 was never stored and id 9's class failed to initialize, so both give null.
        assertNull(registry.getMessageViewFactory((short)2));
        assertNull(registry.getMessageViewFactory((short)9));
    }

    @Test
    void anEncodingTypeStoredBeforeTheRegistryLoadsGivesItsSerializerAndReflector() {
        MessageEncodingTypeRegistry registry = MessageEncodingTypeRegistry.getInstance();
        // Type 7's descriptor yields the serializer and the proxy reflector, whose needsSync
        // answers true.
        assertInstanceOf(Serializer.class, registry.getMessageSerializer(7));
        MessageReflector reflector = registry.getMessageReflector(7);
        assertNotNull(reflector);
        assertTrue(reflector.needsSync());
        // a type whose classes fail to load is left out
        assertNull(registry.getMessageSerializer(8));
        // Type 8's serializer class is missing, so its reflector is absent too even though that
        // class loads; type 9 was never stored as an encoding type.
        assertNull(registry.getMessageReflector(8));
        assertNull(registry.getMessageSerializer(9));
    }
}
