package com.prilavia.util;

/**
 * Thread utilities.
 * <p>
 * Pinning a thread to CPUs needs native support that a pure Java runtime does not have, so the
 * affinity calls leave the thread where the operating system schedules it; and no thread
 * registry is kept, so deregistering a thread has nothing to remove.
 */
public final class UtlThread {
    /**
     * Static methods only. The methods below do nothing, as the class comment says.
     */
    private UtlThread() {}

    /**
     * Applies the process's default CPU affinity to the current thread.
     */
    public static void setDefaultCPUAffinityMask() {
    }

    /**
     * Pins the current thread to the CPUs of the given mask.
     *
     * @param mask The affinity mask.
     */
    public static void setCPUAffinityMask(String mask) {
    }

    /**
     * Removes a stopped thread from the thread registry.
     *
     * @param thread The thread.
     */
    public static void deregister(Thread thread) {
    }
}
