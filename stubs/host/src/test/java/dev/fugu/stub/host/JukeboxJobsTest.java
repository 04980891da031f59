/*
 * Jobs M15-M20 of the mod, the jukebox, each played in the host stand-in against the media gateway
 * stand-in: the link, playback, the views, the settings screen, the sound options and vanilla disc
 * EQ; then the rules they rest on.
 */
package dev.fugu.stub.host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fugu.jukebox.core.model.PlayerEqState;
import dev.fugu.jukebox.core.model.PlayerJukeboxSettings;
import dev.fugu.jukebox.core.model.TrackMeta;
import dev.fugu.jukebox.core.protocol.JukeboxProtocol;
import dev.fugu.jukebox.core.security.JukeboxToken;
import dev.fugu.stub.gateway.MediaGatewayStub;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JukeboxJobsTest {
    private static final String SECRET = "test-secret";
    /** The host's player joining "localhost". */
    private static final String ME = UUID.nameUUIDFromBytes("player:localhost".getBytes(StandardCharsets.UTF_8)).toString();
    private static final String JOIN = "join localhost fugu:jb_c2s";

    @TempDir
    Path dir;
    private MediaGatewayStub gateway;
    private byte[] tone;
    private String hash;

    @AfterEach
    void stopGateway() {
        if (gateway != null) {
            gateway.stop();
        }
    }

    /** The gateway stand-in serving the 1 s Opus tone under its sha256; the mod pointed at it by media.properties. */
    private void startGateway() throws Exception {
        tone = Files.readAllBytes(Path.of("../../005_core/src/test/resources/tone-1khz-1s.opus"));
        Path media = Files.createDirectories(dir.resolve("media"));
        hash = served(tone);
        gateway = MediaGatewayStub.start(0, dir.resolve("gw"), media, SECRET, "local");
        Path cfg = Files.createDirectories(dir.resolve("game/config/fugu-companion"));
        Files.writeString(cfg.resolve("media.properties"), "gateway=http://127.0.0.1:" + gateway.port() + "\n");
    }

    /** The bytes put in the gateway's media folder under their sha256, which is returned. */
    private String served(byte[] bytes) throws Exception {
        String h = java.util.HexFormat.of().formatHex(java.security.MessageDigest.getInstance("SHA-256").digest(bytes));
        Files.write(dir.resolve("media").resolve(h), bytes);
        return h;
    }

    /** A 16x16 PNG cover served by the gateway under its sha256. */
    private String cover() throws Exception {
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(img, "png", png);
        return served(png.toByteArray());
    }

    private String token(String kind, String h) {
        return JukeboxToken.mint(SECRET, ME, "local", h, kind, System.currentTimeMillis() / 1000L + 900L);
    }

    private static String s2c(String op, Map<String, Object> fields) {
        return "recv fugu:jb_s2c " + new String(JukeboxProtocol.encodeEnvelope(op, fields), StandardCharsets.UTF_8);
    }

    private static String ack(double ownVolume) {
        return s2c("HELLO_ACK", Map.of("epoch", 7, "settings", JukeboxProtocol.settingsToMap(
                new PlayerJukeboxSettings(ownVolume, 0.7, 3, PlayerEqState.initial(), true))));
    }

    private static String sync(long ackSeq, double own, double others, PlayerEqState eq) {
        return s2c("SETTINGS_SYNC", Map.of("epoch", 7, "ackSeq", ackSeq, "settings", JukeboxProtocol.settingsToMap(
                new PlayerJukeboxSettings(own, others, 5, eq, true))));
    }

    /** A placed session of the local player two blocks away playing the tone. */
    private String upsert(String sessionId, String audioHash, long positionMs, boolean paused, String audioToken) {
        return upsert(sessionId, ME, audioHash, "", positionMs, paused, audioToken);
    }

    private String upsert(String sessionId, String owner, String audioHash, String coverHash, long positionMs, boolean paused,
            String audioToken) {
        Map<String, Object> f = new LinkedHashMap<>(Map.of("sessionId", sessionId, "ownerUuid", owner, "ownerName", "Bob",
                "world", "minecraft:overworld", "x", 2.5, "y", 64, "z", 0.5, "positionMs", positionMs, "paused", paused));
        f.put("track", JukeboxProtocol.trackMetaToMap(new TrackMeta("t-" + sessionId, audioHash, coverHash, "Tone", "Sine", 1000,
                "", "opus", "", 1)));
        f.put("audioUrl", "/v1/jukebox/audio/" + audioHash);
        f.put("audioToken", audioToken);
        f.put("instanceId", "jb-" + sessionId);
        return s2c("SESSION_UPSERT", f);
    }

    private static List<String> sent(List<String> out) {
        return out.stream().filter(l -> l.startsWith("c2s fugu:jb_c2s ")).map(l -> l.substring(16)).toList();
    }

    /** The now-playing card's progress bar end and time label in a frame ("" when no card is drawn). */
    private static String progress(List<String> frame) {
        return frame.stream().filter(l -> l.startsWith("fill 64,110 ") && l.endsWith("ff0075de") || l.startsWith("text 64,116 "))
                .map(l -> l.split(" ", 3)[2]).reduce((a, b) -> a + " " + b).orElse("");
    }

    @Test
    void linkHelloUntilAckThenKeysInteractionsAndResetOnDisconnect() throws Exception {
        List<String> out = HostRun.run(dir, JOIN, "tick 12", ack(0.4), "tick 30", "key K", "key M", "key ]", "key [",
                "key =", "tick", "block 1 64 2 jukebox", "hold CTRL", "hold SHIFT", "use 1 64 2", "sleep 200",
                "attack 1 64 2", "disconnect", JOIN, "key =", "tick");
        String hello = "{\"v\":1,\"op\":\"HELLO\",\"clientVersion\":\"1\",\"capabilities\":[\"opus\",\"eq10\",\"viz16\","
                + "\"vanilla_disc_eq\",\"world_cover\",\"tab_viz\"]}";
        String interact = "{\"v\":1,\"op\":\"INTERACT_JUKEBOX\",\"action\":\"%s\",\"world\":\"minecraft:overworld\",\"x\":1,\"y\":64,\"z\":2}";
        assertEquals(List.of(hello, hello, hello, "{\"v\":1,\"op\":\"KEY_ACTION\",\"action\":\"PLAY_PAUSE\"}",
                "{\"v\":1,\"op\":\"KEY_ACTION\",\"action\":\"NEXT\"}", "{\"v\":1,\"op\":\"KEY_ACTION\",\"action\":\"PREV\"}",
                "{\"v\":1,\"op\":\"VOLUME_UPDATE\",\"seq\":1,\"ownVolume\":0.45,\"othersVolume\":0.7}",
                interact.formatted("OPEN_UI"), interact.formatted("TOGGLE_BACKPACK"), hello, hello,
                "{\"v\":1,\"op\":\"KEY_ACTION\",\"action\":\"VOL_UP\"}"), sent(out));
        // FAIL: the game sends the server no use or attack of its own, so the jukebox is left as it is.
        assertTrue(out.containsAll(List.of("command /jb ui", "overlay ♪ 自分のジュークボックス音量: 45%", "use MAIN_HAND FAIL",
                "attack FAIL")));
    }

    @Test
    void linkRules() throws Exception {
        List<String> out = HostRun.run(dir, JOIN, "tick 200", "block 1 64 2 jukebox", "block 3 64 2 stone", "use 1 64 2",
                "hold CTRL", "use 1 64 2", "hold SHIFT", "use 3 64 2", "attack 3 64 2", "use 1 64 2", "attack 1 64 2");
        List<String> sent = sent(out);
        // HELLO on join and at most ten resends; no ACK came.
        assertEquals(11, sent.stream().filter(l -> l.contains("\"HELLO\"")).count());
        // Only Ctrl+Shift on a jukebox counts, and a second click within 180 ms is dropped.
        assertEquals(1, sent.stream().filter(l -> l.contains("INTERACT_JUKEBOX")).count());
        assertEquals(List.of("use MAIN_HAND PASS", "use MAIN_HAND PASS", "use MAIN_HAND PASS", "attack PASS",
                "use MAIN_HAND FAIL", "attack FAIL"), out.stream().filter(l -> l.startsWith("use MAIN") || l.startsWith("attack")).toList());
    }

    /** Runs the host with OpenAL Soft's wave output recording into out.wav. */
    private List<String> runHeard(String... commands) throws Exception {
        Files.writeString(dir.resolve("alsoft.conf"), "[wave]\nfile=" + dir.resolve("out.wav") + "\n");
        return HostRun.run(Map.of("ALSOFT_DRIVERS", "wave", "ALSOFT_CONF", dir.resolve("alsoft.conf").toString()), "",
                dir.resolve("game"), commands);
    }

    /** How long out.wav was heard: its 10 ms windows of float samples (after the "data" header) peaking above 0.05. */
    private long heardMs() throws Exception {
        byte[] w = Files.readAllBytes(dir.resolve("out.wav"));
        ByteBuffer b = ByteBuffer.wrap(w).order(ByteOrder.LITTLE_ENDIAN);
        int window = b.getShort(22) * b.getInt(24) / 100;
        int data = new String(w, StandardCharsets.ISO_8859_1).indexOf("data") + 8;
        ByteBuffer samples = ByteBuffer.wrap(w, data, w.length - data).order(ByteOrder.LITTLE_ENDIAN);
        long heard = 0;
        while (samples.remaining() >= 4 * window) {
            float peak = 0;
            for (int i = 0; i < window; i++) {
                peak = Math.max(peak, Math.abs(samples.getFloat()));
            }
            heard += peak > 0.05f ? 10 : 0;
        }
        return heard;
    }

    /** The tone's one-second audio page played four times over: a 4 s track in four pages. */
    private byte[] longTone() {
        java.io.ByteArrayOutputStream track = new java.io.ByteArrayOutputStream();
        track.write(tone, 0, 841);
        for (int i = 0; i < 4; i++) {
            track.write(tone, 841, 3806 - 841);
        }
        track.write(tone, 3806, tone.length - 3806);
        return track.toByteArray();
    }

    @Test
    void playbackDownloadsByRangeCachesDecodesAndIsHeard() throws Exception {
        startGateway();
        // The audio path comes with its first character percent-encoded, which the gateway must get as written.
        String upsert = upsert("s1", hash, 0, false, token("audio", hash))
                .replace("/audio/" + hash, "/audio/%" + Integer.toHexString(hash.charAt(0)) + hash.substring(1));
        List<String> out = runHeard(JOIN, ack(1.0), upsert, "tick", "render", "sleep 2000", "render");
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(0).containsAll(List.of("text 64,85 Tone", "text 64,97 Sine", "text 64,116 0:00 / 0:01")));
        assertEquals("194,113 ff0075de 0:01 / 0:01", progress(frames.get(1)));
        assertArrayEquals(tone, Files.readAllBytes(dir.resolve("game/fugu-jukebox-cache/audio/" + hash + ".ogg")));
        long heard = heardMs();
        assertTrue(heard > 800, heard + " ms");
    }

    @Test
    void playbackGoesOnAfterTheDownloadStalls() throws Exception {
        startGateway();
        byte[] bytes = longTone();
        String track = served(bytes);
        // A gateway answering the first Range with the first second of audio only, and the next one 1.5 s late.
        int split = 3806;
        HttpServer stalling = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        stalling.createContext("/", ex -> {
            // The handler reads only the first byte of the Range header and ignores the requested
            // end. If a request has no Range header, getFirst returns null and the handler fails
            // here, whereas a standard HTTP server answers 200 with the whole body.
            int from = Integer.parseInt(ex.getRequestHeaders().getFirst("Range").replaceAll("bytes=(\\d+)-.*", "$1"));
            // Whatever end was requested, a range starting at byte 0 gets only bytes 0 to split
            // minus one, and any other range gets everything to the end of the track. A request
            // from byte 0 asking for the whole file therefore receives less than an ordinary HTTP
            // server would send.
            int to = from == 0 ? split : bytes.length;
            try {
                Thread.sleep(from == 0 ? 0 : 1500);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (to - 1) + "/" + bytes.length);
            ex.sendResponseHeaders(206, to - from);
            try (OutputStream body = ex.getResponseBody()) {
                body.write(bytes, from, to - from);
            }
        });
        stalling.start();
        Files.writeString(dir.resolve("game/config/fugu-companion/media.properties"),
                "gateway=http://127.0.0.1:" + stalling.getAddress().getPort() + "\n");
        try {
            runHeard(JOIN, ack(1.0), upsert("s1", track, 0, false, token("audio", track)), "tick", "sleep 6500");
        } finally {
            stalling.stop(0);
        }
        long heard = heardMs();
        assertTrue(heard > 3600, heard + " ms");
    }

    @Test
    void playbackStopsForEachSessionThatAStopByInstanceRemoves() throws Exception {
        startGateway();
        String track = served(longTone());
        List<String> out = runHeard(JOIN, ack(1.0), upsert("s1", track, 0, false, token("audio", track)), "tick", "sleep 1000",
                s2c("SESSION_STOP", Map.of("instanceId", "jb-s1")), "render", "sleep 2000");
        // The 4 s track was heard until the stop, a second in.
        assertEquals("", progress(HostRun.frames(out).get(0)));
        long heard = heardMs();
        assertTrue(heard > 0 && heard < 1500, heard + " ms");
    }

    /** The heights of the 16 visualiser bars of the card (own session: 26 px plot ending at y 156). */
    private static List<Integer> bars(List<String> frame) {
        return frame.stream().filter(l -> l.matches("fill \\d+,\\d+ \\d+,156 ff00(75de|5bab)"))
                .map(l -> 156 - Integer.parseInt(l.split("[ ,]")[2])).toList();
    }

    @Test
    void playbackPausePositionVisualiserStopAndLevelChange() throws Exception {
        startGateway();
        byte[][] loud = new byte[8][16];
        for (byte[] frame : loud) {
            java.util.Arrays.fill(frame, (byte) 200);
        }
        String viz = "recvfile fugu:jb_s2c " + HostRun.file(dir, "viz.bin", JukeboxProtocol.encodeVizBundle(
                new JukeboxProtocol.VizBundle(JukeboxProtocol.hashSessionId("s1"), 0, 125, 255, loud)));
        List<String> out = HostRun.run(dir.resolve("game"), JOIN, ack(1.0), upsert("s1", hash, 500, true, token("audio", hash)),
                viz, "tick", "sleep 1000", "render", "sleep 400", "render", upsert("s1", hash, 500, false, ""), "sleep 200",
                "render", "sleep 1000", "render", s2c("SESSION_STOP", Map.of("sessionId", "s1")), "render", upsert("s2", hash, 0, false, ""),
                "render", "level minecraft:the_nether", "render", "key =", "tick");
        List<List<String>> frames = HostRun.frames(out);
        // Paused at 500 ms: the play-head stays half way; resumed, the JV frames raise the bars and it plays to the end.
        assertEquals(progress(frames.get(0)), progress(frames.get(1)));
        assertTrue(progress(frames.get(0)).matches("1(29|3\\d),113 ff0075de 0:00 / 0:01"), progress(frames.get(0)));
        assertTrue(frames.get(1).contains("text 64,85 ⏸ Tone") && bars(frames.get(1)).stream().allMatch(h -> h == 1));
        assertEquals(16, bars(frames.get(2)).stream().filter(h -> h > 10).count(), String.valueOf(bars(frames.get(2))));
        assertEquals("194,113 ff0075de 0:01 / 0:01", progress(frames.get(3)));
        // Stopped, and on a level change: no card.
        assertEquals("", progress(frames.get(4)));
        assertTrue(frames.get(5).contains("text 64,85 Tone"));
        assertEquals("", progress(frames.get(6)));
        // A level change keeps the link: the volume key still adjusts locally.
        assertTrue(sent(out).getLast().startsWith("{\"v\":1,\"op\":\"VOLUME_UPDATE\""));
    }

    @Test
    void playbackTokenRefreshAndTheGatewayMediaRoutes() throws Exception {
        startGateway();
        String other = "0".repeat(64);
        Files.write(dir.resolve("media").resolve(other), tone);
        String stale = JukeboxToken.mint("old-secret", ME, "local", hash, "audio", System.currentTimeMillis() / 1000L + 900L);
        Path game = dir.resolve("game");
        HostRun.run(game, JOIN, ack(1.0), upsert("s1", hash, 0, false, stale),
                s2c("SESSION_TOKEN_REFRESH", Map.of("sessionId", "s1", "audioToken", token("audio", hash))),
                upsert("s2", other, 0, false, stale), "tick", "sleep 2500");
        // The refreshed token fetched and cached the track; the stale one was refused.
        assertTrue(Files.exists(game.resolve("fugu-jukebox-cache/audio/" + hash + ".ogg")));
        assertFalse(Files.exists(game.resolve("fugu-jukebox-cache/audio/" + other + ".ogg")));

        java.net.http.HttpClient http = java.net.http.HttpClient.newHttpClient();
        java.util.function.BiFunction<String, String, java.net.http.HttpResponse<byte[]>> get = (path, range) -> {
            var req = java.net.http.HttpRequest.newBuilder(java.net.URI.create("http://127.0.0.1:" + gateway.port() + path))
                    .header("Authorization", "Bearer " + token("audio", hash));
            try {
                return http.send((range == null ? req : req.header("Range", range)).build(),
                        java.net.http.HttpResponse.BodyHandlers.ofByteArray());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        };
        String audio = "/v1/jukebox/audio/" + hash;
        var part = get.apply(audio, "bytes=100-199");
        assertEquals(206, part.statusCode());
        assertEquals("bytes 100-199/" + tone.length, part.headers().firstValue("Content-Range").orElseThrow());
        assertArrayEquals(java.util.Arrays.copyOfRange(tone, 100, 200), part.body());
        assertArrayEquals(tone, get.apply(audio, null).body());
        var past = get.apply(audio, "bytes=99999-");
        assertEquals(416, past.statusCode());
        assertEquals("bytes */" + tone.length, past.headers().firstValue("Content-Range").orElseThrow());
        // The token is for this hash and kind only; unknown files are not found.
        assertEquals(401, get.apply("/v1/jukebox/cover/" + hash, null).statusCode());
        assertEquals(401, get.apply("/v1/jukebox/audio/" + other, null).statusCode());
        assertEquals(404, get.apply("/v1/jukebox/audio/" + "1".repeat(64), null).statusCode());
    }

    @Test
    void viewsCardCoverToastWorldQuadAndTabChip() throws Exception {
        startGateway();
        String cover = cover();
        String other = UUID.randomUUID().toString();
        Map<String, Object> listening = JukeboxProtocol.listeningEntryToMap(new dev.fugu.jukebox.core.model.ListeningEntry(ME, "me",
                "s1", other, "Bob", "Tone", "Sine", cover, false, new byte[] {(byte) 255, 0, 0, 0, 0, 0, 0, 0}));
        List<String> out = HostRun.run(dir.resolve("game"), JOIN, ack(1.0),
                upsert("s1", other, hash, cover, 0, true, token("audio", hash)), "tick",
                s2c("COVER_TOKEN", Map.of("hash", cover, "coverUrl", "/v1/jukebox/cover/" + cover, "coverToken", token("cover", cover))),
                "sleep 500", "tick", "render", "key F9", "tick", "world", s2c("TAB_ROSTER", Map.of("entries", List.of(listening))),
                "tab", s2c("TOAST", Map.of("level", "SUCCESS", "message", "Added Tone")), "render");
        String tex = "fugu:jb_cover/" + cover;
        assertTrue(sent(out).contains("{\"v\":1,\"op\":\"REQUEST_COVER_TOKEN\",\"hash\":\"" + cover + "\"}"));
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(0).containsAll(List.of("blit " + tex + " 16,84 40x40", "text 154,84 他: Bob", "text 64,85 ⏸ Tone",
                "text 16,152 ★ /jb grab または 設定「周囲」から1クリック取得")), String.join("\n", frames.get(0)));
        assertTrue(out.containsAll(List.of("world geometry " + tex + " 8 vertices at 2.00,-0.27,0.00", "world text Tone",
                "world text Sine", "blit " + tex + " 247,10 8x8", "overlay Added Tone")));
        assertTrue(frames.get(1).contains("text 18,175 Added Tone"));
        assertTrue(Files.exists(dir.resolve("game/fugu-jukebox-cache/covers/" + cover + ".png")));
    }

    @Test
    void viewsRules() throws Exception {
        startGateway();
        String cover = cover();
        Path covers = Files.createDirectories(dir.resolve("game/fugu-jukebox-cache/covers"));
        Files.copy(dir.resolve("media").resolve(cover), covers.resolve(cover + ".png"));
        List<String> out = HostRun.run(dir.resolve("game"), JOIN, ack(1.0), upsert("s1", ME, hash, cover, 0, true, ""), "tick",
                "sleep 300", "tick", "render", "tab", "key F9", "tick", "move 30 64 0", "world", "move 60 64 0", "world");
        // A cover already on disk is shown without asking for a token; an own session has no grab hint.
        assertFalse(sent(out).stream().anyMatch(l -> l.contains("REQUEST_COVER_TOKEN")));
        List<String> frame = HostRun.frames(out).get(0);
        assertTrue(frame.containsAll(List.of("blit fugu:jb_cover/" + cover + " 16,84 40x40", "text 178,84 自分")));
        assertFalse(frame.stream().anyMatch(l -> l.contains("/jb grab")));
        // No roster entry: no tab chip. The title shows within 24 blocks only, the cover within 48.
        assertFalse(out.stream().anyMatch(l -> l.endsWith(" 8x8")));
        assertEquals(List.of("world geometry fugu:jb_cover/" + cover + " 8 vertices at -27.50,-0.27,0.50"),
                out.stream().filter(l -> l.startsWith("world ")).toList());
    }

    @Test
    void soundOptionsSlidersSyncTheJukeboxVolumes() throws Exception {
        List<String> out = HostRun.run(dir, JOIN, "options sound", "click 95 110", "tick", ack(0.4), "render", "click 95 110",
                "click 300 110", "sleep 100", "tick", "render", sync(2, 0.3, 0.2, PlayerEqState.initial()), "render");
        // Moved before HELLO_ACK: nothing sent; after it each move is sent (the second one coalesced into the next tick).
        assertEquals(List.of("{\"v\":1,\"op\":\"VOLUME_UPDATE\",\"seq\":1,\"ownVolume\":0.5,\"othersVolume\":0.7}",
                "{\"v\":1,\"op\":\"VOLUME_UPDATE\",\"seq\":2,\"ownVolume\":0.5,\"othersVolume\":0.8}"),
                sent(out).stream().filter(l -> l.contains("VOLUME_UPDATE")).toList());
        String row = "text 20,107 options options.fugu-companion.jukebox_own_volume: %s | options.fugu-companion.jukebox_others_volume: %s";
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(0).containsAll(List.of("text 20,82 header ジュークボックス", row.formatted("40%", "70%"))));
        assertTrue(frames.get(1).contains(row.formatted("50%", "80%")));
        assertTrue(frames.get(2).contains(row.formatted("30%", "20%")));
    }

    private static final String HASH = "ab".repeat(32);

    private static Map<String, Object> library() {
        return Map.of("page", 0, "totalPages", 2, "tracks", List.of(
                JukeboxProtocol.trackMetaToMap(new TrackMeta("t1", HASH, "", "Tone", "Sine", 1000, "", "opus", "", 1)),
                JukeboxProtocol.trackMetaToMap(new TrackMeta("t2", HASH, "", "Hum", "", 61000, "", "opus", "", 2))),
                "albums", List.of(JukeboxProtocol.albumToMap(new dev.fugu.jukebox.core.model.Album("a1", "Mix", List.of("t1", "t2"), "", 1, 1))));
    }

    @Test
    void settingsScreenLibraryAlbumsEqVolumesAndGrab() throws Exception {
        PlayerEqState bass = new PlayerEqState(5, "bass_boost", Map.of(), false, PlayerEqState.initial().othersProfile(), false);
        List<String> out = HostRun.run(dir, JOIN, ack(1.0), s2c("OPEN_UI", Map.of("instanceId", "i1", "tab", "library")),
                s2c("LIBRARY_PAGE", library()), "render",
                // library: play, cover refetch, next page, ingest URL, play/pause
                "click 320 125", "click 370 155", "click 385 212", "click 100 72", "type https://youtu.be/x", "click 300 72",
                "click 100 95",
                // albums: create, play, move down, remove, rename, add from the picker, delete
                "click 150 47", "render", "click 100 72", "type Chill", "click 280 72", "click 130 115", "click 375 115",
                "click 390 140", "click 100 72", "type Road", "click 330 72", "click 380 72", "click 250 115", "click 160 115",
                // EQ: +12 dB on the 32 Hz band (a custom copy of Flat), then the server's newer state wins
                "click 250 47", "click 70 140", "render", sync(0, 1.0, 0.7, bass), "render",
                // settings: own volume bar, headbang, backpack, nearby grab
                "click 350 47", s2c("NEARBY_PLAYING", Map.of("entries", List.of(Map.of("sessionId", "s9", "ownerName", "Bob",
                        "trackId", "t9", "title", "Far Song", "distance", 12.34)))), "click 286.5 90", "click 50 150",
                "click 300 150", "click 300 195", "click 350 195", "render", "key ESCAPE");
        assertEquals("""
                {"v":1,"op":"REQUEST_LIBRARY","page":0}
                {"v":1,"op":"PLAY_TRACK","instanceId":"i1","trackId":"t1"}
                {"v":1,"op":"COVER_REFETCH","trackId":"t2"}
                {"v":1,"op":"REQUEST_LIBRARY","page":1}
                {"v":1,"op":"INGEST_URL","url":"https://youtu.be/x","playlist":false,"instanceId":"i1"}
                {"v":1,"op":"CONTROL","instanceId":"i1","action":"PLAY_PAUSE"}
                {"v":1,"op":"REQUEST_LIBRARY","page":0}
                {"v":1,"op":"ALBUM_MUTATE","action":"CREATE","name":"Chill"}
                {"v":1,"op":"PLAY_ALBUM","instanceId":"i1","albumId":"a1"}
                {"v":1,"op":"ALBUM_MUTATE","action":"REORDER","albumId":"a1","fromIndex":0,"toIndex":1}
                {"v":1,"op":"ALBUM_MUTATE","action":"REMOVE_TRACK","albumId":"a1","index":1,"trackId":"t2"}
                {"v":1,"op":"ALBUM_MUTATE","action":"RENAME","albumId":"a1","name":"Road"}
                {"v":1,"op":"ALBUM_MUTATE","action":"ADD_TRACK","albumId":"a1","trackId":"t1"}
                {"v":1,"op":"ALBUM_MUTATE","action":"DELETE","albumId":"a1"}
                {"v":1,"op":"EQ_UPDATE","action":"EDIT_OWN_BAND","revision":1,"bandIndex":0,"gainDb":12.0,"q":0.7071067811865476,"filterType":"LOW_SHELF"}
                {"v":1,"op":"VOLUME_UPDATE","seq":1,"ownVolume":0.5,"othersVolume":0.7}
                {"v":1,"op":"HEADBANG_TOGGLE","enabled":false}
                {"v":1,"op":"CONTROL","instanceId":"i1","action":"TOGGLE_BACKPACK"}
                {"v":1,"op":"GRAB_TRACK","sessionId":"s9","trackId":"t9","autoPlay":false}
                {"v":1,"op":"GRAB_TRACK","sessionId":"s9","trackId":"t9","autoPlay":true}""",
                String.join("\n", sent(out).stream().filter(l -> !l.contains("\"HELLO\"")).toList()));
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(out.contains("screen JukeboxSettingsScreen") && out.getLast().equals("screen none"));
        assertTrue(frames.get(0).containsAll(List.of("text 360,20 所有者", "text 56,122 Tone", "text 22,209 ページ 1 / 2（2 曲）")));
        assertTrue(frames.get(1).containsAll(List.of("text 26,116 Mix (2)", "text 192,115 1. Tone", "text 192,137 2. Hum")));
        assertTrue(frames.get(2).containsAll(List.of("text 70,130 +12", "text 266,110 カスタム: Flat (Custom)")));
        assertTrue(frames.get(3).containsAll(List.of("text 73,130 +5", "text 266,110 既定(編集で自動コピー)")));
        assertTrue(frames.get(4).containsAll(List.of("text 28,89 自分のジュークボックス: 50%", "text 78,148 モブのヘドバン: OFF",
                "text 54,191 Far Song", "text 54,201 Bob · 12.3m")));
    }

    @Test
    void settingsScreenRules() throws Exception {
        List<String> out = HostRun.run(dir, JOIN, ack(1.0), s2c("OPEN_UI", Map.of("instanceId", "i1", "isOwner", false, "tab", "eq")),
                "render", "click 70 140", sync(0, 1.0, 0.7, PlayerEqState.initial()), "render", "click 40 112", "click 130 112",
                "click 50 47", "click 300 72", "disconnect");
        List<String> sent = sent(out).stream().filter(l -> !l.contains("\"HELLO\"")).toList();
        // Opened on the EQ tab as a guest: no library request until the library tab; a blank URL sends nothing.
        assertEquals(4, sent.size(), String.join("\n", sent));
        assertTrue(sent.get(0).startsWith("{\"v\":1,\"op\":\"EQ_UPDATE\",\"action\":\"EDIT_OWN_BAND\",\"revision\":1,"));
        String created = sent.get(1).replaceAll(".*\"profileId\":\"(custom_[0-9a-f]{8})\".*", "$1");
        assertTrue(sent.get(1).startsWith("{\"v\":1,\"op\":\"EQ_UPDATE\",\"action\":\"CREATE_PROFILE\",\"revision\":2,"), sent.get(1));
        assertEquals("{\"v\":1,\"op\":\"EQ_UPDATE\",\"action\":\"DELETE_PROFILE\",\"revision\":3,\"profileId\":\"" + created + "\"}", sent.get(2));
        assertEquals("{\"v\":1,\"op\":\"REQUEST_LIBRARY\",\"page\":0}", sent.get(3));
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(0).stream().anyMatch(l -> l.endsWith(" ゲスト聴取")) && frames.get(0).contains("text 50,68 自分の EQ"));
        // A server EQ older than the local edit does not undo it; a disconnect closes the screen.
        assertTrue(frames.get(1).contains("text 70,130 +12"));
        assertEquals("screen none", out.getLast());
    }

    @Test
    void settingsScreenAlbumRowsMoveOnlyWhereThereIsRoom() throws Exception {
        List<String> out = HostRun.run(dir, JOIN, ack(1.0), s2c("OPEN_UI", Map.of("instanceId", "i1", "tab", "library")),
                s2c("LIBRARY_PAGE", library()), "click 150 47", "render", "click 355 115", "click 375 137", "click 355 137");
        // Up on the first row and down on the last send nothing; up on the last row moves it.
        assertEquals(List.of("{\"v\":1,\"op\":\"ALBUM_MUTATE\",\"action\":\"REORDER\",\"albumId\":\"a1\",\"fromIndex\":1,\"toIndex\":0}"),
                sent(out).stream().filter(l -> l.contains("ALBUM_MUTATE")).toList());
    }

    private static String discSession() {
        return s2c("SESSION_UPSERT", Map.of("sessionId", "d1", "ownerUuid", ME, "mode", "VANILLA_DISC", "world", "world", "x", 1,
                "y", 64, "z", 2, "discSoundId", "minecraft:music_disc.cat", "interruptEpoch", 3, "positionMs", 30000));
    }

    @Test
    void vanillaDiscMatchingAnInterruptIsTakenOverByTheJukeboxEngine() throws Exception {
        // A 1 s disc asset on the host's class path, made with sox when it is installed.
        Path disc = Files.createDirectories(dir.resolve("assets/assets/minecraft/sounds/music_disc")).resolve("cat.ogg");
        Process sox;
        try {
            sox = new ProcessBuilder("sox", "-n", "-r", "44100", "-c", "2", disc.toString(), "synth", "1", "sine", "440").start();
        } catch (java.io.IOException e) {
            sox = null;
        }
        org.junit.jupiter.api.Assumptions.assumeTrue(sox != null && sox.waitFor() == 0 && Files.exists(disc), "sox is not installed");
        List<String> out = HostRun.run(Map.of("ALSOFT_DRIVERS", "null"), ":" + dir.resolve("assets"), dir.resolve("game"), JOIN,
                discSession(), "sound minecraft:music_disc.cat 1.5 64.5 2.5", "sleep 300", "render");
        // Not played by the game; the engine's disc stream starts its clock at 0 (the server's position would give 0:30).
        assertTrue(out.contains("mixin SoundManager 1"));
        assertFalse(out.stream().anyMatch(l -> l.startsWith("sound ")));
        assertTrue(HostRun.frames(out).get(0).containsAll(List.of("text 64,85 Disc: cat", "text 64,97 Minecraft Disc (EQ有効)",
                "text 64,116 0:00")));
    }

    @Test
    void vanillaDiscRules() throws Exception {
        List<String> out = HostRun.run(dir, "sound minecraft:music_disc.cat 1.5 64.5 2.5", JOIN, discSession(),
                "sound minecraft:music_disc.cat 1.5 64.5 2.5", "sound minecraft:music_disc.cat 9.5 64.5 2.5",
                "sound minecraft:music_disc.13 1.5 64.5 2.5", "world", "level minecraft:the_nether",
                "sound minecraft:music_disc.cat 1.5 64.5 2.5");
        // Without an asset, too far, another disc, after a level change (and before any session): the game plays it.
        assertEquals(List.of("sound minecraft:music_disc.cat minecraft:empty", "sound minecraft:music_disc.cat minecraft:empty",
                "sound minecraft:music_disc.cat minecraft:empty", "sound minecraft:music_disc.13 minecraft:empty",
                "sound minecraft:music_disc.cat minecraft:empty"), out.stream().filter(l -> l.startsWith("sound ")).toList());
        // A disc session has no cover in the world.
        assertFalse(out.stream().anyMatch(l -> l.startsWith("world ")));
    }
}
