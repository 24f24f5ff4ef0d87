/*
 * Implements a discovery cache that sends and receives discovery packets over a message-bus
 * channel. doOpen connects, building the bus name and channel from the address descriptor. If that
 * connect fails, a daemon Reconnector thread retries every 300 ms while ageing is suspended.
 * Broadcasts go out on the joined channel under the object lock, which connect and disconnect also
 * hold, and incoming messages arrive through onEvent and are passed to onPacket. An atomic state
 * value coordinates onEvent with doClose, so a close requested while a handler runs is finished by
 * that handler when it returns.
 */
package com.prilavia.discovery.impl.sma;

import com.prilavia.config.Config;
import com.prilavia.discovery.EDiscoveryException;
import com.prilavia.discovery.impl.DiscoveryCacheBase;
import com.prilavia.event.Event;
import com.prilavia.event.IEventHandler;
import com.prilavia.pkt.PktPacket;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.PacketMessageFactory;
import com.prilavia.sma.event.MessageBusBindingFailedEvent;
import com.prilavia.sma.event.MessageBusBindingReconnectedEvent;
import com.prilavia.sma.event.MessageBusBindingReconnectingEvent;
import com.prilavia.sma.event.MessageEvent;
import com.prilavia.sma.event.UnhandledMessageEvent;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlAddressDescriptor;
import com.prilavia.util.UtlThread;
import com.prilavia.util.UtlThrowable;

import java.util.concurrent.atomic.AtomicInteger;

final class SmaDiscoveryCache extends DiscoveryCacheBase implements IEventHandler {
    /**
     * Used unless the descriptor's props give a discoveryChannel value; it is read once when the
     * class loads.
     */
    private static final String DISCOVERY_CHANNEL = Config.getValue("nv.sma.discovery.channel", "_XEDP_");
    
    /**
     * States of onEventAndCloseSynchronizer: NORMAL accepts events, INEVENTHANDLER marks a handler
     * in progress, CLOSING records a close requested during a handler, and CLOSED means teardown
     * has run.
     */
    private static final int ON_EVENT_AND_CLOSE_STATE_NORMAL = 0;
    private static final int ON_EVENT_AND_CLOSE_STATE_INEVENTHANDLER = 1;
    private static final int ON_EVENT_AND_CLOSE_STATE_CLOSING = 2;
    private static final int ON_EVENT_AND_CLOSE_STATE_CLOSED = 3;
    
    /**
     * Retries connect every 300 ms until it succeeds or is shut down; after a successful connect
     * it resumes ageing and exits.
     */
    private final class Reconnector extends Thread {
        private volatile boolean done = false;
        private volatile boolean sleeping = false;

        Reconnector() {
            setName("X-EDP-SMA-Reconnector");
            setDaemon(true);
        }

        /**
         * Sets done and interrupts only while the thread is in its sleep, leaving a connect
         * attempt in progress alone, then waits for the thread to end, retrying join if the caller
         * is itself interrupted.
         */
        final void shutdown() {
            this.done = true;
            if (this.sleeping) {
                interrupt();
            }
            while (true) {
                try {
                    join();
                    break;
                } catch (InterruptedException e) {
                    
                }
            }
        }

        public final void run() {
            UtlThread.setDefaultCPUAffinityMask();
            while (! this.done) {
                try {
                    this.sleeping = true;
                    // The flag covers only the sleep, so shutdown interrupts nothing but the wait
                    // between attempts.
                    try { sleep(300); } finally {  this.sleeping = false; }
                    if (connect()) {
                        resumeAgeing();
                        // Ends the loop after the first successful connect.
                        this.done = true;
                    }
                } catch (InterruptedException e) {
                    // An interrupt from shutdown ends the loop instead of starting another
                    // attempt.
                    this.done = true;
                }
            }
            tracer.log(getTracePrefix() + " Bus reconnector stopped.", Tracer.Level.INFO);
        }
    }

    private PacketMessageFactory packetMessageFactory;
    /**
     * binding and channel are null while disconnected; connect sets them and disconnect clears
     * them, both under the object lock.
     */
    private MessageBusBinding binding;
    private MessageChannel channel;
    private Reconnector reconnector;
    /**
     * Created in doOpen and holds one of the ON_EVENT_AND_CLOSE_STATE values.
     */
    private AtomicInteger onEventAndCloseSynchronizer;

    /** 
     * Construct the service with connect options
     * @param descriptor 
     * 		  Discovery cache options 
     */
    SmaDiscoveryCache(UtlAddressDescriptor descriptor, int maxBroadcastSize) throws EDiscoveryException {
    	super(descriptor, maxBroadcastSize);
    }
    
    private final String getTracePrefix() {
    	return "[SmaDiscoveryCache-" + getLocalMemberName() + "]";
    }
    
    /**
     * Ageing stays suspended while the reconnector runs, and the reconnector resumes it on a
     * successful connect.
     */
    private final void startReconnector() {
        reconnector = new Reconnector();
        reconnector.start();
        suspendAgeing();
        tracer.log(getTracePrefix() + " Started bus reconnector.", Tracer.Level.INFO);
    }
    
