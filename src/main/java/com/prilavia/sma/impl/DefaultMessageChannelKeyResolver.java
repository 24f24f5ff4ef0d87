/*
 * Turns a channel key template into concrete message keys and into subscription filter patterns.
 * The constructor splits the descriptor's template into static text, ${name} or ${name::default}
 * variables and #[name=function(args)] function calls. It then picks a key normalizer, parses the
 * channel filter, and precomputes the content filters and key-based filter patterns. On each
 * resolveMessageKey call, the parts append their text in template order into one builder. Each
 * variable tries the message field, then the caller's table, then the channel's table, then its
 * default. The finished key is checked against the channel's maximum length. Properties tables and
 * raw tables are two separate paths that a call may not mix, and class-wide config flags read once
 * at load decide how empty values and unusual characters are handled.
 */
package com.prilavia.sma.impl;

import com.prilavia.config.Config;
import com.prilavia.lang.XLinkedHashMap;
import com.prilavia.lang.XString;
import com.prilavia.sma.MapMessageView;
import com.prilavia.sma.MessageBusDescriptor;
import com.prilavia.sma.MessageChannel;
import com.prilavia.sma.MessageChannelDescriptor;
import com.prilavia.sma.MessageChannelKeyResolver;
import com.prilavia.sma.MessageReflector;
import com.prilavia.sma.MessageView;
import com.prilavia.sma.MessagingProvider;
import com.prilavia.sma.MessagingProviderRegistry;
import com.prilavia.sma.SmaException;
import com.prilavia.sma.SmaObject;
import com.prilavia.sma.SmaPermanentException;
import com.prilavia.trace.Tracer;
import com.prilavia.util.UtlPool;
import com.prilavia.util.UtlProps;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

/**
 * The default message channel key resolver implements the notion that a collection of consecutive
 * variables and static elements will define a message channel key or a message channel abstract
 * topic name. Variables are written as '${name}' or '${name::default}'. This implementation also
 * supports resolution of variables from key resolution tables defined on the MessageChannel.
 * 
 */
public final class DefaultMessageChannelKeyResolver extends SmaObject implements MessageChannelKeyResolver {
    /**
     * The lowercase property wins, then the camelCase one, then the MessageChannel default. The
     * constructor combines this with the normalizer's own limit, and only a positive value counts
     * as a limit.
     */
    private static final int globalMaxKeyLength = Config.getValue("nv.sma.maxresolvedkeylength", Config.getValue(
            "nv.sma.maxResolvedKeyLength", MessageChannel.PROP_MAX_RESOLVED_KEY_LENGTH_DEFAULT));

    /**
     * When true, every character of a resolved variable value that is not a letter or digit
     * becomes '_', so a field value "a.b-1" is written as "a_b_1". Static template text is never
     * rewritten.
     */
    private static final boolean cleanKey = Config.getValue("nv.sma.cleanmessagekey", Config.getValue(
            "nv.sma.cleanMessageKey", false));

    /**
     * When true, each '|' alternative taken from the channel filter is passed through the
     * normalizer's cleanFilterLevel before it is placed in a key-based filter pattern.
     */
    private static final boolean cleanFilter = Config.getValue("nv.sma.cleanchannelfilter", false);

    /**
     * When true, an empty value from any source counts as absent, and resolution falls through to
     * the next source instead of appending. This check runs before allowEmptyKey is consulted.
     */
    private static final boolean treatEmptyKeyAsNull = Config.getValue("nv.sma.treatemptykeyfieldasnull", false);

    /**
     * Only matters when treatEmptyKeyAsNull is false: then an empty variable value is appended as
     * nothing if this is true, and raises an SmaException if it is false.
     */
    private static final boolean allowEmptyKey = Config.getValue("nv.sma.allowemptykeyfield", Config.getValue(
            "nv.sma.allowEmptyKeyField", false));

    /**
     * Read once at class load. Both resolveMessageKey methods test it before deciding whether to
     * run the maximum length check.
     */
    private static final boolean validateMessageKey = Config.getValue("nv.sma.validatemessagekey", false);

    /* Cached temporaries */
    private static final ThreadLocal<XString> cachedKeyBuilder = new ThreadLocal<XString>();

    /**
     * Helper to define a parsed key
     * 
     */
    final static class ChannelKey {
        /**
         * Template text as configured, kept for tracing and toString; null when the descriptor
         * defines no key.
         */
        private final String channelKey;
        /**
         * Parts in template order, whose source texts concatenate back to the template; null when
         * the template is null, and empty when it is an empty string.
         */
        private final ChannelKeyPart[] keyParts;
        /**
         * Variable and function parts indexed by variable name in insertion order. A repeated name
         * keeps the later part under the same key. computeContentFilters reads the key set.
         */
        private final XLinkedHashMap<String, ChannelKeyPart> variableKeyParts = new XLinkedHashMap<>();

        /**
         * Constructor
         * 
         * @param channelKey
         * @param keyParts
         */
        private ChannelKey(String channelKey, ChannelKeyPart[] keyParts) {
            this.channelKey = channelKey;
            this.keyParts = keyParts;
            if (keyParts != null) {
                // Only parts reporting isVariable are indexed, which covers both ${...} parts and
                // #[...] function parts under the name left of '='.
                for (int i = 0; i < keyParts.length; i++) {
                    if (keyParts[i].isVariable()) {
                        variableKeyParts.put(keyParts[i].getVariableName(), keyParts[i]);
                    }
                }
            }
        }

        /**
         * Parses a channel key.
         * 
         * @param channelKey
         * @return the parsed channel key
         */
        public final static ChannelKey parse(String channelKey) throws SmaException {
            // A null template yields a key with no parts, so isNull is true and resolveMessageKey
            // returns null instead of building a key.
            if (channelKey == null) {
                return new ChannelKey(null, null);
            }
            ArrayList<ChannelKeyPart> keyParts = new ArrayList<>();
            // Each parser returns a part whose getLength is exactly the number of template
            // characters it consumed, so i lands on the next part's first character. For example,
            // "orders/${region}/x" gives the static "orders/", the variable "${region}" and the
            // static "/x". An empty template runs no iterations.
            for (int i = 0; i < channelKey.length();) {
                ChannelKeyPart part = ChannelKeyPart.parseKeyPart(channelKey, i);
                keyParts.add(part);
                i += part.getLength();
            }
            return new ChannelKey(channelKey, keyParts.toArray(new ChannelKeyPart[keyParts.size()]));
        }

        /**
         * @return true if the channel key is null
         */
        public final boolean isNull() {
            // Treats a null template and an empty template alike, which lets callers skip
            // resolution and filter building in both cases.
            return (keyParts == null || keyParts.length == 0);
        }

