/*
 * Abstract base for a channel bound to a message bus binding. It holds the channel's name, id,
 * descriptor and state, and maps send, join, leave and close onto the doSend, doJoin, doLeave and
 * doClose hooks that subclasses implement. Sending syncs the view, fills in the sender, key and
 * sequence number unless the flags say they are already set, validates the key, then calls doSend
 * under the binding's send lock. Inbound messages come through onMessage, are wrapped by the
 * binding and handed back to it, and stability and other events also go to the binding. State
 * starts Open, goes through Closing to Closed, or becomes Failed through onFail.
 */
package com.prilavia.sma.impl;

import com.prilavia.config.Config;
import com.prilavia.lang.XString;
import com.prilavia.root.RootConfig;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageEncodingTypeRegistry;
import com.prilavia.sma.MessageReflector;
import com.prilavia.sma.MessageSerializer;
import com.prilavia.sma.MessageTransportHeaders;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.UnsupportedMessageEncodingTypeException;
import com.prilavia.sma.event.MessageStabilityEvent;
import com.prilavia.trace.Tracer.Level;

import java.util.Properties;

public abstract class MessageChannelBase extends com.prilavia.sma.SmaObject implements MessageChannel
{
    /**
     * Snapshot of the channel's name and id for the wire. After the first completed send, postSend
     * drops the name when the id is positive, so getChannelName and getChannelNameAsRaw then
     * return null and only the id identifies the channel.
     */
    protected final class WireInfo
    {
        private short id;
        /**
         * Volatile so that, once it is true, readers can skip the lock. Before that, readers
         * synchronize on this so they see name consistently with postSend.
         */
        private volatile boolean firstSendDone;
        private XString name;

        private WireInfo()
        {
            // A separate XString built from the channel name's value, so nulling it later leaves
            // the channel's own name field untouched.
            name = XString.create(MessageChannelBase.this.name.getValue());
            id = MessageChannelBase.this.id;
            firstSendDone = false;
        }

        public final void postSend()
        {
            // Double-checked, so only the sends around the first one take the lock. The inner
            // check stops two concurrent first sends from both doing the transition.
            if(!firstSendDone) {
                synchronized(this) {
                    if(!firstSendDone) {
                        // A non-positive id keeps the name, because without a valid id the name is
                        // still needed.
                        if(id > 0) {
                            name = null;
                        }
                        firstSendDone = true;
                    }
                }
            }
        }

        public final String getChannelName()
        {
            // After firstSendDone is set, name never changes again, so the unlocked branches below
            // read a settled value.
            if(!firstSendDone) {
                synchronized(this) {
                    if(name == null) return null;
                    return name.getValue();
                }
            } else if(name != null) {
                return name.getValue();
            } else {
                return null;
            }
        }

        public final XString getChannelNameAsRaw() {
            if(!firstSendDone) {
                synchronized(this) {
                    return name;
                }
            } else {
                return name;
            }
        }

        /**
         * id never changes after construction; the lock only orders this read with postSend.
         */
        public final short getChannelId()
        { 
            if(!firstSendDone) {
                synchronized(this) {
                    return id;
                }
            } else {
                return id;
            }
        }
    }

    /**
     * Fallback used when the provider supplies no normalizer. It forwards to the channel's
     * deprecated overridable methods, so a subclass that overrides them changes key handling.
     */
    private final static class MessageChannelImplKeyNormalizer implements MessageChannelKeyNormalizer {
    	
    	private final MessageChannelBase channel;
    	
    	private MessageChannelImplKeyNormalizer(MessageChannelBase channel) {
			this.channel = channel;
		}
    	
		@Override
		public final int getMaxKeyLength() {
			return channel.getMaxKeyLength();
		}

		@Override
		public final char getHierarchicalKeyDelimiter() {
			return channel.getHierarchicalKeyDelimiter();
		}

		@Override
		public final String cleanFilterLevel(String filterLevel) {
			return channel.cleanFilterLevel(filterLevel);
		}
    }

