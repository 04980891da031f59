/*
 * Runs the server-side calls of the trade guard and the jukebox core: a trade settled in order and
 * one compensated, a step out of order refused; a jukebox read token minted and checked; a Range
 * header and a media URL judged; the visualiser analysis of one second of audio, sent as a JV
 * bundle; and the HELLO_ACK envelope. With a folder as argument it also writes the two jukebox
 * frames there (jb_hello_ack.json for the host's recv, jb_viz.bin for its recvfile).
 */
package dev.fugu.examples;

import dev.fugu.contracts.trade.SettlementGuard;
import dev.fugu.jukebox.core.model.PlayerJukeboxSettings;
import dev.fugu.jukebox.core.protocol.JukeboxProtocol;
import dev.fugu.jukebox.core.security.JukeboxToken;
import dev.fugu.jukebox.core.security.RangeParser;
import dev.fugu.jukebox.core.security.UrlSafety;
import dev.fugu.jukebox.core.viz.ServerFftAnalyzer;
import dev.fugu.jukebox.core.viz.VizFile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class ServerCallsExample {
  public static void main(String[] args) throws IOException {
    SettlementGuard trade = new SettlementGuard();
    trade.reserved();
    trade.captured();
    if (trade.canDeliver()) {
      trade.delivered();
    }
    SettlementGuard failed = new SettlementGuard();
    failed.reserved();
    failed.compensated();
    System.out.println("trade: " + trade.stage() + ", failed trade: " + failed.stage());
    try {
      new SettlementGuard().captured();
    } catch (IllegalStateException e) {
      System.out.println("capture before reserve refused: " + e.getMessage());
    }

    String secret = "example-secret";
    String hash = "ab".repeat(32);
    long exp = System.currentTimeMillis() / 1000 + JukeboxToken.DEFAULT_TTL_SECONDS;
    String token = JukeboxToken.mint(secret, UUID.randomUUID().toString(), "local", hash, JukeboxToken.KIND_AUDIO, exp);
    System.out.println("audio token valid: "
        + JukeboxToken.verify(secret, token, "local", hash, JukeboxToken.KIND_AUDIO, exp - 60).valid()
        + ", as a cover token: " + JukeboxToken.verify(secret, token, "local", hash, JukeboxToken.KIND_COVER, exp - 60).error());
    System.out.println("range bytes=100-: " + RangeParser.parse("bytes=100-", 1000));
    System.out.println("http://127.0.0.1/a.opus safe: " + UrlSafety.validateUrl("http://127.0.0.1/a.opus").safe());

    // One second of a 440 Hz tone, 22050 Hz mono 16-bit, through the visualiser analysis.
    ByteBuffer pcm = ByteBuffer.allocate(2 * ServerFftAnalyzer.DEFAULT_SAMPLE_RATE_HZ).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < ServerFftAnalyzer.DEFAULT_SAMPLE_RATE_HZ; i++) {
      pcm.putShort((short) (12000 * Math.sin(2 * Math.PI * 440 * i / ServerFftAnalyzer.DEFAULT_SAMPLE_RATE_HZ)));
    }
    VizFile viz = ServerFftAnalyzer.analyzePcm22050Mono16LE(new ByteArrayInputStream(pcm.array()));
    byte[][] frames = new byte[JukeboxProtocol.VIZ_MAX_FRAMES][];
    for (int i = 0; i < frames.length; i++) {
      frames[i] = viz.frameBytes(i);
    }
    System.out.println("viz: " + viz.frameCount() + " frames, first " + Arrays.toString(frames[0]));
    byte[] bundle = JukeboxProtocol.encodeVizBundle(new JukeboxProtocol.VizBundle(
        JukeboxProtocol.hashSessionId("example-session"), 0L, viz.frameStepMs(), 0, frames));

    Map<String, Object> ack = new LinkedHashMap<>();
    ack.put("epoch", 1L);
    ack.put("settings", JukeboxProtocol.settingsToMap(PlayerJukeboxSettings.defaults()));
    byte[] helloAck = JukeboxProtocol.encodeEnvelope("HELLO_ACK", ack);
    System.out.println("HELLO_ACK envelope: " + helloAck.length + " bytes, op " + JukeboxProtocol.decodeEnvelope(helloAck).op());

    if (args.length > 0) {
      Path dir = Files.createDirectories(Path.of(args[0]));
      Files.write(dir.resolve("jb_hello_ack.json"), helloAck);
      Files.write(dir.resolve("jb_viz.bin"), bundle);
      System.out.println("wrote " + dir.resolve("jb_hello_ack.json") + " and " + dir.resolve("jb_viz.bin"));
    }
  }
}
