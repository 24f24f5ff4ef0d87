package com.prilavia.lang;

import com.prilavia.io.IOBuffer;
import com.prilavia.io.IOElasticBuffer;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;

/**
 * A reusable string of characters with a UTF-8 wire form.
 * <p>
 * An XString either has no value (the state after {@link #create()} or {@link #clear(boolean)},
 * where {@link #getValue()} returns null) or has a value, which may be empty. Appending to an
 * XString with no value gives it a value.
 * <p>
 * Two XStrings are equal when they hold the same characters, or both have no value. The hash code
 * is computed from the characters as {@link String#hashCode()} computes it, so it is the same on
 * every JVM.
 * <p>
 * The UTF-8 bytes a value was decoded from are kept until the value changes, so
 * {@link #serializedLength()} and the <code>getTo</code> methods reproduce them exactly.
 * <p>
 * An immutable XString (such as one made by {@link #create(String)}) throws
 * {@link UnsupportedOperationException} from the methods that change it. XStrings are not
 * thread-safe.
 */
public class XString implements CharSequence {
    private static final char[] NO_CHARS = new char[0];
    private static final byte[] NO_BYTES = new byte[0];
    private static final int DEFAULT_CAPACITY = 16;

    private boolean mutable;
    private boolean hasValue;
    private char[] chars;
    private int length;
    /** The UTF-8 form of the value, valid when utf8Length is not negative */
    private byte[] utf8 = NO_BYTES;
    private int utf8Length = -1;
    /** The value as a String, or null when not yet made */
    private String value;
    private int hash;
    private boolean hashed;

    /**
     * Constructs an XString with no value.
     *
     * @param mutable
     *        Whether the XString may be changed.
     * @param initialCapacity
     *        The number of characters to make room for.
     */
    protected XString(boolean mutable, int initialCapacity) {
        this.mutable = mutable;
        this.chars = initialCapacity > 0 ? new char[initialCapacity] : NO_CHARS;
    }

    /**
     * Creates a mutable XString with no value.
     *
     * @return The XString.
     */
    public static XString create() {
        return new XString(true, DEFAULT_CAPACITY);
    }

    /**
     * Creates a mutable XString with no value.
     *
     * @param capacity
     *        The number of characters to make room for.
     * @return The XString.
     */
    public static XString create(int capacity) {
        return new XString(true, capacity);
    }

    /**
     * Creates an immutable XString holding a String. A null String gives an XString with no value.
     *
     * @param value
     *        The String, or null.
     * @return The XString.
     */
    public static XString create(String value) {
        // Built mutable so setValue may run, then frozen.
        XString rc = new XString(true, value != null ? value.length() : 0);
        rc.setValue(value);
        rc.mutable = false;
        return rc;
    }

    /**
     * Tests whether this XString has no value.
     *
     * @return True if there is no value.
     */
    public final boolean isNull() {
        return !hasValue;
    }

    /**
     * Tests whether this XString has a value. An empty value counts as a value.
     *
     * @return True if there is a value.
     */
    public final boolean hasValue() {
        return hasValue;
    }

    /**
     * Returns the value as a String.
     *
     * @return The value, or null if there is no value.
     */
    public final String getValue() {
        // The String is cached until changed() drops it.
        if (!hasValue) {
            return null;
        }
        if (value == null) {
            value = new String(chars, 0, length);
        }
        return value;
    }

    /**
     * Parses the value as a decimal long.
     *
     * @return The number.
     * @throws NumberFormatException
     *         if there is no value or it is not a decimal number.
     */
    public final long getValueAsLong() {
        if (!hasValue) {
            throw new NumberFormatException("XString has no value");
        }
        // Parses only the first length chars; chars past length are spare capacity.
        return Long.parseLong(this, 0, length, 10);
    }

    /**
     * Returns the number of characters (UTF-16 units); 0 when there is no value.
     */
    @Override
    public final int length() {
        return length;
    }

    /**
     * Returns a character.
     */
    @Override
    public final char charAt(int index) {
        // Checked against length, not chars.length, because the array may hold stale chars beyond
        // the value.
        Objects.checkIndex(index, length);
        return chars[index];
    }

