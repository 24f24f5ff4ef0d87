package com.prilavia.root;

import com.prilavia.trace.Tracer;

/**
 * Base class of the platform's objects: holds the tracer of the object's package configuration.
 */
public abstract class RootObject {
    /** The tracer for this object's package. */
    protected final Tracer tracer;

    /**
     * Constructs the object with the tracer of the given package configuration.
     *
     * @param config The package configuration.
     */
    protected RootObject(RootConfig.ObjectConfig config) {
        // The tracer is fixed at construction. Creating it re-reads the package's trace level for
        // all objects sharing that tracer.
        this.tracer = RootConfig.ObjectConfig.createTracer(config);
    }

    /**
     * Returns this object's tracer.
     *
     * @return The tracer.
     */
    public Tracer getTracer() {
        return tracer;
    }
}
