/*
 * Runs interleaved stereo float audio in place through a chain of one or two ten-band biquad
 * stages (listener first, then an optional emitter), then a soft peak limiter and a final clamp to
 * [-1, 1]. Control threads queue a new EffectiveEq through an atomic slot. The audio thread takes
 * it only at 64-frame block boundaries and crossfades from the old chain to the new one over one
 * block, except before any audio has been processed. reset() applies a queued change at once, with
 * no crossfade. Static helpers compute a magnitude response for the visualizer analytically from
 * the same filter designs, and convert between float and 16-bit PCM.
 */
package dev.fugu.jukebox.core.dsp;

import dev.fugu.jukebox.core.model.DefaultEqProfiles;
import dev.fugu.jukebox.core.model.EqBand;
import dev.fugu.jukebox.core.model.EqProfile;
import dev.fugu.jukebox.core.policy.EffectiveEq;
import dev.fugu.jukebox.core.viz.ServerFftAnalyzer;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 10-band parametric EQ processor for interleaved stereo audio.
 */
public final class ParametricEqProcessor {

    /**
     * Used by the no-argument constructor and by the single-argument computeVisualResponse16
     * overload.
     */
    public static final double DEFAULT_SAMPLE_RATE = 48_000.0;
    /**
     * Sets, in stereo frames, both how often a queued change is checked for and how long a
     * crossfade lasts, so a crossfade always fits exactly in one block.
     */
    public static final int BLOCK_SIZE = 64;

    public static final double LIMITER_THRESHOLD = 0.8912509381337456; // -1 dBFS
    /**
     * About 0.109 of full scale; because tanh(excess / headroom) never reaches 1, the limited peak
     * approaches 1.0 but stays below it.
     */
    private static final double LIMITER_HEADROOM = 1.0 - LIMITER_THRESHOLD;

    private final double sampleRate;

    // Thread-safe swap from control thread to audio thread.
    private final AtomicReference<EffectiveEq> pendingEq = new AtomicReference<>();

    // Audio-thread owned state.
    private EffectiveEq activeEq;
    /**
     * Always replaced together with activeEq, so the chain matches the profile that equals()
     * compares against.
     */
    private StageChain activeChain;

    /**
     * Non-null only during a crossfade; the outgoing chain keeps running so its filter state stays
     * continuous while it fades out.
     */
    private StageChain previousChain;
    /**
     * Counts frames left in the crossfade, from BLOCK_SIZE down to 0.
     */
    private int crossfadeRemaining;
    /**
     * Frame position within the current block, counted across calls since construction or reset,
     * not per buffer.
     */
    private int blockSampleCounter;
    /**
     * False after construction and reset, so the first change after either swaps instantly instead
     * of fading from a chain that never saw audio.
     */
    private boolean hasProcessedSamples;

    public ParametricEqProcessor() {
        this(DEFAULT_SAMPLE_RATE);
    }

    public ParametricEqProcessor(double sampleRate) {
        if (!Double.isFinite(sampleRate) || sampleRate <= 0.0) {
            throw new IllegalArgumentException("sampleRate must be positive finite: " + sampleRate);
        }
        this.sampleRate = sampleRate;

        // Starts on the FLAT listener profile with no emitter stage until a change is queued.
        this.activeEq = new EffectiveEq(DefaultEqProfiles.FLAT, null);
        this.activeChain = buildChain(activeEq, sampleRate);
        this.previousChain = null;
        this.crossfadeRemaining = 0;
        this.blockSampleCounter = 0;
        this.hasProcessedSamples = false;
    }

    public double sampleRate() {
        return sampleRate;
    }

    /**
     * Queue one-stage profile change (listener only).
     */
    public void setProfile(EqProfile listenerProfile) {
        Objects.requireNonNull(listenerProfile, "listenerProfile");
        setEffectiveEq(new EffectiveEq(listenerProfile, null));
    }

    /**
     * Queue canonical two-stage path: listenerStage -> emitterStage.
     *
     * @param listenerStage listener/global profile first
     * @param emitterStageOrNull optional emitter profile second; null bypasses stage
     */
    public void setStages(EqProfile listenerStage, EqProfile emitterStageOrNull) {
        setEffectiveEq(new EffectiveEq(listenerStage, emitterStageOrNull));
    }

    public void setEffectiveEq(EffectiveEq effectiveEq) {
        Objects.requireNonNull(effectiveEq, "effectiveEq");
        // Last write wins: several calls between two block boundaries coalesce, and only the
        // latest is ever applied.
        pendingEq.set(effectiveEq);
    }

