package com.prilavia.root;

import java.util.concurrent.ConcurrentHashMap;

import com.prilavia.trace.Tracer;

/**
 * Holds the per-package configuration objects of the platform.
 */
public abstract class RootConfig {
    /**
     * One config per package name, shared across threads; an entry stays until flushObjectConfig
     * removes it.
     */
    private static final ConcurrentHashMap<String, ObjectConfig> configs = new ConcurrentHashMap<String, ObjectConfig>();

    protected RootConfig() {}

    /**
     * The configuration of one package (e.g. "nv.sma").
     */
    public static class ObjectConfig {
        private final String packageName;

        /**
         * Package-private, so configs are made only through getObjectConfig, one per name.
         */
        ObjectConfig(String packageName) {
            this.packageName = packageName;
        }

        /**
         * Creates the tracer for a package configuration, bound to the package's current settings.
         *
         * @param config The package configuration.
         * @return The package's tracer.
         */
        public static Tracer createTracer(ObjectConfig config) {
            Tracer tracer = Tracer.get(config.packageName);
            // Tracer.get returns the tracer shared by name, so binding here re-reads the trace
            // level for every object that holds it.
            tracer.bind(config.packageName);
            return tracer;
        }
    }

    /**
     * Returns the configuration object of a package, creating it on first use.
     *
     * @param packageName The package name.
     * @return The package's configuration, never null.
     */
    public static ObjectConfig getObjectConfig(String packageName) {
        // computeIfAbsent is atomic here, so concurrent first lookups all get the same instance.
        return configs.computeIfAbsent(packageName, ObjectConfig::new);
    }

    /**
     * Drops the cached configuration of a package so that the next lookup rebuilds it.
     *
     * @param packageName The package name.
     */
    public static void flushObjectConfig(String packageName) {
        // Objects already built from the old config keep it and its tracer; only later lookups get
        // a new one.
        configs.remove(packageName);
    }
}