    /**
     * The lowercase property is checked first, then the camel-case spelling, then
     * PROP_MAX_RESOLVED_KEY_LENGTH_DEFAULT. A non-positive value means there is no global limit.
     */
    private final static int globalMaxKeyLength = Config.getValue("nv.sma.maxresolvedkeylength",Config.getValue("nv.sma.maxResolvedKeyLength",PROP_MAX_RESOLVED_KEY_LENGTH_DEFAULT));
    /**
     * Off by default. When false, validateResolvedMessageKey skips every check and the constructor
     * skips the channel-name length check.
     */
    private final static boolean validateMessageKey = Config.getValue("nv.sma.validatemessagekey",false);

    protected final XString name;
    protected final short id;
    protected final MessageChannelDescriptor descriptor;
    protected final MessageBusBindingBase binding;
    protected final WireInfo wireInfo;
    protected final String tracePrefix;
    /**
     * The effective key length limit, where 0 means unlimited. It is computed once in the
     * constructor from the global setting and the normalizer.
     */
    protected final int channelMaxKeyLength;

    private final com.prilavia.sma.MessageEncodingTypeRegistry encodingTypeRegistry;
    private final DefaultMessageChannelKeyResolver keyResolver;
    private boolean joined;
    /**
     * An opaque caller-owned object; this class only stores and returns it.
     */
    private Object attachment;

    /**
     * Volatile so that send, join and close on different threads see transitions. It is written
     * only in the constructor, onFail and close.
     */
    protected volatile com.prilavia.sma.MessageChannel.State state;

    protected MessageChannelBase(RootConfig.ObjectConfig config,MessageChannelDescriptor descriptor,MessageBusBindingBase binding) throws com.prilavia.sma.SmaException
    {
        super(config);
        this.descriptor = descriptor;
        this.name = XString.create(descriptor.getName());
        this.id = descriptor.getChannelId(); 
        this.binding = binding;
        this.tracePrefix = "[MsgChannel<" + this.binding.getUserName() + "."  + this.getName() + "@" + binding.getName() + "(" + getType() + ")>] ";
        MessageChannelKeyNormalizer keyNormalizer = null;
        // A MessagingProviderBase provider may supply its own normalizer. If it returns null, or
        // the provider is another type, the channel's own methods are used.
        if(this.binding.provider instanceof MessagingProviderBase) {
        	keyNormalizer = ((MessagingProviderBase)this.binding.provider).createMessageChannelKeyNormalizer(null);
        }
        if(keyNormalizer == null) {
        	keyNormalizer = new MessageChannelImplKeyNormalizer(this);
        }
        this.keyResolver = new DefaultMessageChannelKeyResolver(descriptor, keyNormalizer);
        this.wireInfo = new WireInfo();
        this.encodingTypeRegistry = MessageEncodingTypeRegistry.getInstance();
        // The smaller of the two limits when both are positive, otherwise whichever one is
        // positive, otherwise 0. For example, global 255 with normalizer 0 gives 255, global 0
        // with normalizer 100 gives 100, and global 0 with normalizer -5 gives 0.
        this.channelMaxKeyLength = globalMaxKeyLength > 0 && keyNormalizer.getMaxKeyLength() > 0 ? Math.min(globalMaxKeyLength,keyNormalizer.getMaxKeyLength()) : 
        	globalMaxKeyLength > 0 ? globalMaxKeyLength : Math.max(0,keyNormalizer.getMaxKeyLength());
        // With topics prefixed by the channel name and validation on, a name already over the
        // limit would make every key fail, so construction is refused instead.
        if(this.binding.topicStartsWithChannel() && validateMessageKey && this.channelMaxKeyLength > 0 && this.name.length() > this.channelMaxKeyLength) {
        	throw new SmaException("Binding configured to prefix topic name with channel name, but channel name '" + this.name.getValue() + "' exceeds max supported length of " + this.channelMaxKeyLength);
        }
        // State is set last, so the channel counts as Open only once every field above is
        // initialized.
        this.state = State.Open;
    }

    /**
     * Builds, but does not throw, an exception that describes the current state; callers throw it
     * when an operation is not allowed in that state.
     */
    private final SmaException prepareStateValidationErrorException()
    {
        switch(this.state) {
            case Open:
                return new SmaException("channel is open");
            case Failed:
                return new SmaException("channel's binding has failed");
            case Closed:
                return new SmaException("channel is closed");
            case Closing:
                return new SmaException("channel is closing");
            default:
                throw new InternalError("Unknown state!!");
        }
    }
    
