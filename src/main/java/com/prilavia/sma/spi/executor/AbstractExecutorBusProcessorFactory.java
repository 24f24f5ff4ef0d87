/*
 * Base type for factories that build an ExecutorBusProcessor for a given bus binding.
 */
package com.prilavia.sma.spi.executor;

import com.prilavia.sma.MessageBusBinding;

public abstract class AbstractExecutorBusProcessorFactory {
    public abstract ExecutorBusProcessor createExecutorBusProcessor(MessageBusBinding binding);
}
