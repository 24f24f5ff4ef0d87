/*
 * Runs each message sent on an executor bus channel by handing it, on the sending thread, to a
 * processor made by a factory class named in the provider config. ExecutorBusChannel.doSend calls
 * processMessage, which passes the message and an acknowledger to the processor. On Guaranteed
 * channels the acknowledger is taken from a pool and routes the processor's outcome back to the
 * channel. On other channels one shared acknowledger only logs failures. doOpen must finish before
 * any message is processed, because it creates both the processor and the acknowledger pool; start
 * and close are forwarded to processors that implement the lifecycle-aware interface.
 */
package com.prilavia.sma.impl.executor;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.sma.impl.MessageBusBindingBase;
import com.prilavia.sma.spi.executor.AbstractExecutorBusProcessorFactory;
import com.prilavia.sma.spi.executor.ExecutorBusProcessor;
import com.prilavia.sma.spi.executor.LifecycleAwareExecutorBusProcessor;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;

import java.util.Properties;

public final class ExecutorBusBinding extends MessageBusBindingBase {

    /**
     * No op acknowledgement (for best effort qos)
     */
    private final class NoOpExecutionAcknowledger implements ExecutorBusProcessor.Acknowledger {

		/**
		 * Acknowledging with no argument is a success, expressed as a null status.
		 */
		@Override
		public void acknowledge() {
			acknowledge(null);			
		}

		@Override
		public void acknowledge(Exception status) {
			// A failed best-effort execution is only logged; nothing is reported back to the
			// channel.
			if (status != null) {
				tracer.log("Execution acknowledgement with exeception ... ignoring for BestEffort message: "+UtlThrowable.prepareStackTrace(status), Tracer.Level.SEVERE);
			}
		}
    }

    /**
     * Execution acknowledger implementation
     */
    protected class ExecutionAcknowledger implements ExecutorBusProcessor.Acknowledger, UtlPool.Item<ExecutionAcknowledger> {
        /**
         * Set through setPool; if it stays null, dispose does nothing and the instance is not
         * reused.
         */
        private UtlPool<ExecutionAcknowledger> pool;
        private ExecutorBusChannel channel;
        private MessageView view;

        /**
         * Called by createAcknowledger right after the instance is taken from the pool, binding it
         * to one message on one channel.
         */
        public ExecutionAcknowledger init(final ExecutorBusChannel channel, final MessageView view) {
            this.channel = channel;
            this.view = view;
            return this;
        }

        @Override
        public final void acknowledge() {
        	acknowledge(null);
        }
        
        @Override
        public final void acknowledge(Exception status) {
            // Both fields are null on a new instance and after the no-arg init() clears them, so
            // acknowledging an instance that has been reset fails here rather than acking again.
            if (view == null || channel == null) {
                throw new IllegalStateException("Acknowledge called on unititialized Acknowledger ... duplicate call to acknowledge?");
            }
            if (tracer.debug) tracer.log("Execution acknowledged for "+view.toString(), Tracer.Level.DEBUG);
            // A null status marks success; the channel turns either outcome into a stability
            // notice for the message.
            channel.ack(view, status);
            // Returns the instance to the pool, which can hand it to another message, so callers
            // must not keep it after acknowledging.
            dispose();
        }

        public final void dispose() {
            if (pool != null) pool.put(this);
        }

        /**
         * Clears the per-message references so a pooled instance does not hold a message or
         * channel it has finished with.
         */
        @Override
        public final ExecutionAcknowledger init() {
            view = null;
            channel = null;
            return this;
        }

        @Override
        public final ExecutionAcknowledger setPool(final UtlPool<ExecutionAcknowledger> pool) {
            this.pool = pool;
            return this;
        }

        public final UtlPool<ExecutionAcknowledger> getPool() {
            return pool;
        }
    }

    /**
     * Lets the pool create new acknowledgers when it has none free; the argument passed to
     * createItem is ignored.
     */
    private final class AcknowledgerFactory implements UtlPool.Factory<ExecutionAcknowledger> {

        @Override
        public final ExecutionAcknowledger createItem(final Object object) {
            return new ExecutionAcknowledger();
        }

        @Override
        public final ExecutionAcknowledger[] createItemArray(final int size) {
            return new ExecutionAcknowledger[size];
        }

    }

    /**
     * Holds no per-message state, so one instance serves every best-effort message, including
     * concurrent ones.
     */
    private final NoOpExecutionAcknowledger bestEffortAcknowledger = new NoOpExecutionAcknowledger();
    private ExecutorBusProcessor processor;
    /**
     * Stays null until doOpen reaches its last step; the pool is created with threading enabled.
     */
    private UtlPool<ExecutionAcknowledger> acknowledgerPool;

    /**
     * Package-private, so bindings are created through ExecutorBusProvider.
     */
    ExecutorBusBinding(final String userName, final MessageBusDescriptor descriptor, final IEventHandler eventHandler) throws SmaException {
        super(null, userName, descriptor, eventHandler);
    }

    /**
     * Picks the acknowledger by channel qos: a pooled, message-bound one for Guaranteed, otherwise
     * the shared no-op one.
     */
    private final ExecutorBusProcessor.Acknowledger createAcknowledger(final ExecutorBusChannel channel, final MessageView view) {
        if (acknowledgerPool == null) throw new IllegalStateException("Unable to create execution Acknowledger prior to executor bus open");
        if (channel.getQos() == MessageChannel.Qos.Guaranteed) {
            return acknowledgerPool.get(null).init(channel, view);
        } else {
            return bestEffortAcknowledger;
        }
    }

