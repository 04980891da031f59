/*
 * Stand-in for the game's FriendlyByteBuf (Minecraft and Fabric are not served): a byte buffer for payloads.
 */
package net.minecraft.network;

import java.io.ByteArrayOutputStream;

public class FriendlyByteBuf {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final byte[] in;
    private int readerIndex;

    /** A buffer to write into. */
    public FriendlyByteBuf() {
        this.in = new byte[0];
    }

    /** A buffer that reads the given bytes. */
    public FriendlyByteBuf(byte[] data) {
        this.in = data;
    }

    public int readableBytes() {
        return in.length - readerIndex;
    }

    public FriendlyByteBuf readBytes(byte[] dst) {
        if (dst.length > readableBytes()) {
            throw new IndexOutOfBoundsException("readBytes " + dst.length + " > " + readableBytes());
        }
        System.arraycopy(in, readerIndex, dst, 0, dst.length);
        readerIndex += dst.length;
        return this;
    }

    public FriendlyByteBuf skipBytes(int length) {
        if (length > readableBytes()) {
            throw new IndexOutOfBoundsException("skipBytes " + length + " > " + readableBytes());
        }
        readerIndex += length;
        return this;
    }

    public FriendlyByteBuf writeBytes(byte[] src) {
        out.writeBytes(src);
        return this;
    }

    /** What was written. */
    public byte[] written() {
        return out.toByteArray();
    }
}
