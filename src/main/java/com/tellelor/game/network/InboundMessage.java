package com.tellelor.game.network;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * A message from the server, read field by field in the order it was written (see
 * OutboundMessage for the encoding). Reading past the end of the frame throws.
 */
public class InboundMessage {
    private final String commandCode;
    private final ByteBuffer body;

    public InboundMessage(String commandCode, byte[] frame, int bodyStart) {
        this.commandCode = commandCode;
        this.body = ByteBuffer.wrap(frame, bodyStart, frame.length - bodyStart).slice();
    }

    public String getCommandCode() {
        return commandCode;
    }

    public byte readByte() {
        return body.get();
    }

    public short readShort() {
        return body.getShort();
    }

    public int readInt() {
        return body.getInt();
    }

    public long readLong() {
        return body.getLong();
    }

    public String readAscii() {
        int length = body.get() & 0xFF;
        return length == OutboundMessage.NULL_ASCII ? null : readText(length, false);
    }

    public String readString() {
        int length = body.getShort() & 0xFFFF;
        return length == OutboundMessage.NULL_LONG ? null : readText(length, true);
    }

    /**
     * A byte array with a four-byte length in front.
     */
    public byte[] readBytes() {
        byte[] data = new byte[body.getInt()];
        body.get(data);
        return data;
    }

    private String readText(int length, boolean utf8) {
        byte[] data = new byte[length];
        body.get(data);
        return new String(data, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
    }

    @Override
    public String toString() {
        return commandCode + " (" + body.limit() + " bytes)";
    }
}