    @Deprecated
    protected String cleanFilterLevel(String filterLevel) {
        StringBuilder sb = new StringBuilder();
        for(int j=0;j < filterLevel.length();j++) {
            char c = filterLevel.charAt(j);
            sb.append(Character.isLetterOrDigit(c) ? Character.valueOf(c) : "_");
        }
        return sb.toString();
    }

    /**
     * Shared body of the three sendMessage overloads; at most one of the two tables is non-null.
     * The flag bits let a caller skip the view sync, sender, sequence number, key resolution and
     * key validation steps it already did. Returns whatever doSend reports as flushed.
     */
    private final boolean sendMessageCore(
        MessageView view,
        Properties keyResolutionTable,
        RawKeyResolutionTable rawKeyResolutionTable,
        int flags) throws SmaException
    {
        if(view == null) {
            throw new IllegalArgumentException("message view cannot be null");
        }
        if(this.state == State.Open) {
            
            // Each flag is tested as its own bit, so any combination can be passed. A set bit
            // means the caller already performed that step.
            boolean viewAlreadySyncd = (flags & ALREADY_SYNCD) == ALREADY_SYNCD;
            boolean senderAlreadyResolved = (flags & SENDER_ALREADY_RESOLVED) == SENDER_ALREADY_RESOLVED;
            boolean snoAlreadyResolved = (flags & SNO_ALREADY_RESOLVED) == SNO_ALREADY_RESOLVED;
            boolean keyAlreadyResolved = (flags & KEY_ALREADY_RESOLVED) == KEY_ALREADY_RESOLVED;
            boolean keyAlreadyValidated = (flags & KEY_ALREADY_VALIDATED) == KEY_ALREADY_VALIDATED;
            
            if(tracer.debug) tracer.log(tracePrefix + "Sending message...",Level.DEBUG);
            
            if(!viewAlreadySyncd) {
                if(tracer.debug) tracer.log(tracePrefix + "...syncing view...",Level.DEBUG);
                view.sync();
            } else if(tracer.debug) {
                tracer.log(tracePrefix + "...view already syncd.",Level.DEBUG);
            }
            
            // A sender of 0 counts as unset, so a sender set explicitly on the view is kept and
            // the binding's id is used otherwise.
            if(!senderAlreadyResolved && view.getMessageSender() == 0) {
                view.setMessageSender(this.binding.getId());
            }
            if(tracer.debug) tracer.log(tracePrefix + "...message sender =" + view.getMessageSender() + "...",Level.DEBUG);
            
            // Even without the flag, a key already present on the view is kept; only a null key
            // gets resolved.
            if(!keyAlreadyResolved) {
                XString key = view.getMessageKeyAsRaw();
                // not pre resolved and no key set yet, so resolve it here.
                if(key == null || key.isNull()) {
                    try {
                        // When the Properties table is null, the raw table is passed instead, and
                        // it may itself be null.
                        if(keyResolutionTable != null) {
                            view.resolveMessageKeyWith(this.keyResolver,keyResolutionTable);
                        } else {
                            view.resolveMessageKeyWith(this.keyResolver,rawKeyResolutionTable);
                        }
                    } catch (SmaException e) {
                        // A resolution failure escapes as an unchecked RuntimeException wrapping
                        // the SmaException, not as the declared SmaException.
                        throw new RuntimeException(e);
                    }
                }
            }
            
            // Validation runs whether the key was resolved here or supplied by the caller, unless
            // KEY_ALREADY_VALIDATED is set.
            if(!keyAlreadyValidated) {
               	validateResolvedMessageKey(view);
            }
            if(tracer.debug) {
                if(view.getMessageKeyAsRaw() != null) {
                    tracer.log(tracePrefix + "...message key =" + view.getMessageKeyAsRaw().toDiagnosticString() + (!keyAlreadyResolved ? "(not pre resolved)..." : "..."),Level.DEBUG);
                } else {
                    tracer.log(tracePrefix + "...message key = null " + (!keyAlreadyResolved ? "(not pre resolved)..." : "..."),Level.DEBUG);                	
                }
            }

            // Only Guaranteed QoS channels acquire the view, and they do so before taking the send
            // lock.
            if(this.getQos() == Qos.Guaranteed) {
                view.acquire();
            }
            // Numbering, post-prep processing and doSend all run under the binding's send lock, so
            // concurrent senders on the binding cannot interleave the number they get with their
            // send. The finally releases the lock even if doSend throws.
            this.binding.acquireSendLock();
            boolean flushed;
            try {
            	if(!snoAlreadyResolved) {
            		view.setMessageSequenceNumber(this.binding.getNextSno(view));
            	}
                if(tracer.debug) tracer.log(tracePrefix + "...message sno =" + view.getMessageSequenceNumber() + "...",Level.DEBUG);            
	            this.binding.invokePostMessagePrepProcessor(view);
	            if(tracer.debug) tracer.log(tracePrefix + "Sending message [" + view.getMessage() + "].",Level.DEBUG);            
	            flushed = this.doSend(view,flags);
            } finally {
                this.binding.releaseSendLock();
            }
            // This is reached only after doSend returns normally, so a failed first send leaves
            // the channel name in WireInfo.
            this.wireInfo.postSend();
            return flushed;
        } else {
            // Send requires Open; Closing, Closed and Failed channels all throw here.
            throw this.prepareStateValidationErrorException();
        }
    }
    