    /**
     * Processing is synchronous on the caller's thread. When waypoint recording is on, the
     * pre-wire and post-wire timestamps bracket the processor call. Any exception, including the
     * IllegalStateException raised before open, reaches the sender as an SmaException naming the
     * message class.
     */
    final void processMessage(final ExecutorBusChannel channel, final MessageView view) throws SmaException {
        try {
            if (MessageLatencyManager.recordMsgLegWaypoints) view.setPreWireTs(UtlTime.now());
                if (tracer.debug) tracer.log("Processing executor bus message: "+view.toString(), Tracer.Level.DEBUG);
                // The processor receives the acknowledger, and on Guaranteed channels the message
                // becomes stable only when the processor calls it.
                processor.process(view, createAcknowledger(channel, view), 0);
            if (MessageLatencyManager.recordMsgLegWaypoints) view.setPostWireTs(UtlTime.now());
        } catch (final Exception e) {
            throw new SmaException(tracePrefix+"Execution failure for '" + view.getClass().getSimpleName() + "' [" + e.getMessage() + "]", e);
        }
    }

    @Override
    protected void doOpen() throws SmaException {
        final Properties providerConfig = descriptor.getProviderConfig();

        if (tracer.debug) tracer.log(tracePrefix+"Opening binding (props="+providerConfig+")...", Tracer.Level.DEBUG);

        // Factory Name
        final String processorFactoryName = UtlProps.getValue(providerConfig, "processor_factory_classname", (String)null);
        // Without a factory class name the bus cannot work, so opening fails with a permanent
        // exception.
        if (processorFactoryName == null) {
            throw new SmaPermanentException(tracePrefix+"'" + "processor_factory_classname"+ "' must be set as an executor bus property!");
        }
        AbstractExecutorBusProcessorFactory factory = null;
        try {
            // The named class must be loadable, have a public no-arg constructor and extend
            // AbstractExecutorBusProcessorFactory. Any failure here also becomes a permanent
            // exception.
            factory = (AbstractExecutorBusProcessorFactory) Class.forName(processorFactoryName).newInstance();
        } catch (final Throwable t) {
            throw new SmaPermanentException(tracePrefix+"'" + "processor_factory_classname"+ "' must be set as an executor bus property!", t);
        }

        // Create processor
        processor = factory.createExecutorBusProcessor(this);
        // The binding is passed to the factory, so a processor can hold a reference to the bus
        // that drives it.
        if (processor == null) throw new SmaPermanentException(tracePrefix+"null processor returned for executor bus by '"+factory.getClass().getName()+"'");
        // SmaException and SmaPermanentException from the open callback propagate with their own
        // type. Other exceptions are wrapped as non-permanent. The pool is created only after this
        // callback succeeds, so a failed open leaves it null.
        if (processor instanceof LifecycleAwareExecutorBusProcessor) {
            try {
                ((LifecycleAwareExecutorBusProcessor) processor).onExecutorBusOpen(this);
            } catch (SmaPermanentException smae) {
            	throw smae;
			} catch (SmaException smae) {
				throw smae;
            } catch (Exception e) {
                throw new SmaException(tracePrefix+"Error in executor bus processor open [" + e.getMessage() + "]", e);
            }
        }

        // Create acknowledger pool
        acknowledgerPool = UtlPool.create("execution-acknowledger", getUserName()+"."+getName(), new AcknowledgerFactory(), UtlPool.Params.create().setThreaded(true));
    }

    @Override
    protected void doStart() throws SmaException {
        // Only lifecycle-aware processors are told about start. Exceptions are handled the same
        // way as in doOpen.
        if (processor instanceof LifecycleAwareExecutorBusProcessor) {
            try {
                ((LifecycleAwareExecutorBusProcessor) processor).onExecutorBusStart(this);
            } catch (SmaPermanentException smae) {
            	throw smae;
			} catch (SmaException smae) {
				throw smae;
            } catch (Exception e) {
                throw new SmaException(tracePrefix+"Error in executor bus processor open [" + e.getMessage() + "]", e);
            }
        }
    }

    @Override
    protected void doClose() throws SmaException {
        try {
            // Here a non-permanent SmaException falls into the generic catch and is wrapped again.
            if (processor instanceof LifecycleAwareExecutorBusProcessor) {
                try {
                    ((LifecycleAwareExecutorBusProcessor) processor).onExecutorBusClose(this);
                } catch (SmaPermanentException smae) {
                	throw smae;
                } catch (Exception e) {
                    throw new SmaException(tracePrefix+"Error in executor bus processor close [" + e.getMessage() + "]", e);
                }
            }
        } finally {
            // Closed after the processor's close callback, even a failed one, so a processor can
            // still acknowledge while it shuts down.
            acknowledgerPool.close();
        }
    }

    @Override
    protected MessageChannel doGetMessageChannel(final MessageChannelDescriptor descriptor) throws SmaException {
        // Each call creates a new channel bound to this binding.
        return new ExecutorBusChannel(descriptor, this);
    }

    @Override
    protected void doFlush() throws SmaException { /* no-op */ }

    @Override
    protected boolean doCanFail() {
        // Reports that this binding can fail.
        return true;
    }

    @Override
    protected boolean doAcksRequireFlush() {
        // Acknowledgements do not need a flush, which fits the no-op doFlush.
        return false;
    }
}
