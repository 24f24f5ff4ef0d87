package com.prilavia.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An address descriptor: a type, an address and properties, written as
 * {@code type://address&name=value&name=value}.
 * <p>
 * The type ends at the first {@code ://}, so the address may itself contain {@code ://}. The
 * address ends at the first {@code &}. In the address, names and values, the characters
 * {@code %}, {@code &} and {@code =} are written as {@code %25}, {@code %26} and {@code %3D}.
 */
public final class UtlAddressDescriptor {
    private static final String TYPE_SEPARATOR = "://";
    private static final String SANITIZED_PASSWORD = "*****";

    /** The type, e.g. a provider name. */
    public final String type;
    /** The address. */
    public final String address;
    /** The properties, in order, with String values. */
    public final Map<String, Object> props;

    private UtlAddressDescriptor(String type, String address, Map<String, Object> props) {
        this.type = type;
        this.address = address;
        this.props = props;
    }

    /**
     * Parses an address descriptor.
     *
     * @param descriptor The descriptor, {@code type://address[&name=value]...}. A property
     *        without {@code =} gets an empty value.
     * @param extraProps Properties to add, or null. A property given in the descriptor string
     *        takes precedence. Null values are skipped; other values are kept as strings.
     * @return The parsed descriptor.
     * @throws IllegalArgumentException If the descriptor is null or has no type.
     */
    public static UtlAddressDescriptor parse(String descriptor, Map<String, ?> extraProps) {
        if (descriptor == null) {
            throw new IllegalArgumentException("address descriptor cannot be null");
        }
        int typeEnd = descriptor.indexOf(TYPE_SEPARATOR);
        // -1 means there is no "://" and 0 means an empty type; both are rejected.
        if (typeEnd <= 0) {
            throw new IllegalArgumentException("invalid address descriptor '" + descriptor + "' [expected type://address]");
        }
        String rest = descriptor.substring(typeEnd + TYPE_SEPARATOR.length());
        // Splitting on raw '&' and '=' before decoding is what lets %26 and %3D survive inside
        // names and values. parts[0] is the address.
        String[] parts = rest.split("&", -1);
        Map<String, Object> props = new LinkedHashMap<String, Object>();
        for (int i = 1; i < parts.length; i++) {
            // Empty segments, as in "a&&b=1" or a trailing "&", add no property.
            if (parts[i].isEmpty()) {
                continue;
            }
            // Only the first '=' splits, so "k=a=b" gives the value "a=b".
            int eq = parts[i].indexOf('=');
            if (eq < 0) {
                props.put(decode(parts[i]), "");
            }
            else {
                // A repeated name keeps its first position but takes the last value.
                props.put(decode(parts[i].substring(0, eq)), decode(parts[i].substring(eq + 1)));
            }
        }
        if (extraProps != null) {
            for (Map.Entry<String, ?> entry : extraProps.entrySet()) {
                // Descriptor properties win. Extra keys are added after them, undecoded, in the
                // map's iteration order.
                if (entry.getKey() != null && entry.getValue() != null && !props.containsKey(entry.getKey())) {
                    props.put(entry.getKey(), entry.getValue().toString());
                }
            }
        }
        // The type is taken as written, with no decoding.
        return new UtlAddressDescriptor(descriptor.substring(0, typeEnd), decode(parts[0]), props);
    }

    /**
     * Returns the descriptor with all its properties, in the form that {@link #parse(String, Map)}
     * reads.
     *
     * @return The descriptor string.
     */
    public String toFullString() {
        return toFullString(false);
    }

    /**
     * Returns the same as {@link #toFullString()}, except that the values of properties whose name
     * contains "password" (in any case) are masked.
     *
     * @return The sanitized descriptor string.
     */
    public String toPasswordSanitizedFullString() {
        return toFullString(true);
    }

    @Override
    public String toString() {
        // Printing a descriptor masks passwords; toFullString gives the exact form.
        return toPasswordSanitizedFullString();
    }

    private String toFullString(boolean sanitize) {
        StringBuilder sb = new StringBuilder(type).append(TYPE_SEPARATOR);
        encode(address, sb);
        for (Map.Entry<String, Object> entry : props.entrySet()) {
            sb.append('&');
            encode(entry.getKey(), sb);
            sb.append('=');
            // Keys are lowercased before matching, so "dbPassword" and "PASSWORD" are both masked.
            if (sanitize && entry.getKey().toLowerCase().contains("password")) {
                sb.append(SANITIZED_PASSWORD);
            }
            else {
                // Every property is written with '=', so an empty value reads back as empty.
                encode(String.valueOf(entry.getValue()), sb);
            }
        }
        return sb.toString();
    }

    private static void encode(String text, StringBuilder sb) {
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '%':
                    sb.append("%25");
                    break;
                case '&':
                    sb.append("%26");
                    break;
                case '=':
                    sb.append("%3D");
                    break;
                default:
                    sb.append(c);
            }
        }
    }

    private static String decode(String text) {
        // Fast path: without '%' there is nothing to decode.
        if (text.indexOf('%') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Both hex digits must be present, so a trailing "%" or "%2" is kept literally.
            if (c == '%' && i + 2 < text.length()) {
                String code = text.substring(i + 1, i + 3).toUpperCase();
                // Only the three escapes that encode writes are decoded, in either case; "%41"
                // stays as is. Decoding is single pass: "%253D" gives "%3D", the inverse of
                // encoding "%3D".
                if (code.equals("25") || code.equals("26") || code.equals("3D")) {
                    sb.append((char)Integer.parseInt(code, 16));
                    i += 2;
                    continue;
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }
}
