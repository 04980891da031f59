/*
 * Holds one track's visualization data in an immutable object: a bpm, a list of beat timestamps in
 * milliseconds, and a flat grid of byte energies with frameCount frames of 16 bands each. The
 * constructor validates every field and copies the arrays, and the array accessors hand out
 * copies. toBytes writes a big-endian header, then the beats, then the energies, then a CRC32 of
 * everything before it. fromBytes checks size, magic, CRC, version, fields and exact length in
 * that order, then rebuilds through the constructor. readFrom buffers a stream up to the size cap
 * and defers to fromBytes.
 */
package dev.fugu.jukebox.core.viz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Objects;
import java.util.zip.CRC32;

public final class VizFile {

    public static final byte[] MAGIC = new byte[]{(byte) 'F',(byte) 'G',(byte) 'V',(byte) 'Z'};
    public static final int VERSION = 1;

    public static final int DEFAULT_FRAME_STEP_MS = 50;
    public static final int BAND_COUNT = 16;

    public static final int MAX_FRAMES = 72000;
    public static final int MAX_BEATS = 72000;

    /**
     * Seven 4-byte fields in write order: magic, version, bpm as a float, frameStepMs, bandCount,
     * frameCount and beatCount, so 28 bytes.
     */
    private static final int HEADER_BYTES = 4 + 4 + 4 + 4 + 4 + 4 + 4;
    private static final int CRC_BYTES = 4;

    /**
     * Largest legal encoding: 28 + 72000*4 + 72000*16 + 4 = 1,440,032 bytes, which fits in an int.
     * fromBytes and readFrom reject anything larger before doing further work.
     */
    private static final int MAX_FILE_BYTES = HEADER_BYTES + (MAX_BEATS * 4) + (MAX_FRAMES * BAND_COUNT) + CRC_BYTES;

    private final float bpm;
    private final int frameStepMs;
    private final int bandCount;
    private final int frameCount;

    private final int[] beatMs;
    /**
     * Row-major layout: band b of frame f sits at index f*bandCount + b. The bytes are read back
     * as unsigned values from 0 to 255.
     */
    private final byte[] bandEnergies;

    public VizFile(float bpm, int frameStepMs, int bandCount, int frameCount, int[] beatMs, byte[] bandEnergies) {
        if (!Float.isFinite(bpm) || bpm < 0f || bpm > 400f) {
            throw new IllegalArgumentException("Invalid bpm: " + bpm);
        }
        if (frameStepMs <= 0 || frameStepMs > 1000) {
            throw new IllegalArgumentException("Invalid frameStepMs: " + frameStepMs);
        }
        if (bandCount != BAND_COUNT) {
            throw new IllegalArgumentException("Expected bandCount " + BAND_COUNT + ", got " + bandCount);
        }
        if (frameCount < 0 || frameCount > MAX_FRAMES) {
            throw new IllegalArgumentException("frameCount out of bounds [0, " + MAX_FRAMES + "]: " + frameCount);
        }

        Objects.requireNonNull(beatMs, "beatMs");
        if (beatMs.length > MAX_BEATS) {
            throw new IllegalArgumentException("beatCount exceeds max " + MAX_BEATS + ": " + beatMs.length);
        }
        for (int b : beatMs) {
            if (b < 0) {
                throw new IllegalArgumentException("Negative beat timestamp: " + b);
            }
        }

        Objects.requireNonNull(bandEnergies, "bandEnergies");
        // The product is taken as a long so the comparison cannot wrap. For example, 10 frames
        // need exactly 160 bytes.
        long expectedBytes = (long) frameCount * bandCount;
        if (bandEnergies.length != expectedBytes) {
            throw new IllegalArgumentException(
                    "bandEnergies length mismatch: expected " + expectedBytes + ", got " + bandEnergies.length
            );
        }

        this.bpm = bpm;
        this.frameStepMs = frameStepMs;
        this.bandCount = bandCount;
        this.frameCount = frameCount;

        // Copies keep later changes to the caller's arrays from reaching this object.
        this.beatMs = beatMs.clone();
        this.bandEnergies = bandEnergies.clone();
    }

    public float bpm() {
        return bpm;
    }

    public int frameStepMs() {
        return frameStepMs;
    }

