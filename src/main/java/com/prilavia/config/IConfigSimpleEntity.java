package com.prilavia.config;

import java.util.Properties;

/**
 * A named set of properties.
 */
public interface IConfigSimpleEntity {
    /** Returns the entity's name. */
    public String getName();

    /** Returns a copy of the entity's properties (empty if there are none). */
    public Properties getProperties();

    /** Returns a property's value, or the default. */
    public String getProperty(String key, String dflt);

    /** Sets a property; a null value removes it. */
    public void setProperty(String key, String value) throws EConfigException;

    /** Adds a copy of the given properties; null clears every property. */
    public void setProperties(Properties props) throws EConfigException;
}
