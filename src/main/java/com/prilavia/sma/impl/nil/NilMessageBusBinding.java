/*
 * Implements a message bus binding that puts nothing on a wire: opening, starting, flushing and
 * closing do no work, and each channel it hands out is a new NilMessageChannel tied back to this
 * binding. Outbound messages reach send from those channels, where they are only timestamped and,
 * optionally, measured for latency.
 */
package com.prilavia.sma.impl.nil;

import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageLatencyManager;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageBusBindingBase;
import com.prilavia.util.UtlTime;

public final class NilMessageBusBinding extends MessageBusBindingBase {

    NilMessageBusBinding(
        String userName,
        MessageBusDescriptor descriptor,
        IEventHandler eventHandler
    ) throws SmaException {
        super(null, userName, descriptor, eventHandler);
    }

    /**
     * Both wire timestamps get the same clock reading, so the pre-wire to post-wire send leg
     * always measures zero; leg latencies are recorded only while the global flag is set.
     */
    final void send(MessageView view, int flags) {
        final long timeNow = UtlTime.now();
        view.setPreWireTs(timeNow);
        view.setPostWireSendTs(timeNow);
        if (MessageLatencyManager.recordMsgLegLatencies) {
            latencyManager.calcAndRecordLegLatencies(view, MessageLatencyManager.MessagingDirection.Outbound);
        }
    }

    @Override
    protected final void doOpen() throws SmaException {}

    @Override
    protected final MessageChannel doGetMessageChannel(MessageChannelDescriptor descriptor) throws SmaException {
        return new NilMessageChannel(descriptor, this);
    }

    @Override
    protected final void doStart() throws SmaException {}

    @Override
    protected final void doFlush() throws SmaException {}

    @Override
    protected final boolean doCanFail() {
        return false;
    }

    @Override
    protected final boolean doAcksRequireFlush() {
        return false;
    }

    @Override
    protected final void doClose() throws SmaException {};

}
