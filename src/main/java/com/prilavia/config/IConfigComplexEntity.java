package com.prilavia.config;

import java.util.Properties;

/**
 * An entity holding several named property sets.
 */
public interface IConfigComplexEntity {
    /** Returns the entity's name. */
    public String getName();

    /** Returns a copy of the named property set, or null if it is absent. */
    public Properties getProperties(String setName);

    /** Stores a copy of the given properties as the named set; null removes the set. */
    public IConfigComplexEntity setProperties(String setName, Properties props) throws EConfigException;

    /** Sets a property in the named set, creating the set if it is absent. */
    public void setProperty(String setName, String key, String value) throws EConfigException;
}
