/*
 * Checks the nil provider by saving it in the repository, opening a binding on a bus with one
 * best-effort channel and one guaranteed channel, and sending on each. Both sends return true. The
 * best-effort send raises no event. The guaranteed send records a stability event with a null
 * status before sendMessage returns, and closing adds nothing, so no message is ever received.
 */
package com.prilavia.sma.impl.nil;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.config.Config;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessagingProviderDescriptor;
import com.prilavia.sma.PacketMessage;
import com.prilavia.sma.event.MessageStabilityEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class NilBusTest {
    @Test
    void sendsSucceedGuaranteedOnesAreStableAtOnceAndNothingArrives() throws Exception {
        // The provider must be stored before createBinding, which finds it through the bus's
        // Provider property.
        MessagingProviderDescriptor.create("nil", "com.prilavia.sma.impl.nil.NilProvider").save(Config.getRepository());
        MessageBusDescriptor bd = MessageBusDescriptor.create("void");
        bd.setProviderConfigProperty("Provider", "nil");
        bd.addChannel(MessageChannelDescriptor.create("be", bd));
        bd.addChannel(MessageChannelDescriptor.create("g", bd).setChannelQos(MessageChannel.Qos.Guaranteed));
        List<String> events = new ArrayList<>();
        MessageBusBinding binding = MessageBusBindingFactory.getInstance().createBinding("u", bd,
                e -> events.add(e instanceof MessageStabilityEvent ? "stable:" + ((MessageStabilityEvent)e).getStatus() : e.toString()));
        MessageChannel be = binding.getMessageChannel("be");
        MessageChannel g = binding.getMessageChannel("g");
        be.join(0);
        g.join(0);
        binding.start();

        assertTrue(be.sendMessage(PacketMessage.create(), 0));
        // Checked right after the best-effort send returns: no event at all.
        assertEquals(List.of(), events);
        assertTrue(g.sendMessage(PacketMessage.create(), 0));
        // The stability event is already recorded when the guaranteed send returns, so it is
        // raised synchronously.
        assertEquals(List.of("stable:null"), events);
        binding.close();
        // Closing raises no further event.
        assertEquals(List.of("stable:null"), events);
    }
}
