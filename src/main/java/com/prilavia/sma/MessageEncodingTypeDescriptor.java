/*
 * Describes one SMA message encoding type by name, numeric id and the class names of its
 * serializer and reflector, and persists it as a simple entity at /sma/encodings/<name>. All four
 * fields are final, so a descriptor is built once through create or load and not changed
 * afterwards. save and load use the same property names, and loadAll reads every entity in that
 * container and indexes the results by id. The overloads without a repository argument use
 * Config.getRepository().
 */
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
 * The MessageEncodingTypeDescriptor defines the attributes of a type of SMA message encoding.
 */
public final class MessageEncodingTypeDescriptor extends SmaObject {
    private final String name;
    private final int id;
    private final String serializerClassName;
    private final String reflectorClassName;

    private MessageEncodingTypeDescriptor(final String name, final int id, final String serializerClassName,
            final String reflectorClassName) {
        super(null);
        this.name = name;
        this.id = id;
        this.serializerClassName = serializerClassName;
        this.reflectorClassName = reflectorClassName;
    }

    /**
     * Gets the name of the encoding
     * 
     * @return the encoding name
     */
    public final String getName() {
        return name;
    }

    /**
     * Gets the id of the encoding
     * 
     * @return the encoding id
     */
    public final int getId() {
        return id;
    }

    /**
     * Gets the name of the class corresponding to the serializer for this encoding
     * 
     * @return the class name
     */
    public final String getSerializerClassName() {
        return serializerClassName;
    }

    /**
     * Gets the name of the class corresponding to the reflector for this encoding
     * 
     * @return the class name
     */
    public final String getReflectorClassName() {
        return reflectorClassName;
    }

    /**
     * Creates the container and entity when absent, then writes Id, Name, SerializerClass and
     * ReflectorClass; repository EConfigExceptions are rethrown as SmaException.
     */
    public final void save(final IConfigRepository repo) throws SmaException {
        if (repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }

        try {
            IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/sma/encodings");
            if (container == null) {
                container = repo.createSimpleEntityContainer("/sma/encodings");
            }
            IConfigSimpleEntity entity = container.getEntity(name);
            if (entity == null) {
                entity = container.createEntity(name);
            }
            entity.setProperties(null);
            entity.setProperty("Id", String.valueOf(getId()));
            // load takes the name from its argument, not from this property.
            entity.setProperty("Name", getName());
            entity.setProperty("SerializerClass", getSerializerClassName());
            entity.setProperty("ReflectorClass", getReflectorClassName());
        } catch (final EConfigException e) {
            throw new SmaException(e);
        }
    }

    /**
     * Does nothing when the encodings container is absent.
     */
    public final void delete(final IConfigRepository repo) throws SmaException {
        if (repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        final IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/sma/encodings");
        if (container != null) {
            container.removeEntity(name);
        }
    }

    @Override
    public final String toString() {
        return "(" + name + ", " + id + ", '" + serializerClassName + ", '" + reflectorClassName + ")";
    }

    public static boolean exists(final IConfigRepository repo, final String name) {
        if (repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("encoding type name cannot be null");
        }
        // The name is placed in the address as given, without the escaping applied to channel
        // names.
        return repo.getSimpleEntity("/sma/encodings/" + name) != null;
    }

    public static boolean exists(final String name) {
        return exists(Config.getRepository(), name);
    }

    /**
     * Only a null name is rejected; any id is accepted here, whereas load accepts only positive
     * ids.
     */
    public static MessageEncodingTypeDescriptor create(final String name, final int id,
            final String serializerClassName, final String reflectorClassName) {
        if (name == null) {
            throw new IllegalArgumentException("encoding name cannot be null");
        }
        return new MessageEncodingTypeDescriptor(name, id, serializerClassName, reflectorClassName);
    }

    public static MessageEncodingTypeDescriptor load(final IConfigRepository repo, final String name)
            throws SmaException {
        if (repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }
        if (name == null) {
            throw new IllegalArgumentException("encoding name cannot be null");
        }

        MessageEncodingTypeDescriptor descriptor;
        final IConfigSimpleEntity entity = repo.getSimpleEntity("/sma/encodings/" + name);
        if (entity != null) {
            // 0 is passed as the default, and any result of 0 or less is rejected below, so only
            // entities with a positive Id load.
            final int id = UtlProps.getValue(entity.getProperties(), "Id", 0);
            if (id <= 0) {
                throw new SmaException("Invalid encoding type configuration [Missing or invalid value for 'Id']");
            }
            // Both class names are optional and stay null when absent; the classes themselves are
            // not looked up here.
            final String serializerClassName = entity.getProperty("SerializerClass", null);
            final String reflectorClassName = entity.getProperty("ReflectorClass", null);
            descriptor = MessageEncodingTypeDescriptor.create(name, id, serializerClassName, reflectorClassName);
        }
        else {
            throw new SmaException("Encoding type '" + name + "' not found in repository");
        }
        return descriptor;
    }

    public static MessageEncodingTypeDescriptor load(final String name) throws SmaException {
        return load(Config.getRepository(), name);
    }

    /**
     * Loads each entity in /sma/encodings through load and returns the results keyed by id in
     * container order; an absent container yields an empty map. Any load failure stops the loop
     * and is rethrown as an SmaException naming the entity and including the cause's text.
     */
    public static Map<Integer, MessageEncodingTypeDescriptor> loadAll(final IConfigRepository repo) throws SmaException {

        if (repo == null) {
            throw new IllegalArgumentException("configuration respository cannot be null");
        }

        final Map<Integer, MessageEncodingTypeDescriptor> encodings = new LinkedHashMap<Integer, MessageEncodingTypeDescriptor>();

        final IConfigSimpleEntityContainer container = repo.getSimpleEntityContainer("/sma/encodings");
        if (container != null) {
            final Iterator<IConfigSimpleEntity> iterator = container.iterator();
            while (iterator.hasNext()) {
                final IConfigSimpleEntity entity = iterator.next();
                try {
                    final MessageEncodingTypeDescriptor descriptor = load(repo, entity.getName());
                    // When two entities share an id, the later one replaces the earlier and a
                    // warning is logged; LinkedHashMap keeps the key at its first position.
                    // Example: "A" with id 5 followed by "B" with id 5 leaves one entry, 5 mapped
                    // to B.
                    final MessageEncodingTypeDescriptor existingDescriptor = encodings.put(descriptor.getId(), descriptor);
                    if (existingDescriptor != null) {
                        descriptor.getTracer().log(
                                "SMA message encoding type '" + descriptor.getName() + "' uses the same id as encoding type '"
                                        + existingDescriptor.getName() + "' [id=" + descriptor.getId()
                                        + "]. Using encoding type '" + descriptor.getName() + "'...",
                                Tracer.Level.WARNING);
                    }
                }
                catch (final SmaException e) {
                    throw new SmaException("Failure in loading descriptor for encoding type '" + entity.getName() + "' ["
                            + e.toString() + "]");
                }
            }
        }
        return encodings;
    }

    public static Map<Integer, MessageEncodingTypeDescriptor> loadAll() throws SmaException {
        return loadAll(Config.getRepository());
    }
}
