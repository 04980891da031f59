/*
 * Server status snapshot holding a sequence number, tps and mspt figures, a currency id with a
 * balance, and two version numbers. encode writes a header and then the fields in one fixed order.
 * decode reads them back and rebuilds through the constructor, so a bad sequence or version in
 * received bytes throws IllegalArgumentException.
 */
package dev.fugu.companion.protocol;

import java.nio.ByteBuffer;
import java.util.Objects;

public record StateS2C(long sequence,
                       double tps,
                       double mspt,
                       String currencyId,
                       long balanceMinor,
                       int amountContractVersion,
                       int displayMetadataVersion) {

    /**
     * No range is checked for tps, mspt or balanceMinor, and balanceMinor may be negative.
     */
    public StateS2C {
        Objects.requireNonNull(currencyId, "currencyId");
        if (sequence < 0) {
            throw new IllegalArgumentException("sequence must be >= 0");
        }
        // Both versions start at 1, so a zero from a caller or from the wire is rejected.
        if (amountContractVersion < 1 || displayMetadataVersion < 1) {
            throw new IllegalArgumentException("metadata versions must be >= 1");
        }
    }

    public byte[] encode() {
        // If the fields outgrow this buffer, a put throws BufferOverflowException, as any
        // ByteBuffer does.
        ByteBuffer buffer = ProtocolCodecs.allocate(256);
        ProtocolCodecs.writeHeader(buffer, CompanionChannel.STATE_S2C);
        buffer.putLong(sequence);
        // Doubles travel as raw bits, so NaN or infinite figures cross unchanged.
        buffer.putLong(Double.doubleToLongBits(tps));
        buffer.putLong(Double.doubleToLongBits(mspt));
        ProtocolCodecs.writeString(buffer, currencyId);
        buffer.putLong(balanceMinor);
        buffer.putInt(amountContractVersion);
        buffer.putInt(displayMetadataVersion);
        buffer.flip();
        byte[] out = new byte[buffer.remaining()];
        buffer.get(out);
        return out;
    }

    public static StateS2C decode(byte[] bytes) {
        ByteBuffer buffer = ByteBuffer.wrap(bytes);
        CompanionChannel channel = ProtocolCodecs.readHeader(buffer);
        if (channel != CompanionChannel.STATE_S2C) {
            throw new IllegalArgumentException("Expected STATE_S2C, got " + channel);
        }
        // A truncated payload throws BufferUnderflowException from whichever read runs out.
        long sequence = buffer.getLong();
        double tps = Double.longBitsToDouble(buffer.getLong());
        double mspt = Double.longBitsToDouble(buffer.getLong());
        String currencyId = ProtocolCodecs.readString(buffer);
        long balanceMinor = buffer.getLong();
        int amountContractVersion = buffer.getInt();
        int displayMetadataVersion = buffer.getInt();
        return new StateS2C(
                sequence,
                tps,
                mspt,
                currencyId,
                balanceMinor,
                amountContractVersion,
                displayMetadataVersion);
    }
}
