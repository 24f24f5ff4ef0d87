package com.prilavia.sma;

import com.prilavia.config.Config;
import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigRepository;
import com.prilavia.config.IConfigSimpleEntity;
import com.prilavia.config.IConfigSimpleEntityContainer;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

/**
 * A descriptor for a messaging provider.
 */
public final class MessagingProviderDescriptor extends SmaObject {
	/** The provider name */
	private final String name;
	/** The provider class name */
	private final String className;
	/** The provider properties. */
	private final Properties props;

	/**
	 * Constructs a messaging provider descriptor.
	 *
	 * @param name
	 *      The provider name
	 * @param className
	 *      The provider class name.
	 */
	private MessagingProviderDescriptor(
		String name,
		String className
	) {
		super(null);
		this.name = name;
		this.className = className;
		this.props = new Properties();
	}

	/**
	 * Returns the name of the provider represented by this descriptor.
	 *
	 * @return The messaging provider name.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Returns the name of the class implmenting the provider represented by this descriptor.
	 *
	 * @return The provider class name.
	 */
	public final String getClassName() {
		return className;
	}

	 /**
	  * Sets a configuration property within the provider configuration for this descriptor (essentially Java properties)
	  * 
	  * @param name
	  *             The name of the property to set.
	  * @param val
	  *              The val of the property to set.
	  */
	 public final void setProperty(String name, String val) {
		 // A null value removes the property rather than storing it, since Properties does not
		 // accept null values.
		 if (val != null) {
			 props.setProperty(name, val);
		 } 
		 else {
			 props.remove(name);
		 }
	 }
				
	 /**
	  * Sets multiple configuration properties within the provider configuration for this descriptor.
	  * 
	  * @param props
	  *            The list of properties to add/set/replace.
	  */
	 public final void setProperties(final Properties props) {
		 // Entries are merged in: keys already present are overwritten and other keys are left as
		 // they are.
		 this.props.putAll(props);
	 }

	/**
	 * Retrieves all of the properties for the provider represented by this descriptor.
	 *
	 * @return The provider properties.
	 */
	 public final Properties getProperties() {
		 // The live Properties object is returned, not a copy, so changes made by the caller
		 // change this descriptor.
		 return props;
	 }

	/**
	 * Saves this descriptor to the given configuration repository.
	 *
	 * @param repo
	 *			The repository to which this messaging provider descriptor will be saved.
	 * @exception	SmaException
	 *				when there is an error in saving this descriptor to the given repository.
	 */
	public final void save(final IConfigRepository repo) throws SmaException {
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}

