package com.prilavia.hstr;

import java.util.ArrayList;

/**
 * Hierarchical strings: strings made of elements joined by a separator, such as {@code a/b/c}.
 * <p>
 * Used as a pattern, an element equal to the element wildcard ({@code *}) matches any one
 * element, an element containing it matches the elements that fit the rest of it (so
 * {@code ORD_*} matches {@code ORD_1}), and an element equal to the level wildcard ({@code ...})
 * matches any number of elements, none included. The separator and wildcards are process wide.
 */
public final class Hstr {
    /**
     * These fields are volatile so a change is seen by later calls on other threads. Each method
     * copies them into locals, so a change midway through a call does not affect that call.
     */
    private static volatile String elementSeparator = "/";
    private static volatile char elementWildcard = '*';
    private static volatile String levelWildcard = "...";

    private Hstr() {}

    /**
     * Sets the element separator.
     *
     * @param separator The separator, not empty.
     */
    public static void setElementSeparator(String separator) {
        if (separator == null || separator.isEmpty()) {
            throw new IllegalArgumentException("element separator cannot be empty");
        }
        elementSeparator = separator;
    }

    /**
     * Sets the element wildcard, which matches one element or, inside an element, any characters.
     *
     * @param wildcard The wildcard.
     */
    public static void setElementWildcard(char wildcard) {
        elementWildcard = wildcard;
    }

    /**
     * Sets the level wildcard, the element that matches any number of elements.
     *
     * @param wildcard The wildcard, not empty.
     */
    public static void setLevelWildcard(String wildcard) {
        if (wildcard == null || wildcard.isEmpty()) {
            throw new IllegalArgumentException("level wildcard cannot be empty");
        }
        levelWildcard = wildcard;
    }

    /**
     * Returns the canonical form of a hierarchical string: trimmed, without empty elements (so
     * without leading, trailing or doubled separators). A well formed string is returned as is.
     *
     * @param hstr The string.
     * @return The canonical form.
     * @throws EHstrFormatException If the string is null or has no element.
     */
    public static String normalize(String hstr) throws EHstrFormatException {
        if (hstr == null) {
            throw new EHstrFormatException("hierarchical string cannot be null");
        }
        // The separator is read once, so the same value is used both to split and to join.
        String separator = elementSeparator;
        StringBuilder sb = new StringBuilder(hstr.length());
        // Only the whole string is trimmed; spaces inside elements stay. For example, " /a//b/ "
        // becomes "a/b", and "a / b" stays "a / b".
        for (String element : split(hstr.trim(), separator)) {
            if (!element.isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(element);
            }
        }
        // A blank string or one made only of separators ends up with no elements and is rejected.
        if (sb.length() == 0) {
            throw new EHstrFormatException("hierarchical string '" + hstr + "' has no element");
        }
        return sb.toString();
    }

    /**
     * Returns whether a string, read as a pattern, matches another, read literally.
     */
    static boolean matches(String pattern, String hstr) {
        String separator = elementSeparator;
        String level = levelWildcard;
        char wildcard = elementWildcard;
        String[] p = split(pattern, separator);
        String[] t = split(hstr, separator);
        // next[j] (then cur[j]) is whether p[i..] matches t[j..], for i going down from p.length.
        boolean[] next = new boolean[t.length + 1];
        boolean[] cur = new boolean[t.length + 1];
        // An exhausted pattern matches only an exhausted text.
        next[t.length] = true;
        for (int i = p.length - 1; i >= 0; i--) {
            boolean anyLevels = p[i].equals(level);
            // At the end of the text, only the level wildcard can still match, because it can
            // stand for zero elements.
            cur[t.length] = anyLevels && next[t.length];
            for (int j = t.length - 1; j >= 0; j--) {
                // The level wildcard either matches nothing (next[j]) or takes one more text
                // element and stays on the same pattern element (cur[j + 1]). That is why j runs
                // downward. Example: "a/.../c" matches both "a/c" and "a/x/y/c".
                cur[j] = anyLevels
                    ? next[j] || cur[j + 1]
                    : next[j + 1] && elementMatches(p[i], t[j], wildcard);
            }
            // The two rows are swapped instead of reallocated. Time is O(p.length × t.length) and
            // memory O(t.length).
            boolean[] swap = next;
            next = cur;
            cur = swap;
        }
        return next[0];
    }

    /**
     * Matches one element against a pattern element where the wildcard stands for any characters.
     */
    private static boolean elementMatches(String pattern, String element, char wildcard) {
        // Without a wildcard the element must be equal.
        if (pattern.indexOf(wildcard) < 0) {
            return pattern.equals(element);
        }
        int p = 0;
        int e = 0;
        int star = -1;
        int starElement = 0;
        while (e < element.length()) {
            // This records the last wildcard seen and the element position where it began to
            // match.
            if (p < pattern.length() && pattern.charAt(p) == wildcard) {
                star = p++;
                starElement = e;
            }
            else if (p < pattern.length() && pattern.charAt(p) == element.charAt(e)) {
                p++;
                e++;
            }
            else if (star >= 0) {
                // After a mismatch, the last wildcard absorbs one more character and matching
                // resumes after it. Example: "A*B" against "AxBxB" backtracks once and matches.
                p = star + 1;
                e = ++starElement;
            }
            else {
                return false;
            }
        }
        // Trailing wildcards match an empty rest, so "ORD_*" matches "ORD_".
        while (p < pattern.length() && pattern.charAt(p) == wildcard) {
            p++;
        }
        return p == pattern.length();
    }

    /**
     * The separator is matched literally and empty elements are kept. For example, "a//b" gives
     * ["a", "", "b"] and "" gives [""].
     */
    private static String[] split(String hstr, String separator) {
        ArrayList<String> elements = new ArrayList<String>();
        int start = 0;
        int end;
        while ((end = hstr.indexOf(separator, start)) >= 0) {
            elements.add(hstr.substring(start, end));
            start = end + separator.length();
        }
        elements.add(hstr.substring(start));
        return elements.toArray(new String[elements.size()]);
    }
}
