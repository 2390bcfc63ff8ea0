/*
 * Checks the field encoding shared by OutboundMessage and InboundMessage. Each writer's bytes must
 * read back through the matching reader, numbers are big-endian, and data that is short or
 * oversized is refused. reply wraps an outgoing body in a frame so the tests can read it as an
 * incoming one.
 */
package com.tellelor.game.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.BufferUnderflowException;

import org.junit.jupiter.api.Test;

class MessageEncodingTest {

    /**
     * Puts two empty bytes before the body and starts reading at offset 2, so reading begins
     * exactly where the body does.
     */
    private static InboundMessage reply(OutboundMessage out) {
        byte[] body = out.getData();
        byte[] frame = new byte[body.length + 2];
        System.arraycopy(body, 0, frame, 2, body.length);
        return new InboundMessage(out.getCommandCode(), frame, 2);
    }

    @Test
    void fieldsReadBackInTheOrderWritten() {
        OutboundMessage out = new OutboundMessage("LOGIN_EX");
        out.writeByte((byte) -2);
        out.writeShort((short) -1);
        out.writeInt(0x12345678);
        out.writeLong(-5_000_000_000L);
        out.writeAscii("vi");
        out.writeAscii(null);
        out.writeString("Tiến lên miền Nam");
        out.writeString(null);
        out.writeString("");
        // readBytes expects a 4-byte count before the bytes, so the count 3 is written by hand.
        out.writeInt(3);
        out.write(new byte[] {1, 2, 3});
        // Read back by readLongAscii below, which takes a 2-byte length and then one byte per
        // character.
        out.writeLongAscii("token");

        InboundMessage in = reply(out);
        assertEquals(-2, in.readByte());
        assertEquals(-1, in.readShort());
        assertEquals(0x12345678, in.readInt());
        assertEquals(-5_000_000_000L, in.readLong());
        assertEquals("vi", in.readAscii());
        assertNull(in.readAscii());
        assertEquals("Tiến lên miền Nam", in.readString());
        assertNull(in.readString());
        assertEquals("", in.readString());
        assertArrayEquals(new byte[] {1, 2, 3}, in.readBytes());
        assertEquals("token", readLongAscii(in));
    }

    private static String readLongAscii(InboundMessage in) {
        byte[] text = new byte[in.readShort()];
        for (int i = 0; i < text.length; i++) {
            text[i] = in.readByte();
        }
        return new String(text);
    }

    @Test
    void numbersAreBigEndian() {
        OutboundMessage out = new OutboundMessage("X");
        out.writeShort((short) 300);
        out.writeAscii("A");
        // 300 is 0x012C, so it is written as the bytes 1 and 44; "A" is written as its length 1
        // followed by the character.
        assertArrayEquals(new byte[] {1, 44, 1, 'A'}, out.getData());
    }

    @Test
    void readingPastTheEndThrows() {
        OutboundMessage out = new OutboundMessage("X");
        out.writeShort((short) 1);
        InboundMessage in = reply(out);
        // Only the 2-byte short is present, and an int needs 4 bytes.
        assertThrows(BufferUnderflowException.class, in::readInt);

        OutboundMessage text = new OutboundMessage("X");
        // The string claims 10 bytes, but only one follows.
        text.writeShort((short) 10);
        text.writeByte((byte) 'a');
        assertThrows(BufferUnderflowException.class, reply(text)::readString);
    }

    @Test
    void asciiLongerThanItsLengthByteIsRefused() {
        OutboundMessage out = new OutboundMessage("X");
        assertThrows(IllegalArgumentException.class, () -> out.writeAscii("x".repeat(255)));
    }
}
