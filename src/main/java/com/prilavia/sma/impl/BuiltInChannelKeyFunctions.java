/*
 * Static key functions, each taking the key being built as its first argument and appending a
 * fragment to it, or nothing. MessageChannelKeyFunctionRegistry registers this class at load time,
 * and it accepts these methods because they are static, return void and take only XString
 * parameters.
 */
package com.prilavia.sma.impl;

import com.prilavia.lang.XString;

public final class BuiltInChannelKeyFunctions {

    public static void hash(XString messageKey,XString value, XString partitions) {
        if(value == null || value.isNull() || value.length() == 0) {
            throw new IllegalArgumentException("'value' cannot be null or empty string.");
        }
        // partitions is read as a long. Zero or a negative count is rejected because the modulo
        // below needs a positive divisor.
        if(partitions.getValueAsLong() < 1) {
            throw new IllegalArgumentException("'partitions' must be positive integer.");
        }
        // Widening to long before Math.abs keeps Integer.MIN_VALUE positive, so the result always
        // lies in 1..partitions. For example, hashCode -7 with 4 partitions gives 1 + 7 % 4 = 4.
        messageKey.append(1 + Math.abs((long)value.hashCode()) % partitions.getValueAsLong());
    }

    public static void concat(XString messageKey,XString value1, XString value2) {
        if(value1 == null || value1.isNull()) {
            throw new IllegalArgumentException("'value1' cannot be null");
        }
        if(value2 == null || value2.isNull()) {
            throw new IllegalArgumentException("'value2' cannot be null");
        }
        messageKey.append(value1);
        messageKey.append(value2);
    }

    public static void env(XString messageKey,XString propertyName) {
        if(propertyName == null || propertyName.isNull()) {
            throw new IllegalArgumentException("'key' cannot be null");
        }
        String propertyValue =
        		com.prilavia.config.Config.getValue(propertyName.getValue(),(String)null);

        // If the property is unset, nothing is appended and the key is left as it was.
        if(propertyValue != null) {
            messageKey.append(propertyValue);
        }
    }

    public static void env(XString messageKey,XString propertyName,XString defaultValue) {
        // A null default falls back to the one-argument form, which appends nothing when the
        // property is unset.
        if(defaultValue == null || defaultValue.isNull()) {
            env(messageKey,propertyName);
            return;
        }
        if(propertyName == null || propertyName.isNull()) {
            throw new IllegalArgumentException("'key' cannot be null");
        }
        messageKey.append(com.prilavia.config.Config.getValue(propertyName.getValue(),defaultValue.getValue()));
    }
}
