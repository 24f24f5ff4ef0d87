/*
 * Builds a table, once at class initialization, that maps each integer encoding-type id to a
 * serializer and reflector pair, and then answers lookups by id. The static initializer gets
 * descriptors from MessageEncodingTypeDescriptor.loadAll. For each one it loads the named
 * serializer and reflector classes by reflection and calls their public static create(Properties)
 * method with an empty Properties. When either class fails to load, the descriptor is only logged
 * and gets no table entry, so lookups for its id return null. The getters only read the table, and
 * the static initializer fills it before getInstance can be called.
 */
package com.prilavia.sma;

import cern.colt.map.OpenIntObjectHashMap;

import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Registry for all configured message encoding types.
 */
public final class MessageEncodingTypeRegistry extends SmaObject
{
    /**
     * Encoding type context.
     */
    private final static class EncodingType
    {
        /**
         * May be null when the descriptor names no serializer class, because loadSerializer
         * returns null for a null name.
         */
        final MessageSerializer serializer;
        final MessageReflector reflector;

        /**
         * The id is not kept here; the registry map holds it as the key instead.
         */
        EncodingType(int id, MessageSerializer serializer, MessageReflector reflector)
        {
            this.serializer = serializer;
            this.reflector = reflector;
        }
    }

    /**
     * Keys are descriptor ids and values are EncodingType instances. It is written only by the
     * static initializer below.
     */
    private final static OpenIntObjectHashMap encodingTypes;

    /**
     * Utility method for class loading and instantiation of a message
     * serializer.
     */
    private static MessageSerializer loadSerializer(String className) throws Exception
    {
        // A null class name means no serializer is configured. The method then returns null
        // instead of failing, so a descriptor may supply only a reflector.
        if (className != null) {
            // Load class
            Class<?> serializerClass = null;
            try {
                // Each checked failure below is rethrown as a plain Exception whose message names
                // the class, and the static initializer logs that message per descriptor.
                serializerClass = Class.forName(className);
            } catch (final ClassNotFoundException e) {
                throw new Exception("Serializer class [" + className + "] could not be found");
            } catch (final UnsupportedClassVersionError e) {
                throw new Exception("Serializer class [" + className + "] is not supported by this VM <version=" + System.getProperty("java.vm.version") + ">");
            }

            // Resolve static instantiation method.
            Method instantiationMethod = null;
            try {
                // getMethod finds only public methods, inherited ones included, so create must be
                // public and take exactly one Properties argument.
                instantiationMethod = serializerClass.getMethod("create", new Class<?>[] { Class.forName("java.util.Properties") });
            } catch (final ClassNotFoundException willNeverHappen) {
                throw new InternalError("Failed to load java.util.Properties during instantiation of SMA message encoding type serializer class [" + className + "]");
            } catch (final SecurityException e) {
                throw new Exception("Access to instantiation method in serializer class [" + className + "] is denied");
            } catch (final NoSuchMethodException e) {
                throw new Exception("Instantiation method in serializer class [" + className + "] could not be found");
            }

            // A null receiver requires create to be static. Each call gets its own fresh, empty
            // Properties, so no configuration reaches the created object through it.
            try {
                // Invoke instantiation method
                final Object serializerObject = instantiationMethod.invoke(null, new Object[] { new Properties() });

                // Check for null, and cast.
                if (serializerObject == null) {
                    throw new Exception("Instantiation method in serializer class [" + className + "] returned a null object");
                }
                // A create that returns some other type fails on this cast, and the
                // ClassCastException handler below reports it.
                return (MessageSerializer) serializerObject;
            } catch (final ClassCastException e) {
                throw new Exception("Instantiation method in serializer class [" + className + "] returned object of incorrect type");
            } catch (final IllegalAccessException e) {
                throw new Exception("Access to instantiation method in serializer class [" + className + "] is denied");
            } catch (final InvocationTargetException e) {
                // The wrapper is unwrapped so that the logged failure shows what create itself
                // threw.
                throw new Exception(e.getCause());
            }
        }

        // Reached only when className is null.
        return null;
    }

    /**
     * Utility method for class loading and instantiation of a message
     * reflector.
     */
    private static MessageReflector loadReflector(String className) throws Exception
    {
        // Follows the same steps and null rule as loadSerializer, with messages that say reflector
        // instead.
        if (className != null) {
            // Load class
            Class<?> reflectorClass = null;
            try {
                reflectorClass = Class.forName(className);
            } catch (final ClassNotFoundException e) {
                throw new Exception("Reflector class [" + className + "] could not be found");
            } catch (final UnsupportedClassVersionError e) {
                throw new Exception("Reflector class [" + className + "] is not supported by this VM <version=" + System.getProperty("java.vm.version") + ">");
            }

            // Resolve static instantiation method.
            Method instantiationMethod = null;
            try {
                instantiationMethod = reflectorClass.getMethod("create", new Class<?>[] { Class.forName("java.util.Properties") });
            } catch (final ClassNotFoundException willNeverHappen) {
                throw new InternalError("Failed to load java.util.Properties during instantiation of SMA message encoding type reflector class [" + className + "]");
            } catch (final SecurityException e) {
                throw new Exception("Access to instantiation method in reflector class [" + className + "] is denied");
            } catch (final NoSuchMethodException e) {
                throw new Exception("Instantiation method in reflector class [" + className + "] could not be found");
            }

            try {
                // Invoke instantiation method
                final Object reflectorObject = instantiationMethod.invoke(null, new Object[] { new Properties() });

                // Check for null and cast.
                if (reflectorObject == null) {
                    throw new Exception("Instantiation method in reflector class [" + className + "] returned a null object");
                }
                // A returned object that is not a MessageReflector is reported through the
                // ClassCastException handler.
                return (MessageReflector) reflectorObject;
            } catch (final ClassCastException e) {
                throw new Exception("Instantiation method in reflector class [" + className + "] returned object of incorrect type");
            } catch (final IllegalAccessException e) {
                throw new Exception("Access to instantiation method in reflector class [" + className + "] is denied");
            } catch (final InvocationTargetException e) {
                throw new Exception(e.getCause());
            }
        }

        return null;
    }

