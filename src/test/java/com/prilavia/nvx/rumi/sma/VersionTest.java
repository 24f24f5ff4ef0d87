/*
 * Runs Version.main with standard output captured and checks what it prints and which arguments it
 * refuses.
 */
package com.prilavia.nvx.rumi.sma;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class VersionTest {
    /**
     * Swaps System.out for a byte buffer and restores it in finally, so a throwing main leaves no
     * redirect behind; carriage returns are stripped so expectations use \n on every platform.
     */
    private static String run(String... args) {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes, true));
        try {
            Version.main(args);
        }
        finally {
            System.setOut(out);
        }
        return bytes.toString().replace("\r", "");
    }

    @Test
    void printsTheComponentStringOrTheBuildLines() {
        assertEquals("nvx-rumi-sma v4.0 (build 630)\n", run());
        assertEquals("build.version=4.0.630\nbuild.releaseversion=4.0\n", run("-forbuild"));
    }

    @Test
    void refusesOtherArguments() {
        // A bad argument surfaces as a RuntimeException carrying the usage text; -forbuild
        // followed by anything else is refused too.
        RuntimeException e = assertThrows(RuntimeException.class, () -> run("-x"));
        assertEquals("[Incorrect usage] Usage: Version [-forbuild]", e.getMessage());
        assertThrows(RuntimeException.class, () -> run("-forbuild", "extra"));
    }
}