    /**
     * Package-private test hooks that read audio-thread state without any synchronization.
     */
    EffectiveEq activeEqForTest() {
        return activeEq;
    }

    EffectiveEq pendingEqForTest() {
        return pendingEq.get();
    }

    int crossfadeRemainingForTest() {
        return crossfadeRemaining;
    }

    /**
     * Reset internal filter histories. Applies pending change immediately.
     */
    public void reset() {
        // getAndSet consumes the queued change so the next block boundary does not apply it a
        // second time.
        EffectiveEq pending = pendingEq.getAndSet(null);
        if (pending != null) {
            activeEq = pending;
            // The freshly built chain has new filter objects, so this branch needs no reset()
            // call.
            activeChain = buildChain(pending, sampleRate);
        } else {
            activeChain.reset();
        }
        // Clearing previousChain cancels any crossfade that was in progress.
        previousChain = null;
        crossfadeRemaining = 0;
        blockSampleCounter = 0;
        hasProcessedSamples = false;
    }

    /**
     * Process full interleaved stereo buffer in place.
     */
    public void processInterleaved(float[] interleavedStereo) {
        Objects.requireNonNull(interleavedStereo, "interleavedStereo");
        // Integer division floors, so a trailing odd float is left unprocessed.
        processInterleaved(interleavedStereo, 0, interleavedStereo.length / 2);
    }

    /**
     * Process interleaved stereo frames in place.
     *
     * @param floatOffset offset of first sample in float[]
     * @param stereoFrameCount number of stereo frames (sample pairs)
     */
    public void processInterleaved(float[] interleavedStereo, int floatOffset, int stereoFrameCount) {
        Objects.requireNonNull(interleavedStereo, "interleavedStereo");
        // Example: length 10, offset 2, 4 frames needs 2 + 8 = 10 floats and passes; 5 frames
        // needs 12 and throws.
        if (floatOffset < 0 || stereoFrameCount < 0 || floatOffset + stereoFrameCount * 2 > interleavedStereo.length) {
            throw new IllegalArgumentException("Invalid stereo buffer range");
        }

        for (int f = 0; f < stereoFrameCount; f++) {
            // Queued changes are looked at only on the first frame of each block, which keeps
            // switches aligned to block boundaries.
            if (blockSampleCounter == 0) {
                applyPendingAtBlockBoundary();
            }

            int idx = floatOffset + (f * 2);
            // Non-finite input becomes 0 so NaN or infinity never reaches the filter histories.
            double inL = sanitizeInput(interleavedStereo[idx]);
            double inR = sanitizeInput(interleavedStereo[idx + 1]);

            double outL;
            double outR;
            // Both chains process every crossfade frame, and the output blends them by weight t.
            if (previousChain != null && crossfadeRemaining > 0) {
                double oldL = previousChain.processLeft(inL);
                double oldR = previousChain.processRight(inR);
                double newL = activeChain.processLeft(inL);
                double newR = activeChain.processRight(inR);

                // Example: at crossfadeRemaining 64, t = 1/64; at 1, t = 64/64 = 1, so the last
                // crossfade frame is entirely the new chain and the old one is then dropped.
                double t = (double) (BLOCK_SIZE - crossfadeRemaining + 1) / (double) BLOCK_SIZE;
                outL = oldL * (1.0 - t) + newL * t;
                outR = oldR * (1.0 - t) + newR * t;

                crossfadeRemaining--;
                if (crossfadeRemaining == 0) {
                    previousChain = null;
                }
            } else {
                outL = activeChain.processLeft(inL);
                outR = activeChain.processRight(inR);
            }

            // Guards against an unstable chain; a non-finite output becomes silence for that
            // channel.
            if (!Double.isFinite(outL)) {
                outL = 0.0;
            }
            if (!Double.isFinite(outR)) {
                outR = 0.0;
            }

            // A single gain from the louder channel scales both channels, so left/right balance is
            // preserved.
            double peak = Math.max(Math.abs(outL), Math.abs(outR));
            if (peak > LIMITER_THRESHOLD) {
                double excess = peak - LIMITER_THRESHOLD;
                // Example: peak 1.0 gives excess ≈ 0.109, tanh(1) ≈ 0.762, limitedPeak ≈ 0.891 +
                // 0.109 × 0.762 ≈ 0.974. At the threshold the curve joins with slope 1.
                double limitedPeak = LIMITER_THRESHOLD + (LIMITER_HEADROOM * Math.tanh(excess / LIMITER_HEADROOM));
                double gain = limitedPeak / peak;
                outL *= gain;
                outR *= gain;
            }

            interleavedStereo[idx] = clampFiniteFloat(outL);
            interleavedStereo[idx + 1] = clampFiniteFloat(outR);

            hasProcessedSamples = true;
            blockSampleCounter++;
            if (blockSampleCounter >= BLOCK_SIZE) {
                blockSampleCounter = 0;
            }
        }
    }

