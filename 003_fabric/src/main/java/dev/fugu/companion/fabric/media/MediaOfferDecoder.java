/*
 * Parses a big-endian offer payload into an Offer: MAGIC, version 1, two strings, a four-byte
 * length, then two more strings, read strictly in that order. Each string uses the same unsigned
 * 16-bit length prefix capped at MAX_STRING_BYTES, and any shortfall, mismatch or trailing byte
 * throws IllegalArgumentException.
 */
package dev.fugu.companion.fabric.media;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * MediaOffer（gateway の asset を指す配信オファー）の wire デコード。Minecraft 非依存。
 *
 * <p>wire（big-endian）:
 * {@code magic=0x464D4441("FMDA") u32 | version=1 u16 | assetId u16+utf8 | mime u16+utf8
 * | byteLength u32 | readToken u16+utf8 | gatewayUrl u16+utf8}。
 */
public final class MediaOfferDecoder {
    public static final int MAGIC = 0x464D4441; // "FMDA"
    public static final int VERSION = 1;
    /** 各可変長文字列の最大バイト数。 */
    public static final int MAX_STRING_BYTES = 2048;

    private MediaOfferDecoder() {}

    /** 配信オファーの純粋データ。 */
    public record Offer(String assetId, String mime, int byteLength, String readToken, String gatewayUrl) {}

    public static Offer decode(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("empty");
        }
        var buffer = ByteBuffer.wrap(payload);
        // Six bytes covers the magic and version; each later read checks its own length first.
        if (buffer.remaining() < 6) throw new IllegalArgumentException("short");
        int magic = buffer.getInt(); // ByteBuffer の既定順は BIG_ENDIAN
        if (magic != MAGIC) throw new IllegalArgumentException("bad magic");
        int version = Short.toUnsignedInt(buffer.getShort());
        if (version != VERSION) throw new IllegalArgumentException("bad version " + version);
        String assetId = readUtf(buffer);
        String mime = readUtf(buffer);
        if (buffer.remaining() < 4) throw new IllegalArgumentException("short");
        // The four bytes are read as a signed int and passed on unchecked, so values above
        // 2147483647 come out negative.
        int byteLength = buffer.getInt();
        String readToken = readUtf(buffer);
        String gatewayUrl = readUtf(buffer);
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("trailing");
        }
        return new Offer(assetId, mime, byteLength, readToken, gatewayUrl);
    }

    /**
     * Every field shares one cap of 2048 bytes; e.g. a length prefix of 16 with only 8 bytes left
     * throws bad string.
     */
    private static String readUtf(ByteBuffer buffer) {
        if (buffer.remaining() < 2) throw new IllegalArgumentException("short");
        int length = Short.toUnsignedInt(buffer.getShort());
        if (length > MAX_STRING_BYTES || buffer.remaining() < length) {
            throw new IllegalArgumentException("bad string");
        }
        var raw = new byte[length];
        buffer.get(raw);
        return new String(raw, StandardCharsets.UTF_8);
    }
}
