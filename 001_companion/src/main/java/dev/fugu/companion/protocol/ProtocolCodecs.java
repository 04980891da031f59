/*
 * Shared wire helpers for the companion payloads: a big-endian buffer, the channel header (the
 * channel's short wire id) and length-prefixed UTF-8 strings and string lists. Lengths and counts
 * are unsigned 16-bit; a reader refuses one larger than the bytes that remain.
 */
package dev.fugu.companion.protocol;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class ProtocolCodecs {

    private ProtocolCodecs() {
    }

    static ByteBuffer allocate(int capacity) {
        return ByteBuffer.allocate(capacity).order(ByteOrder.BIG_ENDIAN);
    }

    static void writeHeader(ByteBuffer buffer, CompanionChannel channel) {
        buffer.putShort(channel.wireId());
    }

    static CompanionChannel readHeader(ByteBuffer buffer) {
        return CompanionChannel.fromWireId(buffer.getShort());
    }

    static void writeString(ByteBuffer buffer, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 0xFFFF) {
            throw new IllegalArgumentException("String too long: " + bytes.length + " bytes");
        }
        buffer.putShort((short) bytes.length);
        buffer.put(bytes);
    }

    static String readString(ByteBuffer buffer) {
        int length = Short.toUnsignedInt(buffer.getShort());
        if (length > buffer.remaining()) {
            throw new IllegalArgumentException("String length " + length + " exceeds remaining " + buffer.remaining());
        }
        byte[] bytes = new byte[length];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    static void writeStringList(ByteBuffer buffer, List<String> values) {
        if (values.size() > 0xFFFF) {
            throw new IllegalArgumentException("Too many strings: " + values.size());
        }
        buffer.putShort((short) values.size());
        for (String value : values) {
            writeString(buffer, value);
        }
    }

    static List<String> readStringList(ByteBuffer buffer) {
        int count = Short.toUnsignedInt(buffer.getShort());
        // Each string takes at least its two length bytes.
        if (count * 2L > buffer.remaining()) {
            throw new IllegalArgumentException("String count " + count + " exceeds remaining " + buffer.remaining());
        }
        List<String> values = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            values.add(readString(buffer));
        }
        return values;
    }
}