        /**
         * Resolves the channel key fields to a key
         * 
         * @param keyBuilder
         * @param view
         * @param callerSuppliedKRT
         * @param keyResolutionTable
         * @throws SmaException
         */
        public final void resolve(XString keyBuilder, MessageView view, Properties callerSuppliedKRT,
                Properties keyResolutionTable) throws SmaException {
            // Parts only append; the builder is not cleared here, so the caller decides whether
            // earlier content stays in front of the key.
            if (keyParts != null && keyParts.length > 0) {
                // Only a MapMessageView supplies a reflector. With any other view, variables can
                // only come from the resolution tables or their defaults.
                MessageReflector messageReflector = view instanceof MapMessageView ? ((MapMessageView) view)
                        .getMessageReflector() : null;

                for (int i = 0; i < keyParts.length; i++) {
                    keyParts[i].resolve(keyBuilder, view, messageReflector, callerSuppliedKRT, keyResolutionTable);
                }
            }
        }

        /**
         * Resolves the channel key fields to a key
         * 
         * @param keyBuilder
         * @param view
         * @param callerSuppliedKRT
         * @param keyResolutionTable
         * @throws SmaException
         */
        public final void resolve(XString keyBuilder, MessageView view,
                MessageChannel.RawKeyResolutionTable callerSuppliedKRT,
                MessageChannel.RawKeyResolutionTable keyResolutionTable) throws SmaException {
            // Same walk as the Properties overload, but each part looks values up in raw tables
            // that return XString rather than String.
            if (keyParts != null && keyParts.length > 0) {
                MessageReflector messageReflector = view instanceof MapMessageView ? ((MapMessageView) view)
                        .getMessageReflector() : null;

                for (int i = 0; i < keyParts.length; i++) {
                    keyParts[i].resolve(keyBuilder, view, messageReflector, callerSuppliedKRT, keyResolutionTable);
                }
            }
        }

        @Override
        public final String toString() {
            // Lists each part on its own line after the template, using the parts' [S], [V] or [F]
            // forms.
            if (keyParts != null && keyParts.length > 0) {
                String rc = "ChannelKey [" + channelKey + "]";
                for (int i = 0; i < keyParts.length; i++) {
                    rc += "\n..." + keyParts[i];
                }
                return rc;
            }
            return "ChannelKey [<null>]";
        }
    }

    /**
     * Channel key part helper
     * 
     */
    protected static abstract class ChannelKeyPart {
        /**
         * Exact source text of this part: literal text for static parts, or the whole "${...}" or
         * "#[...]" token for the other kinds. Static parts append it to keys, and its length tells
         * the parsers how far to advance.
         */
        protected final XString keyPart;

        /**
         * Constructor
         * 
         * @param keyPart
         */
        ChannelKeyPart(String keyPart) {
            this.keyPart = XString.create(keyPart);
        }

        /* Parse a channel key part */
        static final ChannelKeyPart parseKeyPart(String channelKey, int offset) {
            // The two characters at offset pick the part type. Anything that starts neither "${"
            // nor "#[" is static text running up to the next such marker.
            if (channelKey.startsWith("${", offset)) {
                return VariableKeyPart.parse(channelKey, offset);
            } else if (channelKey.startsWith("#[", offset)) {
                return FunctionKeyPart.parse(channelKey, offset);
            } else {
                return StaticKeyPart.parse(channelKey, offset);
            }
        }

        /*
         * Returns true if this is a variable
         */
        public boolean isVariable() {
            // Static parts keep this false, which makes them skip the empty-value checks in
            // append(String) and appear verbatim in key-based filter patterns.
            return false;
        }

        /*
         * Gets the variable name.
         */
        public String getVariableName() {
            return null;
        }

        /*
         * Gets the length of this part.
         */
        public int getLength() {
            // Used by ChannelKey.parse to advance past this part, and by FunctionKeyPart.parse to
            // confirm that an argument parsed into exactly one part.
            return keyPart.length();
        }

        /**
         * Resolves this channel key part
         * 
         * @param keyBuilder
         * @param view
         * @param messageReflector
         * @param callerSuppliedKRT
         * @param keyResolutionTable
         * @throws SmaException
         */
        public abstract void resolve(XString keyBuilder, MessageView view, MessageReflector messageReflector,
                Properties callerSuppliedKRT, Properties keyResolutionTable) throws SmaException;

        /**
         * Resolves this channel key part
         * 
         * @param keyBuilder
         * @param view
         * @param messageReflector
         * @param callerSuppliedKRT
         * @param keyResolutionTable
         * @throws SmaException
         */
        public abstract void resolve(XString keyBuilder, MessageView view, MessageReflector messageReflector,
                MessageChannel.RawKeyResolutionTable callerSuppliedKRT,
                MessageChannel.RawKeyResolutionTable keyResolutionTable) throws SmaException;

        /* Helper to find matching closing bracket */
        protected final static int findMatchingClosingChar(String text, int offset, char open, char close) {
            // The character at offset counts as already opened, so scanning starts one past it
            // with a balance of 1, and the index of the closer that brings the balance to zero is
            // returned. For example, in "#[k=f(a)]" with offset 1 and '[' / ']', no bracket
            // appears until the ']' at index 8, so 8 is returned. The result is -1 if the text
            // ends first.
            int endIndex = offset + 1;
            int balanceCount = 1;
            boolean inEscape = false;
            while (endIndex < text.length()) {
                if (inEscape) {
                    inEscape = false;
                    ++endIndex;
                    continue;
                }
                // A backslash makes the following character skipped entirely, so an escaped
                // bracket changes neither the balance nor the match.
                if (text.charAt(endIndex) == '\\') {
                    inEscape = true;
                    ++endIndex;
                    continue;
                }
                if (text.charAt(endIndex) == close) {
                    if (--balanceCount == 0) {
                        break;
                    }
                } else if (text.charAt(endIndex) == open) {
                    balanceCount++;
                }
                ++endIndex;
            }
            return balanceCount == 0 ? endIndex : -1;
        }

        /* helper to build the key */
        protected final boolean append(XString target, String fieldValue) throws SmaException {
            // Returns false only to tell the caller to try its next source. For variable parts, an
            // empty value either falls through (treatEmptyKeyAsNull), throws (empty values not
            // allowed), or is appended as nothing. Non-variable callers bypass all of this.
            if (isVariable()) {
                if (fieldValue.length() == 0) {
                    if (treatEmptyKeyAsNull) {
                        return false;
                    }
                    if (!allowEmptyKey) {
                        throw new SmaException("channel key field '" + getVariableName() + "' is empty");
                    }
                }
                // Cleaning copies character by character through escapeKeyChar, so the appended
                // length always equals the value's length.
                if (cleanKey) {
                    int length = fieldValue.length();
                    for (int i = 0; i < length; i++) {
                        char c = fieldValue.charAt(i);
                        target.append(escapeKeyChar(c));
                    }
                } else {
                    target.append(fieldValue);
                }
                return true;
            } else {
                target.append(fieldValue);
                return true;
            }
        }

