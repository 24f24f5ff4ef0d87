/*
 * Sends messages on a connector bus binding. doSend fires the s1 and s2 waypoint events and, when
 * enabled, takes timestamps around an empty serialization step, then passes the message to the
 * owning ConnectorBusBinding, which sends it through the connector. For Guaranteed sends,
 * stability comes back through ack, called by the binding's pooled acknowledger. Join, leave and
 * close do no transport work.
 */
package com.prilavia.sma.impl.connector;

import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageWaypointListener;
import com.prilavia.sma.MessageWaypointListenerRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageChannelBase;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlTime;

/**
 * Connector bus specific channel implementation.
 */
public class ConnectorBusChannel extends MessageChannelBase
{
    private final ConnectorBusBinding binding;
    
    protected ConnectorBusChannel(MessageChannelDescriptor descriptor, ConnectorBusBinding binding) throws SmaException
    {
        super(null, descriptor, binding);
        this.binding = binding;
    }
    
    /**
     * Called by the binding's acknowledger; a null status is passed on unchanged to
     * onMessageStability.
     */
    final void ack(MessageView message, Exception status)
    {
        onMessageStability(message, status);
    }
    
    @Override
    public String getType()
    {
        return "Connector";
    }

    @Override
    protected boolean doSend(MessageView message, int flags) throws SmaException
    {
        if (tracer.debug)
        {
            this.tracer.log(tracePrefix + "Received request to send message...", Tracer.Level.DEBUG);
        }

        // The s1 and s2 waypoints come before and after the serialization step, which is empty
        // because the message is passed to the connector as it is.
        MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.s1,
                MessageWaypointListener.MessagingDirection.Outbound, message);

        // The two timestamps are taken back to back, so their difference covers only two clock
        // reads and no serialization work.
        if (MessageLatencyManager.recordMsgLegWaypoints)
        {
            // Set the pre-serialization timestamp on the outbound message
            message.setPreSerializeTs(UtlTime.now());
        }

        // There is no serialization necessary here, we are sending the message as it is to the bus
        if (MessageLatencyManager.recordMsgLegWaypoints)
        {
            // Set the post-serialization timestamp on the outbound message
            message.setPostSerializeTs(UtlTime.now());
        }

        MessageWaypointListenerRegistry.dispatch(MessageWaypointListener.Waypoint.s2,
                MessageWaypointListener.MessagingDirection.Outbound, message);

        if (tracer.debug)
        {
            this.tracer.log(tracePrefix + "Enqueuing connector bus task. Message is "+ message.getClass().getSimpleName(), Tracer.Level.DEBUG);

            this.tracer.log(tracePrefix + "... Timestamps {", Tracer.Level.DEBUG);
                this.tracer.log(tracePrefix + "... ...preSerialize="+ message.getPreSerializeTs(), Tracer.Level.DEBUG);
                this.tracer.log(tracePrefix + "... ...postSerialize="+ message.getPostSerializeTs(), Tracer.Level.DEBUG);
            this.tracer.log(tracePrefix + "... }", Tracer.Level.DEBUG);
        }
        
        // Failures in the binding come out of here as SmaException; otherwise the send always
        // returns true.
        this.binding.processOutboundMessage(this, message);

        return true;
    }

    @Override
    protected void doJoin(String[] filterLevels, int flags) throws SmaException
    {
    }

    @Override
    protected void doLeave(int flags) throws SmaException
    {
    }

    @Override
    protected void doClose() throws SmaException
    {
        if (tracer.debug)
        {
            this.tracer.log(tracePrefix + "Closing channel...", Tracer.Level.DEBUG);
        }
    }
}
