package com.prilavia.util;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Byte buffer utilities. All offsets are absolute: no method changes a buffer's position or limit.
 */
public final class UtlBuffer {
    /**
     * Lowercase digits; fromDump also accepts uppercase.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private UtlBuffer() {}

    /**
     * Returns a hex dump of part of a buffer, in the form
     * {@code title[offset=0, length=5] <01000000 15>}: lowercase hex, in groups of four bytes
     * separated by a space, between angle brackets. The range is cut to the buffer's limit.
     * {@link #fromDump(String)} reads it back.
     *
     * @param title The title to put in front of the dump.
     * @param buf The buffer, may be null.
     * @param offset The offset of the first byte.
     * @param length The number of bytes.
     * @return The dump.
     */
    public static String dump(String title, ByteBuffer buf, int offset, int length) {
        StringBuilder sb = new StringBuilder();
        if (title != null) {
            sb.append(title);
        }
        if (buf == null) {
            return sb.append("[null]").toString();
        }
        // Start is clamped to [0, limit], and a negative length counts as 0.
        int start = Math.max(0, Math.min(offset, buf.limit()));
        // Long arithmetic keeps start + length from overflowing. Example: limit 5, offset 3,
        // length 10 gives [offset=3, length=2].
        int end = (int)Math.min(buf.limit(), start + (long)Math.max(0, length));
        sb.append("[offset=").append(start).append(", length=").append(end - start).append("] <");
        for (int i = start; i < end; i++) {
            // A space before every fourth byte after the first: 5 bytes give "01000000 15".
            if (i > start && ((i - start) & 3) == 0) {
                sb.append(' ');
            }
            // Absolute get, so the position is untouched.
            int b = buf.get(i);
            // b is a signed byte, so both nibbles are masked. 0xab is -85: (-85 >> 4) & 0xf = 10
            // and -85 & 0xf = 11, which gives "ab".
            sb.append(HEX[(b >> 4) & 0xf]).append(HEX[b & 0xf]);
        }
        return sb.append('>').toString();
    }

    /**
     * Reads the bytes of a hex dump such as {@code <01000000 1500056d 00>}, as written by
     * {@link #dump(String, ByteBuffer, int, int)}. Only the text between the first {@code <} and
     * the following {@code >} is read when the dump has them; whitespace is ignored.
     *
     * @param dump The dump.
     * @return A big-endian buffer wrapping the bytes, positioned at 0.
     * @throws IllegalArgumentException If the dump is not made of whole bytes in hex.
     */
    public static ByteBuffer fromDump(String dump) {
        if (dump == null) {
            throw new IllegalArgumentException("dump cannot be null");
        }
        // Text after the first '>' is ignored. With no '<', the whole string is parsed, so a lone
        // '>' counts as an invalid character.
        int start = dump.indexOf('<');
        int end = start < 0 ? -1 : dump.indexOf('>', start);
        if (start >= 0 && end < 0) {
            throw new IllegalArgumentException("unterminated buffer dump: '" + dump + "'");
        }
        String hex = start < 0 ? dump : dump.substring(start + 1, end);
        // An upper bound, since whitespace takes no byte; copyOf trims the array to the bytes
        // read.
        byte[] bytes = new byte[hex.length() / 2];
        int count = 0;
        int high = -1;
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (Character.isWhitespace(c)) {
                continue;
            }
            int digit = Character.digit(c, 16);
            if (digit < 0) {
                throw new IllegalArgumentException("invalid character '" + c + "' in buffer dump: '" + dump + "'");
            }
            if (high < 0) {
                high = digit;
            }
            else {
                bytes[count++] = (byte)((high << 4) | digit);
                high = -1;
            }
        }
        if (high >= 0) {
            throw new IllegalArgumentException("odd number of hex digits in buffer dump: '" + dump + "'");
        }
        return ByteBuffer.wrap(Arrays.copyOf(bytes, count));
    }

    /**
     * Copies bytes from a buffer into an array.
     *
     * @param src The source buffer.
     * @param srcOffset The offset of the first byte to copy.
     * @param dst The destination array.
     * @param dstOffset The array index of the first byte to write.
     * @param length The number of bytes.
     */
    public static void copy(ByteBuffer src, int srcOffset, byte[] dst, int dstOffset, int length) {
        // Absolute bulk get, so the position of src stays put.
        src.get(srcOffset, dst, dstOffset, length);
    }

    /**
     * Copies bytes from one buffer to another. The destination may be written up to its capacity,
     * past its limit.
     *
     * @param src The source buffer.
     * @param srcOffset The offset of the first byte to copy.
     * @param dst The destination buffer.
     * @param dstOffset The offset of the first byte to write.
     * @param length The number of bytes.
     */
    public static void copy(ByteBuffer src, int srcOffset, ByteBuffer dst, int dstOffset, int length) {
        // A duplicate shares content but has its own limit, so raising it writes into dst without
        // changing dst's limit. A write past capacity still throws.
        if (dstOffset + length > dst.limit()) {
            dst = dst.duplicate();
            dst.limit(dst.capacity());
        }
        dst.put(dstOffset, src, srcOffset, length);
    }
}
