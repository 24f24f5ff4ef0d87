package com.prilavia.config;

import java.util.Iterator;

/**
 * A container of complex entities; it iterates its entities in the order they were created.
 */
public interface IConfigComplexEntityContainer {
    /** Returns the named entity, or null. */
    public IConfigComplexEntity getEntity(String name);

    /** Creates (or returns the existing) named entity. */
    public IConfigComplexEntity createEntity(String name) throws EConfigException;

    /** Removes the named entity, if present. */
    public void removeEntity(String name);

    /** Iterates over the entities. */
    public Iterator<IConfigComplexEntity> iterator();
}