    /**
     * Ids are signed shorts, so 0 and negative values are treated as not valid.
     */
    static final boolean isValidId(short id) {
        return id > 0;
    }
    
    static final boolean hasValidId(MessageChannel channel) {
        return isValidId(channel.getId());
    }

    /**
     * A null from the registry means the encoding type has no serializer, and this becomes
     * UnsupportedMessageEncodingTypeException. The reflector lookup below returns null instead of
     * throwing.
     */
    protected final MessageSerializer getMessageSerializer(int encodingType) throws UnsupportedMessageEncodingTypeException
    {
        MessageSerializer serializer = this.encodingTypeRegistry.getMessageSerializer(encodingType);
        if(serializer != null) {
            return serializer;
        } else {
            throw new UnsupportedMessageEncodingTypeException();
        }
    }

    protected final MessageReflector getMessageReflector(int encodingType)
    {
        return this.encodingTypeRegistry.getMessageReflector(encodingType);
    }

    /**
     * Transport hooks. doSend runs under the binding's send lock and returns whether the message
     * was flushed, doJoin receives the resolver's key-based filters, and doClose runs during
     * close, after leave unless leave is skipped.
     */
    protected abstract boolean doSend(MessageView view, int flags) throws SmaException;
    protected abstract void doJoin(String[] keyFilters, int flags) throws SmaException;
    protected abstract void doLeave(int flags) throws SmaException;
    protected abstract void doClose() throws SmaException;

    @Deprecated
    protected char getHierarchicalKeyDelimiter() {
        return '/';
    }

    @Deprecated
    protected int getMaxKeyLength() {
        // Zero adds no channel-specific limit to the channelMaxKeyLength computation.
        return 0;
    }

    /**
     * The exception is not stored. The channel just becomes not joined and Failed, after which
     * send and join throw, leave throws, and close skips leave.
     */
    protected final void onFail(Exception e)
    {
        this.joined = false;
        this.state = State.Failed;
    }

    protected final void onMessage(
            Object message,
            MessageTransportHeaders headers,
            short vfid,
            short vtype, 
            int encodingType,
            int sender,
            int flow,
            long sno,
            long requestId,
            XString requestorId,
            XString key,
            MessageBusBindingBase.Acknowledger<?> acknowledger,
            long originTs,
            long preWireTs,
            long postWireTs,
            long preDeserializeTs
        )
    {
        // A null body is treated as corruption and rejected before the binding is asked to wrap
        // it.
        if(message == null) throw new RuntimeException("Inbound message is corrupt [no body data in message]");
        MessageView view =
                this.binding.wrap(
                        message,
                        vfid,
                        vtype,
                        encodingType,
                        sender,
                        flow,
                        sno,
                        requestId,
                        requestorId,
                        key,
                        headers,
                        originTs,
                        preWireTs,
                        postWireTs,
					    preDeserializeTs
                );
        // The channel only wraps the message; dispatch and acknowledgement are the binding's job.
        this.binding.onMessage(this,view,acknowledger);
    }

    protected final void onMessageStability(MessageView view)
    {
        this.onMessageStability(view,null);
    }

    protected final void onMessageStability(MessageView view, Exception status)
    {
        // A null status, as passed by the one-argument form, reports stability without an error.
        this.onEvent(MessageStabilityEvent.create(this.binding,this,view,status));
    }

