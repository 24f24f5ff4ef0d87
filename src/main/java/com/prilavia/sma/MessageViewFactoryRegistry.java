package com.prilavia.sma;

import cern.colt.function.IntObjectProcedure;
import cern.colt.map.OpenIntObjectHashMap;

import com.prilavia.adm.runtime.AdmCompatibility;
import com.prilavia.root.RootConfig;
import com.prilavia.trace.Tracer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * SMA registry of available message view factories
 *
 * The registry loads all view factory descriptors persisted in the configuration repository
 * when the class is initialized.
 *
 */
final public class MessageViewFactoryRegistry extends SmaObject {
    /**
     * Version of admin compatibility that we support at runtime
     */
    public static final String ADM_COMPATIBILITY_LEVEL = "5.0.0";

    // Singleton instance
    private static final MessageViewFactoryRegistry instance = new MessageViewFactoryRegistry();

    // Map of view factories by their view factory id
    private static final OpenIntObjectHashMap viewFactories;

    /*
     * When the class is initialized, load any view factories defined in the config repository.
     */
    static {
        // Bootstrap trace the start up
        Tracer tracer = RootConfig.ObjectConfig.createTracer(SmaConfig.getConfig());
        // The instance field is declared above this block and is already built when the loop below
        // uses it.
        tracer.log("Loading SMA message view factories...", Tracer.Level.VERBOSE);

        // Create view factory map.
        viewFactories = new OpenIntObjectHashMap();

        try {
            // Get view factories from repository.
            Map<Short, MessageViewFactoryDescriptor> viewFactoryDescriptors = MessageViewFactoryDescriptor.loadAll();
            // An empty map means no configured factories; this is logged, not treated as an error.
            if (viewFactoryDescriptors.size() > 0) {
                Set<Map.Entry<Short, MessageViewFactoryDescriptor>> viewFactoryEntries = viewFactoryDescriptors.entrySet();
                for (Map.Entry<Short, MessageViewFactoryDescriptor> entry : viewFactoryEntries) {
                    MessageViewFactoryDescriptor descriptor = entry.getValue();
                    String s = "..." + descriptor.getName();
                    try {
                        // The key used is the loaded factory's own getVfid(), not the Id stored in
                        // the descriptor, so the two can differ.
                        instance.registerMessageViewFactory(loadViewFactory(descriptor.getClassName()));
                        s += " - success";
                    } catch (Exception | LinkageError e) {
                        s += " - failed [" + e.toString() + "]";
                    }
                    tracer.log(s, Tracer.Level.VERBOSE);
                }
            } else {
                tracer.log("...<No configured message view factories>", Tracer.Level.VERBOSE);
            }
        } catch (SmaException e) {
            // Repository failures are only logged. Class initialization still completes, and the
            // registry starts empty.
            tracer.log("Failure encountered while loading SMA message view factories [" + e.toString() + "]", Tracer.Level.SEVERE);
        }
    }

    /**
     * Private constructor.
     */
    private MessageViewFactoryRegistry() {
        super(null);
    }

    /**
     * Obtain an instance of the view factory registry to make factory registrations.
     *
     * @return the registry instance.
     */
    public static final MessageViewFactoryRegistry getInstance() {
        return instance;
    }

    /**
     * Load a message view factory using the class name and its create method
     *
     * @param factoryClassName Name of the factory class to be instantiated.
     *
     * @return a instance of the view factory, or null if the class name is null
     *
     * @throws Exception
     *             if a failure occurs loading the factory
     */
    public static final MessageViewFactory loadViewFactory(String factoryClassName) throws Exception {
        MessageViewFactory factory = null;

        // A null class name yields a null factory without any lookup.
        if (factoryClassName != null) {
            Class<?> factoryClass = null;
            try {
                factoryClass = Class.forName(factoryClassName);
            } catch (ClassNotFoundException e) {
                throw new Exception("View factory class [" + factoryClassName + "] could not be found");
            } catch (UnsupportedClassVersionError e) {
                throw new Exception("View factory class [" + factoryClassName + "] is not supported by this VM <version=" + System.getProperty("java.vm.version") + ">");
            }

            // Find the class instantiation method.
            Method factoryCreateMethod = null;
            try {
                // Only a public create(Properties) method is found. It is invoked with a null
                // target below, so it must also be static.
                factoryCreateMethod = factoryClass.getMethod("create", new Class<?>[] { Class.forName("java.util.Properties") });
            } catch (ClassNotFoundException e) {
                throw new InternalError("Failed to load java.util.Properties during instantiation of SMA message view factory class [" + factoryClassName + "]");
            } catch (SecurityException e) {
                throw new Exception("Access to instantiation method in view factory class [" + factoryClassName + "] is denied");
            } catch (NoSuchMethodException e) {
                throw new Exception("Instantiation method in view factory class [" + factoryClassName + "] could not be found");
            }

            // Use the class instantiation method to create an factory instance.
            try {
                // The factory is always created with an empty Properties object.
                factory = (MessageViewFactory) factoryCreateMethod.invoke(null, new Object[] { new Properties() });
                if (factory == null) {
                    throw new Exception("Instantiation method in view factory class [" + factoryClassName + "] returned a null object");
                }
            } catch (ClassCastException e) {
                throw new Exception("Instantiation method in view factory class [" + factoryClassName + "] returned object of incorrect type");
            } catch (IllegalAccessException e) {
                throw new Exception("Access to instantiation method in view factory class [" + factoryClassName + "] is denied");
            } catch (InvocationTargetException e) {
                // The reflective wrapper is unwrapped so callers see the exception thrown by
                // create itself.
                throw new Exception(e.getCause());
            }
        }
        return factory;
    }

