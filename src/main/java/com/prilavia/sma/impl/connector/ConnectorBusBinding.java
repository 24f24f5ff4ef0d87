/*
 * Binds a message bus to a connector class named in the bus's provider config. doOpen loads and
 * opens the connector, builds the inbound driver thread and creates a pool of acknowledgers;
 * doStart then finds the inbound channel and starts the thread, which runs the connector with this
 * binding as its callback. Outbound sends from ConnectorBusChannel go through
 * processOutboundMessage to the connector together with an acknowledger. Guaranteed channels get a
 * pooled acknowledger that reports stability back to the channel, and other channels get a shared
 * no-op one. Every processInbound overload delivers to the single inbound channel.
 */
package com.prilavia.sma.impl.connector;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.sma.impl.MessageBusBindingBase;
import com.prilavia.sma.spi.connector.Connector;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlProps;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlThrowable;
import com.prilavia.util.UtlTime;

import java.util.Properties;

/**
 * Message bus binding for an underlying transport connector.
 */
public final class ConnectorBusBinding extends MessageBusBindingBase implements Connector.BindingCallback
{
    /**
     * Hash code of this binding, taken at construction and stamped as the sender on every inbound
     * message built here.
     */
    private final int sender = this.hashCode();

    /**
     * Shared by every send on a channel whose QoS is not Guaranteed; its acknowledge does nothing,
     * so no stability is reported for those sends.
     */
    private final NoOpOutboundAcknowledger bestEffortAcknowledger = new NoOpOutboundAcknowledger();

    /**
     * Read in doOpen; null leaves the inbound thread's affinity untouched.
     */
    private String inboundDriverCPUAffinityMask;
    private String inboundChannelName;
    /**
     * Null until doStart resolves it from inboundChannelName; the processInbound overloads deliver
     * to it.
     */
    private MessageChannel inboundChannel;

    /**
     * Created at the end of doOpen; createAcknowledger throws while this is still null.
     */
    private UtlPool<OutboundAcknowledger> outboundAcknowledgerPool;
    private Connector connector;
    private InboundDriver inboundDriver;

    /**
     * Daemon thread that gives its whole run to the connector; any Throwable escaping
     * connector.run is logged and then turned into a binding failure through fail(Throwable).
     */
    private final class InboundDriver extends Thread
    {
        InboundDriver()
        {
            setName("X-SMA-Connector-" + ConnectorBusBinding.this.getName() + "-InboundDriver");
            setDaemon(true);
        }

        @Override
        public final void run()
        {
            // The mask is applied at the top of run, before the connector is given the thread.
            if (inboundDriverCPUAffinityMask != null) UtlThread.setCPUAffinityMask(inboundDriverCPUAffinityMask);
            try
            {
                // Passing this binding lets the connector call back into processInbound and fail.
                connector.run(ConnectorBusBinding.this);
            }
            catch (Throwable e)
            {
                tracer.log(UtlThrowable.prepareStackTrace(e), Tracer.Level.SEVERE);
                fail(e);
            }
        }
    };

    /**
     * Pooled acknowledger for Guaranteed sends: init(channel, view) binds it to one message, and
     * acknowledge reports stability to that channel and then puts the instance back into its pool.
     */
    private final class OutboundAcknowledger implements Connector.OutboundAcknowledger, UtlPool.Item<OutboundAcknowledger>
    {
        protected OutboundAcknowledger()
        {
        }
        
        private UtlPool<OutboundAcknowledger> pool;
        private ConnectorBusChannel channel;
        private MessageView view;
        
        public OutboundAcknowledger init(ConnectorBusChannel channel, MessageView view)
        {
            this.channel = channel;
            this.view = view;
            return this;
        }

        @Override
        public final void acknowledge ()
        {
            acknowledge (null);
        }

        @Override
        public final void acknowledge (Exception status)
        {
            // The fields are null until init(channel, view) binds them and again after the
            // no-argument init() clears them, so acknowledging in that state throws rather than
            // acking a stale message.
            if (view == null || channel == null) throw new IllegalStateException("Acknowledge called on unititialized outbound acknowledger ... duplicate call to acknowledge?");
            
            if (tracer.debug)
            {
                tracer.log("Acknowleding processing of " + view.toString(), Tracer.Level.DEBUG);
            }
            
            try
            {
                channel.ack(view, status);
            }
            finally
            {
                // Runs in finally, so the instance goes back to the pool even when channel.ack
                // throws.
                dispose();
            }
        }