		try {
			IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/sma/providers");
			if (container == null) {
				container = repo.createSimpleEntityContainer("/sma/providers");
			}
			IConfigSimpleEntity entity = container.getEntity(name);
			if (entity == null) {
				entity = container.createEntity(name);
			}
			// The entity is cleared first so keys removed from this descriptor do not linger from
			// an earlier save.
			entity.setProperties(null); // Clear any existing properties
			entity.setProperties(props);
			// Class is written last, so it overrides any property of the same name in props.
			entity.setProperty("Class", getClassName());
		}
		catch(EConfigException t) {
			throw new SmaException(t);
		}
	}

	/**
	 * Deletes provider descriptor from the given repository.
	 *
	 * @param repo The configuration repository.
	 * @exception SmaException when an error occurs.
	 */
	public final void delete(final IConfigRepository repo) throws SmaException {
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}

		IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/sma/providers");
		if (container != null) {
			// Nothing is removed when the providers container does not exist.
			container.removeEntity(name);
		}
	}

	/**
	 * Returns a human readable representation of this descriptor.
	 * @return Human readable representation of this descriptor.
	 */
	@Override
	public final String toString() {
		return "(" +
			name + ", " +
			"'" +  className + "', " +
			props +
			")";
	}

	/**
	 * Checks for the existence of a provider in a repository.
	 *
	 * @param repo
	 * 			The respository in which to check for an existing provider.
	 * @param providerName
	 * 			The name of the provider to check.
	 *
	 * @return <code>true</code> if a provider exists in the given repository.
	 *
	 * @exception	IllegalArgumentException
	 * 			when a repository or a provider name are invalid.
	 */
	public static boolean exists(
		final IConfigRepository repo,
		final String providerName
	) {
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}

		if (providerName == null) {
			throw new IllegalArgumentException("provider name cannot be null");
		}

		return (repo.getSimpleEntity("/sma/providers/" + providerName) != null);
	}

	/**
	 * Checks for the existence of a provider in the default repository.
	 *
	 * @param providerName
	 * 			The name of the provider to check.
	 *
	 * @return <code>true</code> if the provider exists, <code>false</code> otherwise.
	 *
	 * @exception	IllegalArgumentException
	 * 			when the provider name is <code>null</code>.
	 */
	public static boolean exists(final String providerName) {
		return exists(Config.getRepository(), providerName);
	}

	/**
	 * Creates a new descriptor representing a provider. This descriptor is empty and
	 * has to be populated/configured before it can be usable for programmatic provider creation.
	 *
	 * @param name
	 *            The name of the provider to create.
	 * @param className
	 * 		The class name to use when creating the provider object.
	 *
	 * @return A descriptor.
	 */
	public static MessagingProviderDescriptor create(
		String name,
		String className
	) {
		if (name == null) {
			throw new IllegalArgumentException("provider name cannot be null");
		}

		if (className == null) {
			throw new IllegalArgumentException("provider class name cannot be null");
		}

		return new MessagingProviderDescriptor(name, className);
	}

	/**
	 * Loads a messaging provider descriptor from the given configuration repository.
	 *
	 * @param repo
	 *            The respository from which to load a descriptor.
	 * @param name 
	 * 			  The name of the provider to load.
	 *
	 * @return A messaging provider descriptor.
	 *
	 * @exception	IllegalArgumentException
	 * 			when the given repository is <code>null</code>.
	 * @exception SmaException
	 * 			when an error occurs during descriptor loading.
	 */
	public static MessagingProviderDescriptor load(
		final IConfigRepository repo,
		final String name
	) throws SmaException {
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}

		if (name == null) {
			throw new IllegalArgumentException("name cannot be null");
		}

		// The provider is looked up by the path formed by appending the name to /sma/providers/.
		IConfigSimpleEntity entity = repo.getSimpleEntity("/sma/providers/" + name);
		if (entity != null) {
			String className = entity.getProperty("Class", null);

			if (className == null) {
				throw new SmaException("Invalid provider configuration [Missing 'Class' property]");
			}

			MessagingProviderDescriptor providerDescriptor = MessagingProviderDescriptor.create(name, className);
			// The stored properties include the Class entry, which is removed again below so the
			// descriptor holds only provider properties, matching what save writes.
			providerDescriptor.setProperties(entity.getProperties());
			providerDescriptor.getProperties().remove("Class");
			return providerDescriptor;
		}
		else {
			throw new SmaException("Provider '" + name + "' not found in repository");
		}
	}

	/**
	 * Loads a messaging provider descriptor from the default configuration repository.
	 *
	 * @param name The name of the provider to load.
	 * 
	 * @return A descriptor.
	 *
	 * @exception	IllegalArgumentException
	 * 			when the provider name is <code>null</code>.
	 * @exception SmaException
	 * 			when an error occurs during descriptor loading.
	 */
	public static MessagingProviderDescriptor load(final String name) throws SmaException {
		return load(Config.getRepository(), name);
	}

	/**
	 * Loads the set of all messaging provider descriptors from a repository.
	 *
	 * @param repo
	 *           The configuration repository from which to load all provider descriptors.
	 *
	 * @return A set of descriptors, possibly empty.
	 *
	 * @exception	IllegalArgumentException
	 * 			when the given configuration repository is <code>null</code>.
	 * @exception SmaException
	 * 			when an error occurs during descriptor loading.
	 */
	public static Set<MessagingProviderDescriptor> loadAll(final IConfigRepository repo) throws SmaException {
		if (repo == null) {
			throw new IllegalArgumentException("configuration respository cannot be null");
		}

		// A LinkedHashSet keeps descriptors in the order the container returns them.
		Set<MessagingProviderDescriptor> providers = new LinkedHashSet<MessagingProviderDescriptor>();
		IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/sma/providers");
		if (container != null) {
			Iterator<IConfigSimpleEntity> iterator = container.iterator();
			while (iterator.hasNext()) {
				IConfigSimpleEntity entity = iterator.next();
				try {
					providers.add(MessagingProviderDescriptor.load(repo, entity.getName()));
				}
				catch (SmaException ex) {
					// A single bad entry aborts the whole load; the new exception carries the
					// original only as text in its message.
					throw new SmaException("Failure in loading descriptor for provider '" + entity.getName() + "' [" + ex.toString() + "]");
				}
			}
		}

		return providers;
	}

	/**
	 * Loads the set of all messaging provider descriptors from the default repository.
	 *
	 * @return A set of descriptors, possibly empty.
	 *
	 * @exception SmaException
	 * 			when an error occurs during descriptor loading.
	 */
	public static Set<MessagingProviderDescriptor> loadAll() throws SmaException {
		return loadAll(Config.getRepository());
	}
}