    /**
     * Returns a range of the characters as a String.
     */
    @Override
    public final CharSequence subSequence(int start, int end) {
        Objects.checkFromToIndex(start, end, length);
        return new String(chars, start, end - start);
    }

    /**
     * Replaces a character.
     *
     * @param index
     *        The index of the character.
     * @param c
     *        The new character.
     */
    public final void setCharAt(int index, char c) {
        checkMutable();
        Objects.checkIndex(index, length);
        chars[index] = c;
        changed();
    }

    /**
     * Makes room for a number of characters. The value is not changed.
     *
     * @param capacity
     *        The number of characters.
     */
    public final void ensureCapacity(int capacity) {
        if (capacity > chars.length) {
            // Grows to at least double the old size. Example: 16 full, capacity 17 gives 32.
            chars = Arrays.copyOf(chars, Math.max(capacity, chars.length * 2));
        }
    }

    /**
     * Removes the value, leaving this XString with no value.
     *
     * @param releaseStorage
     *        Whether to also release the memory held for characters and bytes.
     */
    public final void clear(boolean releaseStorage) {
        checkMutable();
        hasValue = false;
        length = 0;
        changed();
        // Without releaseStorage the arrays are kept for reuse.
        if (releaseStorage) {
            chars = NO_CHARS;
            utf8 = NO_BYTES;
        }
    }

    /**
     * Appends a String; a null String appends "null".
     *
     * @param s
     *        The String.
     * @return This XString.
     */
    public final XString append(String s) {
        checkMutable();
        if (s == null) {
            s = "null";
        }
        int n = s.length();
        ensureCapacity(length + n);
        s.getChars(0, n, chars, length);
        length += n;
        hasValue = true;
        changed();
        return this;
    }

    /**
     * Appends the characters of another XString; a null reference appends "null" and an XString
     * with no value appends nothing.
     *
     * @param s
     *        The XString.
     * @return This XString.
     */
    public final XString append(XString s) {
        checkMutable();
        if (s == null) {
            return append("null");
        }
        // With s == this, n is read before growth and s.chars is read after it, so appending to
        // itself copies the old value once.
        int n = s.length;
        ensureCapacity(length + n);
        System.arraycopy(s.chars, 0, chars, length, n);
        length += n;
        // An XString with no value appends nothing but still gives this one a value.
        hasValue = true;
        changed();
        return this;
    }

    /**
     * Appends a character.
     *
     * @param c
     *        The character.
     * @return This XString.
     */
    public final XString append(char c) {
        checkMutable();
        ensureCapacity(length + 1);
        chars[length++] = c;
        hasValue = true;
        changed();
        return this;
    }

    /**
     * Appends "true" or "false".
     *
     * @param b
     *        The boolean.
     * @return This XString.
     */
    public final XString append(boolean b) {
        return append(b ? "true" : "false");
    }

    /**
     * Appends the decimal form of a number.
     *
     * @param v
     *        The number.
     * @return This XString.
     */
    public final XString append(long v) {
        checkMutable();
        // Negating MIN_VALUE overflows back to itself, so its text is appended directly.
        if (v == Long.MIN_VALUE) {
            return append("-9223372036854775808");
        }
        boolean negative = v < 0;
        if (negative) {
            v = -v;
        }
        // Counts digits first so the text can be written right to left in place. Example: -305
        // gives 3 digits and n = 4.
        int digits = 1;
        for (long t = v; t >= 10; t /= 10) {
            digits++;
        }
        int n = negative ? digits + 1 : digits;
        ensureCapacity(length + n);
        int p = length + n;
        // do/while so that 0 still writes "0".
        do {
            chars[--p] = (char) ('0' + (v % 10));
            v /= 10;
        } while (v != 0);
        if (negative) {
            chars[--p] = '-';
        }
        length += n;
        hasValue = true;
        changed();
        return this;
    }

    /**
     * Sets the value to a String; null leaves no value.
     *
     * @param s
     *        The String, or null.
     * @return This XString.
     */
    public final XString setValue(String s) {
        checkMutable();
        if (s == null) {
            clear(false);
            return this;
        }
        length = 0;
        return append(s);
    }