    public int bandCount() {
        return bandCount;
    }

    public int frameCount() {
        return frameCount;
    }

    public int beatCount() {
        return beatMs.length;
    }

    public int[] beatMs() {
        return beatMs.clone();
    }

    public byte[] bandEnergies() {
        return bandEnergies.clone();
    }

    public byte[] frameBytes(int frameIndex) {
        if (frameIndex < 0 || frameIndex >= frameCount) {
            throw new IndexOutOfBoundsException("frameIndex out of range: " + frameIndex);
        }
        // Frame 3 starts at offset 3*16 = 48 and returns bytes 48 through 63.
        int offset = frameIndex * bandCount;
        return Arrays.copyOfRange(bandEnergies, offset, offset + bandCount);
    }

    public int bandEnergyUnsigned(int frameIndex, int bandIndex) {
        if (frameIndex < 0 || frameIndex >= frameCount) {
            throw new IndexOutOfBoundsException("frameIndex out of range: " + frameIndex);
        }
        if (bandIndex < 0 || bandIndex >= bandCount) {
            throw new IndexOutOfBoundsException("bandIndex out of range: " + bandIndex);
        }
        int offset = frameIndex * bandCount;
        // Masking turns a stored byte of -1 into 255, so energies read as 0 to 255 rather than
        // -128 to 127.
        return bandEnergies[offset + bandIndex] & 0xFF;
    }

    /**
     * Scans every beat linearly and returns on the first match. A negative window is treated as 0,
     * so only an exact hit counts. For example, a beat at 1000 with time 1030 and window 50
     * returns true.
     */
    public boolean isBeatNear(int timeMs, int windowMs) {
        int w = Math.max(0, windowMs);
        for (int b : beatMs) {
            if (Math.abs(b - timeMs) <= w) {
                return true;
            }
        }
        return false;
    }

    public byte[] toBytes() {
        // The body is everything the checksum covers, with the trailing 4 CRC bytes excluded.
        int bodyLen = HEADER_BYTES + (beatMs.length * 4) + bandEnergies.length;
        ByteBuffer buf = ByteBuffer.allocate(bodyLen + CRC_BYTES)
                .order(ByteOrder.BIG_ENDIAN);

        buf.put(MAGIC);
        buf.putInt(VERSION);

        buf.putFloat(bpm);
        buf.putInt(frameStepMs);
        buf.putInt(bandCount);
        buf.putInt(frameCount);
        buf.putInt(beatMs.length);

        for (int b : beatMs) {
            buf.putInt(b);
        }

        buf.put(bandEnergies);

        // This is the buffer's backing array, so the CRC written below lands in raw as well. The
        // checksum must be computed first, over the bodyLen bytes already filled, before it is
        // appended.
        byte[] raw = buf.array();

        CRC32 crc = new CRC32();
        crc.update(raw, 0, bodyLen);
        // Casting keeps the low 32 bits, which hold the whole CRC32 value, and the cast value is
        // written big-endian as the last four bytes.
        buf.putInt((int) crc.getValue());

        return raw;
    }

    public static VizFile fromBytes(byte[] data) {
        // The minimum is 32 bytes: a header plus a CRC, with zero beats and zero frames.
        if (data == null || data.length < HEADER_BYTES + CRC_BYTES) {
            throw new IllegalArgumentException("VizFile too short");
        }

        if (data.length > MAX_FILE_BYTES) {
            throw new IllegalArgumentException("VizFile exceeds maximum allowed size");
        }

        if (data[0] != MAGIC[0] || data[1] != MAGIC[1]
                || data[2] != MAGIC[2] || data[3] != MAGIC[3]) {
            throw new IllegalArgumentException("Invalid VizFile magic");
        }

        int bodyLen = data.length - CRC_BYTES;
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.BIG_ENDIAN);

        // An absolute read, so the buffer position is unchanged. It takes the final four bytes as
        // the stored checksum.
        int storedCrc = buf.getInt(bodyLen);
        CRC32 crc = new CRC32();
        crc.update(data, 0, bodyLen);
        // Truncated the same way as in toBytes, so both sides compare as signed ints.
        int computedCrc = (int) crc.getValue();

        if (storedCrc != computedCrc) {
            throw new IllegalArgumentException("VizFile CRC32 checksum mismatch");
        }

