/*
 * Parses a big-endian config payload into a Config: a MAGIC int, a version, then length-prefixed
 * UTF-8 strings read by readUtf. Any shape error throws IllegalArgumentException, including bytes
 * left over after the last field.
 */
package dev.fugu.companion.fabric.media;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * 配信設定（gateway の URL と、画像配信に使う upload grant）の wire デコード。Minecraft 非依存。
 *
 * <p>wire（big-endian）:
 * {@code magic=0x464D4346("FMCF") u32 | version=2 u16 | gatewayUrl u16+utf8 | uploadGrant u16+utf8}。
 * v1（uploadGrant なし）も後方互換で読む（その場合 grant は空）。ここでは形の整合だけを見る。
 */
public final class MediaConfigDecoder {
    public static final int MAGIC = 0x464D4346; // "FMCF"
    public static final int VERSION = 2;
    public static final int LEGACY_VERSION = 1;
    /** gateway URL の最大バイト数。 */
    public static final int MAX_URL_BYTES = 2048;
    /** upload grant の最大バイト数。 */
    public static final int MAX_GRANT_BYTES = 1024;

    private MediaConfigDecoder() {}

    /** 配信設定の純粋データ。 */
    public record Config(String gatewayUrl, String uploadGrant) {}

    public static Config decode(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("empty");
        }
        var buffer = ByteBuffer.wrap(payload);
        // Eight bytes is the smallest valid payload: the int magic, the version short and the URL
        // length short of a v1 frame with an empty URL.
        if (buffer.remaining() < 8) throw new IllegalArgumentException("short");
        int magic = buffer.getInt(); // ByteBuffer の既定順は BIG_ENDIAN
        if (magic != MAGIC) throw new IllegalArgumentException("bad magic");
        int version = Short.toUnsignedInt(buffer.getShort());
        if (version != VERSION && version != LEGACY_VERSION) throw new IllegalArgumentException("bad version " + version);
        String gatewayUrl = readUtf(buffer, MAX_URL_BYTES);
        // v1 には uploadGrant がない。
        String uploadGrant = version == LEGACY_VERSION ? "" : readUtf(buffer, MAX_GRANT_BYTES);
        if (buffer.hasRemaining()) {
            throw new IllegalArgumentException("trailing");
        }
        return new Config(gatewayUrl, uploadGrant);
    }

    private static String readUtf(ByteBuffer buffer, int max) {
        if (buffer.remaining() < 2) throw new IllegalArgumentException("short");
        // The length is an unsigned 16-bit count, 0..65535, checked against max before any bytes
        // are copied, so a 3000-byte URL fails against MAX_URL_BYTES of 2048.
        int length = Short.toUnsignedInt(buffer.getShort());
        if (length > max || buffer.remaining() < length) {
            throw new IllegalArgumentException("bad string");
        }
        var raw = new byte[length];
        buffer.get(raw);
        return new String(raw, StandardCharsets.UTF_8);
    }
}