        /* helper to build the key */
        protected final boolean append(XString target, XString fieldValue) throws SmaException {
            // Unlike the String overload, this applies the empty-value checks without consulting
            // isVariable. It is reached from variable parts resolving against raw tables or their
            // default.
            if (fieldValue.length() == 0) {
                if (treatEmptyKeyAsNull) {
                    return false;
                }
                if (!allowEmptyKey) {
                    throw new SmaException("channel key field '" + getVariableName() + "' is empty");
                }
            }
            if (cleanKey) {
                int length = fieldValue.length();
                for (int i = 0; i < length; i++) {
                    char c = fieldValue.charAt(i);
                    try {
                        target.append(escapeKeyChar(c));
                    } catch (Exception e) {
                        // A failure appending a single character is rethrown as an SmaException
                        // that names the character and the source value.
                        throw new SmaException("Error appending '" + c + "' from '" + fieldValue + "' + to channel key");
                    }
                }
            } else {
                target.append(fieldValue);
            }
            return true;
        }
    }

    /* Static key part */
    final static class StaticKeyPart extends ChannelKeyPart {
        StaticKeyPart(String keyPart) {
            super(keyPart);
        }

        /* Parses a static key part */
        public final static ChannelKeyPart parse(String channelKey, int offset) {
            /*
             * Keep track of index i. This determines the length of the static part and thus the
             * offset of the next part.
             */
            int i = offset;
            /*
             * A static part ends at the end of the key or when we hit a "${" or "#[". substring()
             * then returns all characters between the offset we started at and index i.
             */
            while (i < channelKey.length() && !channelKey.startsWith("${", i) && !channelKey.startsWith("#[", i)) {
                // Stops before a marker so the next loop iteration in ChannelKey.parse starts
                // exactly on "${" or "#[".
                i++;
            }
            return new StaticKeyPart(channelKey.substring(offset, i));
        }

        @Override
        public final String toString() {
            return "[S]" + keyPart;
        }

        @Override
        public final void resolve(XString keyBuilder, MessageView view, MessageReflector reflector,
                Properties callerSuppliedKRT, Properties keyResolutionTable) {
            // Static text is appended exactly as written, even when cleanKey is on.
            keyBuilder.append(keyPart);
        }

        @Override
        public final void resolve(XString keyBuilder, MessageView view, MessageReflector messageReflector,
                MessageChannel.RawKeyResolutionTable callerSuppliedKRT,
                MessageChannel.RawKeyResolutionTable keyResolutionTable)
                throws SmaException {
            keyBuilder.append(keyPart);
        }
    }

    /**
     * Variable key part
     * 
     */
    private final static class VariableKeyPart extends ChannelKeyPart {
        /**
         * Trimmed text before any '::'. It is the lookup key in both resolution tables and the
         * name used in filters and error messages.
         */
        private final String variableName;
        /**
         * Trimmed text after '::', used as the last source; null when the variable has no '::'.
         */
        private final XString variableDefault;
        /**
         * The name split on '.', so "order.region" asks the reflector for field region inside
         * field order. The tables are still looked up by the whole dotted name.
         */
        private final String[] variableFieldPath;

        /**
         * Constructor
         * 
         * @param keyPart
         * @param variableName
         * @param variableDefault
         */
        private VariableKeyPart(String keyPart, String variableName, XString variableDefault) {
            super(keyPart);
            this.variableName = variableName;
            this.variableDefault = variableDefault;
            this.variableFieldPath = variableName.split("\\.");
        }

        /* Parses a variable key part */
        public final static ChannelKeyPart parse(String channelKey, int offset) {
            if (!channelKey.startsWith("${", offset)) {
                throw new SmaPermanentException("Invalid variable channel key part " + channelKey
                        + "' does not start with '${' at index " + offset);
            }
            // The first '}' after offset ends the variable, so neither the name nor the default
            // can contain '}'.
            int endIndex = channelKey.indexOf("}", offset);
            if (endIndex == -1) {
                throw new SmaPermanentException("Invalid variable channel key part " + channelKey
                        + "' has no closing '}' after index " + offset);
            }
            String variable = channelKey.substring(offset + 2, endIndex);
            String variableName;
            XString variableDefault;
            // For example, "${ region :: EU }" yields the name "region" and the default "EU". The
            // split must produce exactly two pieces, otherwise parsing fails.
            if (variable.indexOf("::") > 0) {
                String[] valAndDefault = variable.split("::");
                if (valAndDefault.length != 2) {
                    throw new SmaPermanentException("Invalid variable channel key part '" + channelKey + "' at index "
                            + offset + " contains too many '::' delimiters");
                }
                variableName = valAndDefault[0].trim();
                variableDefault = XString.create(valAndDefault[1].trim());
            } else {
                variableDefault = null;
                variableName = variable.trim();
            }
            if (variableName.length() == 0) {
                throw new SmaPermanentException("Invalid variable channel key part '" + channelKey + "' at index "
                        + offset + " variable name cannot be empty");
            }
            // The stored part text spans from "${" through "}" inclusive, so getLength moves the
            // parser past the whole token.
            return new VariableKeyPart(channelKey.substring(offset, endIndex + 1), variableName, variableDefault);
        }

        @Override
        public final boolean isVariable() {
            return true;
        }

        @Override
        public final String getVariableName() {
            return variableName;
        }

        @Override
        public void resolve(XString keyBuilder, MessageView view, MessageReflector messageReflector,
                Properties callerSuppliedKRT, Properties keyResolutionTable) throws SmaException {
            // Sources are tried in a fixed order: message field, caller table, channel table,
            // default. A source is used only when it yields a non-null value that append accepts;
            // otherwise control falls through to the next source and finally to an exception.
            if (messageReflector != null) {
                String fieldValue = messageReflector.getFieldValueAsString(view, variableFieldPath);
                if (fieldValue != null && append(keyBuilder, fieldValue)) {
                    return;
                }
            }
            if (callerSuppliedKRT != null) {
                String fieldValue = callerSuppliedKRT.getProperty(variableName);
                if (fieldValue != null && append(keyBuilder, fieldValue)) {
                    return;
                }
            }
            if (keyResolutionTable != null) {
                String fieldValue = keyResolutionTable.getProperty(variableName);
                if (fieldValue != null && append(keyBuilder, fieldValue)) {
                    return;
                }
            }
            if (variableDefault != null && append(keyBuilder, variableDefault)) {
                return;
            }
            // None available
            if (messageReflector != null && messageReflector.fieldExists(view, variableName)) {
                if (!messageReflector.isFieldReflectable(view, variableName)) {
                    throw new SmaException("channel key field '"
                            + variableName
                            + "' is not a reflectable field in the message and was not found in any of the key resolution tables and has no default value");
                } else {
                    throw new SmaException(
                            "channel key field '"
                                    + variableName
                                    + "' is null in the message and was not found in any of the key resolution tables and has no default value");
                }
            } else {
                throw new SmaException("channel key field '" + variableName
                        + "' was not found in the message or any of the key resolution tables and has no default value");
            }
        }

