/*
 * Handles one message through process, reporting completion or failure through the supplied
 * acknowledger.
 */
package com.prilavia.sma.spi.executor;

import com.prilavia.sma.MessageView;

public interface ExecutorBusProcessor {

    public interface Acknowledger {
        void acknowledge();
        void acknowledge(Exception failure);
    }

    void process(MessageView message, Acknowledger acknowledger, int flags) throws Exception;
}
