package com.prilavia.sma.impl.loopback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.prilavia.config.Config;
import com.prilavia.event.Event;
import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageViewFactoryRegistry;
import com.prilavia.sma.MessagingProviderDescriptor;
import com.prilavia.sma.PacketMessageFactory;
import com.prilavia.sma.event.MessageBusBindingFailedEvent;
import com.prilavia.sma.event.MessageEvent;
import com.prilavia.sma.event.MessageStabilityEvent;
import com.prilavia.sma.event.UnhandledMessageEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test handler: records each event as a line (events are disposed once the handler returns), and
 * the setup the loopback tests share.
 */
class Recorder implements IEventHandler {
    /**
     * Shared by all tests. A binding opened without open() must be added here too, or tearDown
     * leaves it open.
     */
    static final List<MessageBusBinding> opened = new ArrayList<>();
    /**
     * A blocking queue, because events may be added from other threads while the test polls.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** Stores the loopback provider in the repository and registers the packet view factory (id 1). */
    static void setUp(boolean packetViews) throws Exception {
        // The name loopback matches the Provider property that bus() sets.
        MessagingProviderDescriptor.create("loopback", "com.prilavia.sma.impl.loopback.LoopbackProvider").save(Config.getRepository());
        // With false, no view factory is registered, so received packets arrive as
        // UnhandledMessageEvent.
        if (packetViews) MessageViewFactoryRegistry.getInstance().registerMessageViewFactory(PacketMessageFactory.create(null));
    }

    /** A bus on the loopback address "a1" whose receivers see the topic as the message key. */
    static MessageBusDescriptor bus(String name) throws Exception {
        return MessageBusDescriptor.create(name).setProviderConfigProperty("Provider", "loopback")
            .setProviderConfigProperty("Address", "a1").setProviderConfigProperty("set_key_on_receipt", "true");
    }

    static MessageBusBinding open(String user, MessageBusDescriptor bus, IEventHandler handler) throws Exception {
        MessageBusBinding binding = MessageBusBindingFactory.getInstance().createBinding(user, bus, handler);
        opened.add(binding);
        return binding;
    }

    /** Closes what the test opened and forgets the bus, so the next test starts on a new one. */
    static void tearDown() throws Exception {
        for (MessageBusBinding binding : opened) binding.close();
        opened.clear();
        LoopbackBus.clearAllInstances();
    }

    static LoopbackBus loopback() {
        // Same address that bus() sets.
        return LoopbackBus.getInstance("a1");
    }

    @Override
    public void onEvent(Event e) {
        events.add(describe(e));
    }

    static String describe(Event e) {
        if (e instanceof MessageEvent) {
            MessageView v = ((MessageEvent) e).getMessageView();
            // With set_key_on_receipt the key is the channel name followed by the topic, for
            // example orders/US/fx.
            return "msg " + v.getMessageKey() + " sno=" + v.getMessageSequenceNumber();
        } else if (e instanceof MessageStabilityEvent) {
            MessageStabilityEvent s = (MessageStabilityEvent) e;
            // A null status adds no suffix.
            return "stable sno=" + s.getMessageView().getMessageSequenceNumber() + (s.getStatus() == null ? "" : " " + s.getStatus().getMessage());
        } else if (e instanceof UnhandledMessageEvent) {
            return "unhandled " + ((UnhandledMessageEvent) e).getMessageKey();
        } else if (e instanceof MessageBusBindingFailedEvent) {
            return "failed " + ((MessageBusBindingFailedEvent) e).getCause().getMessage();
        }
        return e.toString();
    }

    /** The next event, waiting up to 30 s for it. */
    String next() throws InterruptedException {
        String event = events.poll(30, TimeUnit.SECONDS);
        return event == null ? "<none>" : event;
    }

    void expect(String... expected) throws InterruptedException {
        // Events are checked in order. Events after the last expected one stay queued unchecked.
        for (String event : expected) assertEquals(event, next());
    }

    void expectNothingElse() {
        // This does not wait, so an event still on its way is not seen.
        assertNull(events.poll());
    }
}
