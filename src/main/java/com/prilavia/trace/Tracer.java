package com.prilavia.trace;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import com.prilavia.config.Config;

/**
 * A named trace logger.
 * <p>
 * A tracer writes the messages whose level is enabled to standard output. Its level is read from
 * the configuration property <code>&lt;name&gt;.trace</code> (one of the {@link Level} names, case
 * insensitive, default <code>info</code>) when the tracer is created and each time it is bound.
 */
public class Tracer {
    /**
     * Trace levels, most severe first.
     */
    public enum Level {
        /**
         * Order matters: isEnabled compares ordinals, so adding or moving a constant changes which
         * levels are logged.
         */
        SEVERE,
        WARNING,
        INFO,
        CONFIG,
        VERBOSE,
        DEBUG
    }

    private static final ConcurrentHashMap<String, Tracer> tracers = new ConcurrentHashMap<String, Tracer>();

    private volatile String name;
    private volatile Level level = Level.INFO;

    /** True when {@link Level#DEBUG} messages are logged. */
    public volatile boolean debug;
    /** True when {@link Level#VERBOSE} messages are logged. */
    public volatile boolean verbose;

    private Tracer(String name) {
        bind(name);
    }

    /**
     * Returns the tracer for the given name, creating it on first use.
     *
     * @param name The tracer (package) name, e.g. "nv.sma".
     * @return The shared tracer for that name.
     */
    public static Tracer get(String name) {
        // One tracer per name. The constructor binds it, so the level is read once on creation.
        return tracers.computeIfAbsent(name, Tracer::new);
    }

    /**
     * Binds this tracer to the configuration of the named package, re-reading its trace level.
     *
     * @param name The package name whose <code>.trace</code> property sets the level.
     */
    public void bind(String name) {
        this.name = name;
        Level configured = Level.INFO;
        // The cast picks the overload that takes a String default.
        String value = Config.getValue(name + ".trace", (String)null);
        if (value != null) {
            try {
                // Case and surrounding spaces are ignored; an unknown name falls back to INFO, the
                // same as no value.
                configured = Level.valueOf(value.trim().toUpperCase());
            }
            catch (IllegalArgumentException e) {
                configured = Level.INFO;
            }
        }
        // Cached flags let callers test debug or verbose with a field read instead of a call.
        level = configured;
        debug = isEnabled(Level.DEBUG);
        verbose = isEnabled(Level.VERBOSE);
    }

    /**
     * Tests whether messages at the given level are logged.
     *
     * @param level The level to test.
     * @return True if a message at that level would be logged.
     */
    public boolean isEnabled(Level level) {
        // A lower ordinal is more severe. At INFO, SEVERE, WARNING and INFO are logged; CONFIG,
        // VERBOSE and DEBUG are not.
        return level.ordinal() <= this.level.ordinal();
    }

    /**
     * Logs a message if its level is enabled.
     *
     * @param message The message.
     * @param level The message's level.
     */
    public void log(String message, Level level) {
        if (!isEnabled(level)) {
            return;
        }
        // A new SimpleDateFormat per call, because that class is not thread-safe and log may run
        // on several threads at once.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        System.out.println("[" + time + " " + name + " " + level + "] " + message);
    }
}
