package com.prilavia.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Time utilities.
 */
public final class UtlTime {
    /** Wall clock time, in nanoseconds since the epoch, at which the nano clock was sampled. */
    private static final long EPOCH_NANOS = System.currentTimeMillis() * 1000000L;
    /**
     * Both clocks are sampled once at load. A later change of the wall clock does not move now(),
     * so timestamps never go backwards.
     */
    private static final long NANO_BASE = System.nanoTime();

    private UtlTime() {}

    /**
     * Returns a high resolution timestamp: nanoseconds since the epoch, advanced by the
     * monotonic nano clock, so that timestamps taken anywhere in the process compare.
     *
     * @return The timestamp in nanoseconds (always positive).
     */
    public static long now() {
        // For example, a load at 1,000 ms sets the base to 1,000,000,000 ns, and 5 ms later this
        // returns 1,005,000,000.
        return EPOCH_NANOS + (System.nanoTime() - NANO_BASE);
    }

    /**
     * Formats a date as "yyyy-MM-dd HH:mm:ss.SSS".
     *
     * @param date The date.
     * @return The formatted date.
     */
    public static String format(Date date) {
        // A new formatter per call, since SimpleDateFormat is not thread safe. It uses the default
        // time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }
}
