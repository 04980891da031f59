/* Tests of the EQ processor: a boosted band, flat pass-through, the limiter and block-aligned swaps. */
package dev.fugu.jukebox.core.dsp;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.jukebox.core.model.DefaultEqProfiles;
import dev.fugu.jukebox.core.model.EqProfile;
import dev.fugu.jukebox.core.policy.EffectiveEq;
import dev.fugu.jukebox.core.viz.ServerFftAnalyzer;

import org.junit.jupiter.api.Test;

/**
 * Every test builds its own ParametricEqProcessor, because the processor keeps filter state, a
 * pending change and a crossfade count between calls.
 */
class ParametricEqProcessorTest {

    /* Flat with +12 dB on band 5 (1 kHz peaking). */
    private static final EqProfile BOOST_1K = DefaultEqProfiles.FLAT.withBand(5,
            DefaultEqProfiles.FLAT.bands().get(5).withGainDb(12));

    /**
     * Writes the same sample to left and right of each interleaved frame at 48 kHz, so the buffer
     * holds frames * 2 floats and either channel can be measured.
     */
    private static float[] sine(double hz, double amp, int frames) {
        float[] buf = new float[frames * 2];
        for (int i = 0; i < frames; i++) {
            buf[2 * i] = buf[2 * i + 1] = (float) (amp * Math.sin(2 * Math.PI * hz * i / 48_000));
        }
        return buf;
    }

    /* Peak of the left channel over the second half, after the filters have settled. */
    private static double gainAt(EqProfile profile, double hz) {
        ParametricEqProcessor p = new ParametricEqProcessor();
        p.setProfile(profile);
        // 24,000 frames is half a second; an amplitude of 0.05 keeps a +12 dB boost near 0.2, far
        // below full scale, so the ratio shows the filter and not the limiter.
        float[] buf = sine(hz, 0.05, 24_000);
        p.processInterleaved(buf);
        double peak = 0;
        // The first 12,000 frames are skipped so the filter's start-up transient doesn't inflate
        // the peak.
        for (int i = 12_000; i < 24_000; i++) peak = Math.max(peak, Math.abs(buf[2 * i]));
        return peak / 0.05;
    }

    @Test
    void boostedBandRaisesOnlyItsFrequency() {
        // 10^(12/20) is about 3.98, the linear gain of the +12 dB band; a 60 Hz tone lies well
        // outside that band and should stay at unity.
        assertEquals(Math.pow(10, 12 / 20.0), gainAt(BOOST_1K, 1000), 0.05);
        assertEquals(1.0, gainAt(BOOST_1K, 60), 0.05);
        // The tight 1e-6 tolerance checks that a flat profile passes samples through unchanged.
        assertEquals(1.0, gainAt(DefaultEqProfiles.FLAT, 1000), 1e-6);
        // The visual response is reduced to ServerFftAnalyzer.BAND_COUNT linear values, so the
        // analyzer bin holding 1 kHz shows the boost while bin 0 stays near 1.
        float[] visual = ParametricEqProcessor.computeVisualResponse16(new EffectiveEq(BOOST_1K, null));
        assertEquals(ServerFftAnalyzer.BAND_COUNT, visual.length);
        assertTrue(visual[ServerFftAnalyzer.bandIndexForFrequency(1000)] > 2.5f);
        assertEquals(1f, visual[0], 0.05f);
    }

    @Test
    void flatPassesThroughWhileLimiterAndSanitizingHold() {
        ParametricEqProcessor p = new ParametricEqProcessor();
        // Three frames: a plain pair, a NaN left sample, and a full-scale left beside 0.5.
        float[] buf = {0.3f, -0.5f, Float.NaN, 0.1f, 1f, 0.5f};
        p.processInterleaved(buf);
        assertEquals(0.3f, buf[0]);
        assertEquals(-0.5f, buf[1]);
        assertEquals(0f, buf[2]);
        // The second assertion shows one gain is applied to both channels of a limited frame,
        // keeping the 2:1 ratio.
        assertEquals(0.974f, buf[4], 0.001f); // full scale is limited below 1, balance kept
        assertEquals(buf[4], 2 * buf[5], 1e-6f);
    }

    @Test
    void changesSwapAtBlockBoundariesWithOneBlockCrossfade() {
        ParametricEqProcessor p = new ParametricEqProcessor();
        EffectiveEq boost = new EffectiveEq(BOOST_1K, null);
        p.setEffectiveEq(boost);
        // The single frame here is the first ever processed.
        p.processInterleaved(new float[2]);           // nothing played yet: instant swap
        assertSame(boost, p.activeEqForTest());
        assertEquals(0, p.crossfadeRemainingForTest());

        p.setProfile(DefaultEqProfiles.BASS_BOOST);
        // After 1 + 62 = 63 frames the block is not yet finished, so the queued profile is held
        // back.
        p.processInterleaved(new float[2 * 62]);       // still inside the first block
        assertSame(boost, p.activeEqForTest());
        // Two more frames cross the block boundary; one frame of the new block is processed,
        // leaving BLOCK_SIZE - 1 of the crossfade.
        p.processInterleaved(new float[2 * 2]);        // next block starts: crossfade begins
        assertEquals(DefaultEqProfiles.BASS_BOOST, p.activeEqForTest().listenerStage());
        assertEquals(ParametricEqProcessor.BLOCK_SIZE - 1, p.crossfadeRemainingForTest());
        p.setProfile(DefaultEqProfiles.FLAT);          // queued during the crossfade
        // These 63 frames finish the crossfade, but the change queued during it still waits for
        // the next boundary.
        p.processInterleaved(new float[2 * 63]);
        assertEquals(0, p.crossfadeRemainingForTest());
        assertNotNull(p.pendingEqForTest());
        p.reset();                                     // applies the queued change at once
        assertNull(p.pendingEqForTest());
        assertEquals(DefaultEqProfiles.FLAT, p.activeEqForTest().listenerStage());
    }
}
