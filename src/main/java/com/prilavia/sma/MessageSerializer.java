package com.prilavia.sma;

import com.prilavia.io.IOBuffer;
import com.prilavia.trace.Tracer;

import java.nio.ByteBuffer;

/**
 * Defines an interface used to serialize and deserialize messages.
 *
 */
public interface MessageSerializer {

    /**
     * Gets the serialized length of a message.
     *
     * @param message
     *            The message whose serialized length is requested.
     *
     * @return the serialized length of a message in bytes.
     */
    int getSerializedLength(Object message);

    /**
     * Serialize a message into an IO buffer. The serialized length can be obtained
     * by calling {@link #getSerializedLength(Object)}.
     *
     * @param message
     *            The message to be serialized.
     * @param buffer
     *            IOBuffer to serialize message into.
     * @param tracer
     *            Tracer to which serialization issues can be reported.
     */
    void serialize(Object message, IOBuffer buffer, Tracer tracer);

    /**
     * Deserialize a message from a buffer.
     *
     * @param buffer
     *            The buffer from which the message is to be deserialized.
     * @param tracer
     *            Tracer to which serialization issues can be reported.
     *
     * @return a deserialized message or null if buffer does not contain a valid
     *         message of the target type.
     */
    Object deserialize(ByteBuffer buffer, Tracer tracer);
}