        @Override
        public void resolve(XString keyBuilder, MessageView view, MessageReflector messageReflector,
                MessageChannel.RawKeyResolutionTable callerSuppliedKRT,
                MessageChannel.RawKeyResolutionTable keyResolutionTable)
                throws SmaException {
            // The reflector writes the field straight into the key builder, avoiding an
            // intermediate String. This is why empty-value and cleaning checks must work on the
            // builder afterwards.
            if (messageReflector != null) { // only map message views provide a reflector
                try {
                    // When any empty-value or cleaning setting is active, the builder's length
                    // before the append is recorded, so the appended range can be measured and
                    // edited in place.
                    if (cleanKey || !allowEmptyKey || treatEmptyKeyAsNull) {
                        int oldKeyLength = keyBuilder.length();
                        if (messageReflector.appendFieldValueTo(view, variableFieldPath, keyBuilder)) {
                            int newLength = keyBuilder.length();
                            // A grown builder means a non-empty value was written. Cleaning then
                            // rewrites only the characters from oldKeyLength onward, leaving
                            // earlier key parts untouched.
                            if (newLength != oldKeyLength) {
                                if (cleanKey) {
                                    for (int p = oldKeyLength; p < newLength; p++) {
                                        char c = keyBuilder.charAt(p);
                                        if (!Character.isLetterOrDigit(c)) {
                                            keyBuilder.setCharAt(p, '_');
                                        }
                                    }
                                }
                                return;
                            } else if (!treatEmptyKeyAsNull) { // Empty string field
                                if (!allowEmptyKey) {
                                    throw new SmaException("channel key field '" + variableName + "' is empty");
                                }
                                return;
                            }
                        }
                    } else if (messageReflector.appendFieldValueTo(view, variableFieldPath, keyBuilder)) {
                        return;
                    }
                } catch (IllegalArgumentException e) {
                    throw new SmaException("Error resolving channel key field '" + variableName + "': "
                            + e.getMessage(), e);
                }
            }
            if (callerSuppliedKRT != null) {
                // Raw tables return XString values, so the XString append overload applies the
                // empty-value rules here.
                XString fieldValue = callerSuppliedKRT.get(variableName);
                if (fieldValue != null && append(keyBuilder, fieldValue)) {
                    return;
                }
            }
            if (keyResolutionTable != null) {
                XString fieldValue = keyResolutionTable.get(variableName);
                if (fieldValue != null && append(keyBuilder, fieldValue)) {
                    return;
                }
            }
            if (variableDefault != null && append(keyBuilder, variableDefault)) {
                return;
            }
            // None available
            if (messageReflector != null && messageReflector.fieldExists(view, variableName)) {
                if (!messageReflector.isFieldReflectable(view, variableName)) {
                    throw new SmaException("channel key field '"
                            + variableName
                            + "' is not a reflectable field in the message and was not found in any of the key resolution tables and had no default value");
                } else {
                    throw new SmaException(
                            "channel key field '"
                                    + variableName
                                    + "' is null in the message and was not found in any of the key resolution tables and had no default value");
                }
            } else {
                throw new SmaException("channel key field '" + variableName
                        + "' was not found in the message or any of the key resolution tables and had no default value");
            }
        }

        @Override
        public final String toString() {
            return "[V]" + variableName
                    + (variableDefault != null ? " [default=" + variableDefault + "]" : " [No Default]");
        }
    }

    /*
     * Because function key parts can be used concurrently and they are resolved via a single call
     * stack implementation, each function key part must allocate arguments to pass to the java
     * Method.invoke call for each resolution. This is expensive from a GC perspective. So we pool
     * the parameters array used. Since each parameter must have an Object instance to hold the
     * resolved value, for Strings we use XString and always reuse one instance of XString for a
     * given parameter, clearing it before re-populating.
     */
    private final static class FunctionKeyPartParameters implements UtlPool.Item<FunctionKeyPartParameters> {
        /**
         * When false, each function resolution allocates fresh argument arrays and buffers instead
         * of borrowing a pooled set.
         */
        private static final boolean shouldPool = Config.getValue("nv.sma.keyfunctionpoolargs", true);
        /**
         * One lazily created pool per argument count, indexed by that count. With the default size
         * of 16, counts 0 to 15 can be pooled.
         */
        private static UtlPool<FunctionKeyPartParameters>[] PARAMETER_POOLS = (UtlPool<FunctionKeyPartParameters>[]) Array
                .newInstance(UtlPool.class, Config.getValue("nv.sma.keyfunctionmaxargs", 16));

        final static UtlPool<FunctionKeyPartParameters> getParametersPool(final int numArguments) {
            // A count at or beyond the array size returns null, which the FunctionKeyPart
            // constructor turns into a parse error when pooling is on.
            if (numArguments < PARAMETER_POOLS.length) {
                UtlPool<FunctionKeyPartParameters> pool = PARAMETER_POOLS[numArguments];
                // The first read takes no lock. Creation repeats the null check while holding the
                // array's monitor, so a second thread that raced in reuses the stored pool instead
                // of creating another.
                if (pool == null) {
                    synchronized (PARAMETER_POOLS) {
                        if (PARAMETER_POOLS[numArguments] == null) {
                            pool = UtlPool.create("sma-fx-params", String.valueOf(numArguments),
                                    new UtlPool.Factory<FunctionKeyPartParameters>() {
                                        @Override
                                        public FunctionKeyPartParameters createItem(Object object) {
                                            return new FunctionKeyPartParameters(numArguments);
                                        }

                                        @Override
                                        public FunctionKeyPartParameters[] createItemArray(int size) {
                                            return new FunctionKeyPartParameters[size];
                                        }
                                    },
                                    UtlPool.Params.create().setThreaded(true).setPreallocate(false)
                                            .setInitialCapacity(16));
                            PARAMETER_POOLS[numArguments] = pool;
                        } else {
                            pool = PARAMETER_POOLS[numArguments];
                        }
                    }
                }
                return pool;
            }
            return null;
        }

        final static FunctionKeyPartParameters create(int numArgs) {
            if (shouldPool) {
                // Pooled instances come back with their variables buffers still holding old
                // content. FunctionKeyPart clears each buffer before resolving into it.
                return getParametersPool(numArgs).get(null);
            } else {
                return new FunctionKeyPartParameters(numArgs);
            }
        }

        /**
         * Slot 0 holds the key builder the function appends to. Slots 1 to n hold the resolved
         * arguments, in the order expected by the invoked method's parameters.
         */
        public final Object[] arguments;
        /**
         * Slot 0 stays null. Slots 1 to n are preallocated 32-character buffers that are reused
         * for variable arguments on every resolution.
         */
        public final XString[] variables;
        private UtlPool<FunctionKeyPartParameters> pool;

        private FunctionKeyPartParameters(int numArgs) {
            this.arguments = new Object[numArgs + 1];
            this.variables = new XString[numArgs + 1];
            for (int i = 1; i < variables.length; i++) {
                this.variables[i] = XString.create(32);
            }
        }

        @Override
        public final FunctionKeyPartParameters init() {
            return this;
        }

        @Override
        public final FunctionKeyPartParameters setPool(UtlPool<FunctionKeyPartParameters> pool) {
            this.pool = pool;
            return this;
        }

        public final UtlPool<FunctionKeyPartParameters> getPool() {
            return this.pool;
        }

        /**
         * Returns the set to the pool that handed it out. Sets created with pooling off have no
         * pool, so this does nothing for them.
         */
        public final void dispose() {
            if (pool != null) {
                this.pool.put(this);
            }
        }
    }