    protected final void onEvent(com.prilavia.event.Event event, boolean trapException)
    {
        if(event == null) {
            throw new IllegalArgumentException("event cannot be null");
        }
        this.binding.onEvent(event, trapException);
    }

    protected final void onEvent(com.prilavia.event.Event event)
    {
    	// The one-argument form always asks the binding to trap exceptions raised while handling
    	// the event.
    	this.onEvent(event,true);
    }

    /**
     * When validation is on, these rules apply. An empty key is allowed only if the binding
     * prefixes topics with the channel name. The key plus any "name/" prefix must fit
     * channelMaxKeyLength. The key must not start with char 0. No two '/' may be adjacent.
     */
    public void validateResolvedMessageKey(MessageView view) throws SmaException {
        if(!validateMessageKey) {
            if(tracer.debug) tracer.log(tracePrefix + "Skipping key validation...",Level.DEBUG);
            return;
        }
    	XString key = view.getMessageKeyAsRaw();
        if(key == null || key.length() == 0) {
            if(!this.binding.topicStartsWithChannel()) {
                throw new SmaException(tracePrefix + "message has null key but binding configured to not prepend topic with channel");
            }
        } else {
            if(this.channelMaxKeyLength > 0) {
                // The +1 counts the '/' joining the channel name to the key. For example, channel
                // "orders" (6) with key "eu/x" (4) measures 4 + 6 + 1 = 11 against the limit.
                int keyLength = key.length() + (this.binding.topicStartsWithChannel ? this.name.length() + 1 : 0);
                if(keyLength > this.channelMaxKeyLength) {
                    throw new SmaException(tracePrefix + "message key '" + (this.binding.topicStartsWithChannel ? this.name.getValue() + "/" : "") + key.getValue() + "' has exceeded the max supported key length (" + channelMaxKeyLength + ")");
                }
            }
            if(key.charAt(0) == 0) {
            	throw new SmaException(tracePrefix + "message key cannot start with a null character '" + key.getValue() + "'");
            }
            // The delimiter is fixed to '/' here, not taken from the normalizer.
            char delim = '/';
            boolean inDelim = false;
            // inDelim records whether the previous character was '/'. For example, "a//b" fails at
            // position 2, while a single leading or trailing '/' passes.
            for(int i=0;i < key.length();i++) {
            	int c = key.charAt(i);
            	boolean isDelim = c == delim;
            	if(inDelim && isDelim) {
            		throw new SmaException(tracePrefix + "Empty key level detected in key '" + key.getValue() + "' at position " + i);
            	} else {
            		inDelim = isDelim;
            	}
            }
        }
    
    }

    public final void setAttachment(Object object)
    {
        this.attachment = object;
    }

    public final Object getAttachment()
    {
        return this.attachment;
    }

    public final String getName()
    {
        return name.getValue();
    }

    public final XString getNameAsRaw() {
        return name;
    }

    public final short getId()
    {
        return id;
    }

    public final MessageChannelDescriptor getDescriptor()
    {
        return this.descriptor;
    }

    public final MessageBusBinding getMessageBusBinding()
    {
        return this.binding;
    }

    public final State getState()
    {
        return this.state;
    }

    public final com.prilavia.sma.MessageChannel.Qos getQos()
    {
        return descriptor.getChannelQos();
    }

    public final void setKeyResolutionTable(java.util.Properties table)
    {
        // Delegates to the key resolver, which owns the tables used when sendMessage is given
        // none.
        this.keyResolver.setKeyResolutionTable(table);
    }

    public final java.util.Properties getKeyResolutionTable()
    {
        return this.keyResolver.getKeyResolutionTable();
    }

    public final void setRawKeyResolutionTable(com.prilavia.sma.MessageChannel.RawKeyResolutionTable table)
    {
        this.keyResolver.setRawKeyResolutionTable(table);
    }

    public final com.prilavia.sma.MessageChannel.RawKeyResolutionTable getRawKeyResolutionTable()
    {
        return this.keyResolver.getRawKeyResolutionTable();
    }

    public final String resolveMessageKey(MessageView view,java.util.Properties keyResolutionTable) throws com.prilavia.sma.SmaException
    {
        return  this.keyResolver.resolveMessageKey(view,keyResolutionTable);
    }
    
