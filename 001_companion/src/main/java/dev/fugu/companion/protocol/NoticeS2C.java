/*
 * Server message carrying a notice type, display text, a currency id and an optional signed
 * amount. The factories build the plain and balance-delta forms. encode always emits the same
 * field layout, and decode maps the flag byte back to an OptionalLong.
 */
package dev.fugu.companion.protocol;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.OptionalLong;

public record NoticeS2C(String noticeType,
                        String message,
                        String currencyIdOrEmpty,
                        OptionalLong deltaMinor) {

    /**
     * All four components must be non-null; an absent amount is an empty OptionalLong, never null.
     */
    public NoticeS2C {
        Objects.requireNonNull(noticeType, "noticeType");
        Objects.requireNonNull(message, "message");
        Objects.requireNonNull(currencyIdOrEmpty, "currencyIdOrEmpty");
        Objects.requireNonNull(deltaMinor, "deltaMinor");
    }

    public static NoticeS2C plain(String noticeType, String message) {
        return new NoticeS2C(noticeType, message, "", OptionalLong.empty());
    }

    public static NoticeS2C balanceDelta(String message, String currencyId, long deltaMinor) {
        // The type is fixed to balance_delta and the amount is always present, even when it is
        // zero.
        return new NoticeS2C("balance_delta", message, currencyId, OptionalLong.of(deltaMinor));
    }

    public byte[] encode() {
        ByteBuffer buffer = ProtocolCodecs.allocate(4096);
        ProtocolCodecs.writeHeader(buffer, CompanionChannel.NOTICE_S2C);
        ProtocolCodecs.writeString(buffer, noticeType);
        ProtocolCodecs.writeString(buffer, message);
        ProtocolCodecs.writeString(buffer, currencyIdOrEmpty);
        // The eight amount bytes are written in both branches, so the layout never depends on the
        // flag.
        if (deltaMinor.isPresent()) {
            buffer.put((byte) 1);
            buffer.putLong(deltaMinor.getAsLong());
        } else {
            buffer.put((byte) 0);
            buffer.putLong(0L);
        }
        buffer.flip();
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    public static NoticeS2C decode(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        CompanionChannel channel = ProtocolCodecs.readHeader(buffer);
        if (channel != CompanionChannel.NOTICE_S2C) {
            throw new IllegalArgumentException("Expected NOTICE_S2C, got " + channel);
        }
        String noticeType = ProtocolCodecs.readString(buffer);
        String message = ProtocolCodecs.readString(buffer);
        String currencyId = ProtocolCodecs.readString(buffer);
        boolean hasDelta = buffer.get() != 0;
        // The long is always read to keep the reader aligned, and is discarded when the flag is
        // zero.
        long delta = buffer.getLong();
        return new NoticeS2C(
                noticeType,
                message,
                currencyId,
                hasDelta ? OptionalLong.of(delta) : OptionalLong.empty());
    }
}