    /**
     * Blocks until the reconnector thread has exited; the field is cleared even if shutdown
     * throws.
     */
    private final void stopReconnector() {
        if (tracer.debug)
        	tracer.log(getTracePrefix() + " Stopping bus reconnector...", Tracer.Level.DEBUG);
        if (this.reconnector != null) { 
            try {
                this.reconnector.shutdown();
                if (tracer.debug)
                	tracer.log(getTracePrefix() + " Bus reconnector stopped successfully.", Tracer.Level.DEBUG);
        	} finally {
        		this.reconnector = null;
        	}
        } else if (tracer.debug) 
        	tracer.log(getTracePrefix() + " Bus reconnector is not active.", Tracer.Level.DEBUG);
    }
    
    /**
     * Returns true once the binding is started; any exception, including an invalid address, is
     * logged, leaves the object disconnected and returns false instead of propagating.
     */
    private final boolean connect() {
    	synchronized (this) {
	    	try {
	            if (tracer.debug)
	            	tracer.log(getTracePrefix() + " Opening bus connection...", Tracer.Level.DEBUG);
	    		String busName = this.descriptor.address.equals(".") ? "discovery" : this.descriptor.address;
	    		int protocolPos = busName.lastIndexOf("://");
	    		if (protocolPos != -1) {
	    			if (busName.length() <= (protocolPos + 3))
	    				throw new IllegalArgumentException("Invalid discovery address: '" + busName + "' expected name after ://"); 
	    			busName = busName.substring(protocolPos + 3);
	    		}
	    		busName = busName.replace('/', '_');
	            busName = busName.replace('\\', '_');
	            // create bus descriptor and connect using discovery options
				final MessageBusDescriptor busDescriptor = MessageBusDescriptor.create(busName);
				String discoveryChannel = DISCOVERY_CHANNEL;
				if(this.descriptor.props.get("discoveryChannel") != null)
					discoveryChannel = (String)this.descriptor.props.get("discoveryChannel");
				busDescriptor.addChannel(MessageChannelDescriptor.create(discoveryChannel, busDescriptor));
				// The provider config starts from the full descriptor string, then drops the
				// channel override and the keys in DISCOVERY_PROPERTIES, so only bus settings
				// reach the provider.
				busDescriptor.setProviderConfig(this.descriptor.toFullString());
				busDescriptor.getProviderConfig().remove("discoveryChannel");
				busDescriptor.getProviderConfig().keySet().removeAll(DISCOVERY_PROPERTIES);
				if (tracer.debug)
					tracer.log(getTracePrefix() + " Connecting to the discovery bus '" + busDescriptor.getName() + "'...", Tracer.Level.DEBUG);
				// This object is registered as the binding's event handler, so messages and
				// connection state changes arrive in onEvent.
				this.binding = MessageBusBindingFactory.getInstance().createBinding(getLocalMemberName(), busDescriptor, this);
				this.channel = this.binding.getMessageChannel(discoveryChannel);
	        	this.channel.join(0);        	
	            this.binding.start();
	            tracer.log(getTracePrefix() + " Bus connect successful.", Tracer.Level.INFO);
	            return true;
	        } catch (Exception e) {
	        	tracer.log(getTracePrefix() + " Bus connect failed [" + e.toString() + "].", Tracer.Level.WARNING);
	            // Clears any partly built binding so the fields match the failed connect.
	            disconnect();
	            return false;
	        } 
    	}    	
    }
    
    /**
     * Only traces when already disconnected; close errors are logged, and binding and channel are
     * nulled either way.
     */
    private final void disconnect() {
    	synchronized (this) {
	    	if (this.binding != null) {
		    	try {
		            if (tracer.debug)
		            	tracer.log(getTracePrefix() + " Closing bus connection...", Tracer.Level.DEBUG);
		    		this.binding.close();
		        } catch (Exception e) {
		        	tracer.log(getTracePrefix() + " Failed to close bus connection [" + e.toString() + "].", Tracer.Level.WARNING);
		        } finally {
		        	this.binding = null;
		        	this.channel = null;
		        }
	    	} else if (tracer.debug) 
	        	tracer.log(getTracePrefix() + " Bus connection is already closed.", Tracer.Level.DEBUG);        	
    	}    	
    }

    /**
     * Teardown runs at most once: the getAndSet to CLOSED lets only the first caller through,
     * whether it comes from doClose or from a finishing event handler.
     */
    private final void closeCore() {
        if (tracer.debug) tracer.log(getTracePrefix() + " Closing...", Tracer.Level.DEBUG);
        if (onEventAndCloseSynchronizer.getAndSet(ON_EVENT_AND_CLOSE_STATE_CLOSED) != ON_EVENT_AND_CLOSE_STATE_CLOSED) {
	        stopReconnector();
	        disconnect();
	        if (tracer.debug) tracer.log(getTracePrefix() + " Closed.", Tracer.Level.DEBUG);
        } else if (tracer.debug) tracer.log(getTracePrefix() + " Already closed.", Tracer.Level.DEBUG);    	
    }
    