        public final void dispose()
        {
            // pool stays null if setPool was never called, and the instance is then just dropped.
            if (pool != null) 
            {
                pool.put(this);
            }
        }

        @Override
        public final OutboundAcknowledger init()
        {
            // Clearing both fields makes a reused instance fail the check in acknowledge until it
            // is bound again.
            view = null;
            channel = null;
            return this;
        }

        @Override
        public final OutboundAcknowledger setPool(UtlPool<OutboundAcknowledger> pool)
        {
            this.pool = pool;
            return this;
        }

        public final UtlPool<OutboundAcknowledger> getPool()
        {
            return pool;
        }
    }
    
    /**
     * Tells the pool how to build single acknowledgers and arrays of them; the params argument is
     * ignored.
     */
    private final class OutboundAcknowledgerFactory implements UtlPool.Factory<OutboundAcknowledger>
    {
        @Override
        public final OutboundAcknowledger createItem(Object params)
        {
            return new OutboundAcknowledger();
        }

        @Override
        public final OutboundAcknowledger[] createItemArray(int length)
        {
            return new OutboundAcknowledger[length];
        }
    }
    
    private final class NoOpOutboundAcknowledger implements Connector.OutboundAcknowledger
    {
        @Override
        public void acknowledge()
        {
            // The no-argument form forwards to the status form, which ignores the status.
            acknowledge(null);
        }
        
        @Override
        public void acknowledge(Exception status)
        { 
        }
    }
    
    ConnectorBusBinding(String userName, MessageBusDescriptor descriptor, IEventHandler eventHandler) throws SmaException
    {
        super(null, userName, descriptor, eventHandler);
    }

    private final Connector.OutboundAcknowledger createAcknowledger(ConnectorBusChannel channel, MessageView view)
    {
        // Sends made before doOpen has built the pool are rejected here.
        if (this.outboundAcknowledgerPool == null) throw new IllegalStateException("Cannot create acknowledger prior to bus open");
        // Only a Guaranteed channel takes a pooled acknowledger bound to this channel and view.
        // Any other QoS gets the shared no-op instance, so no onMessageStability follows for it.
        return (channel.getQos() == MessageChannel.Qos.Guaranteed) ? (this.outboundAcknowledgerPool.get(null).init(channel, view)) : bestEffortAcknowledger;
    }
    
    final void processOutboundMessage(ConnectorBusChannel channel, MessageView view) throws SmaException
    {
        // The acquire is paired with the dispose in finally, whatever the outcome of the send.
        view.acquire();
        try
        {
            Connector.OutboundAcknowledger acknowledger = createAcknowledger(channel, view);
            // Pre-wire and post-wire timestamps bracket the connector call only when leg waypoints
            // are recorded; latency stats are updated after the call only when capture is on.
            if (MessageLatencyManager.recordMsgLegWaypoints) view.setPreWireTs(UtlTime.now());
            
            if (tracer.debug)
            {
                tracer.log("Processing connector bus message: " + view.toString(), Tracer.Level.DEBUG);
            }
            
            // The acknowledger is handed to the connector, which decides when acknowledge is
            // called.
            this.connector.processOutbound(view, acknowledger, 0);

            if (MessageLatencyManager.recordMsgLegWaypoints) view.setPostWireSendTs(UtlTime.now());
            if (MessageLatencyManager.captureMsgLatencyStats) this.latencyManager.update(view, MessageLatencyManager.MessagingDirection.Outbound);
        }
        catch (Exception e)
        {
            // Any Exception, including an SmaException from the connector or the
            // IllegalStateException from createAcknowledger, is rewrapped with the trace prefix
            // and the view's class name.
            throw new SmaException(tracePrefix + "Execution failure for '" + view.getClass().getSimpleName() + 
            		"' [" + e.getMessage() + "]", e);
        }
        finally
        {
            view.dispose();
        }
    }
    
