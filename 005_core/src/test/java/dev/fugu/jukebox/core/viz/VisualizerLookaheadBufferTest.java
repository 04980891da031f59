/* Tests of the look-ahead buffer: interpolation, EQ weighting, smoothing, eviction and trimming. */
package dev.fugu.jukebox.core.viz;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.jukebox.core.protocol.JukeboxProtocol;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class VisualizerLookaheadBufferTest {

    private static byte[][] frames(int... levels) {
        byte[][] f = new byte[levels.length][16];
        for (int i = 0; i < levels.length; i++) Arrays.fill(f[i], (byte) levels[i]);
        return f;
    }

    @Test
    void samplesInterpolatedBandsAndBeatFromPushedBundle() {
        VisualizerLookaheadBuffer buf = new VisualizerLookaheadBuffer();
        buf.pushBundle(new JukeboxProtocol.VizBundle(1, 1000, 50, 255, frames(100, 200)));
        assertEquals(2, buf.bufferedFrameCount());
        float[] eq = new float[16];
        Arrays.fill(eq, 1f);
        eq[0] = 0.5f;
        eq[1] = -3f; // ignored: leaves the band at 1.0
        float[] out = new float[16];
        // A long tick (capped at 0.25 s) lets the smoothing settle on the target.
        float beat = buf.sampleAt(1020, 1.0, eq, out);
        assertEquals(140f / 255f, out[5], 1e-3f);
        assertEquals(70f / 255f, out[0], 1e-3f);
        assertEquals(140f / 255f, out[1], 1e-3f);
        assertEquals(1f, beat, 1e-3f);

        // Far ahead: both frames are evicted and the levels only fall by the release rate.
        float before = out[5];
        float beatLater = buf.sampleAt(5000, 1.0 / 60, null, out);
        assertEquals(0, buf.bufferedFrameCount());
        assertTrue(out[5] < before && out[5] > 0.8f * before, String.valueOf(out[5]));
        assertTrue(beatLater < beat && beatLater > 0f);
    }

    @Test
    void keepsTheNewest128FramesAndRejectsBadFrames() {
        VisualizerLookaheadBuffer buf = new VisualizerLookaheadBuffer();
        for (int i = 0; i < 20; i++) {
            buf.pushBundle(i * 400L, 50, frames(1, 2, 3, 4, 5, 6, 7, 8), 0);
        }
        assertEquals(128, buf.bufferedFrameCount());
        float[] out = new float[16];
        buf.sampleAt(0, 0.25, null, out); // 0 ms was trimmed: nothing within 250 ms remains
        assertEquals(0f, out[0]);
        assertThrows(IllegalArgumentException.class, () -> buf.pushBundle(0, 50, new byte[][]{new byte[15]}, 0));
        assertThrows(IllegalArgumentException.class, () -> buf.pushBundle(0, 0, frames(1), 0));
        assertThrows(IllegalArgumentException.class, () -> buf.sampleAt(0, 0.1, null, new float[15]));
    }
}