    /**
     * The synchronizer is created before connect because the binding delivers events to onEvent,
     * which reads it. A failed connect does not fail the open, because the reconnector keeps
     * trying.
     */
    @Override
    protected final void doOpen() throws EDiscoveryException {
    	// create packet message factory
    	this.packetMessageFactory = PacketMessageFactory.create(null);
    	this.onEventAndCloseSynchronizer = new AtomicInteger(ON_EVENT_AND_CLOSE_STATE_NORMAL);
    	// connect and start reconnector on failure
    	if(! connect())
    		startReconnector();
    }

	/**
	 * Send errors are logged at SEVERE and not thrown, and with no binding the packet is dropped
	 * with a warning. The lock keeps disconnect from nulling channel in the middle of a send.
	 */
	@Override
    protected final void doBroadcast(PktPacket packet) throws EDiscoveryException {
    	synchronized (this) {
	    	if (this.binding != null) {
		    	// wrap the packet in a message view and send it on the discovery channel
		    	try {
		    		// The view wraps the acquired packet and is disposed after the send whether or
		    		// not the send succeeds.
		    		MessageView view = this.packetMessageFactory.wrap((short)0, MessageView.ENCODING_TYPE_CUSTOM, packet.acquire());
		    		try {
		    			this.channel.sendMessage(view, MessageChannel.FLUSH_FORCE);
		    		} finally {
		    			view.dispose();
		    		}
	        	} catch (Exception e) {
	        		StringBuilder sb = new StringBuilder();
	            	sb.append("Failed to send discovery packet [" + e.toString() + "].\n");
	            	sb.append("Stack trace:\n");
	            	sb.append(UtlThrowable.prepareStackTrace(e));
	        		tracer.log(sb.toString(), Tracer.Level.SEVERE);
				} 
	    	} else tracer.log(getTracePrefix() + " Failed to send discovery packet [bus connection is down].", Tracer.Level.WARNING);
    	}    	
    }

	/**
	 * If the state was NORMAL, no handler is running and the close runs now; if a handler is
	 * running, the CLOSING state makes that handler call closeCore when it finishes.
	 */
	@Override
	protected final void doClose() {
		if (onEventAndCloseSynchronizer.getAndSet(ON_EVENT_AND_CLOSE_STATE_CLOSING) == ON_EVENT_AND_CLOSE_STATE_NORMAL) {
			closeCore();
		}
	}	
	
	/**
	 * Events are handled only in state NORMAL; while another handler runs, or once closing or
	 * closed, the event is ignored.
	 */
	@Override
	public final void onEvent(Event event) {
		if (onEventAndCloseSynchronizer.compareAndSet(ON_EVENT_AND_CLOSE_STATE_NORMAL, ON_EVENT_AND_CLOSE_STATE_INEVENTHANDLER)) {
			try {
				if (event instanceof MessageEvent) {
	            	// Message payloads are packets, handed to the base class's onPacket.
	            	onPacket((PktPacket)((MessageEvent)event).getMessageView().getMessage());
                } else if (event instanceof UnhandledMessageEvent) {
                	Object message = ((UnhandledMessageEvent)event).getUnwrappedMessage();
                	tracer.log(getTracePrefix() + " Received an unhandled message'" + message + "'.", Tracer.Level.WARNING);
                } else if (event instanceof MessageBusBindingReconnectingEvent) {
                	tracer.log(getTracePrefix() + " Bus connection is reconnecting...", Tracer.Level.WARNING);
                	suspendAgeing();
                } else if (event instanceof MessageBusBindingReconnectedEvent) {                	
                	tracer.log(getTracePrefix() + " Bus connection has successfully reconnected.", Tracer.Level.WARNING);
                	resumeAgeing();
                } else if (event instanceof MessageBusBindingFailedEvent) {
                	Exception cause = ((MessageBusBindingFailedEvent)event).getCause();
                	tracer.log(getTracePrefix() + " Bus connection has failed (cause=" + (cause != null ? cause.toString() : "null") + ").", Tracer.Level.SEVERE);
                	// The failed binding is closed and the reconnector takes over, suspending
                	// ageing until a connect succeeds.
                	disconnect();
                	startReconnector();
                } else if (tracer.verbose) {
                	tracer.log(getTracePrefix() + " Received an unknown event '" + event.getClass().getSimpleName() + "'.", Tracer.Level.VERBOSE);
                }
			} finally {
				// Restores NORMAL and, if doClose set CLOSING in the meantime, completes the
				// deferred close here.
				if (onEventAndCloseSynchronizer.getAndSet(ON_EVENT_AND_CLOSE_STATE_NORMAL) == ON_EVENT_AND_CLOSE_STATE_CLOSING)
					closeCore();
			}
		}
	}
}
