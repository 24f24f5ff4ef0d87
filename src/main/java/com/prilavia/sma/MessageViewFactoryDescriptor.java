package com.prilavia.sma;

import com.prilavia.config.Config;
import com.prilavia.config.EConfigException;
import com.prilavia.config.IConfigRepository;
import com.prilavia.config.IConfigSimpleEntity;
import com.prilavia.config.IConfigSimpleEntityContainer;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlProps;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Persistent configuration descriptor for an SMA view factory.
 * 
 */
final public class MessageViewFactoryDescriptor extends SmaObject {

    /**
     * View factory name - an logical identifier for the factory,
     */
    private final String name;

    /**
     * Unique id for the view factory.
     */
    private final short id;

    /**
     * Factory class name
     */
    private final String className;

    /**
     * @param name
     *            Instances created from this are document persisted against this
     *            name.
     * @param id
     *            The unique identifier for the view factory.
     * @param className
     *            Factory class name
     */
    private MessageViewFactoryDescriptor(String name, short id, String className) {
        super(null);
        this.name = name;
        this.id = id;
        this.className = className;
    }

    /**
     * Get the view factory's name
     * 
     * @return String representing the factory name.
     */
    public final String getName() {
        return name;
    }

    /**
     * Get the view factory's id
     * 
     * @return short representing the factory id.
     */
    public final short getId() {
        return id;
    }

    /**
     * Get the view factory's class name
     * 
     * @return String representing the factory's class name.
     */
    public final String getClassName() {
        return className;
    }