    /**
     * Singleton instance.
     */
    private final static MessageEncodingTypeRegistry instance;

    static {
        // The instance is built before the table is filled, but it holds no state of its own; the
        // getters read the static table.
        instance = new MessageEncodingTypeRegistry();
        Tracer tracer = RootConfig.ObjectConfig.createTracer(SmaConfig.getConfig());
        tracer.log("Loading SMA message encoding types...", Tracer.Level.VERBOSE);

        // Create the registry
        encodingTypes = new OpenIntObjectHashMap();

        // Attempt to load all encoding type descriptors.
        try {
            // Load all SMA MessageEncodingTypeDescriptor instances.
            final Map<Integer, MessageEncodingTypeDescriptor> encodingTypeDescriptors = MessageEncodingTypeDescriptor.loadAll();
            // An empty descriptor map logs a single placeholder line instead of one line per
            // encoding type.
            if (encodingTypeDescriptors.size() > 0) {
                final Set<Map.Entry<Integer, MessageEncodingTypeDescriptor>> encodingTypeEntries = encodingTypeDescriptors.entrySet();
                final Iterator<Map.Entry<Integer, MessageEncodingTypeDescriptor>> iterator = encodingTypeEntries.iterator();
                while (iterator.hasNext()) {
                    // Resolve encoding type descriptor
                    final Map.Entry<Integer, MessageEncodingTypeDescriptor> entry = iterator.next();
                    final MessageEncodingTypeDescriptor descriptor = entry.getValue();
                    // Each descriptor produces exactly one verbose log line, which ends in either
                    // success or the failure text.
                    String logMessage = "..." + descriptor.getName();

                    // Resolve and instantiate serializer and reflector.
                    try {
                        // Both loaders run before put, so a failure in either one leaves this id
                        // with no entry at all. A second descriptor with the same getId value
                        // replaces the earlier entry.
                        encodingTypes.put(descriptor.getId(),
                            new EncodingType(descriptor.getId(), loadSerializer(descriptor.getSerializerClassName()), loadReflector(descriptor.getReflectorClassName())));
                        logMessage += " - success";
                    } catch (Exception e) {
                        logMessage += " - failed [" + e.toString() + "]";
                    }

                    tracer.log(logMessage, Tracer.Level.VERBOSE);
                }
            } else {
                tracer.log("...<No configured encoding types>", Tracer.Level.VERBOSE);
            }
        } catch (SmaException e) {
            tracer.log("Failure encountered while loading SMA message encoding types [" + e.toString() + "]", Tracer.Level.SEVERE);
        }
    }

    private MessageEncodingTypeRegistry()
    {
        // The registry passes null to SmaObject.
        super(null);
    }

    /**
     * Gets the singleton instance.
     *
     * @return The singleton instance.
     */
    public final static MessageEncodingTypeRegistry getInstance()
    {
        return instance;
    }

    /**
     * Gets the message serializer for the specified encoding type id, if any
     *
     * @param encodingTypeId
     *            The encoding type id.
     * @return A message serializer instance, or null if none is configured for the
     *         specified encoding type, or if the encoding type is unknown.
     */
    public final MessageSerializer getMessageSerializer(int encodingTypeId)
    {
        // A null result covers both an unknown id and an id whose descriptor named no serializer,
        // so callers cannot tell the two apart.
        EncodingType encodingTypeContext = (EncodingType) encodingTypes.get(encodingTypeId);
        return encodingTypeContext == null ? null : encodingTypeContext.serializer;
    }

    /**
     * Gets the message reflector for the specified encoding type id, if any
     *
     * @param encodingTypeId
     *            The encoding type id.
     * @return A message reflector, or null if none is configured for the specified
     *         encoding type, or if the encoding type is unknown.
     */
    public final MessageReflector getMessageReflector(int encodingTypeId)
    {
        // Returns null for an unknown id and also when the descriptor named no reflector class.
        EncodingType encodingTypeContext = (EncodingType) encodingTypes.get(encodingTypeId);
        return encodingTypeContext == null ? null : encodingTypeContext.reflector;
    }
}