    /**
     * Function key part
     * 
     */
    private final static class FunctionKeyPart extends ChannelKeyPart {
        /**
         * Name written before '='. It is reported as the variable name so function parts take part
         * in key-based filters and content-filter exclusion just like ${...} variables.
         */
        private final String variableName;
        /**
         * Invoked as a static method with a null receiver. Its first parameter receives the key
         * builder and the rest receive the resolved arguments.
         */
        private final Method function;
        /**
         * Each argument is a single static or variable part; mixed text was rejected during
         * parsing.
         */
        private final ChannelKeyPart[] args;

        /**
         * Constructor
         * 
         * @param keyPart
         * @param variableName
         * @param function
         * @param args
         */
        public FunctionKeyPart(String keyPart, String variableName, Method function, ChannelKeyPart[] args) {
            super(keyPart);
            this.variableName = variableName;
            this.function = function;
            this.args = args;
            // When pooling is off, no argument count limit is enforced here.
            if ((FunctionKeyPartParameters.shouldPool)
                    && FunctionKeyPartParameters.getParametersPool(args.length) == null) {
                throw new SmaPermanentException("Invalid channel key function '" + keyPart
                        + "' number of arguments (" + args.length
                        + ") exceeds the maximum allowable value of "
                        + FunctionKeyPartParameters.PARAMETER_POOLS.length);
            }
        }

        /* Parses a function */
        public final static ChannelKeyPart parse(String channelKey, int offset) {
            // Reached from parseKeyPart only after the "#[" check, so this guard matters only for
            // direct calls.
            if (!channelKey.startsWith("#[", offset)) {
                throw new SmaPermanentException("Invalid channel key function: " + channelKey
                        + "' does not start with '#[' at index " + offset);
            }
            // find matching ']'
            int endIndex = findMatchingClosingChar(channelKey, offset + 1, '[', ']');
            // The search starts at the '[' at offset + 1, so the result is the index of the ']'
            // that closes the function token, honoring nested brackets and backslash escapes.
            if (endIndex == -1) {
                throw new SmaPermanentException("Invalid channel key function: " + channelKey
                        + "' has no closing ']' after index " + offset);
            }
            // start at the character after the '#['
            int eqIndex = offset + 2;
            // skip until '='
            while (eqIndex < channelKey.length() && channelKey.charAt(eqIndex) != '=') {
                eqIndex++;
            }
            if (eqIndex == channelKey.length()) {
                throw new SmaPermanentException("Invalid channel key function '" + channelKey + "' at index " + offset
                        + " ... missing '=', expected 'keyVarName=function(arg1[,argN])'");
            }
            // The variable name is the trimmed text between "#[" and the first '='.
            String variableName = channelKey.substring(offset + 2, eqIndex).trim();
            int openParenthesisIndex = eqIndex + 1;
            // skip until '('
            while (openParenthesisIndex < channelKey.length() && channelKey.charAt(openParenthesisIndex) != '(') {
                openParenthesisIndex++;
            }
            if (openParenthesisIndex == channelKey.length()) {
                throw new SmaPermanentException("Invalid channel key function '" + channelKey + "' at index " + offset
                        + " ... missing '(', expected 'keyVarName=function(arg1[,argN])'");
            }
            // The function name is the trimmed text between '=' and the first '(' after it.
            String functionName = channelKey.substring(eqIndex + 1, openParenthesisIndex).trim();
            if (functionName.length() == 0) {
                throw new SmaPermanentException("Invalid channel key function '" + channelKey + "' at index " + offset
                        + " ... function name length can not be 0, expected 'keyVarName=function(arg1[,argN])'");
            }
            // Parentheses are matched with nesting and escapes, so ')' inside a nested pair does
            // not end the argument list.
            int closingParenthesisIndex = findMatchingClosingChar(channelKey, openParenthesisIndex, '(', ')');
            if (closingParenthesisIndex == -1) {
                throw new SmaPermanentException("Invalid channel key function: " + channelKey
                        + "' has no closing ')' after index " + openParenthesisIndex);
            }
            ArrayList<ChannelKeyPart> args = new ArrayList<>();
            // Arguments are split on every comma, so no argument can contain one. Empty
            // parentheses give a single empty token, which is rejected, so at least one argument
            // is required. For example, "#[k=hash(${id},8)]" gives the variable argument ${id} and
            // the static argument "8".
            String[] argTokens = channelKey.substring(openParenthesisIndex + 1, closingParenthesisIndex).split(",");
            for (int i = 0; i < argTokens.length; i++) {
                String arg = argTokens[i].trim();
                if (arg.length() == 0) {
                    throw new SmaPermanentException("Invalid channel key function: " + channelKey + "' arg "
                            + (i + 1) + " near index " + openParenthesisIndex + " cannot be empty.");
                }
                // An argument that parses into a part shorter than itself mixes text and markers.
                // For example, "a${x}" parses as the static "a" of length 1 against an argument of
                // length 5, and is rejected.
                ChannelKeyPart part = parseKeyPart(arg, 0);
                if (part.getLength() != arg.length()) {
                    throw new SmaPermanentException("Invalid channel key function argument: " + channelKey + "' arg "
                            + (i + 1) + " near index " + openParenthesisIndex
                            + " must be either a pure variable or static value.");
                }
                args.add(part);
            }

            // look-up the sma channel key function
            Method function = MessageChannelKeyFunctionRegistry.lookup(functionName, args.size());
            if (function == null) {
                throw new SmaPermanentException("Invalid channel key function: " + channelKey + "' at index " + offset
                        + " no function found matching '" + functionName + "'");
            }

            // The part text runs from '#' through the ']' found by bracket matching, so
            // ChannelKey.parse resumes right after the whole function token.
            return new FunctionKeyPart(channelKey.substring(offset, endIndex + 1), variableName, function,
                    args.toArray(new ChannelKeyPart[args.size()]));
        }

        @Override
        public final boolean isVariable() {
            return true;
        }

        @Override
        public final String getVariableName() {
            return variableName;
        }

        @Override
        public void resolve(XString keyBuilder, MessageView view, MessageReflector messageReflector,
                Properties callerSuppliedKRT, Properties keyResolutionTable) throws SmaException {
            // Unpooled path: a new argument array is built per call. Each variable argument
            // resolves into a fresh 32-character buffer using the same sources and rules as a
            // top-level variable, and static arguments pass their literal text.
            if (!FunctionKeyPartParameters.shouldPool) {
                Object[] resolvedArgs = new Object[args.length + 1];
                resolvedArgs[0] = keyBuilder;
                for (int i = 1; i <= args.length; i++) {
                    if (!args[i - 1].isVariable()) {
                        resolvedArgs[i] = args[i - 1].keyPart;
                    } else {
                        resolvedArgs[i] = XString.create(32);
                        args[i - 1].resolve(((XString) resolvedArgs[i]), view, messageReflector, callerSuppliedKRT,
                                keyResolutionTable);
                    }
                }
                try {
                    // Any Throwable from the reflective call, including an exception thrown by the
                    // function itself, becomes an SmaException naming the variable.
                    function.invoke(null, resolvedArgs);
                } catch (Throwable t) {
                    throw new SmaException("Channel key function resolution failure for '" + variableName + "' ["
                            + t.getMessage() + "]", t);
                }
            } else {
                // Get resolved args
                FunctionKeyPartParameters params = FunctionKeyPartParameters.create(args.length);
                try {
                    params.arguments[0] = keyBuilder;
                    for (int i = 1; i <= args.length; i++) {
                        if (args[i - 1].isVariable()) {
                            // The reused buffer is cleared first, so a value left from an earlier
                            // resolution cannot be prepended to this one.
                            params.variables[i].clear(false);
                            args[i - 1].resolve(params.variables[i], view, messageReflector, callerSuppliedKRT,
                                    keyResolutionTable);
                            params.arguments[i] = params.variables[i];
                        } else {
                            // Static arguments pass their literal keyPart text. No buffer is
                            // copied, so their slot in variables stays unused for this call.
                            params.arguments[i] = args[i - 1].keyPart;
                        }
                    }
                    try {
                        function.invoke(null, params.arguments);
                    } catch (Throwable t) {
                        throw new SmaException("Channel key function resolution failure for '" + variableName + "' ["
                                + t.getMessage() + "]", t);
                    }
                } finally {
                    // return to pool
                    params.dispose();
                }
            }
        }

