/* Tests of PCM analysis into a VizFile and of the VizFile byte form it is stored in. */
package dev.fugu.jukebox.core.viz;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class ServerFftAnalyzerTest {

    /* 3 s at 22,050 Hz: silence with a 0.2 s burst of a 1 kHz tone every 0.5 s (120 BPM). */
    private static byte[] burstsPcm() {
        int rate = ServerFftAnalyzer.DEFAULT_SAMPLE_RATE_HZ;
        // Two bytes per sample over three seconds of samples.
        byte[] pcm = new byte[rate * 3 * 2];
        for (int i = 0; i < rate * 3; i++) {
            // Integer steps are rate/4 = 5512, rate/2 = 11025 and rate/5 = 4410. The tone is on
            // while (i + 5512) mod 11025 < 4410, so bursts start near sample 5513 (250 ms) and
            // last 4410 samples (0.2 s).
            boolean on = (i + rate / 4) % (rate / 2) < rate / 5;
            short s = on ? (short) (16000 * Math.sin(2 * Math.PI * 1000 * i / rate)) : 0;
            // Low byte first, then high byte: 16-bit little-endian as the analyzer's name
            // requires.
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return pcm;
    }

    @Test
    void analysisFindsBandAndBeatsAndSurvivesWriteRead() throws IOException {
        VizFile viz = ServerFftAnalyzer.analyzePcm22050Mono16LE(new ByteArrayInputStream(burstsPcm()));
        assertEquals(VizFile.BAND_COUNT, viz.bandCount());
        assertEquals(ServerFftAnalyzer.FRAME_STEP_MS, viz.frameStepMs());
        // Frame 7 starting at 350 ms implies 50 ms steps; 61 frames cover 0 to 3000 ms.
        assertEquals(61, viz.frameCount());
        int toneBand = ServerFftAnalyzer.bandIndexForFrequency(1000);
        int loudest = -1;
        int frame = 7; // 350-373 ms lies inside the burst starting at 250 ms
        // Strict > keeps the lowest band index on ties.
        for (int b = 0, max = -1; b < VizFile.BAND_COUNT; b++) {
            if (viz.bandEnergyUnsigned(frame, b) > max) {
                max = viz.bandEnergyUnsigned(frame, b);
                loudest = b;
            }
        }
        assertEquals(toneBand, loudest);
        // Frame 2 (100 ms) lies before the first burst.
        assertEquals(0, viz.bandEnergyUnsigned(2, toneBand)); // silence sits at the -60 dB floor
        // Bursts at 250, 750, … 2750 ms give six onsets; at least four beats and about 120 BPM
        // (±12) are required.
        assertTrue(viz.beatCount() >= 4, Arrays.toString(viz.beatMs()));
        assertEquals(120f, viz.bpm(), 12f);

        byte[] bytes = viz.toBytes();
        // The expected size is 28 fixed bytes, 4 per beat, 16 per frame and 4 trailing bytes.
        assertEquals(28 + viz.beatCount() * 4 + viz.frameCount() * 16 + 4, bytes.length);
        assertEquals(viz, VizFile.fromBytes(bytes));
        assertEquals(viz, VizFile.readFrom(new ByteArrayInputStream(bytes)));
    }

    @Test
    void emptyStreamAndDamagedFiles() throws IOException {
        VizFile empty = ServerFftAnalyzer.analyzePcm22050Mono16LE(new ByteArrayInputStream(new byte[0]));
        assertEquals(0, empty.frameCount());
        assertEquals(empty, VizFile.fromBytes(empty.toBytes()));

        // The expected byte count is 28 + 4 + 32 + 4 = 68, so byte 40 falls in the frame data.
        // Flipping it must still be detected, as must a bad first byte, a 31-byte cut and a
        // missing last byte.
        byte[] good = new VizFile(100f, 50, 16, 2, new int[]{50}, new byte[32]).toBytes();
        byte[] flipped = good.clone();
        flipped[40] ^= 1;
        byte[] magic = good.clone();
        magic[0] = 'X';
        for (byte[] bad : new byte[][]{flipped, magic, Arrays.copyOf(good, 31), Arrays.copyOf(good, good.length - 1)}) {
            assertThrows(IllegalArgumentException.class, () -> VizFile.fromBytes(bad));
            // The stream reader reports the same damage as IOException instead of
            // IllegalArgumentException.
            assertThrows(IOException.class, () -> VizFile.readFrom(new ByteArrayInputStream(bad)));
        }
        // The same arguments with no beat and 31 data bytes instead of 32 are refused by the
        // constructor.
        assertThrows(IllegalArgumentException.class, () -> new VizFile(100f, 50, 16, 2, new int[0], new byte[31]));
    }
}