    /**
     * Save the view factory descriptor to configuration.
     * 
     * @param repo
     *            The configuration repository to save to.
     * 
     * @throws SmaException
     *             If a failure occurs.
     */
    public final void save(IConfigRepository repo) throws SmaException {
        // The repository is checked here so a null fails with IllegalArgumentException rather than
        // being wrapped as a SmaException below.
        if (repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        try {
            // <sma view factory path>
            final String VIEWFACTORIES_PATH = "/sma/viewfactories";
            IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer(VIEWFACTORIES_PATH);
            // The container is created on the first save, so saving works against an empty
            // repository.
            if (container == null) {
                container = repo.createSimpleEntityContainer(VIEWFACTORIES_PATH);
            }
            // Entities are keyed by name, not id. Saving another descriptor with the same name
            // overwrites this one, even if its id differs.
            IConfigSimpleEntity entity = container.getEntity(name);
            if (entity == null) {
                entity = container.createEntity(name);
            }
            // Properties are set on the existing entity, so a repeated save updates it in place
            // instead of adding a second entry.
            entity.setProperties(null);
            // The id is stored as a decimal string. Load rejects an id of 0, so a descriptor
            // created with id 0 can be saved but not loaded back.
            entity.setProperty("Id", String.valueOf(getId()));
            entity.setProperty("Name", getName());
            entity.setProperty("Class", getClassName());
        } catch (EConfigException e) {
            throw new SmaException(e);
        }
    }

    /**
     * Save this view factory descriptor to configuration.
     * 
     * @throws SmaException
     *             If a failure occurs.
     */
    public final void save() throws SmaException {
        save(Config.getRepository());
    }

    /**
     * Delete the this view factory descriptor from the configuration.
     * 
     * @param repo
     *            The configuration repository to delete from.
     * 
     * @throws SmaException
     *             If a failure occurs.
     */
    public final void delete(IConfigRepository repo) throws SmaException {
        if (repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        // <sma view factory path>
        final String VIEWFACTORIES_PATH = "/sma/viewfactories";
        IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer(VIEWFACTORIES_PATH);
        // A missing container or an unknown name is not an error; delete then does nothing.
        if (container != null) {
            container.removeEntity(name);
        }
    }

    /**
     * Override of Object.toString().
     * 
     * @return String representing the collection of view factory parameters
     *         supplied as part of the descriptor.
     */
    @Override
    public final String toString() {
        return "(" + name + ", " + id + ", '" + className + ")";
    }

    /**
     * @param repo
     *            The configuration repository to check against.
     * @param name
     *            The name of the view factory to be checked for existence.
     * 
     * @return true if a view factory with such name exists, false otherwise.
     */
    public static boolean exists(IConfigRepository repo, String name) {
        if (repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("view factory name cannot be null");
        }
        // <sma viewfactory path>
        return (repo.getSimpleEntity("/sma/viewfactories/" + name)) != null;
    }

    /**
     * @param name
     *            The name of the view factory to be checked for existence.
     * 
     * @return true if a view factory with such name exists, false otherwise.
     */
    public static boolean exists(String name) {
        return exists(Config.getRepository(), name);
    }

    /**
     * Create a view factory descriptor from the specified information.
     * 
     * @param name
     *            Instances created from this object will be persisted against this
     *            name.
     * @param id
     *            The unique identifier for the view factory.
     * @param className
     *            Factory class name
     * 
     * @return a new view factory descriptor initialized with the specified
     *         attributes.
     */
    public static MessageViewFactoryDescriptor create(String name, short id, String className) {
        // The id is not checked here; only load rejects 0.
        if (name == null) {
            throw new IllegalArgumentException("factory name cannot be null");
        }
        if (className == null) {
            throw new IllegalArgumentException("factory class name cannot be null");
        }
        return new MessageViewFactoryDescriptor(name, id, className);
    }

    /**
     * Load a view factory descriptor from the specified location.
     * 
     * @param repo
     *            The configuration repository to load from.
     * @param name
     *            The name of the view factory to load.
     * 
     * @return A MessageViewFactoryDescriptor instance initialized based on data
     *         loaded from the repository.
     * 
     * @throws SmaException
     *             If a failure occurs.
     */
    public static MessageViewFactoryDescriptor load(IConfigRepository repo, String name) throws SmaException {
        if (repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("factory name cannot be null");
        }
        // <sma viewfactory path>
        IConfigSimpleEntity entity = repo.getSimpleEntity("/sma/viewfactories/" + name);
        if (entity == null) {
            throw new SmaException("View factory '" + name + "' not found in repository");
        } else {
            // A missing Id defaults to 0 and is rejected below. The narrowing cast wraps values
            // outside the short range: 65537 becomes 1, and 65536 becomes 0 and is rejected.
            short id = (short) UtlProps.getValue(entity.getProperties(), "Id", 0);
            if (id == 0) {
                throw new SmaException("Invalid view factory configuration [Missing or invalid value for 'Id']");
            }
            // The stored Name property is never read back. The name comes from the entity's path
            // segment.
            String className = entity.getProperty("Class", null);
            if (className == null) {
                throw new SmaException("Invalid view factory configuration [Missing 'Class' property]");
            }
            return create(name, id, className);
        }
    }

    /**
     * Load a view factory descriptor from the specified location.
     * 
     * @param name
     *            The name of the view factory to load.
     * 
     * @return A MessageViewFactoryDescriptor instance initialized based on data
     *         loaded from the repository.
     * 
     * @throws SmaException
     *             If a failure occurs.
     */
    public static MessageViewFactoryDescriptor load(String name) throws SmaException {
        return load(Config.getRepository(), name);
    }

    /**
     * Load all view factory descriptors from the specified folder.
     * 
     * @param repo
     *            The configuration repository to load from.
     * 
     * @return A mapping of view factory ids to view factory descriptors.
     * 
     * @throws SmaException
     *             If a failure occurs.
     */
    public static Map<Short, MessageViewFactoryDescriptor> loadAll(IConfigRepository repo) throws SmaException {
        if (repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        // A LinkedHashMap keeps descriptors in the container's iteration order, which is the order
        // the registry registers them in.
        Map<Short, MessageViewFactoryDescriptor> factories = new LinkedHashMap<Short, MessageViewFactoryDescriptor>();
        // <sma viewfactory path)
        IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/sma/viewfactories");
        if (container != null) {
            Iterator<IConfigSimpleEntity> iterator = container.iterator();
            while (iterator.hasNext()) {
                IConfigSimpleEntity entity = iterator.next();
                try {
                    MessageViewFactoryDescriptor descriptor = load(repo, entity.getName());
                    // When two descriptors share an id, the later one replaces the earlier one in
                    // the map and a warning is logged. Only one factory per id survives.
                    MessageViewFactoryDescriptor existingDescriptor = factories.put(descriptor.getId(), descriptor);
                    if (existingDescriptor != null) {
                        descriptor.getTracer().log("SMA message view factory '" + descriptor.getName() + "' uses the same id as view factory '" + existingDescriptor.getName() + "' [id=" + descriptor.getId() + "]. Using view factory '" + descriptor.getName() + "'...", Tracer.Level.WARNING);
                    }
                } catch (SmaException e) {
                    // One bad descriptor aborts the whole load. Only the message text of the
                    // original exception is kept.
                    throw new SmaException("Failure in loading descriptor for view factory '" + entity.getName() + "' [" + e.toString() + "]");
                }
            }
        }
        return factories;
    }

    /**
     * Load all view factory descriptors from the specified folder.
     * 
     * @return A mapping of view factory ids to view factory descriptors.
     * 
     * @throws SmaException
     *             If a failure occurs.
     */
    public static Map<Short, MessageViewFactoryDescriptor> loadAll() throws SmaException {
        return loadAll(Config.getRepository());
    }
}
