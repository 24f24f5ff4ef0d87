package com.prilavia.util;

import java.util.Properties;

/**
 * Typed lookups in a set of properties. A null set of properties gives the defaults.
 */
public final class UtlProps {
    private UtlProps() {}

    /**
     * Returns a property's value, or null.
     */
    public static String getValue(Properties props, String name) {
        // The cast makes it plain that the String overload is meant, not the boolean or int one.
        return getValue(props, name, (String)null);
    }

    /**
     * Returns a property's value, or the default.
     */
    public static String getValue(Properties props, String name, String dflt) {
        if (props == null) {
            return dflt;
        }
        // Uses get rather than getProperty, so a non-string value is still returned through
        // toString. A chained defaults set is not consulted.
        Object value = props.get(name);
        return value == null ? dflt : value.toString();
    }

    /**
     * Returns a boolean property ("true" or "false", case insensitive), or the default when it is
     * absent or not a boolean.
     */
    public static boolean getValue(Properties props, String name, boolean dflt) {
        String value = getValue(props, name, (String)null);
        if (value != null) {
            // Surrounding blanks are ignored. Any other word, such as "yes", gives the default.
            value = value.trim();
            if (value.equalsIgnoreCase("true")) {
                return true;
            }
            if (value.equalsIgnoreCase("false")) {
                return false;
            }
        }
        return dflt;
    }

    /**
     * Returns an int property, or the default when it is absent or not a number.
     */
    public static int getValue(Properties props, String name, int dflt) {
        String value = getValue(props, name, (String)null);
        if (value != null) {
            try {
                // " 42 " gives 42. "4.2", an empty value or a number outside the int range gives
                // the default.
                return Integer.parseInt(value.trim());
            }
            catch (NumberFormatException e) {
                return dflt;
            }
        }
        return dflt;
    }
}
