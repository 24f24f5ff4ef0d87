package com.prilavia.sma;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.prilavia.io.IOBuffer;
import com.prilavia.lang.XString;
import com.prilavia.sma.MessageTransportHeaders.Header;
import com.prilavia.sma.MessageTransportHeaders.HeaderType;
import com.prilavia.util.UtlBuffer;

class MessageTransportHeadersTest {
    private static MessageTransportHeaders readBack(MessageTransportHeaders headers) {
        IOBuffer buf = IOBuffer.create(headers.serializedLength() + 3);
        int len = headers.serialize(buf, 3);
        MessageTransportHeaders read = MessageTransportHeaders.create();
        assertEquals(len, read.deserialize(buf, 3));
        return read;
    }

    private static String[] runMain(String... args) {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream outBytes = new ByteArrayOutputStream(), errBytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(outBytes, true));
        System.setErr(new PrintStream(errBytes, true));
        try {
            MessageTransportHeaders.main(args);
        }
        finally {
            System.setOut(out);
            System.setErr(err);
        }
        return new String[] {outBytes.toString().replace("\r", ""), errBytes.toString().replace("\r", "")};
    }

    @Test
    void typedHeadersAreSerializedAndReadBack() {
        MessageTransportHeaders headers = MessageTransportHeaders.create();
        headers.addHeader("b", (byte)-3);
        headers.addHeader("t", true);
        headers.addHeader("c", 'x');
        headers.addHeader("s", (short)300);
        headers.addHeader("i", 70000);
        headers.addHeader("f", 1.5f);
        headers.addHeader("l", 1L << 40);
        headers.addHeader("d", 2.25);
        headers.addHeader("str", "héllo");
        headers.addHeader(XString.create("bin"), new byte[] {1, 2, 3}, 0, 3);

        MessageTransportHeaders read = readBack(headers);
        List<String> seen = new ArrayList<>();
        for (Header h : read) {
            seen.add(h.getName() + ":" + h.getType() + ":" + h.getStringValue());
        }
        assertEquals(List.of("b:Byte:-3", "t:Boolean:true", "c:Char:x", "s:Short:300", "i:Int:70000", "f:Float:1.5",
                "l:Long:1099511627776", "d:Double:2.25", "str:String:héllo", "bin:Binary:\u0001\u0002\u0003"), seen);

        Map<String, Object> map = read.toMap();
        assertEquals(10, map.size());
        assertEquals((byte)-3, map.get("b"));
        assertEquals('x', map.get("c"));
        assertEquals(1L << 40, map.get("l"));
        assertEquals("héllo", map.get("str"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[])map.get("bin"));
        assertEquals(70000, read.getValue("i"));
        assertNull(read.getValue("none"));

        StringBuilder sb = new StringBuilder();
        read.toJsonString(false, 0, true, sb);
        assertEquals("{\"b\":-3,\"t\":true,\"c\":\"x\",\"s\":300,\"i\":70000,\"f\":1.5,\"l\":1099511627776,\"d\":2.25,"
                + "\"str\":\"héllo\",\"bin\":[1,2,3]}", sb.toString());
    }

    @Test
    void mainDecodesABufferDumpToJson() {
        MessageTransportHeaders headers = MessageTransportHeaders.create();
        headers.addHeader("msgid", 7L);
        headers.addHeader("origin", "gw1");
        ByteBuffer bb = ByteBuffer.allocate(headers.serializedLength());
        headers.serialize(bb);
        String dump = UtlBuffer.dump("headers", bb, 0, bb.capacity());
        assertEquals("headers[offset=0, length=35] <01000000 2300056d 73676964 07000000 00000000 0700066f 72696769 6e090003 677731>", dump);

        String[] printed = runMain(dump);
        assertEquals("\"messageTransportHeaders\": {\n  \"msgid\": 7,\n  \"origin\": \"gw1\"\n}\n", printed[0]);
        assertEquals("", printed[1]);

        printed = runMain();
        assertEquals("", printed[0]);
        assertTrue(printed[1].startsWith("Expected buffer dump as input"), printed[1]);
    }

    @Test
    void headerValuesConvertAsTheirTypesAllow() {
        MessageTransportHeaders headers = MessageTransportHeaders.create();
        headers.addHeader("num", "42");
        headers.addHeader("flag", "TRUE");
        headers.addHeader("c", 'z');
        headers.addHeader("d", 2.9);
        headers.addHeader("l", (1L << 32) + 1);
        headers.addHeader("t", true);
        Header[] h = new Header[1];
        MessageTransportHeaders read = readBack(headers);
        read.toFirst();

        h[0] = read.next();
        assertEquals(42, h[0].getLongValue());
        assertEquals(42.0, h[0].getDoubleValue());
        assertFalse(h[0].getBooleanValue());
        assertThrows(IllegalArgumentException.class, () -> h[0].getBinaryValue());
        h[0] = read.next();
        assertTrue(h[0].getBooleanValue());
        h[0] = read.next();
        assertEquals('z', h[0].getCharValue());
        assertThrows(NumberFormatException.class, () -> h[0].getLongValue());
        h[0] = read.next();
        assertEquals(2, h[0].getLongValue());
        assertThrows(IllegalArgumentException.class, () -> h[0].getCharValue());
        XString target = XString.create(16).setValue("stale");
        h[0].getStringValueTo(target);
        assertEquals("2.9", target.getValue());
        h[0] = read.next();
        assertEquals(1, h[0].getIntValue());
        h[0] = read.next();
        assertThrows(NumberFormatException.class, () -> h[0].getDoubleValue());
        assertFalse(read.hasNext());
    }

    @Test
    void corruptOrForeignBuffersAreRefused() {
        MessageTransportHeaders headers = MessageTransportHeaders.create();
        headers.addHeader("k", 1);
        IOBuffer buf = IOBuffer.create(headers.serializedLength());
        headers.serialize(buf, 0);

        MessageTransportHeaders read = MessageTransportHeaders.create();
        buf.putByte(0, (byte)2);
        assertThrows(IllegalArgumentException.class, () -> read.deserialize(buf, 0));
        buf.putByte(0, (byte)1);
        buf.putInt(1, buf.getLength() + 1);
        assertThrows(IllegalArgumentException.class, () -> read.deserialize(buf, 0));
        buf.putInt(1, buf.getLength());
        buf.putByte(8, (byte)11);
        read.deserialize(buf, 0);
        assertThrows(IllegalArgumentException.class, read::next);
        assertThrows(IllegalArgumentException.class, () -> headers.addHeader("o", new Object()));
        assertThrows(IllegalArgumentException.class, () -> headers.addHeader("big", "x".repeat(Short.MAX_VALUE + 1)));
        assertThrows(IllegalArgumentException.class, () -> headers.addHeader("bin", new byte[40000], 0, 40000));
        assertEquals(1, headers.toMap().size());
        assertEquals(HeaderType.Binary, HeaderType.from((byte)10));
    }
}
