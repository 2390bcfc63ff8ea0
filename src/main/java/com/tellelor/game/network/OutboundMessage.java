package com.tellelor.game.network;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The body of a message to the server, written field by field in big-endian order. The frame
 * header that carries the command code is added by AbstractWebSocketClient.send.
 * <p>
 * Ascii fields carry a one-byte length (255 for null), String and LongAscii fields a two-byte
 * length (65535 for null); String text is UTF-8. {@link #write(byte[])} adds raw bytes with no
 * length, so it is only ever the last field.
 */
public class OutboundMessage {
    static final int NULL_ASCII = 0xFF;
    static final int NULL_LONG = 0xFFFF;

    private final String commandCode;
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    public OutboundMessage(String commandCode) {
        this.commandCode = commandCode;
    }

    public String getCommandCode() {
        return commandCode;
    }

    public byte[] getData() {
        return body.toByteArray();
    }

    public void writeByte(byte value) {
        body.write(value);
    }

    public void writeShort(short value) {
        body.write(value >> 8);
        body.write(value);
    }

    public void writeInt(int value) {
        writeShort((short) (value >> 16));
        writeShort((short) value);
    }

    public void writeLong(long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    public void writeAscii(String value) {
        writeText(value, StandardCharsets.ISO_8859_1, NULL_ASCII);
    }

    public void writeLongAscii(String value) {
        writeText(value, StandardCharsets.ISO_8859_1, NULL_LONG);
    }

    public void writeString(String value) {
        writeText(value, StandardCharsets.UTF_8, NULL_LONG);
    }

    public void write(byte[] data) {
        body.write(data, 0, data.length);
    }

    private void writeText(String value, java.nio.charset.Charset charset, int nullLength) {
        byte[] bytes = value == null ? null : value.getBytes(charset);
        if (bytes != null && bytes.length >= nullLength) {
            throw new IllegalArgumentException(commandCode + ": text of " + bytes.length + " bytes is too long");
        }
        int length = bytes == null ? nullLength : bytes.length;
        if (nullLength == NULL_ASCII) {
            body.write(length);
        } else {
            writeShort((short) length);
        }
        if (bytes != null) {
            write(bytes);
        }
    }

    @Override
    public String toString() {
        return commandCode + " (" + body.size() + " bytes)";
    }
}
