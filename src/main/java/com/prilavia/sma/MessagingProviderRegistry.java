package com.prilavia.sma;

import com.prilavia.trace.Tracer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Properties;

/**
 * A registry of messaging providers.
 */
public final class MessagingProviderRegistry extends SmaObject {
	// Singleton instance
	private static final MessagingProviderRegistry instance = new MessagingProviderRegistry();

	/**
	 * Returns the singleton instance of the provider registry.
	 *
	 * @return The provider registry.
	 */
	public final static MessagingProviderRegistry getInstance() {
		return instance;
	}

	// List of providers
	private final HashMap<String, MessagingProvider> providers;

	// Private constructor
	private MessagingProviderRegistry() {
		super(null);
		providers = new HashMap<String,MessagingProvider>();
	}

	/*
	 * Message provider creation
	*/
	@SuppressWarnings("all")
	private final MessagingProvider createProvider(String className, String name, Properties props) throws SmaException {
		//
		// Load provider class
		//

		Class providerClass;
		try {
			providerClass = Class.forName(className);
		}
		catch (ClassNotFoundException ex) {
			throw new SmaException("Messaging provider class [" + className + "] could not be found");
		}
		catch(UnsupportedClassVersionError ex) {
			throw new SmaException(
					"Messaging provider class [" + className +
					"] is not supported by this VM " +
					"<version=" + System.getProperty("java.vm.version") + ">");
		}

		//
		// Get instantiation method
		//

		Method providerCreateMethod;
		try {
			providerCreateMethod = providerClass.getMethod(
				"create",
				new Class[]{Class.forName("java.lang.String"), Class.forName("java.util.Properties")});
		}
		catch(ClassNotFoundException ex) {
			throw new InternalError("Failed to load java.util.Properties during instantiation of messaging provider class [" + className + "]");
		}
		catch(SecurityException ex) {
			throw new SmaException("Access to instantiation method in messaging provider class [" + className + "] is denied");
		}
		catch(NoSuchMethodException ex) {
			throw new SmaException(
					"Instantiation method in messaging provider class [" + className +
					"] could not be found");
		}

		//
		// Invoke instantiation method
		//

		MessagingProvider provider;
		try {
			try {
				// The static create(String, Properties) method is invoked with a null target, so
				// the provider class must declare it public and static.
				provider = (MessagingProvider)providerCreateMethod.invoke(null, new Object[]{name, props});
				if (provider == null) {
					throw new SmaException(
						"Instantiation method in messaging provider class [" + className +
						"] returned a null object");
				}
			}
			catch(ClassCastException ex) {
				throw new SmaException(
						"Instantiation method in messaging provider class [" + className +
						"] returned object of incorrect type");
			}
		}
		catch(IllegalAccessException ex) {
			throw new SmaException(
					"Access to instantiation method in messaging provider class [" + className +
					"] is denied");
		}
		catch(InvocationTargetException ex) {
			// An SmaException thrown by create is passed on unchanged; any other cause is wrapped
			// in a new SmaException.
			if (ex.getCause() instanceof SmaException) {
				throw (SmaException)ex.getCause();
			}
			else {
				throw new SmaException(ex.getCause());
			}
		}

		// Return provider
		return provider;
	}

	/**
	 * Loads and creates a provider.
	 *
	 * @param name
	 * The provider name to create (and optionally store).
	 *
	 * @return
	 * 		A messaging provider.
	 *
	 * @exception SmaException
	 * 		when an error occurs in the creation of the provider.
	 */
	private final MessagingProvider createProvider(String name) throws SmaException {

		// Create provider from its descriptor in the configuration repository
		if (MessagingProviderDescriptor.exists(name)) {
			try {
				MessagingProviderDescriptor providerDescriptor = MessagingProviderDescriptor.load(name);
				return createProvider(providerDescriptor.getClassName(), providerDescriptor.getName(), providerDescriptor.getProperties());
			}
			catch(SmaException ex) {
				// Any load failure becomes permanent, so callers are not expected to retry it.
				throw new SmaPermanentException("Failed to load provider descriptor from configuration repository [" + ex.toString() + "]");
			}
		}

		throw new SmaPermanentException("invalid provider '" + name + "'");
	}

	/**
	 * This is used to register instances of providers.
	 *
	 * @param provider
	 * 		The messaging provider instance to register with the registry.
	 */
	public final void registerProvider(MessagingProvider provider) throws SmaException {
		if (provider == null) {
			throw new IllegalArgumentException("provider cannot be null");
		}

		synchronized(providers) {
			if (tracer.debug) {
				tracer.log("[MessagingProviderRegistry] Registering provider '" + provider.getName() + "'...", Tracer.Level.DEBUG);
			}
			// A provider registered under a name already in use replaces the earlier instance.
			providers.put(provider.getName(), provider);
		}
	}

	/**
	 * Returns the {@link MessagingProvider} instance with the given name.
	 *
	 * <p>
	 * <b>Discussion:</b>
	 * <p>
	 * It is expected that each provider name will have a corresponding named instance in the configuration.
	 *
	 * @param name
	 * 		The messaging provider name.
	 *
	 * @return The messaging provider instance, created on first request.
	 *
	 * @exception SmaException
	 * 		when a provider with that name cannot be found or created.
	 */
	public final MessagingProvider getProvider(String name) throws SmaException {
		if (name == null) {
			throw new IllegalArgumentException("provider name cannot be null");
		}

		// Lookup and creation happen under one lock, so two threads asking for the same name
		// create the provider only once; creation time therefore blocks every other caller.
		synchronized(providers) {
			if (tracer.debug) {
				tracer.log("[MessagingProviderRegistry] Getting provider '" + name + "'...", Tracer.Level.DEBUG);
			}
			MessagingProvider provider = providers.get(name);
			if (provider == null) {
				if (tracer.debug) {
					tracer.log("[MessagingProviderRegistry] Messaging provider not created. Creating...", Tracer.Level.DEBUG);
				}
				// The provider is stored only if creation succeeds; a failed creation stores
				// nothing, so the next call tries again.
				providers.put(name, provider = createProvider(name));
			}
			else {
				if (tracer.debug) {
					tracer.log("[MessagingProviderRegistry] Messaging provider already created. Returning...", Tracer.Level.DEBUG);
				}
			}
			return provider;
		}
	}
}