    @Override
    protected final void doOpen() throws SmaException
    {
        Properties providerConfig = this.descriptor.getProviderConfig();

        if (tracer.debug)
        {
            tracer.log(tracePrefix + "Opening binding (props=" + providerConfig + ")...", Tracer.Level.DEBUG);
        }

        // All three settings come from the bus descriptor's provider config; classname and
        // inbound_channel default to null.
        String className = UtlProps.getValue(providerConfig, ConnectorBindingProperties.PROPNAME_CONNECTOR_CLASSNAME, null);
        
        this.inboundDriverCPUAffinityMask = descriptor.getProviderConfig().getProperty(ConnectorBindingProperties.PROPNAME_CONNECTOR_INBOUND_DRIVER_AFFINITYMASK, null);
        // A literal "null" in any case counts as unset, so "NULL" leaves the mask null just like a
        // missing property.
        if (this.inboundDriverCPUAffinityMask != null && this.inboundDriverCPUAffinityMask.equalsIgnoreCase("null")) this.inboundDriverCPUAffinityMask = null;
        
        this.inboundChannelName = UtlProps.getValue(providerConfig, ConnectorBindingProperties.PROPNAME_CONNECTOR_INBOUND_CHANNEL, null);

        // Both the inbound channel name and the class name are required. The channel is checked
        // first, so a config missing both reports the channel.
        if (this.inboundChannelName == null) throw new SmaPermanentException(this.tracePrefix + "'" + ConnectorBindingProperties.PROPNAME_CONNECTOR_INBOUND_CHANNEL + "' must be set as a connector bus property!");
        if (className == null) throw new SmaPermanentException(this.tracePrefix + "'" + ConnectorBindingProperties.PROPNAME_CONNECTOR_CLASSNAME + "' must be set as a connector bus property!");

        try
        {
            // Class.newInstance needs an accessible no-argument constructor, and any failure to
            // load, instantiate or cast the class becomes a permanent error.
            connector = (Connector)Class.forName(className).newInstance();
        }
        catch (Throwable t)
        {
            throw new SmaPermanentException(tracePrefix + "' unable to load specified connector class '" +
                    className + "'",t);
        }
        
        try
        {
            // SmaException and SmaPermanentException from the connector are rethrown unchanged,
            // and any other exception is wrapped as a non-permanent SmaException.
            connector.open(providerConfig);
        }
        catch (SmaException smae)
        {
            throw smae;
        }
        catch (SmaPermanentException smae)
        {
            throw smae;
        }
        catch (Exception e)
        {
            throw new SmaException(tracePrefix + "Error in opening connector [" + e.getMessage() + "]", e);
        }
        
        // The driver is only constructed here; doStart starts it once the inbound channel is
        // known.
        this.inboundDriver = new InboundDriver();  
        // The pool is named from the user name and bus name and is created with threaded params;
        // its existence is what createAcknowledger checks.
        this.outboundAcknowledgerPool = UtlPool.create("connector-outbound-acknowledger", getUserName()+"."+getName(), new OutboundAcknowledgerFactory(), UtlPool.Params.create().setThreaded(true));
    }

    @Override
    protected final void doStart() throws SmaException
    {
        // The cast assumes that every channel of this binding is a ConnectorBusChannel, which
        // doGetMessageChannel ensures; a missing channel is a permanent error.
        this.inboundChannel = (ConnectorBusChannel)getMessageChannel(this.inboundChannelName);
        if (this.inboundChannel == null) throw new SmaPermanentException(tracePrefix + "' unable to find inbound channel '" + this.inboundChannelName +"'");
        // Needs doOpen to have built the driver; Thread.start on the same driver a second time
        // would throw IllegalThreadStateException.
        this.inboundDriver.start();
    }

    @Override
    protected final MessageChannel doGetMessageChannel(MessageChannelDescriptor descriptor) throws SmaException
    {
        // Each channel keeps a back-reference to this binding so its doSend can call
        // processOutboundMessage.
        return new ConnectorBusChannel(descriptor, this);
    }

    /**
     * Nothing is buffered here, because processOutboundMessage hands each message straight to the
     * connector.
     */
    @Override
    protected final void doFlush() throws SmaException
    {
    }

    @Override
    protected final boolean doCanFail()
    {
        // Declares that this binding can fail, which the connector can trigger through
        // fail(Throwable).
        return true;
    }

    @Override
    protected final boolean doAcksRequireFlush()
    {
        // Acknowledgements do not wait for a flush, which fits doFlush doing nothing.
        return false;
    }