    /**
     * Register an Message view factory
     *
     * @param factoryClassName Name of the factory class to be instantiated.
     *
     * @throws Exception
     *             if a failure occurs registering the factory
     */
    public final void registerMessageViewFactory(String factoryClassName) throws Exception {
        registerMessageViewFactory(loadViewFactory(factoryClassName));
    }

    /**
     * Register an Message view factory
     *
     * @param factory
     *            An instance of the view factory.
     */
    public final void registerMessageViewFactory(final MessageViewFactory factory) {

        // Every access to the map is made under its monitor, because the colt open hash map does
        // no locking of its own.
        synchronized (viewFactories) {
            StringBuilder builder = new StringBuilder();
            AdmCompatibility.getAdmGenerationDetails(factory.getClass(), builder);
            tracer.log("Registering SMA message view factory (id=" + factory.getVfid() + ")..." + factory.getClass().getName() + " [" + builder.toString() + "]", Tracer.Level.VERBOSE);

            // Assert compatibility.
            AdmCompatibility.assertRuntimeCompatibility(ADM_COMPATIBILITY_LEVEL, factory);
            viewFactories.put(factory.getVfid(), factory);
        }
    }

    /**
     * Register an Message view factory
     *
     * @param factoryClassName Name of the factory class to be instantiated.
     *
     * @return true if the factory was successfully registered, false otherwise.
     *
     * @throws SmaFactoryIdConflictException if the registration failed due to a factory id conflict.
     * @throws Exception if an the factory could not be instantiated.
     */
    public final boolean registerIfNoConflict(String factoryClassName) throws SmaFactoryIdConflictException,Exception {
        return registerIfNoConflict(loadViewFactory(factoryClassName));
    }

    /**
     * Register an Message view factory
     *
     * @param factory
     *            An instance of the view factory.
     *
     * @return true if the factory was successfully registered, false otherwise.
     *
     * @throws SmaFactoryIdConflictException if the registration failed due to a factory id conflict.
     */
    public final boolean registerIfNoConflict(final MessageViewFactory factory) throws SmaFactoryIdConflictException {
        // The lookup and the registration share one lock, so no other registration can slip in
        // between. Calling registerMessageViewFactory re-enters this same monitor.
        synchronized (viewFactories) {
            MessageViewFactory existing = (MessageViewFactory) viewFactories.get(factory.getVfid());
            if (existing != null) {
                // The same class at the same vfid is treated as already registered and returns
                // false. A different class at that vfid throws instead.
                if (existing.getClass() != factory.getClass()) {
                    throw new SmaFactoryIdConflictException("Factory conflicts with an already registered factory (" + existing.getClass().getName() + ").", existing, factory);
                }
                return false;
            }
            registerMessageViewFactory(factory);
            return true;
        }
    }

    /**
     * Obtain the view factory registration for the specified factory
     *
     * @param factoryId
     *            id of the fatory to get
     *
     * @return view factory registration or null if none could be found.
     */
    public final MessageViewFactory getMessageViewFactory(short factoryId) {
        // The lock keeps reads consistent with registrations made concurrently on other threads.
        synchronized (viewFactories) {
            return (MessageViewFactory) viewFactories.get(factoryId);
        }
    }

    /**
     * Get a set of all view factory instance names registered
     *
     * @param factories
     *            set to populate with factory names
     *
     * @return the passed in set, populated with factory instance names
     */
    public final Set<String> getMessageViewFactoryNames(final Set<String> factories) {
        if (factories == null) {
            throw new IllegalArgumentException("factories cannot be null");
        }
        synchronized (viewFactories) {
            viewFactories.forEachPair(new IntObjectProcedure() {
                @Override
                public final boolean apply(int first, Object second) {
                    // Names collect in the caller's set, so a class registered under two vfids
                    // appears only once.
                    factories.add(((MessageViewFactory) second).getClass().getName());
                    return true;
                }

            });
        }
        return factories;
    }

    /**
     * Get factory runtime versions.
     *
     * @param builder
     *            Builder to write factory descriptions to.
     */
    public final void dumpFactoryVersionInfo(final StringBuilder builder) {
        if (builder == null) {
            throw new IllegalArgumentException("appendable cannot be null");
        }
        synchronized (viewFactories) {
            viewFactories.forEachPair(new IntObjectProcedure() {
                @Override
                public final boolean apply(int first, Object second) {
                    String className = second.getClass().getName();
                    builder.append(className).append("(id=").append(((MessageViewFactory) second).getVfid()).append(")...");
                    AdmCompatibility.getAdmGenerationDetails(second.getClass(), builder);
                    builder.append("\n");
                    return true;
                }
            });
        }
    }

}