        @Override
        public void resolve(XString keyBuilder, MessageView view, MessageReflector messageReflector,
                MessageChannel.RawKeyResolutionTable callerSuppliedKRT,
                MessageChannel.RawKeyResolutionTable keyResolutionTable)
                throws SmaException {
            // Same two paths as the Properties overload, with the variable arguments resolved
            // against the raw tables.
            if (!FunctionKeyPartParameters.shouldPool) {
                Object[] resolvedArgs = new Object[args.length + 1];
                resolvedArgs[0] = keyBuilder;
                for (int i = 1; i <= args.length; i++) {
                    if (!args[i - 1].isVariable()) {
                        resolvedArgs[i] = args[i - 1].keyPart;
                    } else {
                        resolvedArgs[i] = XString.create(32);
                        args[i - 1].resolve(((XString) resolvedArgs[i]), view, messageReflector, callerSuppliedKRT,
                                keyResolutionTable);
                    }
                }
                try {
                    function.invoke(null, resolvedArgs);
                } catch (Throwable t) {
                    throw new SmaException("Channel key function resolution failure for '" + variableName + "' ["
                            + t.getMessage() + "]", t);
                }
            } else {
                // Get resolved args
                FunctionKeyPartParameters params = FunctionKeyPartParameters.create(args.length);
                try {
                    params.arguments[0] = keyBuilder;
                    for (int i = 1; i <= args.length; i++) {
                        if (args[i - 1].isVariable()) {
                            params.variables[i].clear(false);
                            args[i - 1].resolve(params.variables[i], view, messageReflector, callerSuppliedKRT,
                                    keyResolutionTable);
                            params.arguments[i] = params.variables[i];
                        } else {
                            params.arguments[i] = args[i - 1].keyPart;
                        }
                    }
                    try {
                        function.invoke(null, params.arguments);
                    } catch (Throwable t) {
                        throw new SmaException("Channel key function resolution failure for '" + variableName + "' ["
                                + t.getMessage() + "]", t);
                    }
                } finally {
                    // return to pool
                    params.dispose();
                }
            }
        }

        @Override
        public final String toString() {
            // The function is shown through Method.toString and the arguments through their own
            // [S] or [V] forms.
            return "[F]" + variableName + "[function=" + function.toString() + ", args=" + Arrays.toString(args) + "]";
        }
    }

    /* Tracing, keys and filtering */
    private final XString channelName;
    /**
     * Every trace line and length error starts with the channel name, bus name and configured
     * provider.
     */
    private final String tracePrefix;
    /**
     * Parsed once in the constructor and read concurrently by all resolutions and by the filter
     * computations.
     */
    private final ChannelKey parsedKey;
    /**
     * Name to value pairs parsed from the descriptor's channel filter; null when no filter is
     * configured.
     */
    private final Properties channelFilterTable;
    /**
     * Filter entries that do not name a key variable; null when nothing is left or there is no
     * filter or key.
     */
    private final Properties contentFilterTable;
    /**
     * One pattern per combination of filter alternatives, with '*' in place of each unfiltered
     * variable; null when there is no key.
     */
    private final String[] keyBasedFilters;

    /* Some immutable config details */
    private final boolean topicStartsWithChannel;
    /**
     * Effective length limit for a full key; 0 means no length check is made.
     */
    private final int channelMaxKeyLength;

    /* Key normalizer */
    private final MessageChannelKeyNormalizer keyNormalizer;

    /* Key resolution tables */
    private volatile Properties keyResolutionTable;
    /**
     * Both tables are volatile, so a table swapped in by a setter on one thread is seen by later
     * resolutions on other threads.
     */
    private volatile MessageChannel.RawKeyResolutionTable rawKeyResolutionTable;