    private void applyPendingAtBlockBoundary() {
        // While a crossfade runs, the queued change stays in pendingEq untouched and is picked up
        // at a later block boundary.
        if (previousChain != null || crossfadeRemaining > 0) {
            return;
        }

        EffectiveEq pending = pendingEq.getAndSet(null);
        if (pending == null) {
            return;
        }
        // An equal change is consumed and discarded, which avoids rebuilding the chain and
        // restarting a crossfade.
        if (pending.equals(activeEq)) {
            return;
        }

        StageChain nextChain = buildChain(pending, sampleRate);
        if (hasProcessedSamples) {
            previousChain = activeChain;
            crossfadeRemaining = BLOCK_SIZE;
        } else {
            // No audio has been processed yet; swap instantly to avoid startup crossfade.
            previousChain = null;
            crossfadeRemaining = 0;
        }

        activeEq = pending;
        activeChain = nextChain;
    }

    /**
     * Compute visual response magnitudes for the canonical 16-band visualizer.
     */
    public static float[] computeVisualResponse16(EffectiveEq effectiveEq) {
        return computeVisualResponse16(effectiveEq, DEFAULT_SAMPLE_RATE);
    }

    public static float[] computeVisualResponse16(EffectiveEq effectiveEq, double sampleRate) {
        Objects.requireNonNull(effectiveEq, "effectiveEq");

        // The output length follows the analyzer's band count, one magnitude per band centre.
        double[] freqs = ServerFftAnalyzer.bandCenterFrequenciesHz();
        float[] response = new float[freqs.length];

        BiquadFilter.Coefficients[] listenerCoeffs = designProfileCoeffs(effectiveEq.listenerStage(), sampleRate);
        double listenerPreamp = dbToLinear(effectiveEq.listenerStage().preampDb());

        BiquadFilter.Coefficients[] emitterCoeffs = null;
        double emitterPreamp = 1.0;
        if (effectiveEq.emitterStageOrNull() != null) {
            emitterCoeffs = designProfileCoeffs(effectiveEq.emitterStageOrNull(), sampleRate);
            emitterPreamp = dbToLinear(effectiveEq.emitterStageOrNull().preampDb());
        }

        for (int i = 0; i < freqs.length; i++) {
            double f = freqs[i];

            // Linear gains of cascaded stages multiply: the listener preamp and bands, then, if
            // present, the emitter preamp and bands.
            double mag = listenerPreamp;
            for (BiquadFilter.Coefficients c : listenerCoeffs) {
                mag *= c.magnitudeAt(f, sampleRate);
            }

            if (emitterCoeffs != null) {
                mag *= emitterPreamp;
                for (BiquadFilter.Coefficients c : emitterCoeffs) {
                    mag *= c.magnitudeAt(f, sampleRate);
                }
            }

            // A non-finite or negative product is shown as unity gain (1.0).
            if (!Double.isFinite(mag) || mag < 0.0) {
                mag = 1.0;
            }
            // 16 is about +24 dB of linear gain.
            if (mag > 16.0) {
                mag = 16.0; // keep visual range bounded
            }
            response[i] = (float) mag;
        }

        return response;
    }

