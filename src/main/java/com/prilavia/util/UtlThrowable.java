package com.prilavia.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Throwable utilities.
 */
public final class UtlThrowable {
    private UtlThrowable() {}

    /**
     * Returns the full stack trace of a throwable, with its causes, as text.
     *
     * @param t The throwable.
     * @return The stack trace.
     */
    public static String prepareStackTrace(Throwable t) {
        StringWriter writer = new StringWriter();
        // The output includes causes and suppressed exceptions. No flush is needed, since this
        // PrintWriter writes straight into the StringWriter.
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