    @Override
    protected final void doClose() throws SmaException
    {
        try
        {
            // An SmaPermanentException is rethrown as is and any other exception is wrapped. In
            // both cases the acknowledger pool is closed only when the connector closes without
            // throwing.
            connector.close();
        }
        catch (SmaPermanentException smae)
        {
            throw smae;
        }
        catch (Exception e)
        {
            throw new SmaException(tracePrefix + "Error in closing connector [" + e.getMessage() + "]", e);
        }
        this.outboundAcknowledgerPool.close();
    }
    
    @Override
    public final void processInbound(MessageView message, long sno, long originTs, long preWireTs, long postWireTs, long preDeserializeTs, Connector.InboundAcknowledger acknowledger)
    {
        // Full inbound entry: setInboundMetadata stamps the sender, the sequence number and the
        // four timestamps onto the view, which is then delivered to the inbound channel with the
        // connector's acknowledger.
        onMessage(this.inboundChannel, setInboundMetadata(message, sender, 0, sno, 0L, null, null, null, originTs, preWireTs, postWireTs, preDeserializeTs), acknowledger);
    }

    /* (non-Javadoc) */
    /* @see com.prilavia.sma.spi.connector.Connector.BindingCallback#processInbound(com.prilavia.sma.MessageView, long, long, long, com.prilavia.sma.spi.connector.Connector.InboundAcknowledger) */
    @Override
    public final void processInbound(MessageView message, long sno, long postWireTs, long preDeserializeTs, Connector.InboundAcknowledger acknowledger) 
    {
        // The shorter form passes 0 for both the origin and the pre-wire timestamps.
        processInbound(message, sno, 0L, 0L, postWireTs, preDeserializeTs, acknowledger);
    }
 
    /* (non-Javadoc) */
    /* @see com.prilavia.sma.spi.connector.Connector.BindingCallback#processInbound(java.lang.Object, short, short, int, long, long, long, long, com.prilavia.sma.spi.connector.Connector.InboundAcknowledger) */
    @Override
    public final void processInbound(Object messagePayload, short vfid, short vtype, int encodingType,long sno, long originTs, long preWireTs, long postWireTs, Connector.InboundAcknowledger acknowledger)
    {
        // For a raw payload, wrap builds the view with the same metadata, and the pre-deserialize
        // timestamp is taken now instead of being supplied by the connector.
        onMessage(inboundChannel, wrap(messagePayload, vfid, vtype, encodingType, sender, 0, sno, 0L, null, null, null, originTs, preWireTs, postWireTs, UtlTime.now()), acknowledger);
    }

    /* (non-Javadoc) */
    /* @see com.prilavia.sma.spi.connector.Connector.BindingCallback#processInbound(java.lang.Object, short, short, int, long, long, long, com.prilavia.sma.spi.connector.Connector.InboundAcknowledger) */
    @Override
    public final void processInbound(Object messagePayload, short vfid, short vtype, int encodingType, long sno, long postWireTs, Connector.InboundAcknowledger acknowledger) 
    {
        // Origin and pre-wire timestamps are passed as 0, just as in the shorter MessageView form.
        processInbound(messagePayload, vfid, vtype, encodingType, sno, 0L, 0L, postWireTs, acknowledger);
    }

    /* (non-Javadoc) */
    /* @see com.prilavia.sma.spi.connector.Connector.BindingCallback#fail(java.lang.Throwable) */
    @Override
    public final void fail(Throwable cause)
    {
        // Logs the cause, then fails the binding through the base fail(Exception, boolean),
        // wrapping a Throwable that is not an Exception (an Error, for instance) in a new
        // Exception.
        tracer.log("Connector has failed. Stack trace:\n" + UtlThrowable.prepareStackTrace(cause), Tracer.Level.SEVERE);
        try 
        {
            // An IllegalStateException from the base fail is swallowed without logging. Any other
            // Throwable is logged rather than rethrown, so the driver thread's catch block ends
            // quietly.
            fail(cause instanceof Exception ? (Exception)cause : new Exception(cause), true);
        }
        catch (IllegalStateException ise) 
        {
        }
        catch (Throwable t)
        {
            tracer.log("FATAL ERROR: Failed to fail binding on connector binding exception. The stack trace for the failed fail attempt is as follows:\n" + UtlThrowable.prepareStackTrace(t), Tracer.Level.SEVERE);
        }
    }
}
