package com.prilavia.sma;

import com.prilavia.lang.XString;

/**
 * Defines an interface used to reflect values of fields in a message using field paths.
 *
 */
public interface MessageReflector {

    /**
     * Indicates if message reflection to allow thread safe reflective access to the message.
     *
     * @return true if the message needs to be synchronized.
     */
    boolean needsSync();

    /**
     * Reports whether a field exists in a message.
     *
     * @param message The message to be reflected upon.
     * @param fieldPath The path of the field to search.
     *
     * @return true if field exists, false otherwise.
     */
    boolean fieldExists(Object message, String fieldPath);

    /**
     * Reports whether a field exists and is externally reflectable. Used when generating and verifying views
     * through the administration interface.
     *
     * @param message The message to be reflected upon.
     * @param fieldPath The path of the field to search.
     */
    boolean isFieldReflectable(Object message, String fieldPath);

    /**
     * Get the value of a field in a message.
     *
     * @param message The message to be reflected upon.
     * @param fieldPath The path of the field to search.
     *
     * @return String representation of field value or null if field doest not exist.
     */
    String getFieldValueAsString(Object message, String fieldPath);

    /**
     * Get the value of a field in a message.
     *
     * @param message
     *            The message to be reflected upon.
     * @param fieldPath
     *            The path of the field to search represented as a array of tokens.
     *            The fist token is always treated as a member variable name relative
     *            to the message root. Each token after that is inteprated as a field
     *            on the resulting reflected object in the previous step. This means
     *            that the getFieldXXX methods can resolve values nested inside objects
     *            in the message object graph.
     *
     * @return String representation of field value or null if field doest not exist.
     */
    String getFieldValueAsString(Object message, String[] fieldPath);

    /**
     * Get the raw representation of field value as a XString instance.
     * Note that the returned value is volatile and should never be holder beyond the
     * context of the caller. The compiler may use copy-on-write schemes or
     * other types of optimizations that would cause changes to the returned object
     * be reflected in the actual field.
     *
     * @param message The message to be reflected upon
     * @param fieldPath The path of the field to search.
     *
     * @return the value buffer or null if the field does not exist
     * @param <R>
     *            Subclass of XString that will be will be cast to.
     */
    <R extends XString> R getFieldValueAsRawString(Object message, String fieldPath);

    /**
     * Get the raw representation of field value as a XString instance resolved by walking
     * the specified field path.
     *
     * Note that the returned value is volatile and should never be holder beyond the
     * context of the caller. The compiler may use copy-on-write schemes or
     * other types of optimizations that would cause changes to the returned object
     * be reflected in the actual field.
     *
     * @param message The message to be reflected upon
     * @param fieldPath The path of the field to search represented as a array of tokens.
     *            The fist token is always treated as a member variable name relative
     *            to the message root. Each token after that is inteprated as a field
     *            on the resulting reflected object in the previous step. This means
     *            that the getFieldXXX methods can resolve values nested inside objects
     *            in the message object graph.
     *
     * @return the value buffer or null if the field does not exist
     * @param <R>
     *            Subclass of XString that will be will be cast to.
     */
    <R extends XString> R getFieldValueAsRawString(Object message, String[] fieldPath);

    /**
     * Append the field value to the given builder.
     *
     * @param message The message to be reflected upon
     * @param fieldPath The path of the field to search.
     * @param builder
     *            A reusable String builder into which new characters will be written.
     *            The builder will be reset prior to appending to it characters in
     *            preserved state.
     * @return true if the field value was found (and hence written into the builder), false otherwise.
     */
    boolean appendFieldValueTo(Object message, String fieldPath, XString builder);

    /**
     * Append the field value, resolved by walking the specified field path, to the
     * given builder.
     *
     * @param message The message to be reflected upon
     * @param fieldPath The path of the field to search represented as a array of tokens.
     *            The fist token is always treated as a member variable name relative
     *            to the message root. Each token after that is inteprated as a field
     *            on the resulting reflected object in the previous step. This means
     *            that the getFieldXXX methods can resolve values nested inside objects
     *            in the message object graph.
     * @param builder
     *            A reusable String builder into which new characters will be written.
     *            The builder will be reset prior to appending to it characters in
     *            preserved state.
     *
     * @return true if the field value was found (and hence written into the builder), false otherwise.
     */
    boolean appendFieldValueTo(Object message, String[] fieldPath, XString builder);
}
