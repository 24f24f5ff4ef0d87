/*
 * Extends the processor contract with callbacks for the executor bus binding's open, start and
 * close events, each receiving that binding.
 */
package com.prilavia.sma.spi.executor;

import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.SmaPermanentException;

public interface LifecycleAwareExecutorBusProcessor extends ExecutorBusProcessor {

    void onExecutorBusOpen(MessageBusBinding binding) throws Exception, SmaPermanentException;
    void onExecutorBusStart(MessageBusBinding binding) throws Exception, SmaPermanentException;
    void onExecutorBusClose(MessageBusBinding binding) throws Exception;

}
