/*
 * Converts jukebox messages to and from bytes in two wire forms. One is a JSON envelope carrying a
 * version, an op name and any fields. The other is a compact big-endian binary bundle of
 * visualizer frames, marked by a two-byte magic. Senders build field maps with the ...ToMap
 * helpers and pass them to encodeEnvelope; receivers run decodeEnvelope and then the matching
 * ...FromMap helper on the payload, so each pair must agree on key names and value types. Both
 * decoders reject frames over MAX_FRAME_BYTES before parsing. The Envelope and VizBundle records
 * copy their inputs, so decoded values cannot change afterwards.
 */
package dev.fugu.jukebox.core.protocol;

import dev.fugu.jukebox.core.model.Album;
import dev.fugu.jukebox.core.model.EqBand;
import dev.fugu.jukebox.core.model.EqProfile;
import dev.fugu.jukebox.core.model.ListeningEntry;
import dev.fugu.jukebox.core.model.PlayerEqState;
import dev.fugu.jukebox.core.model.PlayerJukeboxSettings;
import dev.fugu.jukebox.core.model.TrackMeta;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class JukeboxProtocol {

    /**
     * Written as the v key of every envelope; decodeEnvelope rejects any other value, so changing
     * it breaks peers that still send the old number.
     */
    public static final int PROTOCOL_VERSION = 1;
    public static final String CHANNEL_S2C = "fugu:jb_s2c";
    public static final String CHANNEL_C2S = "fugu:jb_c2s";
    public static final int VIZ_VERSION = 1;
    public static final int VIZ_MAX_FRAMES = 8;
    public static final int VIZ_BAND_COUNT = 16;          // 0..15
    /**
     * encodeVizBundle writes the header fields in exactly this order, and decodeVizBundle reads
     * them in the same order. Adding a field means changing this sum and both methods together.
     */
    public static final int VIZ_HEADER_BYTES = 2 + 1 + 4 + 4 + 2 + 1 + 1; // magic(2) + ver(1) + sessionHash(4) + startFrameMs(4 uint32) + stepMs(2) + beatEnergy(1) + frameCount(1) = 15
    /**
     * A shared ceiling of 28672 bytes for JSON envelopes and viz bundles, checked after encoding
     * and before any decode parsing.
     */
    public static final int MAX_FRAME_BYTES = 28 * 1024;

    /**
     * isVizBundleFrame and decodeVizBundle test these two leading bytes to tell a binary bundle
     * from a JSON envelope.
     */
    public static final byte VIZ_MAGIC_0 = 'J';   // 0x4A
    public static final byte VIZ_MAGIC_1 = 'V';   // 0x56

    /**
     * Holds only static helpers and nested records, so it is never instantiated.
     */
    private JukeboxProtocol() {
    }

    // ===== Envelope =====

    // encode JSON envelope
    public static byte[] encodeEnvelope(String op, Map<String, Object> fields) {
        // A null or blank op is rejected here with the same rule the Envelope constructor applies
        // on decode.
        Objects.requireNonNull(op, "op");
        if (op.isBlank()) {
            throw new IllegalArgumentException("op must not be blank");
        }

        // Build the payload map: {v, op, ...fields}
        // Use LinkedHashMap so `v` and `op` appear first in the JSON for readability and deterministic output.
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("v", PROTOCOL_VERSION);
        envelope.put("op", op);
        // A null fields map yields an envelope holding only v and op.
        if (fields != null) {
            // Caller fields cannot override the reserved keys v/op.
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                String k = e.getKey();
                // A caller's v or op entry is dropped silently rather than raising an error.
                if (!"v".equals(k) && !"op".equals(k)) {
                    envelope.put(k, e.getValue());
                }
            }
        }

        byte[] encoded = StrictJson.stringifyUtf8(envelope);
        // The size is only known after serialization, so the limit is checked here. For example, a
        // long list of custom EQ profiles fails at this point, not while the map is built.
        if (encoded.length > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException(
                    "Encoded envelope exceeds MAX_FRAME_BYTES (" + MAX_FRAME_BYTES + "): " + encoded.length
            );
        }
        return encoded;
    }

    // decode JSON envelope
    public static Envelope decodeEnvelope(byte[] bytes) {
        // Null and zero-length input share one error, so callers need no separate null check.
        if (bytes == null || bytes.length == 0) {
            throw new IllegalArgumentException("Empty protocol frame");
        }
        if (bytes.length > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException(
                    "Protocol frame exceeds MAX_FRAME_BYTES (" + MAX_FRAME_BYTES + "): " + bytes.length
            );
        }

        // The version is checked before op, so a peer on another protocol version gets a version
        // error even if its op key is missing or named differently.
        Map<String, Object> map = StrictJson.parseObjectUtf8(bytes);
        int version = StrictJson.requireInt(map, "v");
        if (version != PROTOCOL_VERSION) {
            throw new IllegalArgumentException("Unsupported protocol version: " + version);
        }
        String op = StrictJson.requireString(map, "op");
        if (op.isBlank()) {
            throw new IllegalArgumentException("Blank op in envelope");
        }

        // The envelope retains the full map (including v/op). Body fields are simply: map minus v/op.
        // Callers that want strict field reads can use StrictJson helpers on envelope.payload.
        return new Envelope(version, op, map);
    }

    // ===== Viz bundle =====

    public static boolean isVizBundleFrame(byte[] bytes) {
        // Checks only the first two bytes and never throws, so it is a cheap routing test before
        // choosing decodeVizBundle or decodeEnvelope.
        return bytes != null
                && bytes.length >= 2
                && bytes[0] == VIZ_MAGIC_0
                && bytes[1] == VIZ_MAGIC_1;
    }

    // encode binary viz bundle (up to 8 frames)
    public static byte[] encodeVizBundle(VizBundle bundle) {
        Objects.requireNonNull(bundle, "bundle");

        int frameCount = bundle.frameCount();
        // For example, 8 frames give 15 + 8 × 16 = 143 bytes, far under the limit.
        int totalBytes = VIZ_HEADER_BYTES + frameCount * VIZ_BAND_COUNT;
        // frameCount is already capped to ≤ 8 at construction, so this is bounded; keep as defense.
        if (totalBytes > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("VizBundle exceeds MAX_FRAME_BYTES");
        }

        ByteBuffer buf = ByteBuffer.allocate(totalBytes).order(ByteOrder.BIG_ENDIAN);
        buf.put(VIZ_MAGIC_0);
        buf.put(VIZ_MAGIC_1);
        buf.put((byte) VIZ_VERSION);
        buf.putInt(bundle.sessionIdHash32()); // 4 bytes: FNV-1a hash of sessionId, precomputed by caller
        // A value such as 4294967295 becomes the int bits of -1 here; the decoder's
        // Integer.toUnsignedLong turns it back into 4294967295.
        buf.putInt((int) bundle.startFrameMs()); // uint32 start frame (reinterpret the long-held uint32 as int bits)
        // The constructor allows up to 65535. Values above 32767 become negative shorts, but the
        // 16 bits on the wire are unchanged and the decoder reads them as unsigned.
        buf.putShort((short) bundle.stepMs());
        buf.put((byte) bundle.beatEnergy());
        buf.put((byte) frameCount);

        byte[][] frames = bundle.frames();
        // The constructor ensures every frame is exactly VIZ_BAND_COUNT bytes, so these puts fill
        // the buffer exactly with no slack. frames() returns a copy, so this loop never touches
        // the record's own arrays.
        for (int i = 0; i < frameCount; i++) {
            // frame = byte[16]
            buf.put(frames[i]);
        }
        // The buffer was sized to the exact total, so the whole backing array is the encoded
        // frame.
        return buf.array();
    }

    // decode binary viz bundle
    public static VizBundle decodeVizBundle(byte[] bytes) {
        // Requiring the full 15-byte header first means the fixed reads below cannot run past the
        // end.
        if (bytes == null || bytes.length < VIZ_HEADER_BYTES) {
            throw new IllegalArgumentException("Truncated VizBundle frame");
        }
        if (bytes.length > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("VizBundle frame exceeds MAX_FRAME_BYTES");
        }
        if (bytes[0] != VIZ_MAGIC_0 || bytes[1] != VIZ_MAGIC_1) {
            throw new IllegalArgumentException("Invalid VizBundle magic");
        }

        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.BIG_ENDIAN);
        // Skips the two magic bytes already checked above.
        buf.position(2);

        int version = buf.get() & 0xFF;
        if (version != VIZ_VERSION) {
            throw new IllegalArgumentException("Unsupported VizBundle version: " + version);
        }

        int sessionIdHash32 = buf.getInt();
        long startFrameMs = Integer.toUnsignedLong(buf.getInt());
        int stepMs = Short.toUnsignedInt(buf.getShort());
        int beatEnergy = buf.get() & 0xFF;
        // Read as unsigned, so the count can be up to 255 before the cap below.
        int frameCount = buf.get() & 0xFF;

        // The count is capped before the length check, so a bogus count is reported as too many
        // frames rather than as a length mismatch.
        if (frameCount > VIZ_MAX_FRAMES) {
            throw new IllegalArgumentException(
                    "VizBundle frameCount exceeds max " + VIZ_MAX_FRAMES + ": " + frameCount
            );
        }

        // The length must match exactly, and trailing bytes are rejected. For example, a
        // frameCount of 2 requires 15 + 32 = 47 bytes.
        int expectedLength = VIZ_HEADER_BYTES + frameCount * VIZ_BAND_COUNT;
        if (bytes.length != expectedLength) {
            throw new IllegalArgumentException(
                    "VizBundle length mismatch: expected " + expectedLength + ", got " + bytes.length
            );
        }

        // VizBundle constructor validates stepMs ≤ 65535, beatEnergy ≤ 255, and uint32 startFrameMs.
        byte[][] frames = new byte[frameCount][VIZ_BAND_COUNT];
        for (int i = 0; i < frameCount; i++) {
            buf.get(frames[i]);
        }
        // The wire can carry a stepMs of 0, which this constructor rejects, so such a frame fails
        // here after all bytes are read.
        return new VizBundle(sessionIdHash32, startFrameMs, stepMs, beatEnergy, frames);
    }

    // session id FNV-1a hash
    public static int hashSessionId(String sessionId) {
        Objects.requireNonNull(sessionId, "sessionId");
        byte[] utf8 = sessionId.getBytes(StandardCharsets.UTF_8);
        // These are the FNV-1a 32-bit offset basis and prime. Java int multiplication wraps modulo
        // 2^32, which is the arithmetic FNV needs, so no masking is required.
        int hash = 0x811C9DC5;
        for (byte b : utf8) {
            // The mask makes negative Java bytes from non-ASCII UTF-8 count as 128..255, so the
            // hash matches an unsigned-byte implementation.
            hash ^= b & 0xFF;
            hash *= 0x01000193;
        }
        return hash;
    }

    // ===== Nested models =====

    public static Map<String, Object> eqBandToMap(EqBand band) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("freqHz", band.freqHz());
        m.put("gainDb", band.gainDb());
        m.put("q", band.q());
        // The enum constant name goes on the wire, and eqBandFromMap reads it back with valueOf,
        // so renaming a FilterType constant breaks decoding of existing data.
        m.put("type", band.type().name());
        return m;
    }

    // parse eq band
    public static EqBand eqBandFromMap(Map<String, Object> m) {
        double freqHz = StrictJson.requireDouble(m, "freqHz");
        double gainDb = StrictJson.requireDouble(m, "gainDb");
        double q = StrictJson.requireDouble(m, "q");
        String typeName = StrictJson.requireString(m, "type");
        // Enum.valueOf is case-sensitive and throws IllegalArgumentException for an unknown name,
        // so a bad type fails the whole band.
        EqBand.FilterType type = EqBand.FilterType.valueOf(typeName);
        return new EqBand(freqHz, gainDb, q, type);
    }

    public static Map<String, Object> eqProfileToMap(EqProfile profile) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", profile.id());
        m.put("name", profile.name());
        m.put("builtIn", profile.builtIn());
        m.put("preampDb", profile.preampDb());
        List<Map<String, Object>> bands = new ArrayList<>(EqProfile.BAND_COUNT);
        for (EqBand band : profile.bands()) {
            bands.add(eqBandToMap(band));
        }
        m.put("bands", bands);
        return m;
    }

    // parse eq profile
    public static EqProfile eqProfileFromMap(Map<String, Object> m) {
        String id = StrictJson.requireString(m, "id");
        String name = StrictJson.requireString(m, "name");
        boolean builtIn = StrictJson.requireBoolean(m, "builtIn");
        double preampDb = StrictJson.requireDouble(m, "preampDb");
        List<Object> rawBands = StrictJson.requireArray(m, "bands");
        List<EqBand> bands = new ArrayList<>(rawBands.size());
        for (Object item : rawBands) {
            // Any entry that is not a JSON object fails the whole profile; it is never skipped.
            if (item instanceof Map<?, ?> bm) {
                @SuppressWarnings("unchecked")
                Map<String, Object> bMap = (Map<String, Object>) bm;
                bands.add(eqBandFromMap(bMap));
            } else {
                throw new IllegalArgumentException("Expected band object");
            }
        }
        return new EqProfile(id, name, builtIn, preampDb, bands);
    }

    public static Map<String, Object> playerEqStateToMap(PlayerEqState state) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("revision", state.revision());
        m.put("activeProfileId", state.activeProfileId());
        // Only the profile values are written; the map keys are dropped and rebuilt from each
        // profile's id on decode.
        List<Map<String, Object>> custom = new ArrayList<>(state.customProfiles().size());
        for (EqProfile p : state.customProfiles().values()) {
            custom.add(eqProfileToMap(p));
        }
        m.put("customProfiles", custom);
        m.put("othersOverrideEnabled", state.othersOverrideEnabled());
        m.put("othersProfile", eqProfileToMap(state.othersProfile()));
        m.put("bypassEmitterEq", state.bypassEmitterEq());
        return m;
    }

    public static PlayerEqState playerEqStateFromMap(Map<String, Object> m) {
        long revision = StrictJson.requireLong(m, "revision");
        String activeProfileId = StrictJson.requireString(m, "activeProfileId");
        List<Object> rawCustom = StrictJson.requireArray(m, "customProfiles");
        Map<String, EqProfile> custom = new LinkedHashMap<>();
        for (Object item : rawCustom) {
            if (item instanceof Map<?, ?> pm) {
                @SuppressWarnings("unchecked")
                Map<String, Object> pMap = (Map<String, Object>) pm;
                EqProfile p = eqProfileFromMap(pMap);
                // When ids are duplicated, the later profile replaces the earlier value but keeps
                // the first one's position in the LinkedHashMap order.
                custom.put(p.id(), p);
            } else {
                throw new IllegalArgumentException("Expected custom profile object");
            }
        }
        boolean othersOverrideEnabled = StrictJson.requireBoolean(m, "othersOverrideEnabled");
        // othersProfile is required and goes through the full profile parser, so a missing or
        // malformed one fails the whole state.
        EqProfile othersProfile = eqProfileFromMap(StrictJson.requireObject(m, "othersProfile"));
        boolean bypassEmitterEq = StrictJson.requireBoolean(m, "bypassEmitterEq");
        return new PlayerEqState(
                revision,
                activeProfileId,
                custom,
                othersOverrideEnabled,
                othersProfile,
                bypassEmitterEq
        );
    }

    public static Map<String, Object> settingsToMap(PlayerJukeboxSettings settings) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("ownVolume", settings.ownVolume());
        m.put("othersVolume", settings.othersVolume());
        m.put("volumeRevision", settings.volumeRevision());
        m.put("eq", playerEqStateToMap(settings.eq()));
        m.put("mobHeadbangEnabled", settings.mobHeadbangEnabled());
        return m;
    }

    // parse jukebox settings
    public static PlayerJukeboxSettings settingsFromMap(Map<String, Object> m) {
        double ownVolume = StrictJson.requireDouble(m, "ownVolume");
        double othersVolume = StrictJson.requireDouble(m, "othersVolume");
        long volumeRevision = StrictJson.requireLong(m, "volumeRevision");
        // The nested EQ state is parsed with the same strict rules, so any error inside it fails
        // the settings as a whole.
        PlayerEqState eq = playerEqStateFromMap(StrictJson.requireObject(m, "eq"));
        boolean mobHeadbang = StrictJson.requireBoolean(m, "mobHeadbangEnabled");
        return new PlayerJukeboxSettings(ownVolume, othersVolume, volumeRevision, eq, mobHeadbang);
    }

    public static Map<String, Object> trackMetaToMap(TrackMeta meta) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("trackId", meta.trackId());
        m.put("audioHash", meta.audioHash());
        m.put("coverHash", meta.coverHash());
        m.put("title", meta.title());
        m.put("artist", meta.artist());
        m.put("durationMs", meta.durationMs());
        m.put("sourceKey", meta.sourceKey());
        m.put("format", meta.format());
        m.put("coverSource", meta.coverSource());
        m.put("addedAtEpochSec", meta.addedAtEpochSec());
        return m;
    }

    // parse TrackMeta
    public static TrackMeta trackMetaFromMap(Map<String, Object> m) {
        // trackId, audioHash, durationMs and addedAtEpochSec are required. Every other text field
        // defaults to an empty string, except format, which defaults to "opus" when absent.
        return new TrackMeta(
                StrictJson.requireString(m, "trackId"),
                StrictJson.requireString(m, "audioHash"),
                StrictJson.optString(m, "coverHash", ""),
                StrictJson.optString(m, "title", ""),
                StrictJson.optString(m, "artist", ""),
                StrictJson.requireLong(m, "durationMs"),
                StrictJson.optString(m, "sourceKey", ""),
                StrictJson.optString(m, "format", "opus"),
                StrictJson.optString(m, "coverSource", ""),
                StrictJson.requireLong(m, "addedAtEpochSec")
        );
    }

    public static Map<String, Object> albumToMap(Album album) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("albumId", album.albumId());
        m.put("name", album.name());
        // The track id list is placed in the map as is, so its order on the wire is the album's
        // order.
        m.put("trackIds", album.trackIds());
        m.put("coverHash", album.coverHash());
        m.put("createdAtEpochSec", album.createdAtEpochSec());
        m.put("updatedAtEpochSec", album.updatedAtEpochSec());
        return m;
    }

    // parse Album
    public static Album albumFromMap(Map<String, Object> m) {
        // The id array is checked before the other fields are read, so a non-string id is reported
        // ahead of a missing albumId or name.
        List<Object> rawIds = StrictJson.requireArray(m, "trackIds");
        List<String> ids = new ArrayList<>(rawIds.size());
        for (Object item : rawIds) {
            if (item instanceof String s) {
                ids.add(s);
            } else {
                throw new IllegalArgumentException("Expected string trackId");
            }
        }
        return new Album(
                StrictJson.requireString(m, "albumId"),
                StrictJson.requireString(m, "name"),
                ids,
                StrictJson.optString(m, "coverHash", ""),
                StrictJson.requireLong(m, "createdAtEpochSec"),
                StrictJson.requireLong(m, "updatedAtEpochSec")
        );
    }

    public static Map<String, Object> listeningEntryToMap(ListeningEntry e) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("listenerUuid", e.listenerUuid());
        m.put("listenerName", e.listenerName());
        m.put("sessionId", e.sessionId());
        m.put("ownerUuid", e.ownerUuid());
        m.put("ownerName", e.ownerName());
        m.put("trackTitle", e.trackTitle());
        m.put("trackArtist", e.trackArtist());
        m.put("coverHash", e.coverHash());
        m.put("ownSession", e.ownSession());
        byte[] bands = e.miniBands8();
        List<Integer> bandInts = new ArrayList<>(ListeningEntry.MINI_BAND_COUNT);
        for (byte b : bands) {
            // The mask sends each band as 0..255 instead of a signed -128..127, which matches the
            // clamp in listeningEntryFromMap.
            bandInts.add(b & 0xFF);
        }
        m.put("miniBands8", bandInts);
        return m;
    }

    // parse ListeningEntry
    public static ListeningEntry listeningEntryFromMap(Map<String, Object> m) {
        List<Object> rawBands = StrictJson.requireArray(m, "miniBands8");
        // The result always has 8 entries. Missing elements stay 0 and extra ones are ignored; for
        // example, [300, -5] decodes to 255, 0 and then six zeros.
        byte[] bands = new byte[ListeningEntry.MINI_BAND_COUNT];
        for (int i = 0; i < Math.min(rawBands.size(), bands.length); i++) {
            Object item = rawBands.get(i);
            if (!(item instanceof Number n)) {
                throw new IllegalArgumentException("Expected numeric miniBands8 element");
            }
            // Clamp to [0, 255]: the wire value is a byte carried as a JSON number; stored as unsigned (0..255).
            int v = Math.max(0, Math.min(255, n.intValue()));
            // After the clamp, the cast keeps the unsigned value's bit pattern, so 255 is stored
            // as the byte -1.
            bands[i] = (byte) v;
        }
        return new ListeningEntry(
                StrictJson.requireString(m, "listenerUuid"),
                StrictJson.optString(m, "listenerName", ""),
                StrictJson.requireString(m, "sessionId"),
                StrictJson.optString(m, "ownerUuid", ""),
                StrictJson.optString(m, "ownerName", ""),
                StrictJson.optString(m, "trackTitle", ""),
                StrictJson.optString(m, "trackArtist", ""),
                StrictJson.optString(m, "coverHash", ""),
                StrictJson.requireBoolean(m, "ownSession"),
                bands
        );
    }

    // ===== Envelope record =====

    public record Envelope(int version, String op, Map<String, Object> payload) {
        /**
         * Runs for every Envelope, including those built by decodeEnvelope, so a blank op can
         * never exist in an instance.
         */
        public Envelope {
            Objects.requireNonNull(op, "op");
            if (op.isBlank()) {
                throw new IllegalArgumentException("op must not be blank");
            }
            // A null payload becomes an empty map. Otherwise the entries are copied in their
            // original key order and wrapped read-only, so later changes to the caller's map do
            // not show through.
            payload = payload == null
                    ? Map.of()
                    : Collections.unmodifiableMap(new LinkedHashMap<>(payload));
        }
    }

    // ===== VizBundle record =====

    public record VizBundle(
            int sessionIdHash32,
            long startFrameMs,
            int stepMs,
            int beatEnergy,
            byte[][] frames
    ) {
        /**
         * The ranges checked here are what the encoder's narrowing casts rely on; a stepMs of 0 is
         * rejected even though its field could hold it.
         */
        public VizBundle {
            // sessionIdHash32 is an int32 (signed or unsigned on the wire); the full int range is accepted.
            if (startFrameMs < 0 || startFrameMs > 0xFFFFFFFFL) {
                throw new IllegalArgumentException("startFrameMs out of unsigned 32-bit range: " + startFrameMs);
            }
            if (stepMs <= 0 || stepMs > 0xFFFF) {
                throw new IllegalArgumentException("stepMs out of range [1, 65535]: " + stepMs);
            }
            if (beatEnergy < 0 || beatEnergy > 0xFF) {
                throw new IllegalArgumentException("beatEnergy out of range [0, 255]: " + beatEnergy);
            }
            Objects.requireNonNull(frames, "frames");
            if (frames.length > VIZ_MAX_FRAMES) {
                throw new IllegalArgumentException(
                        "frameCount exceeds max " + VIZ_MAX_FRAMES + ": " + frames.length
                );
            }
            // Defensive copy so callers cannot mutate the bundle after construction.
            byte[][] copy = new byte[frames.length][];
            // A null frame or one of the wrong length fails construction, with the frame's index
            // in the message.
            for (int i = 0; i < frames.length; i++) {
                byte[] frame = Objects.requireNonNull(frames[i], "frame[" + i + "]");
                if (frame.length != VIZ_BAND_COUNT) {
                    throw new IllegalArgumentException("Each viz frame must have " + VIZ_BAND_COUNT + " bytes");
                }
                copy[i] = frame.clone();
            }
            frames = copy;
        }

        // byte[][] is a mutable array type that record accessors normally share by reference; return clones to
        // keep the bundle immutable regardless of how callers treat the returned array.
        @Override
        public byte[][] frames() {
            // Every call allocates and copies all frames; use frameCount() when only the count is
            // needed.
            byte[][] copy = new byte[frames.length][];
            for (int i = 0; i < frames.length; i++) {
                copy[i] = frames[i].clone();
            }
            return copy;
        }

        /**
         * Reads the field directly, so it avoids the copy that frames() makes.
         */
        public int frameCount() {
            return frames.length;
        }

        /**
         * A record's default equals would compare the frames array by reference; this override
         * compares contents, so two decodes of the same bytes are equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof VizBundle that)) {
                return false;
            }
            return sessionIdHash32 == that.sessionIdHash32
                    && startFrameMs == that.startFrameMs
                    && stepMs == that.stepMs
                    && beatEnergy == that.beatEnergy
                    && Arrays.deepEquals(frames, that.frames);
        }

        @Override
        public int hashCode() {
            // Arrays.deepHashCode keeps the hash consistent with the content-based equals above.
            int result = Objects.hash(sessionIdHash32, startFrameMs, stepMs, beatEnergy);
            result = 31 * result + Arrays.deepHashCode(frames);
            return result;
        }
    }
}
