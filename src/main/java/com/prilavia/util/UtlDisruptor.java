package com.prilavia.util;

import com.lmax.disruptor.BlockingWaitStrategy;
import com.lmax.disruptor.BusySpinWaitStrategy;
import com.lmax.disruptor.EventFactory;
import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.SleepingWaitStrategy;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.YieldingWaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

import java.util.concurrent.ThreadFactory;

/**
 * LMAX disruptor utilities.
 */
public final class UtlDisruptor {
    private UtlDisruptor() {}

    /**
     * Builds a disruptor with a single event handler. The disruptor is not started: the caller
     * may publish into its ring buffer first and then calls {@link Disruptor#start()}.
     *
     * @param factory Creates the ring's events.
     * @param ringSize The ring size, a power of 2.
     * @param threadFactory Creates the consumer thread.
     * @param producerType Whether one or several threads publish.
     * @param waitStrategy How the consumer waits for events.
     * @param handler The consumer.
     * @return The disruptor, not started.
     */
    @SuppressWarnings("unchecked")
    public static <T> Disruptor<T> createSingleConsumerDisruptor(
        EventFactory<T> factory,
        int ringSize,
        ThreadFactory threadFactory,
        ProducerType producerType,
        WaitStrategy waitStrategy,
        EventHandler<? super T> handler) {
        // The Disruptor rejects a ring size that is not a power of 2.
        Disruptor<T> disruptor = new Disruptor<T>(factory, ringSize, threadFactory, producerType, waitStrategy);
        // One handler, so events are processed in sequence on a single thread from threadFactory.
        // The suppressed warning is for the generic varargs array this call creates.
        disruptor.handleEventsWith(handler);
        return disruptor;
    }

    /**
     * Returns a new wait strategy by name: "Blocking", "BusySpin", "Sleeping" or "Yielding", for
     * the LMAX strategy of the same name.
     *
     * @param name The strategy name.
     * @param caseSensitive True to match the name exactly; false to ignore case.
     * @return The wait strategy.
     * @throws IllegalArgumentException If the name is unknown.
     */
    public static WaitStrategy getWaitStrategy(String name, boolean caseSensitive) {
        // Each call makes a new strategy instance, so no two callers share one.
        if (matches("Blocking", name, caseSensitive)) {
            return new BlockingWaitStrategy();
        }
        if (matches("BusySpin", name, caseSensitive)) {
            return new BusySpinWaitStrategy();
        }
        if (matches("Sleeping", name, caseSensitive)) {
            return new SleepingWaitStrategy();
        }
        if (matches("Yielding", name, caseSensitive)) {
            return new YieldingWaitStrategy();
        }
        // A null name matches nothing and ends up here.
        throw new IllegalArgumentException("unknown wait strategy '" + name + "'");
    }

    private static boolean matches(String strategy, String name, boolean caseSensitive) {
        // Both equals and equalsIgnoreCase return false for a null name.
        return caseSensitive ? strategy.equals(name) : strategy.equalsIgnoreCase(name);
    }
}