    /**
     * Creates a new DefaultMessageChannelKeyResolver.
     * 
     * Constructor
     * 
     * @param descriptor
     * @throws SmaException
     */
    DefaultMessageChannelKeyResolver(MessageChannelDescriptor descriptor, MessageChannelKeyNormalizer keyNormalizer)
            throws SmaException {
        super(null);

        this.channelName = XString.create(descriptor.getName());

        MessageBusDescriptor busDescriptor = descriptor.getParent();
        this.tracePrefix = "[MsgChannelKeyResolver<" + descriptor.getName() + "@" + busDescriptor.getName() + "("
                + busDescriptor.getProviderConfig().getProperty("Provider", "unknown") + ")>] ";

        // Normalizer choice order: the one passed in, then one made by the configured provider if
        // that provider is a MessagingProviderBase, then a DefaultMessageChannelKeyNormalizer.
        if (keyNormalizer == null) {
            Properties providerConfig = busDescriptor.getProviderConfig();
            String providerName = providerConfig == null ? null : providerConfig.getProperty("Provider");

            if (providerName != null) {
                try {
                    MessagingProvider provider = MessagingProviderRegistry.getInstance().getProvider(providerName);
                    if (provider instanceof MessagingProviderBase) {
                        keyNormalizer = ((MessagingProviderBase) provider).createMessageChannelKeyNormalizer(null);
                    }
                } catch (Exception e) {
                    if (tracer.debug) {
                        tracer.log(tracePrefix + " could not load key normalizer from configured messaging provider '"
                                + providerName + "' [" + e.getMessage() + "]", Tracer.Level.WARNING);
                    }
                }
            } else if (tracer.debug) {
                tracer.log(tracePrefix + " no provider configured for bus '" + busDescriptor.getName()
                        + " ... will use default key normalizer.", Tracer.Level.WARNING);
            }

            if (keyNormalizer == null) {
                keyNormalizer = new DefaultMessageChannelKeyNormalizer();
                if (tracer.debug) {
                    tracer.log(tracePrefix + " using default key normalizer (" + keyNormalizer.getClass().getName()
                            + ")", Tracer.Level.DEBUG);
                }
            } else if (tracer.debug) {
                tracer.log(tracePrefix + " using provider supplied key normalizer ("
                        + keyNormalizer.getClass().getName() + ")", Tracer.Level.DEBUG);
            }
        } else if (tracer.debug) {
            tracer.log(tracePrefix + " using provided key normalizer (" + keyNormalizer.getClass().getName() + ")",
                    Tracer.Level.DEBUG);
        }
        this.keyNormalizer = keyNormalizer;

        // Parse the channel key
        parsedKey = ChannelKey.parse(descriptor.getChannelKey());
        // The parsed parts are traced one per line using each part's toString form.
        if (tracer.debug) {
            tracer.log(tracePrefix + "Parsed channel key '" + parsedKey.channelKey + "': ", Tracer.Level.DEBUG);
            if (!parsedKey.isNull()) {
                for (int i = 0; i < parsedKey.keyParts.length; i++) {
                    tracer.log(tracePrefix + "..." + parsedKey.keyParts[i], Tracer.Level.DEBUG);
                }
            } else {
                tracer.log(tracePrefix + "...<null>", Tracer.Level.DEBUG);
            }
        }

        // Parse the channel filter
        channelFilterTable = parseFilter(descriptor.getChannelFilter());
        // parsedKey and channelFilterTable are both assigned before computeContentFilters and
        // resolveKeyBasedFilters run, because those methods read both fields; moving those calls
        // earlier would dereference a null parsedKey.
        if (tracer.debug) {
            tracer.log(tracePrefix + "Parsed channel filters:", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + "..." + (channelFilterTable == null ? "<null>" : channelFilterTable),
                    Tracer.Level.DEBUG);
        }

        // Compute the content filter
        contentFilterTable = computeContentFilters(channelFilterTable);
        if (tracer.debug) {
            tracer.log(tracePrefix + "Parsed content filters:", Tracer.Level.DEBUG);
            tracer.log(tracePrefix + "..." + (contentFilterTable == null ? "<null>" : contentFilterTable),
                    Tracer.Level.DEBUG);
        }

        // Compute key based filters
        keyBasedFilters = resolveKeyBasedFilters();
        if (tracer.debug) {
            tracer.log(tracePrefix + "Resolved key based filters:", Tracer.Level.DEBUG);
            if (keyBasedFilters == null) {
                tracer.log(tracePrefix + "...<null>", Tracer.Level.DEBUG);
            } else {
                for (String keyBasedFilter : keyBasedFilters) {
                    tracer.log(tracePrefix + "..." + keyBasedFilter, Tracer.Level.DEBUG);
                }
            }
        }

        // Various config
        topicStartsWithChannel = UtlProps.getValue(busDescriptor.getProviderConfig(), "topic_starts_with_channel",
                true);
        // If both limits are positive, the smaller wins; otherwise any positive one is used;
        // otherwise the result is 0. For example, a global 200 and a normalizer 255 give 200; a
        // global 0 and a normalizer 127 give 127; 0 and -1 give 0.
        channelMaxKeyLength = globalMaxKeyLength > 0 && keyNormalizer.getMaxKeyLength() > 0 ? Math.min(
                globalMaxKeyLength, keyNormalizer.getMaxKeyLength()) : (globalMaxKeyLength > 0 ? globalMaxKeyLength
                        : Math.max(0, keyNormalizer.getMaxKeyLength()));
    }

    /**
     * Creates a new DefaultMessageChannelKeyResolver.
     * 
     * @param descriptor
     * @return DefaultMessageChannelKeyResolver instance.
     * @throws SmaException
     */
    public final static DefaultMessageChannelKeyResolver create(final MessageChannelDescriptor descriptor)
            throws SmaException {
        // Passes no normalizer, so the constructor derives one from the bus's provider or falls
        // back to the default.
        return new DefaultMessageChannelKeyResolver(descriptor, null);
    }

    /**
     * Creates a new DefaultMessageChannelKeyResolver with the specified normalizer.
     * 
     * @param descriptor
     *            The message channel descriptor for the channel.
     * @param keyNormalizer
     *            The message channel normalizer to use.
     * 
     * @return DefaultMessageChannelKeyResolver instance.
     * @throws SmaException
     */
    public final static DefaultMessageChannelKeyResolver create(final MessageChannelDescriptor descriptor,
            MessageChannelKeyNormalizer keyNormalizer) throws SmaException {
        return new DefaultMessageChannelKeyResolver(descriptor, keyNormalizer);
    }

    /* Sets the key resolution table */
    public final void setKeyResolutionTable(Properties table) {
        // Later resolutions read the new table. A resolution already running keeps the table it
        // read at its start.
        this.keyResolutionTable = table;
    }

    /* Gets the key resolution table */
    @Override
    public final Properties getKeyResolutionTable() {
        return keyResolutionTable;
    }

    /*
     * Set the raw key resolution table. A raw table cannot be combined with a Properties based key
     * resolution table.
     */
    public final void setRawKeyResolutionTable(MessageChannel.RawKeyResolutionTable table) {
        // The two table kinds are kept apart by the resolveMessageKey methods, which reject a
        // caller table of the other kind.
        this.rawKeyResolutionTable = table;
    }

    /* Gets the raw key resolution table */
    @Override
    public final MessageChannel.RawKeyResolutionTable getRawKeyResolutionTable() {
        return rawKeyResolutionTable;
    }

    @Override
    public final String resolveMessageKey(MessageView view, Properties callerSuppliedKRT) throws SmaException {
        // A caller's Properties table is refused only when the channel holds a raw table; the
        // channel's own Properties table can still be combined with it.
        if (callerSuppliedKRT != null && rawKeyResolutionTable != null) {
            throw new IllegalArgumentException(
                    "A Properties based KRT cannot be used with a channel configured with a RawKeyResolutionTable.");
        }

        // A channel without a key template produces no key at all, rather than an empty one.
        if (parsedKey.isNull()) {
            return null;
        }
        // One builder is kept per thread with an initial capacity of 255 and cleared before each
        // use. This lets concurrent resolutions on different threads avoid sharing a buffer.
        XString keyBuilder = cachedKeyBuilder.get();
        if (keyBuilder == null) {
            keyBuilder = XString.create(255);
            cachedKeyBuilder.set(keyBuilder);
        }
        keyBuilder.clear(false);
        parsedKey.resolve(keyBuilder, view, callerSuppliedKRT, keyResolutionTable);

        // Validate
        if (!validateMessageKey) {
            // global and normalizer key length limits
            if (this.channelMaxKeyLength > 0) {
                // When topics begin with the channel, the channel name and one '/' separator count
                // toward the limit. For example, channel "orders" (6) and key "EU/42" (5) total
                // 12, which exceeds a limit of 10 and throws.
                int keyLength = keyBuilder.length()
                        + (topicStartsWithChannel ? (channelName.length() + 1) : 0);
                if (keyLength > channelMaxKeyLength) {
                    throw new SmaException(tracePrefix + "message key '"
                            + (topicStartsWithChannel ? channelName.getValue() + "/" : "") + keyBuilder.toString()
                            + "' has exceeded the max supported key length (" + channelMaxKeyLength + ")");
                }
            }
        }

        // The caller gets the key as a String built from the thread's builder.
        return keyBuilder.toString();
    }

