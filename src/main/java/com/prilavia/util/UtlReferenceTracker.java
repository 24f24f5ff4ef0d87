package com.prilavia.util;

import com.prilavia.config.Config;
import com.prilavia.trace.Tracer;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Traces the reference count of one reference counted object, to help find leaks and extra
 * disposes.
 * <p>
 * Tracking is off unless the property {@code nv.reftracker.enabled} is true when this class loads.
 * The property {@code nv.reftracker.types} then limits it to a comma separated list of class names
 * (simple or fully qualified); it defaults to {@code *}, all classes. A tracker keeps the last
 * events of its owner and logs them when the count drops below zero.
 */
public final class UtlReferenceTracker {
    /**
     * An object that may carry a reference tracker.
     */
    public interface HasReferenceTracker {
        /**
         * Returns the object's tracker.
         *
         * @return The tracker, or null when the object is not tracked.
         */
        public UtlReferenceTracker referenceTracker();
    }

    /** Whether reference tracking is on at all. */
    public static final boolean TYPE_TRACKING_ENABLED = Config.getValue("nv.reftracker.enabled", false);
    /**
     * Read once when the class loads. Spaces are removed before splitting, so "A, B" lists A and
     * B.
     */
    private static final Set<String> TRACKED_TYPES = new HashSet<String>(
        Arrays.asList(Config.getValue("nv.reftracker.types", "*").replace(" ", "").split(",")));
    /**
     * Only the newest 32 events are kept; older ones are dropped.
     */
    private static final int HISTORY_SIZE = 32;
    private static final Tracer tracer = Tracer.get("nv.util");

    private final String owner;
    private final ArrayDeque<String> history = new ArrayDeque<String>(HISTORY_SIZE);

    /**
     * Returns whether objects of a class are tracked.
     *
     * @param type The class.
     * @return True if tracking is on for it.
     */
    public static boolean enabled(Class<?> type) {
        // "*" matches every class. Otherwise the class's full name or simple name must be listed
        // exactly; subclasses are not matched by a parent's name.
        return TYPE_TRACKING_ENABLED
            && (TRACKED_TYPES.contains("*") || TRACKED_TYPES.contains(type.getName()) || TRACKED_TYPES.contains(type.getSimpleName()));
    }

    /**
     * Constructs the tracker of an object.
     *
     * @param owner The tracked object.
     */
    public UtlReferenceTracker(Object owner) {
        // The tracker keeps only the owner's name, class plus identity hash in hex (e.g.
        // "com.x.Foo@1f"), and holds no reference to the owner. The identity hash ignores any
        // hashCode override.
        this.owner = owner.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(owner));
        record("created");
    }

    /**
     * Records that the owner was initialized.
     *
     * @param count The reference count after the event.
     */
    public void onInit(int count) {
        record("init count=" + count);
    }

    /**
     * Records that a reference to the owner was taken.
     *
     * @param count The reference count after the event.
     */
    public void onAcquire(int count) {
        record("acquire count=" + count);
    }

    /**
     * Records that a reference to the owner was released. A negative count is logged with the
     * owner's recent history.
     *
     * @param count The reference count after the event.
     */
    public void onDispose(int count) {
        record("dispose count=" + count);
        if (count < 0) {
            // Recorded first, so the dispose that went negative is in the logged history.
            // Appending this calls the synchronized toString.
            tracer.log("Reference count of " + owner + " dropped below zero " + this, Tracer.Level.SEVERE);
        }
    }

    /**
     * Returns the owner and its recent events, oldest first.
     */
    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("[").append(owner).append(" history:");
        for (String event : history) {
            sb.append("\n  ").append(event);
        }
        return sb.append("]").toString();
    }

    /**
     * Synchronized because acquires and disposes can come from several threads.
     */
    private synchronized void record(String event) {
        // Evict the oldest entry before adding, so the deque never exceeds HISTORY_SIZE.
        if (history.size() == HISTORY_SIZE) {
            history.removeFirst();
        }
        // Each entry holds the wall clock in milliseconds, the event and the calling thread's
        // name.
        history.addLast(System.currentTimeMillis() + " " + event + " thread=" + Thread.currentThread().getName());
    }
}
