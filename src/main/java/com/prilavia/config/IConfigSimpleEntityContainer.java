package com.prilavia.config;

import java.util.Iterator;

/**
 * A container of simple entities; it iterates its entities in the order they were created.
 */
public interface IConfigSimpleEntityContainer {
    /** Returns the named entity, or null. */
    public IConfigSimpleEntity getEntity(String name);

    /** Creates (or returns the existing) named entity. */
    public IConfigSimpleEntity createEntity(String name) throws EConfigException;

    /** Removes the named entity, if present. */
    public void removeEntity(String name);

    /** Iterates over the entities. */
    public Iterator<IConfigSimpleEntity> iterator();
}
