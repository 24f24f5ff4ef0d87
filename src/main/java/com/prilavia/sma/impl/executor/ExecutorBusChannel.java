/*
 * Sends a message by passing it directly to the owning ExecutorBusBinding, which runs it on the
 * calling thread without serializing it. Acknowledgements from the binding's acknowledger come
 * back through ack and become stability notices. Joining and leaving are rejected, so the channel
 * only sends.
 */
package com.prilavia.sma.impl.executor;

import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.sma.impl.MessageChannelBase;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlTime;

public class ExecutorBusChannel extends MessageChannelBase {

    private final ExecutorBusBinding binding;

    protected ExecutorBusChannel(final MessageChannelDescriptor descriptor, final ExecutorBusBinding binding) throws SmaException {
        super(null, descriptor, binding);
        this.binding = binding;
    }

    /**
     * Called by the binding's pooled acknowledger; a null status reports success.
     */
    final void ack(final MessageView message, final Exception status) {
        onMessageStability(message, status);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.prilavia.sma.MessageChannel#getType()
     */
    @Override
    public String getType() {
        return "Executor";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.prilavia.sma.impl.MessageChannelBase#doSend(com.prilavia.sma.MessageView, int)
     */
    @Override
    protected boolean doSend(final MessageView view, final int flags) throws SmaException {
        if (tracer.debug) tracer.log(tracePrefix+"Received request to send message...", Tracer.Level.DEBUG);

        // Waypoints s1 and s2 are dispatched around the serialization step even though nothing is
        // serialized here.
        MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.s1, MessageWaypointListener.MessagingDirection.Outbound, view);
        // The pre- and post-serialize timestamps are set back to back, since no serialization
        // happens between them.
        if (MessageLatencyManager.recordMsgLegWaypoints) view.setPreSerializeTs(UtlTime.now());
        if (MessageLatencyManager.recordMsgLegWaypoints) view.setPostSerializeTs(UtlTime.now());
        MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.s2, MessageWaypointListener.MessagingDirection.Outbound, view);

        if (tracer.debug) {
            tracer.log(tracePrefix+"Enqueuing executor bus task. Message is " + view.getClass().getSimpleName(), Tracer.Level.DEBUG);
            tracer.log(tracePrefix+"... Timestamps {", Tracer.Level.DEBUG);
            tracer.log(tracePrefix+"... ...preSerialize=" + view.getPreSerializeTs(), Tracer.Level.DEBUG);
            tracer.log(tracePrefix+"... ...postSerialize=" + view.getPostSerializeTs(), Tracer.Level.DEBUG);
            tracer.log(tracePrefix+"... }", Tracer.Level.DEBUG);
        }

        // Blocks until the processor returns; a failure comes out of doSend as an SmaException.
        binding.processMessage(this, view);

        // Returns true once processing returns, whether or not the message has been acknowledged
        // yet.
        return true;
    }

    @Override
    protected void doJoin(final String[] filters, final int flags) throws SmaException {
        // The channel never joins, so it cannot receive messages.
        throw new SmaPermanentException("Joining an executor bus channel is not supported");
    }

    @Override
    protected void doLeave(final int flags) throws SmaException {
        throw new SmaPermanentException("Leaving an executor bus channel is not supported");
    }

    @Override
    protected void doClose() throws SmaException {
        // Holds no resources of its own, so closing only logs.
        if (tracer.debug) tracer.log(tracePrefix+"Closing channel...", Tracer.Level.DEBUG);
    }
}