    public final XString resolveMessageKeyToRaw(XString target,MessageView view,com.prilavia.sma.MessageChannel.RawKeyResolutionTable keyResolutionTable) throws com.prilavia.sma.SmaException
    {
        return  this.keyResolver.resolveMessageKey(target,view,keyResolutionTable);
    }

    public final com.prilavia.sma.MessageChannelKeyResolver getMessageKeyResolver()
    {
        return this.keyResolver;
    }

    public final boolean sendMessage(MessageView view, Properties keyResolutionTable, int flags) throws SmaException
    {
        return sendMessageCore(view,keyResolutionTable,null,flags);
    }

    public final boolean sendMessage(MessageView view, RawKeyResolutionTable keyResolutionTable, int flags) throws SmaException
    {
    	return sendMessageCore(view,null,keyResolutionTable,flags);
    }

    public final boolean sendMessage(MessageView view, int flags) throws SmaException
    {
         return this.sendMessageCore(view,null,null,flags);
    }

    public final boolean isJoined()
    {
        return this.joined;
    }

    /**
     * Allowed only while Open, and a repeat join while joined does nothing. joined is set only
     * after doJoin returns, so a failing doJoin leaves it false and a later join retries.
     */
    public final void join(int flags) throws SmaException
    {
        if(this.state == State.Open) {
            if(!this.joined) {
                this.doJoin(this.keyResolver.getKeyBasedFilters(),flags);
                this.joined=true;
            }
        } else {
            throw this.prepareStateValidationErrorException();
        }
    }

    public final void leave(int flags) throws SmaException
    {
        // Closing is allowed so that close can leave. If the channel is not joined, nothing
        // happens.
        if(this.state == State.Open || this.state == State.Closing) {
            if(this.joined) {
                this.doLeave(flags);
                this.joined = false;
            }
        } else {
            throw this.prepareStateValidationErrorException();
        }
    }

    public final void close() throws SmaException
    {
        int flags = 0;
        // The descriptor's Preserve policy becomes the PRESERVE_CHANNEL_JOINS flag, which makes
        // close skip leave.
        if(this.descriptor.getPreserveJoinsOnClose() == PreserveJoinPolicy.Preserve) {
            flags |= PRESERVE_CHANNEL_JOINS;
        }
        this.close(flags);
    }

    /**
     * Only Open or Failed channels are closed; for Closing or Closed this is a no-op. A Failed
     * channel skips leave and goes straight to doClose. State becomes Closed before the binding is
     * notified through onChannelClose.
     */
    public final void close(int flags) throws SmaException
    {
    	if(tracer.debug) tracer.log(tracePrefix + " closing channel [state=" + this.state + ", flags=" + flags + "]",Level.DEBUG);
        if(this.state == State.Open || this.state == State.Failed) {
            try {
                if(this.state != State.Failed) {
                    this.state = State.Closing;
                    if((flags & PRESERVE_CHANNEL_JOINS) == 0) {
                    	if(tracer.debug) tracer.log(tracePrefix + " leaving channel",Level.DEBUG);
                        this.leave(0);
                    }
                }
                this.doClose();
                this.state = State.Closed;
                this.binding.onChannelClose(this);
            } catch(Throwable thrown) {
                // If leave or doClose fails while Closing, the channel is failed when the binding
                // can fail and marked Closed otherwise. A channel that was already Failed or
                // Closed keeps its state. The error is always rethrown as an SmaException.
                if(this.state == State.Closing) {
                    if(this.binding.canFail()) {
                        this.onFail(new SmaException(tracePrefix + "Exception during channel close, failing channel: " + thrown.getMessage(),thrown));
                    } else {
                        this.state = State.Closed;
                    }
                }
                if(thrown instanceof SmaException) throw (SmaException)thrown;
                throw new SmaException(tracePrefix + "Exception during channel close: " + thrown.getMessage(),thrown);
            }
        }
    }

    /**
     * Closes the channel when it is collected, using the descriptor's preserve policy, and
     * discards any SmaException. For an already Closed channel, close does nothing.
     */
    @Override protected final void finalize()
    {
        try {
            this.close();
        } catch(SmaException ignore) {          
        }
    }

    @Override public String toString()
    {
        return "MessageChannel [type=" + getType() + ", name=" + getName() + ", qos=" + getQos() + ", id=" + getId() + ", state=" + getState() + "]";
    }
}