    /**
     * Sets the value to that of another XString; null or an XString with no value leaves no value.
     *
     * @param s
     *        The XString, or null.
     * @return This XString.
     */
    public final XString setValue(XString s) {
        checkMutable();
        // Without this early return, clearing length would wipe the source before it is copied.
        if (s == this) {
            return this;
        }
        if (s == null || !s.hasValue) {
            clear(false);
            return this;
        }
        length = 0;
        append(s);
        // The source's UTF-8 bytes are copied after append, because append's changed() marks them
        // stale.
        if (s.utf8Length >= 0) {
            ensureUtf8Capacity(s.utf8Length);
            System.arraycopy(s.utf8, 0, utf8, 0, s.utf8Length);
            utf8Length = s.utf8Length;
        }
        return this;
    }

    /**
     * Sets the value to the decimal form of a number.
     *
     * @param v
     *        The number.
     * @return This XString.
     */
    public final XString setValue(long v) {
        checkMutable();
        length = 0;
        return append(v);
    }

    /**
     * Sets the value by decoding UTF-8 bytes from a buffer. A negative length leaves no value.
     *
     * @param buf
     *        The buffer.
     * @param offset
     *        The offset of the bytes in the buffer.
     * @param len
     *        The number of bytes.
     * @return This XString.
     */
    public final XString setValue(IOBuffer buf, int offset, int len) {
        checkMutable();
        if (len < 0) {
            clear(false);
            return this;
        }
        // Bytes are read into utf8 first, then decoded from there, so the exact input bytes are
        // kept.
        ensureUtf8Capacity(len);
        buf.getTo(offset, utf8, 0, len);
        return decode(len);
    }

    /**
     * Sets the value by decoding UTF-8 bytes from an elastic buffer. A negative length leaves no
     * value.
     *
     * @param buf
     *        The buffer.
     * @param offset
     *        The offset of the bytes in the buffer.
     * @param len
     *        The number of bytes.
     * @return This XString.
     */
    public final XString setValue(IOElasticBuffer buf, int offset, int len) {
        checkMutable();
        if (len < 0) {
            clear(false);
            return this;
        }
        ensureUtf8Capacity(len);
        buf.getTo(offset, utf8, 0, len);
        return decode(len);
    }

    /**
     * Sets the value by decoding the UTF-8 bytes between the position and the limit of a byte
     * buffer. The position is not moved.
     *
     * @param buf
     *        The byte buffer.
     * @return This XString.
     */
    public final XString setValue(ByteBuffer buf) {
        checkMutable();
        // remaining() is never negative, so there is no no-value case here. The absolute get
        // leaves the position alone.
        int len = buf.remaining();
        ensureUtf8Capacity(len);
        buf.get(buf.position(), utf8, 0, len);
        return decode(len);
    }

    /**
     * Sets the value by decoding UTF-8 bytes from native memory. A negative length leaves no value.
     *
     * @param address
     *        The native address of the bytes.
     * @param len
     *        The number of bytes.
     * @return This XString.
     */
    public final XString setValueFromMemory(long address, int len) {
        checkMutable();
        if (len < 0) {
            clear(false);
            return this;
        }
        ensureUtf8Capacity(len);
        IOBuffer.getTo(address, 0, utf8, 0, len);
        return decode(len);
    }

    /**
     * Returns the number of bytes in the UTF-8 form of the value, with no length prefix or
     * terminator; 0 when there is no value.
     *
     * @return The byte count.
     */
    public final int serializedLength() {
        // Encodes at most once per value; the result stays cached until the characters change.
        encode();
        return utf8Length;
    }

    /**
     * Writes the UTF-8 form of the value into a byte buffer at an absolute index. The position is
     * not moved.
     *
     * @param buf
     *        The byte buffer.
     * @param offset
     *        The index to write at.
     */
    public final void getTo(ByteBuffer buf, int offset) {
        encode();
        // Absolute put; the position is not moved.
        buf.put(offset, utf8, 0, utf8Length);
    }

    /**
     * Writes the UTF-8 form of the value into a buffer, which must be long enough.
     *
     * @param buf
     *        The buffer.
     * @param offset
     *        The offset to write at.
     */
    public final void getTo(IOBuffer buf, int offset) {
        encode();
        buf.putFrom(offset, utf8, 0, utf8Length);
    }