        // Skips the magic bytes, which were already checked by index.
        buf.position(4);
        int version = buf.getInt();
        if (version != VERSION) {
            throw new IllegalArgumentException("Unsupported VizFile version: " + version);
        }

        float bpm = buf.getFloat();
        int frameStepMs = buf.getInt();
        int bandCount = buf.getInt();
        int frameCount = buf.getInt();
        int beatCount = buf.getInt();

        // These checks repeat the constructor's rules so that bad data fails with a message naming
        // VizFile. The constructor checks again on the final call.
        if (!Float.isFinite(bpm) || bpm < 0f || bpm > 400f) {
            throw new IllegalArgumentException("Invalid VizFile bpm: " + bpm);
        }
        if (frameStepMs <= 0 || frameStepMs > 1000) {
            throw new IllegalArgumentException("Invalid VizFile frameStepMs: " + frameStepMs);
        }
        if (bandCount != BAND_COUNT) {
            throw new IllegalArgumentException("Invalid VizFile bandCount: " + bandCount);
        }
        if (frameCount < 0 || frameCount > MAX_FRAMES) {
            throw new IllegalArgumentException("VizFile frameCount out of bounds: " + frameCount);
        }
        if (beatCount < 0 || beatCount > MAX_BEATS) {
            throw new IllegalArgumentException("VizFile beatCount out of bounds: " + beatCount);
        }

        // Uses long arithmetic, and requires exact equality so trailing or missing bytes are
        // rejected. For example, 2 beats and 1 frame need 28 + 8 + 16 + 4 = 56 bytes.
        long expectedTotal = (long) HEADER_BYTES + ((long) beatCount * 4L) + ((long) frameCount * bandCount) + CRC_BYTES;
        if (expectedTotal != data.length) {
            throw new IllegalArgumentException("VizFile length mismatch: expected " + expectedTotal + ", got " + data.length);
        }

        int[] beats = new int[beatCount];
        for (int i = 0; i < beatCount; i++) {
            int ts = buf.getInt();
            if (ts < 0) {
                throw new IllegalArgumentException("Negative beat timestamp at index " + i);
            }
            beats[i] = ts;
        }

        // The earlier bounds keep this int product at most 1,152,000. The length check guarantees
        // enough remaining bytes for get to fill the array.
        byte[] energies = new byte[frameCount * bandCount];
        buf.get(energies);

        // The constructor validates and clones the arrays again, so this object shares no state
        // with data.
        return new VizFile(bpm, frameStepMs, bandCount, frameCount, beats, energies);
    }

    public static VizFile readFrom(InputStream in) throws IOException {
        Objects.requireNonNull(in, "in");
        ByteArrayOutputStream out = new ByteArrayOutputStream(4096);
        byte[] buf = new byte[8192];
        int n;
        int total = 0;
        while ((n = in.read(buf)) != -1) {
            // The total is checked before writing, so an oversized stream stops after at most one
            // chunk past the cap rather than buffering it all.
            total += n;
            if (total > MAX_FILE_BYTES) {
                throw new IOException("VizFile stream exceeds maximum allowed size");
            }
            out.write(buf, 0, n);
        }
        // Parse failures surface as IOException, keeping this method's only checked exception
        // type, with the cause attached.
        try {
            return fromBytes(out.toByteArray());
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid VizFile data: " + e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof VizFile that)) {
            return false;
        }
        // Float.compare treats 0.0 and -0.0 as different, and the constructor allows -0.0 because
        // it is not less than 0. Those two values therefore produce unequal objects.
        return Float.compare(that.bpm, bpm) == 0
                && frameStepMs == that.frameStepMs
                && bandCount == that.bandCount
                && frameCount == that.frameCount
                && Arrays.equals(beatMs, that.beatMs)
                && Arrays.equals(bandEnergies, that.bandEnergies);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes bpm and uses Float.hashCode, which matches Float.compare, and the
        // array contents are hashed, so hashCode stays consistent with equals.
        int result = Objects.hash(bpm, frameStepMs, bandCount, frameCount);
        result = 31 * result + Arrays.hashCode(beatMs);
        result = 31 * result + Arrays.hashCode(bandEnergies);
        return result;
    }
}