    @Override
    public XString resolveMessageKey(XString target, MessageView view,
            MessageChannel.RawKeyResolutionTable callerSuppliedKRT)
            throws SmaException {
        // The mirror of the Properties check: a caller's raw table is refused when the channel
        // holds a Properties table.
        if (callerSuppliedKRT != null && keyResolutionTable != null) {
            throw new IllegalArgumentException(
                    "A RawKeyResolutionTable cannot be used with a channel configured with a Properties based KRT.");
        }

        if (parsedKey.isNull()) {
            return null;
        }

        // Appends to the caller's target without clearing it, so any content already in target is
        // part of the returned key and counts toward the length check.
        parsedKey.resolve(target, view, callerSuppliedKRT, rawKeyResolutionTable);

        // Validate
        if (!validateMessageKey) {
            // the channel name counts towards the key length if the topic starts with the channel
            if (this.channelMaxKeyLength > 0) {
                int keyLength = target.length() + (topicStartsWithChannel ? (channelName.length() + 1) : 0);
                if (keyLength > channelMaxKeyLength) {
                    throw new SmaException(tracePrefix + "message key '"
                            + (topicStartsWithChannel ? channelName.getValue() + "/" : "") + target.getValue()
                            + "' has exceeded the max supported key length (" + channelMaxKeyLength + ")");
                }
            }
        }

        // Returns the same target instance that was passed in, now holding the key.
        return target;
    }

    /*
     * Parses the channelFilter that has ; separated values and in pairs of name=value type fashion.
     */
    private final Properties parseFilter(String filter) {
        // The filter is split on ';' and each item on '='. Items that do not split into exactly
        // two pieces, such as "a" or "a=", are skipped silently. For example,
        // "region=EU|US;type=A" gives region="EU|US" and type="A".
        if (filter != null) {
            Properties parsedFilter = new Properties();
            String[] list = filter.split(";");
            for (String item : list) {
                final String[] pair = item.split("=");
                if (pair.length == 2) {
                    parsedFilter.setProperty(pair[0], pair[1]);
                }
            }
            return parsedFilter;
        }
        return null;
    }

    public final String[] getKeyBasedFilters() {
        return this.keyBasedFilters;
    }

    // Computes the part of the channel filter table that's useful to be used in forming
    // application specific filters. Generally, it should exclude all items in the filter
    // that match the channel key variables.
    private final Properties computeContentFilters(Properties channelFilters) {
        // There are no content filters without a filter or without a key template.
        if (channelFilters == null || channelFilters.size() == 0 || parsedKey.isNull()) {
            return null;
        }

        Collection<String> key_vars = parsedKey.variableKeyParts.keySet();
        if (key_vars == null || key_vars.isEmpty()) {
            // With no variables in the key, every filter entry is a content filter, and the parsed
            // table itself is returned.
            return channelFilters;
        }

        // When the filter holds exactly the key variables, nothing is left.
        if (key_vars.size() == channelFilters.size() && channelFilters.keySet().containsAll(key_vars)) {
            return null;
        }

        // Copies the filter, then removes each key variable name. For example, "region=EU;type=A"
        // with key variable region leaves only type=A.
        Properties contentFilters = new Properties();
        for (Map.Entry<Object, Object> e : channelFilters.entrySet()) {
            String k = (String) e.getKey();
            String v = (String) e.getValue();
            contentFilters.put(k, v);
        }

        for (String k : key_vars) {
            contentFilters.remove(k);
        }
        return contentFilters;
    }

    /* Appends filter element Depth wise */
    private final void appendElementDepthWiseToKeyBasedFilters(ArrayList<StringBuilder> filterBuilders, String element) {
        // Seeds one empty pattern when none exist yet, then appends the same element to every
        // pattern, so the number of patterns does not change.
        if (filterBuilders.size() == 0) {
            filterBuilders.add(new StringBuilder(""));
        }
        for (StringBuilder filterBuilder : filterBuilders) {
            filterBuilder.append(element);
        }
    }

    /**
     * New builders with the same text, so each alternative extends its own copies rather than the
     * shared patterns.
     */
    final ArrayList<StringBuilder> cloneFilterBuilders(ArrayList<StringBuilder> filterBuilders) {
        ArrayList<StringBuilder> ret = new ArrayList<>();
        for (StringBuilder filterBuilder : filterBuilders) {
            ret.add(new StringBuilder(filterBuilder.toString()));
        }
        return ret;
    }

    /* Appends filter element Breadth wise */
    private final ArrayList<StringBuilder> appendElementBreadthWiseToKeyBasedFilters(
            ArrayList<StringBuilder> filterBuilders, String elementsStr) {
        // For each '|' alternative, all current patterns are copied and the alternative is
        // appended, so the count multiplies. For example, ["x", "y"] with "1|2" becomes ["x1",
        // "y1", "x2", "y2"], grouped by alternative.
        if (filterBuilders.size() == 0) {
            filterBuilders.add(new StringBuilder(""));
        }

        ArrayList<StringBuilder> ret = new ArrayList<>();

        String[] elements = elementsStr.split("\\|");
        for (int i = 0; i < elements.length; i++) {
            ArrayList<StringBuilder> cloned = cloneFilterBuilders(filterBuilders);
            String escapedElement = elements[i];
            if (cleanFilter) {
                escapedElement = keyNormalizer.cleanFilterLevel(escapedElement);
            }
            appendElementDepthWiseToKeyBasedFilters(cloned, escapedElement);
            ret.addAll(cloned);
        }

        return ret;
    }

    private final String[] resolveKeyBasedFilters() {
        // A channel without a key template has no key-based filters.
        if (parsedKey.isNull()) {
            return null;
        }
        ArrayList<StringBuilder> filterBuilders = new ArrayList<>();
        for (int i = 0; i < parsedKey.keyParts.length; i++) {
            ChannelKeyPart keyPart = parsedKey.keyParts[i];
            if (parsedKey.keyParts[i].isVariable()) {
                if (channelFilterTable == null || channelFilterTable.size() == 0
                        || !channelFilterTable.containsKey(keyPart.getVariableName())) {
                    appendElementDepthWiseToKeyBasedFilters(filterBuilders, "*");
                } else {
                    filterBuilders = appendElementBreadthWiseToKeyBasedFilters(filterBuilders,
                            channelFilterTable.getProperty(keyPart.getVariableName()));
                }
            } else {
                appendElementDepthWiseToKeyBasedFilters(filterBuilders, keyPart.keyPart.getValue());
            }
        }
        ArrayList<String> ret = new ArrayList<>();
        for (StringBuilder filterBuilder : filterBuilders) {
            ret.add(filterBuilder.toString());
        }
        // The patterns are converted to strings in the order the breadth-wise expansion produced
        // them.
        return ret.toArray(new String[ret.size()]);
    }

    /**
     * Keeps any character Character.isLetterOrDigit accepts, including non-ASCII letters and
     * digits, and maps everything else to '_'.
     */
    private final static char escapeKeyChar(char c) {
        return Character.isLetterOrDigit(c) ? c : '_';
    }
}
