/* Tests of the envelope and viz bundle wire forms, the map converters and the session hash. */
package dev.fugu.jukebox.core.protocol;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.jukebox.core.model.Album;
import dev.fugu.jukebox.core.model.DefaultEqProfiles;
import dev.fugu.jukebox.core.model.ListeningEntry;
import dev.fugu.jukebox.core.model.PlayerEqState;
import dev.fugu.jukebox.core.model.PlayerJukeboxSettings;
import dev.fugu.jukebox.core.model.TrackMeta;
import dev.fugu.jukebox.core.policy.EqPolicy;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class JukeboxProtocolTest {

    /* Sends a map the way the peers do: through an envelope's bytes and back. */
    private static Map<String, Object> overTheWire(String key, Map<String, Object> value) {
        // Wraps the value in a "sync" envelope and parses it back, so converters must cope with
        // JSON typing, such as integers returning as Long.
        byte[] bytes = JukeboxProtocol.encodeEnvelope("sync", Map.of(key, value));
        return StrictJson.requireObject(JukeboxProtocol.decodeEnvelope(bytes).payload(), key);
    }

    @Test
    void envelopeRoundTripsWithReservedKeysFirst() {
        Map<String, Object> fields = new LinkedHashMap<>();
        // The caller's "v" and "op" entries imitate reserved keys; the prefix check shows the
        // encoder's version and op come first and the caller's "track" follows directly.
        fields.put("v", 99);
        fields.put("op", "spoof");
        fields.put("track", "t1");
        byte[] bytes = JukeboxProtocol.encodeEnvelope("play", fields);
        assertTrue(new String(bytes, StandardCharsets.UTF_8).startsWith("{\"v\":1,\"op\":\"play\",\"track\""));
        // A JSON envelope must not be mistaken for a binary viz bundle.
        assertFalse(JukeboxProtocol.isVizBundleFrame(bytes));
        JukeboxProtocol.Envelope env = JukeboxProtocol.decodeEnvelope(bytes);
        assertEquals(JukeboxProtocol.PROTOCOL_VERSION, env.version());
        assertEquals("play", env.op());
        assertEquals("t1", StrictJson.requireString(env.payload(), "track"));
        // The decoded payload is read-only, so handlers cannot alter it.
        assertThrows(UnsupportedOperationException.class, () -> env.payload().put("x", 1));
    }

    @Test
    void envelopeRejectsOversizeBadVersionAndBadOp() {
        // A string of MAX_FRAME_BYTES plus the JSON around it exceeds the limit on encode.
        Map<String, Object> big = Map.of("blob", "x".repeat(JukeboxProtocol.MAX_FRAME_BYTES));
        assertThrows(IllegalArgumentException.class, () -> JukeboxProtocol.encodeEnvelope("op", big));
        // A brace padded with spaces, one byte longer than the limit, must be refused on decode.
        byte[] huge = new byte[JukeboxProtocol.MAX_FRAME_BYTES + 1];
        Arrays.fill(huge, (byte) ' ');
        huge[0] = '{';
        assertThrows(IllegalArgumentException.class, () -> JukeboxProtocol.decodeEnvelope(huge));
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class,
                () -> JukeboxProtocol.decodeEnvelope("{\"v\":2}".getBytes(StandardCharsets.UTF_8)));
        assertTrue(e.getMessage().contains("version"), e.getMessage());
        // A missing op, a blank op and empty input are all refused, as is encoding with a blank
        // op.
        for (String bad : List.of("{\"v\":1}", "{\"v\":1,\"op\":\" \"}", "")) {
            assertThrows(IllegalArgumentException.class,
                    () -> JukeboxProtocol.decodeEnvelope(bad.getBytes(StandardCharsets.UTF_8)), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> JukeboxProtocol.encodeEnvelope(" ", null));
    }

    @Test
    void vizBundleRoundTripsUnsignedFieldsAndRejectsBadFrames() {
        // Byte 255 and a 32-bit all-ones value test that unsigned fields survive Java's signed
        // bytes and ints; two frames of 16 bands give the 32 payload bytes after the header.
        byte[][] frames = new byte[2][JukeboxProtocol.VIZ_BAND_COUNT];
        frames[0][0] = (byte) 255;
        frames[1][15] = 7;
        JukeboxProtocol.VizBundle b = new JukeboxProtocol.VizBundle(
                JukeboxProtocol.hashSessionId("s1"), 0xFFFFFFFFL, 40_000, 255, frames);
        byte[] wire = JukeboxProtocol.encodeVizBundle(b);
        assertEquals(JukeboxProtocol.VIZ_HEADER_BYTES + 32, wire.length);
        assertTrue(JukeboxProtocol.isVizBundleFrame(wire));
        JukeboxProtocol.VizBundle back = JukeboxProtocol.decodeVizBundle(wire);
        assertEquals(b, back);

        // Each copy changes one header field as its name says: frame count, version, or the step
        // set to zero.
        byte[] tooMany = wire.clone();
        tooMany[14] = 9;
        byte[] badVersion = wire.clone();
        badVersion[2] = 2;
        byte[] zeroStep = wire.clone();
        zeroStep[11] = 0;
        zeroStep[12] = 0;
        // Also refused: one trailing byte, a copy cut to 14 bytes, and JSON text.
        for (byte[] bad : List.of(tooMany, badVersion, zeroStep, Arrays.copyOf(wire, wire.length + 1),
                Arrays.copyOf(wire, 14), "{\"v\":1,\"op\":\"aaaaaaaa\"}".getBytes(StandardCharsets.UTF_8))) {
            assertThrows(IllegalArgumentException.class, () -> JukeboxProtocol.decodeVizBundle(bad));
        }
        // Nine frames are refused by the constructor itself, before any encoding.
        assertThrows(IllegalArgumentException.class,
                () -> new JukeboxProtocol.VizBundle(0, 0, 50, 0, new byte[9][16]));
    }

    @Test
    void sessionHashIsFnv1a32OverUtf8() {
        assertEquals(0x811C9DC5, JukeboxProtocol.hashSessionId(""));
        assertEquals(0xE40C292C, JukeboxProtocol.hashSessionId("a"));
        assertEquals(0xBF9CF968, JukeboxProtocol.hashSessionId("foobar"));
    }

    @Test
    void modelMapsSurviveTheWire() {
        // Builds a non-default EQ state with a custom copy and an others profile, so the settings
        // map carries more than defaults.
        PlayerEqState eq = EqPolicy.editOwnBand(PlayerEqState.initial(), 2, 4.5, 1.1, null);
        eq = EqPolicy.selectOthersProfile(eq, DefaultEqProfiles.BASS_BOOST.id());
        PlayerJukeboxSettings settings = new PlayerJukeboxSettings(0.25, 1.0, 3L, eq, false);
        assertEquals(settings, JukeboxProtocol.settingsFromMap(
                overTheWire("s", JukeboxProtocol.settingsToMap(settings))));

        TrackMeta meta = new TrackMeta("t1", "h", "c", "Title", "Artist", 1234L, "key", "mp3", "url", 99L);
        assertEquals(meta, JukeboxProtocol.trackMetaFromMap(overTheWire("t", JukeboxProtocol.trackMetaToMap(meta))));
        // Only the required fields are given; the reader fills format with "opus" and title with
        // an empty string.
        TrackMeta minimal = JukeboxProtocol.trackMetaFromMap(
                Map.of("trackId", "t2", "audioHash", "h", "durationMs", 5L, "addedAtEpochSec", 6L));
        assertEquals("opus", minimal.format());
        assertEquals("", minimal.title());

        // The track list is in non-sorted order, so equality shows the order survives.
        Album album = new Album("a1", "Mix", List.of("t2", "t1"), "", 1L, 2L);
        assertEquals(album, JukeboxProtocol.albumFromMap(overTheWire("a", JukeboxProtocol.albumToMap(album))));

        // A band value of 255 checks that unsigned bytes round-trip through JSON numbers.
        ListeningEntry le = new ListeningEntry("u", "n", "sid", "o", "on", "tt", "ta", "c", true,
                new byte[]{(byte) 255, 1, 2});
        assertEquals(le, JukeboxProtocol.listeningEntryFromMap(
                overTheWire("l", JukeboxProtocol.listeningEntryToMap(le))));
        // Band values 300 and -5 are clamped to 255 and 0, and the short list is padded with zeros
        // to eight bytes.
        ListeningEntry clamped = JukeboxProtocol.listeningEntryFromMap(Map.of(
                "listenerUuid", "u", "sessionId", "s", "ownSession", false, "miniBands8", List.of(300L, -5L)));
        assertArrayEquals(new byte[]{(byte) 255, 0, 0, 0, 0, 0, 0, 0}, clamped.miniBands8());
    }
}
