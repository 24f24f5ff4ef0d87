package com.prilavia.sma.example;

import com.prilavia.config.Config;
import com.prilavia.config.IConfigRepository;
import com.prilavia.event.IEventHandler;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessageViewFactory;
import com.prilavia.sma.MessageViewFactoryDescriptor;
import com.prilavia.sma.MessagingProviderDescriptor;
import com.prilavia.sma.PacketMessage;
import com.prilavia.sma.event.MessageEvent;
import com.prilavia.sma.event.MessageStabilityEvent;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Two users on an in-process loopback bus: one sends, the other receives.
 */
public final class LoopbackExample {
    public static void main(final String[] args) throws Exception {
        // The provider and the view factory for packet messages (id 1), stored in the repository.
        final IConfigRepository repository = Config.getRepository();
        MessagingProviderDescriptor.create("loopback", "com.prilavia.sma.impl.loopback.LoopbackProvider").save(repository);
        MessageViewFactoryDescriptor.create("packet", MessageViewFactory.VFID_PACKET, "com.prilavia.sma.PacketMessageFactory").save(repository);

        // A bus with a best-effort channel keyed by region (joined for US and EU only) and a
        // guaranteed channel. Receivers are given the topic as the message key.
        final MessageBusDescriptor bus = MessageBusDescriptor.create("demo");
        bus.setProviderConfigProperty("Provider", "loopback")
           .setProviderConfigProperty("Address", "demo")
           .setProviderConfigProperty("set_key_on_receipt", "true");
        bus.addChannel(MessageChannelDescriptor.create("orders", bus).setChannelKey("${Region}").setChannelFilter("Region=US|EU"));
        bus.addChannel(MessageChannelDescriptor.create("payments", bus).setChannelQos(MessageChannel.Qos.Guaranteed));

        // Events are handed out on the bus threads and disposed when the handler returns, so the
        // handlers note what they saw.
        final List<String> received = new CopyOnWriteArrayList<>();
        final List<String> stable = new CopyOnWriteArrayList<>();
        // The await below fails if fewer than four events in all (messages received plus stability
        // notices) are counted within 30 seconds.
        final CountDownLatch done = new CountDownLatch(4);
        // Any other event type reaches the handler too and is ignored, so it neither adds a line
        // nor counts down.
        final IEventHandler receiverHandler = event -> {
            if (event instanceof MessageEvent) {
                final MessageView view = ((MessageEvent) event).getMessageView();
                received.add("receiver got " + view.getClass().getSimpleName() + " on '" + view.getMessageKey() + "', sno " + view.getMessageSequenceNumber());
                done.countDown();
            }
        };
        final IEventHandler senderHandler = event -> {
            if (event instanceof MessageStabilityEvent) {
                final MessageStabilityEvent stability = (MessageStabilityEvent) event;
                stable.add("sender: message sno " + stability.getMessageView().getMessageSequenceNumber() + " on '"
                    + stability.getMessageChannel().getName() + "' is stable"
                    + (stability.getStatus() == null ? "" : " with error " + stability.getStatus()));
                done.countDown();
            }
        };

        final MessageBusBinding sender = MessageBusBindingFactory.getInstance().createBinding("sender", bus, senderHandler);
        final MessageBusBinding receiver = MessageBusBindingFactory.getInstance().createBinding("receiver", bus, receiverHandler);
        // The receiver joins both channels before either binding is started.
        receiver.getMessageChannel("orders").join(0);
        receiver.getMessageChannel("payments").join(0);
        sender.start();
        receiver.start();

        // Three orders (the JP one is filtered out) and one guaranteed payment.
        final Properties keys = new Properties();
        for (final String region : new String[] {"US", "JP", "EU"}) {
            // One Properties object is reused, so each send sees only the region set just before
            // it. That region fills the "${Region}" key and is matched against "Region=US|EU".
            keys.setProperty("Region", region);
            sender.getMessageChannel("orders").sendMessage(PacketMessage.create(), keys, 0);
        }
        sender.getMessageChannel("payments").sendMessage(PacketMessage.create(), 0);

        // An exception is thrown here instead of printing partial results.
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new IllegalStateException("timed out waiting for the messages");
        }
        // The lists are copy-on-write because the handlers add to them from bus threads while this
        // thread reads them.
        received.forEach(System.out::println);
        stable.forEach(System.out::println);

        sender.close();
        receiver.close();
        // The states are read after both close calls have returned.
        System.out.println("bindings " + sender.getState() + " and " + receiver.getState());
    }
}
