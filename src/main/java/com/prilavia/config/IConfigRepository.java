package com.prilavia.config;

/**
 * A configuration repository: containers of entities, addressed by '/' separated paths.
 * An entity's path is its container's path, a '/' and the entity's name. A container may sit
 * below an entity's path. Lookups of what is absent give null; removes of what is absent do nothing.
 */
public interface IConfigRepository {
    /** Returns the simple entity container at a path, or null. */
    public IConfigSimpleEntityContainer getSimpleEntityContainer(String path);

    /** Creates (or returns the existing) simple entity container at a path. */
    public IConfigSimpleEntityContainer createSimpleEntityContainer(String path) throws EConfigException;

    /** Returns the simple entity at a path (container path + '/' + name), or null. */
    public IConfigSimpleEntity getSimpleEntity(String path);

    /** Returns the complex entity container at a path, or null. */
    public IConfigComplexEntityContainer getComplexEntityContainer(String path);

    /** Creates (or returns the existing) complex entity container at a path. */
    public IConfigComplexEntityContainer createComplexEntityContainer(String path) throws EConfigException;

    /** Returns the complex entity at a path (container path + '/' + name), or null. */
    public IConfigComplexEntity getComplexEntity(String path);

    /** Removes the complex entity container at a path, with its entities. */
    public void removeComplexEntityContainer(String path);
}
