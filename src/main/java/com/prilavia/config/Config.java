package com.prilavia.config;

import com.prilavia.util.UtlProps;

/**
 * Access to the platform configuration.
 * <p>
 * Values are read from the Java system properties at each call, so a change shows at the next
 * read. The configuration repository is an in-memory repository that lives as long as the process.
 */
public final class Config {
    /**
     * One repository exists per loaded Config class. It is created at class initialisation and
     * never replaced.
     */
    private static final IConfigRepository repository = new MemoryConfigRepository();

    private Config() {}

    /**
     * Returns the configured value of a property.
     *
     * @param name The property name (case sensitive).
     * @param dflt The value to return when the property is not set.
     * @return The value, or the default.
     */
    public static String getValue(String name, String dflt) {
        // Nothing is cached, so a later System.setProperty shows at the next call.
        return System.getProperty(name, dflt);
    }

    /**
     * Returns the configured value of a boolean property ("true" or "false", case insensitive).
     *
     * @param name The property name.
     * @param dflt The value to return when the property is not set or not a boolean.
     * @return The value, or the default.
     */
    public static boolean getValue(String name, boolean dflt) {
        return UtlProps.getValue(System.getProperties(), name, dflt);
    }

    /**
     * Returns the configured value of an int property.
     *
     * @param name The property name.
     * @param dflt The value to return when the property is not set or not a number.
     * @return The value, or the default.
     */
    public static int getValue(String name, int dflt) {
        return UtlProps.getValue(System.getProperties(), name, dflt);
    }

    /**
     * Returns the configured value of a long property.
     *
     * @param name The property name.
     * @param dflt The value to return when the property is not set or not a number.
     * @return The value, or the default.
     */
    public static long getValue(String name, long dflt) {
        // The cast selects the String overload, which returns null when the property is absent.
        String value = getValue(name, (String)null);
        if (value != null) {
            try {
                // Surrounding spaces are allowed, so " 42 " gives 42. Text like "42L" or a value
                // beyond the long range falls back to dflt.
                return Long.parseLong(value.trim());
            }
            catch (NumberFormatException e) {
                return dflt;
            }
        }
        return dflt;
    }

    /**
     * Returns the default configuration repository.
     *
     * @return The repository, never null.
     */
    public static IConfigRepository getRepository() {
        // The same instance is returned on every call.
        return repository;
    }
}
