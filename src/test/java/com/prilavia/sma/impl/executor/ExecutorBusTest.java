/*
 * Tests the executor bus provider with a processor factory whose processor logs lifecycle calls
 * and each message into static state, then acknowledges with a status that the test chooses. A
 * binding is made from a descriptor naming the factory class. Lifecycle order, the thread that
 * processes, and the acknowledgement statuses are checked against the shared list and the
 * stability events that the handler collects. The static fields are shared by all tests and are
 * reset before each one.
 */
package com.prilavia.sma.impl.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.prilavia.config.Config;
import com.prilavia.sma.MessageBusBinding;
import com.prilavia.sma.MessageBusBindingFactory;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessagingProviderDescriptor;
import com.prilavia.sma.PacketMessage;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.sma.event.MessageStabilityEvent;
import com.prilavia.sma.spi.executor.AbstractExecutorBusProcessorFactory;
import com.prilavia.sma.spi.executor.ExecutorBusProcessor;
import com.prilavia.sma.spi.executor.LifecycleAwareExecutorBusProcessor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ExecutorBusTest {
    /** What the processor saw: lifecycle calls, then the thread and view of each message. */
    static final List<Object> seen = new ArrayList<>();
    /** The status the processor acknowledges with, and whether process throws instead. */
    static Exception ackStatus;
    static boolean throwInProcess;
    /** The acknowledger of the last message processed. */
    static ExecutorBusProcessor.Acknowledger lastAcknowledger;

    /**
     * Public and static so the provider can create it from the class name in the descriptor.
     */
    public static class Factory extends AbstractExecutorBusProcessorFactory {
        @Override
        public ExecutorBusProcessor createExecutorBusProcessor(MessageBusBinding binding) {
            return new LifecycleAwareExecutorBusProcessor() {
                public void onExecutorBusOpen(MessageBusBinding b) { seen.add("open"); }
                public void onExecutorBusStart(MessageBusBinding b) { seen.add("start"); }
                public void onExecutorBusClose(MessageBusBinding b) { seen.add("close"); }
                public void process(MessageView message, Acknowledger acknowledger, int flags) throws Exception {
                    // Throwing before anything is logged or acknowledged lets the failure test
                    // find this exception as the cause of the SmaException from sendMessage.
                    if (throwInProcess) throw new IllegalStateException("boom");
                    seen.add(Thread.currentThread());
                    seen.add(message);
                    // Kept so a test can call acknowledge again after process has returned.
                    lastAcknowledger = acknowledger;
                    // A null status means success; a non-null one reaches the stability event as
                    // the same object.
                    acknowledger.acknowledge(ackStatus);
                }
            };
        }
    }

    @BeforeAll
    static void registerProvider() throws Exception {
        MessagingProviderDescriptor.create("executor", "com.prilavia.sma.impl.executor.ExecutorBusProvider").save(Config.getRepository());
    }

    @BeforeEach
    void reset() {
        seen.clear();
        ackStatus = null;
        throwInProcess = false;
    }

    /**
     * Declares only a Guaranteed channel out. A null factoryClass omits
     * processor_factory_classname, which creation refuses.
     */
    private static MessageBusDescriptor bus(String factoryClass) throws SmaException {
        MessageBusDescriptor bd = MessageBusDescriptor.create("exec");
        bd.setProviderConfigProperty("Provider", "executor");
        if (factoryClass != null) bd.setProviderConfigProperty("processor_factory_classname", factoryClass);
        bd.addChannel(MessageChannelDescriptor.create("out", bd).setChannelQos(MessageChannel.Qos.Guaranteed));
        return bd;
    }

    @Test
    void processorGetsEachSendOnTheSendersThreadAndAcksGiveStability() throws Exception {
        List<Exception> statuses = new ArrayList<>();
        MessageBusBinding binding = MessageBusBindingFactory.getInstance().createBinding("u", bus(Factory.class.getName()),
                e -> statuses.add(((MessageStabilityEvent)e).getStatus()));
        binding.start();
        MessageChannel out = binding.getMessageChannel("out");
        PacketMessage view = PacketMessage.create();
        // process runs inside sendMessage on this thread, which the thread entry logged into seen
        // proves.
        assertTrue(out.sendMessage(view, 0));
        // Set between the sends, so only the second message is acknowledged with an error.
        ackStatus = new Exception("rejected");
        out.sendMessage(PacketMessage.create(), 0);
        binding.close();

        // Only the first four entries are fixed; the second message adds two more before close is
        // logged.
        assertEquals(List.of("open", "start", Thread.currentThread(), view), seen.subList(0, 4));
        assertEquals("close", seen.get(seen.size() - 1));
        // One stability event per send, in send order: null for the first and the exception set
        // above for the second.
        assertEquals(2, statuses.size());
        assertNull(statuses.get(0));
        assertSame(ackStatus, statuses.get(1));
    }

    @Test
    void aSecondAcknowledgeIsRefused() throws Exception {
        List<Object> events = new ArrayList<>();
        MessageBusBinding binding = MessageBusBindingFactory.getInstance().createBinding("u", bus(Factory.class.getName()), e -> events.add(e));
        binding.start();
        binding.getMessageChannel("out").sendMessage(PacketMessage.create(), 0);
        // The one message sent was already acknowledged inside process, so this call is a
        // duplicate.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> lastAcknowledger.acknowledge());
        assertTrue(e.getMessage().endsWith("duplicate call to acknowledge?"));
        // The refused call adds no event beyond the first acknowledgement's.
        assertEquals(1, events.size());
        binding.close();
    }

    @Test
    void processFailuresJoinsAndBadFactoriesAreRefused() throws Exception {
        MessageBusBinding binding = MessageBusBindingFactory.getInstance().createBinding("u", bus(Factory.class.getName()), e -> { });
        MessageChannel out = binding.getMessageChannel("out");
        // Set after creation and without start ever being called; the send still reaches process.
        throwInProcess = true;
        SmaException e = assertThrows(SmaException.class, () -> out.sendMessage(PacketMessage.create(), 0));
        assertEquals("boom", e.getCause().getMessage());
        // After a process failure, join on the same channel is refused as permanent.
        assertThrows(SmaPermanentException.class, () -> out.join(0));
        binding.close();

        // A missing factory class name and one that cannot be loaded both fail creation
        // permanently.
        assertThrows(SmaPermanentException.class, () -> MessageBusBindingFactory.getInstance().createBinding("u", bus(null), null));
        assertThrows(SmaPermanentException.class, () -> MessageBusBindingFactory.getInstance().createBinding("u", bus("no.such.Factory"), null));
    }
}