    /**
     * Writes the UTF-8 form of the value into an elastic buffer, which grows as needed.
     *
     * @param buf
     *        The buffer.
     * @param offset
     *        The offset to write at.
     */
    public final void getTo(IOElasticBuffer buf, int offset) {
        encode();
        buf.putFrom(offset, utf8, 0, utf8Length);
    }

    /**
     * Copies the value into another XString.
     *
     * @param target
     *        The XString to set.
     */
    public final void getTo(XString target) {
        target.setValue(this);
    }

    /**
     * Compares the characters with a String lexicographically, as {@link String#compareTo(String)}
     * does. No value compares as an empty string.
     *
     * @param s
     *        The String.
     * @return 0 if equal, a negative number if this XString sorts first, a positive number
     *         otherwise.
     */
    public final int compareTo(String s) {
        int n = Math.min(length, s.length());
        for (int i = 0; i < n; i++) {
            char c1 = chars[i];
            char c2 = s.charAt(i);
            if (c1 != c2) {
                // Difference of the first unequal chars, as String.compareTo returns.
                return c1 - c2;
            }
        }
        // When one is a prefix of the other, the shorter sorts first: "ab" against "abc" gives -1.
        return length - s.length();
    }

    /**
     * Returns a quoted form of the value for diagnostics, with control characters escaped.
     *
     * @return The diagnostic form.
     */
    public final String toDiagnosticString() {
        if (!hasValue) {
            return "<no value>";
        }
        StringBuilder sb = new StringBuilder(length + 32).append('\'');
        for (int i = 0; i < length; i++) {
            char c = chars[i];
            if (c < 0x20 || c == 0x7f) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        // serializedLength may encode and cache the UTF-8 form.
        return sb.append("' (length=").append(length).append(", bytes=").append(serializedLength()).append(')').toString();
    }

    /**
     * Returns the value, or an empty string when there is no value.
     */
    @Override
    public final String toString() {
        return hasValue ? getValue() : "";
    }

    /**
     * Returns true for an XString with the same characters, or when both have no value.
     */
    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof XString)) {
            return false;
        }
        XString other = (XString) obj;
        // hasValue is compared because no value and an empty value both have length 0.
        return hasValue == other.hasValue && Arrays.equals(chars, 0, length, other.chars, 0, other.length);
    }

    /**
     * Returns the hash code of the characters, equal to {@link String#hashCode()} of the value; 0
     * when there is no value.
     */
    @Override
    public final int hashCode() {
        // Same formula as String.hashCode, e.g. "ab" gives 97 * 31 + 98 = 3105. It is cached until
        // changed().
        if (!hashed) {
            int h = 0;
            for (int i = 0; i < length; i++) {
                h = 31 * h + chars[i];
            }
            hash = h;
            hashed = true;
        }
        return hash;
    }

    final void setMutable(boolean mutable) {
        this.mutable = mutable;
    }

    private void checkMutable() {
        if (!mutable) {
            throw new UnsupportedOperationException("XString is immutable");
        }
    }

    /** Drops the derived forms after the characters changed. */
    private void changed() {
        utf8Length = -1;
        value = null;
        hashed = false;
    }

    /** Makes room for len UTF-8 bytes and marks the UTF-8 form as not made. */
    private void ensureUtf8Capacity(int len) {
        // The old bytes are about to be overwritten, so the cached form is invalid. Growing does
        // not copy the old contents.
        utf8Length = -1;
        if (len > utf8.length) {
            utf8 = new byte[Math.max(len, utf8.length * 2)];
        }
    }

    /** Makes the UTF-8 form of the value, unless it is already there. */
    private void encode() {
        if (utf8Length >= 0) {
            return;
        }
        // The loop below writes 1 to 3 bytes per char, 4 per surrogate pair and 1 for a lone
        // surrogate. The buffer is sized from calculateUTF8Length, which must count the same way.
        ensureUtf8Capacity(IOBuffer.calculateUTF8Length(this));
        final byte[] b = utf8;
        final char[] c = chars;
        int p = 0;
        for (int i = 0; i < length; i++) {
            char ch = c[i];
            if (ch < 0x80) {
                b[p++] = (byte) ch;
            } else if (ch < 0x800) {
                // Two bytes for U+0080 to U+07FF, e.g. U+00E9 gives 0xC3 0xA9.
                b[p++] = (byte) (0xc0 | (ch >> 6));
                b[p++] = (byte) (0x80 | (ch & 0x3f));
            } else if (Character.isHighSurrogate(ch) && i + 1 < length && Character.isLowSurrogate(c[i + 1])) {
                int cp = Character.toCodePoint(ch, c[++i]);
                b[p++] = (byte) (0xf0 | (cp >> 18));
                b[p++] = (byte) (0x80 | ((cp >> 12) & 0x3f));
                b[p++] = (byte) (0x80 | ((cp >> 6) & 0x3f));
                b[p++] = (byte) (0x80 | (cp & 0x3f));
            } else if (Character.isSurrogate(ch)) {
                // A lone surrogate has no UTF-8 form, so it is written as '?'.
                b[p++] = (byte) '?';
            } else {
                b[p++] = (byte) (0xe0 | (ch >> 12));
                b[p++] = (byte) (0x80 | ((ch >> 6) & 0x3f));
                b[p++] = (byte) (0x80 | (ch & 0x3f));
            }
        }
        utf8Length = p;
    }

    /**
     * Decodes the first len bytes of utf8 into the characters and keeps those bytes as the UTF-8
     * form. A malformed sequence decodes to U+FFFD.
     */
    private XString decode(int len) {
        // Each byte yields at most one char, and a 4-byte sequence yields two, so len chars always
        // suffice.
        ensureCapacity(len);
        final byte[] b = utf8;
        final char[] c = chars;
        int p = 0;
        int q = 0;
        while (p < len) {
            int b0 = b[p] & 0xff;
            if (b0 < 0x80) {
                c[q++] = (char) b0;
                p++;
            } else if (b0 >= 0xc2 && b0 < 0xe0 && p + 1 < len && isContinuation(b[p + 1])) {
                c[q++] = (char) (((b0 & 0x1f) << 6) | (b[p + 1] & 0x3f));
                p += 2;
            } else if (b0 >= 0xe0 && b0 < 0xf0 && p + 2 < len && isContinuation(b[p + 1]) && isContinuation(b[p + 2])
                    && isThreeByteChar(((b0 & 0x0f) << 12) | ((b[p + 1] & 0x3f) << 6) | (b[p + 2] & 0x3f))) {
                c[q++] = (char) (((b0 & 0x0f) << 12) | ((b[p + 1] & 0x3f) << 6) | (b[p + 2] & 0x3f));
                p += 3;
            } else if (b0 >= 0xf0 && b0 < 0xf5 && p + 3 < len && isContinuation(b[p + 1]) && isContinuation(b[p + 2])
                    && isContinuation(b[p + 3]) && isSupplementary(((b0 & 0x07) << 18) | ((b[p + 1] & 0x3f) << 12)
                            | ((b[p + 2] & 0x3f) << 6) | (b[p + 3] & 0x3f))) {
                int cp = ((b0 & 0x07) << 18) | ((b[p + 1] & 0x3f) << 12) | ((b[p + 2] & 0x3f) << 6) | (b[p + 3] & 0x3f);
                c[q++] = Character.highSurrogate(cp);
                c[q++] = Character.lowSurrogate(cp);
                p += 4;
            } else {
                // Each byte that starts no valid sequence becomes one U+FFFD and decoding resumes
                // at the next byte.
                c[q++] = '\uFFFD';
                p++;
            }
        }
        length = q;
        hasValue = true;
        changed();
        // Set after changed(), which clears it. The original bytes are kept, so even malformed
        // input is written back unchanged.
        utf8Length = len;
        return this;
    }

    private static boolean isContinuation(byte b) {
        return (b & 0xc0) == 0x80;
    }

    private static boolean isThreeByteChar(int c) {
        // Rejects overlong 3-byte forms and encoded surrogates.
        return c >= 0x800 && !Character.isSurrogate((char) c);
    }

    private static boolean isSupplementary(int cp) {
        // Lead bytes up to 0xF4 can still encode past U+10FFFF, so the range is checked here.
        return cp >= 0x10000 && cp <= 0x10ffff;
    }
}