    /**
     * sampleCount counts individual floats, not stereo frames; ±1.0 and beyond map to the short
     * extremes, and non-finite values map to 0.
     */
    public static void floatToPcm16(float[] interleavedFloat, int floatOffset, short[] outPcm16, int shortOffset, int sampleCount) {
        for (int i = 0; i < sampleCount; i++) {
            float f = interleavedFloat[floatOffset + i];
            if (!Float.isFinite(f)) {
                outPcm16[shortOffset + i] = 0;
                continue;
            }
            if (f >= 1.0f) {
                outPcm16[shortOffset + i] = Short.MAX_VALUE;
            } else if (f <= -1.0f) {
                outPcm16[shortOffset + i] = Short.MIN_VALUE;
            } else {
                // Example: 0.5 × 32767 = 16383.5, which rounds to 16384.
                int scaled = Math.round(f * 32767.0f);
                outPcm16[shortOffset + i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, scaled));
            }
        }
    }

    public static void pcm16ToFloat(short[] pcm16, int shortOffset, float[] outFloat, int floatOffset, int sampleCount) {
        for (int i = 0; i < sampleCount; i++) {
            // Dividing by 32768 maps Short.MIN_VALUE to exactly -1.0 and Short.MAX_VALUE to about
            // 0.99997.
            outFloat[floatOffset + i] = pcm16[shortOffset + i] / 32768.0f;
        }
    }

    /**
     * Reads exactly bands 0–9 of the profile, in order; extra bands are ignored.
     */
    private static BiquadFilter.Coefficients[] designProfileCoeffs(EqProfile profile, double sampleRate) {
        BiquadFilter.Coefficients[] coeffs = new BiquadFilter.Coefficients[EqProfile.BAND_COUNT];
        for (int i = 0; i < EqProfile.BAND_COUNT; i++) {
            EqBand band = profile.bands().get(i);
            coeffs[i] = BiquadFilter.design(band, sampleRate);
        }
        return coeffs;
    }

    /**
     * Builds a new chain with new filter objects each time; the emitter stage is null when the
     * EffectiveEq has no emitter profile.
     */
    private static StageChain buildChain(EffectiveEq eq, double sampleRate) {
        ProfileStage listener = new ProfileStage(eq.listenerStage(), sampleRate);
        ProfileStage emitter = eq.emitterStageOrNull() != null ? new ProfileStage(eq.emitterStageOrNull(), sampleRate) : null;
        return new StageChain(listener, emitter);
    }

    /**
     * Example: 6 dB gives 10^0.3 ≈ 1.995; 0 dB gives 1.0.
     */
    private static double dbToLinear(double db) {
        return Math.pow(10.0, db / 20.0);
    }

    private static double sanitizeInput(float v) {
        return Float.isFinite(v) ? v : 0.0;
    }

    private static float clampFiniteFloat(double v) {
        if (!Double.isFinite(v)) {
            return 0.0f;
        }
        if (v >= 1.0) {
            return 1.0f;
        }
        if (v <= -1.0) {
            return -1.0f;
        }
        return (float) v;
    }

    /**
     * One stage: a preamp, then ten biquads per channel. Left and right get separate filters built
     * from the same coefficients, so each channel keeps its own history.
     */
    private static final class ProfileStage {
        private final double preampGain;
        private final boolean passthrough;
        private final BiquadFilter[] left;
        private final BiquadFilter[] right;

        ProfileStage(EqProfile profile, double sampleRate) {
            this.preampGain = dbToLinear(profile.preampDb());
            // A flat profile bypasses both the preamp and the filters.
            this.passthrough = profile.isFlat();
            this.left = new BiquadFilter[EqProfile.BAND_COUNT];
            this.right = new BiquadFilter[EqProfile.BAND_COUNT];
            for (int i = 0; i < EqProfile.BAND_COUNT; i++) {
                BiquadFilter.Coefficients c = BiquadFilter.design(profile.bands().get(i), sampleRate);
                left[i] = new BiquadFilter(c);
                right[i] = new BiquadFilter(c);
            }
        }

        double processLeft(double x) {
            if (passthrough) {
                return x;
            }
            double v = x * preampGain;
            // Bands run in index order, each feeding the next.
            for (int i = 0; i < EqProfile.BAND_COUNT; i++) {
                v = left[i].process(v);
            }
            return v;
        }

        double processRight(double x) {
            if (passthrough) {
                return x;
            }
            double v = x * preampGain;
            for (int i = 0; i < EqProfile.BAND_COUNT; i++) {
                v = right[i].process(v);
            }
            return v;
        }

        void reset() {
            for (int i = 0; i < EqProfile.BAND_COUNT; i++) {
                left[i].reset();
                right[i].reset();
            }
        }
    }

    /**
     * Listener stage always runs first; its output feeds the emitter stage when one is present.
     */
    private static final class StageChain {
        private final ProfileStage stage1;
        private final ProfileStage stage2;

        StageChain(ProfileStage stage1, ProfileStage stage2) {
            this.stage1 = stage1;
            this.stage2 = stage2;
        }

        double processLeft(double x) {
            double v = stage1.processLeft(x);
            return stage2 != null ? stage2.processLeft(v) : v;
        }

        double processRight(double x) {
            double v = stage1.processRight(x);
            return stage2 != null ? stage2.processRight(v) : v;
        }

        void reset() {
            stage1.reset();
            if (stage2 != null) {
                stage2.reset();
            }
        }
    }
}
