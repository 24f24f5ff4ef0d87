/*
 * Implements a channel whose sends go straight to its nil binding's send and always report
 * success, while joining, leaving and closing do nothing.
 */
package com.prilavia.sma.impl.nil;

import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.impl.MessageChannelBase;

public final class NilMessageChannel extends MessageChannelBase {

    private final NilMessageBusBinding binding;

    NilMessageChannel(
        MessageChannelDescriptor descriptor,
        NilMessageBusBinding binding
    )  throws SmaException {
        super(null, descriptor, binding);
        this.binding = binding;
    }

    @Override
    protected final boolean doSend(MessageView view, int flags) throws SmaException {
        binding.send(view, flags);
        // With Guaranteed quality of service the message is reported stable right away, with a
        // null second argument, because nothing else in this channel would ever report it; any
        // other QoS gets no stability callback.
        switch(getQos()) {
        case Guaranteed:
            onMessageStability(view, null);
            break;
        default:
            break;
        }
        return true;
    }

    @Override
    protected final void doJoin(String[] filters, int flags) throws SmaException {}

    @Override
    protected final void doLeave(int flags) throws SmaException {}

    @Override
    protected final void doClose() throws SmaException {}

    @Override
    public final String getType() {
        return "nil";
    }
}
