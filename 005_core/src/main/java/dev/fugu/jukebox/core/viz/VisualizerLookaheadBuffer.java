/*
 * Keeps a short, time-keyed buffer of 16-band frames and per-frame beat energies received in
 * bundles, and turns it into smoothed levels for a given audio clock position. pushBundle stores
 * copies of the frames and trims the buffer to the newest 128. sampleAt evicts frames more than 2
 * s behind the clock, interpolates or holds nearby frames per band, applies optional EQ
 * multipliers, and runs attack/release exponential smoothing. All public methods are synchronized
 * over the shared maps and smoothing state. That state carries across calls, so sampleAt is meant
 * to be called once per render tick, and clear resets it.
 */
package dev.fugu.jukebox.core.viz;

import dev.fugu.jukebox.core.protocol.JukeboxProtocol;

import java.util.Arrays;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

public final class VisualizerLookaheadBuffer {
	public static final int BAND_COUNT = 16;
	private static final int MAX_BUFFERED_FRAMES = 128;
	private static final long STALE_HOLD_GRACE_MS = 250L;

	private static final float ATTACK_TAU_SEC = 0.025f;
	private static final float RELEASE_TAU_SEC = 0.140f;
	private static final float BEAT_ATTACK_TAU_SEC = 0.015f;
	private static final float BEAT_RELEASE_TAU_SEC = 0.180f;

	private final NavigableMap<Long, byte[]> framesByTimeMs = new TreeMap<>();
	private final NavigableMap<Long, Float> beatEnergyByTimeMs = new TreeMap<>();
	private final float[] smoothedBands = new float[BAND_COUNT];
	private float smoothedBeat = 0.0f;
	/**
	 * Set by each pushBundle. It sets the interpolation gap limit and the beat look-ahead. The
	 * value 50 applies until the first push.
	 */
	private int lastStepMs = VizFile.DEFAULT_FRAME_STEP_MS;

	public synchronized void pushBundle(JukeboxProtocol.VizBundle bundle) {
		Objects.requireNonNull(bundle, "bundle");
		pushBundle(bundle.startFrameMs(), bundle.stepMs(), bundle.frames(), bundle.beatEnergy());
	}

	/**
	 * Frame i is stamped startFrameMs + i·stepMs, and an existing timestamp is overwritten. The
	 * first frame gets the full beat energy and later frames get half. With beatEnergy 255, start
	 * 1000, step 50 and three frames, that gives 1000→1.0, 1050→0.5, 1100→0.5.
	 */
	public synchronized void pushBundle(long startFrameMs, int stepMs, byte[][] frames, int beatEnergy) {
		if (stepMs <= 0) {
			throw new IllegalArgumentException("stepMs must be > 0");
		}
		Objects.requireNonNull(frames, "frames");
		lastStepMs = stepMs;

		float normalizedBeat = Math.max(0.0f, Math.min(1.0f, beatEnergy / 255.0f));

		for (int i = 0; i < frames.length; i++) {
			byte[] f = frames[i];
			if (f == null || f.length != BAND_COUNT) {
				throw new IllegalArgumentException("Each frame must have " + BAND_COUNT + " bytes");
			}
			long ts = startFrameMs + ((long) i * stepMs);
			framesByTimeMs.put(ts, f.clone());
			beatEnergyByTimeMs.put(ts, i == 0 ? normalizedBeat : normalizedBeat * 0.5f);
		}

		// Both maps share keys, so they are trimmed together from the oldest end.
		while (framesByTimeMs.size() > MAX_BUFFERED_FRAMES) {
			Long oldest = framesByTimeMs.firstKey();
			framesByTimeMs.remove(oldest);
			beatEnergyByTimeMs.remove(oldest);
		}
	}

	public synchronized void clear() {
		framesByTimeMs.clear();
		beatEnergyByTimeMs.clear();
		Arrays.fill(smoothedBands, 0.0f);
		smoothedBeat = 0.0f;
	}

	public synchronized int bufferedFrameCount() {
		return framesByTimeMs.size();
	}

	public synchronized float sampleAt(
		long audioClockMs,
		double dtSec,
		float[] effectiveEqMultipliers16,
		float[] out16
	) {
		Objects.requireNonNull(out16, "out16");
		if (out16.length < BAND_COUNT) {
			throw new IllegalArgumentException("out16 must have length >= " + BAND_COUNT);
		}

		// A missing or non-positive dt falls back to one 60 fps tick, and large gaps are capped at
		// 0.25 s. At dt = 1/60, attack alpha ≈ 0.49 and release alpha ≈ 0.11, so levels rise fast
		// and fall slowly.
		float dt = (!Double.isFinite(dtSec) || dtSec <= 0.0) ? (1.0f / 60.0f) : (float) Math.min(dtSec, 0.25);
		float attackAlpha = 1.0f - (float) Math.exp(-dt / ATTACK_TAU_SEC);
		float releaseAlpha = 1.0f - (float) Math.exp(-dt / RELEASE_TAU_SEC);
		float beatAttackAlpha = 1.0f - (float) Math.exp(-dt / BEAT_ATTACK_TAU_SEC);
		float beatReleaseAlpha = 1.0f - (float) Math.exp(-dt / BEAT_RELEASE_TAU_SEC);

		// Drop frames that are far behind the audio clock
		long evictBefore = audioClockMs - 2_000L;
		while (!framesByTimeMs.isEmpty() && framesByTimeMs.firstKey() < evictBefore) {
			Long key = framesByTimeMs.firstKey();
			framesByTimeMs.remove(key);
			beatEnergyByTimeMs.remove(key);
		}

		Map.Entry<Long, byte[]> floor = framesByTimeMs.floorEntry(audioClockMs);
		Map.Entry<Long, byte[]> ceil = framesByTimeMs.ceilingEntry(audioClockMs);
		float targetBeat = 0.0f;

		for (int b = 0; b < BAND_COUNT; b++) {
			float rawTarget = sampleBand(audioClockMs, floor, ceil, b);

			float eqMult = 1.0f;
			// A missing, short, non-finite or negative multiplier leaves that band at 1.0.
			if (effectiveEqMultipliers16 != null && b < effectiveEqMultipliers16.length) {
				float m = effectiveEqMultipliers16[b];
				if (Float.isFinite(m) && m >= 0.0f) {
					eqMult = m;
				}
			}

			float target = Math.max(0.0f, Math.min(1.0f, rawTarget * eqMult));
			float current = smoothedBands[b];
			float alpha = target >= current ? attackAlpha : releaseAlpha;
			float next = current + alpha * (target - current);
			// Values below 1e-5 snap to zero so the release curve does not trail off forever.
			if (!Float.isFinite(next) || next < 1.0e-5f) {
				next = 0.0f;
			} else if (next > 1.0f) {
				next = 1.0f;
			}
			smoothedBands[b] = next;
			out16[b] = next;
		}

		// Beat energy comes from the frame at or before the clock if it is within 250 ms.
		// Otherwise it comes from the next frame if that is at most one step ahead. Otherwise the
		// target is 0 and the beat decays.
		if (floor != null && (audioClockMs - floor.getKey()) <= STALE_HOLD_GRACE_MS) {
			Float be = beatEnergyByTimeMs.get(floor.getKey());
			if (be != null) {
				targetBeat = be;
			}
		} else if (ceil != null && (ceil.getKey() - audioClockMs) <= lastStepMs) {
			Float be = beatEnergyByTimeMs.get(ceil.getKey());
			if (be != null) {
				targetBeat = be;
			}
		}
		float bAlpha = targetBeat >= smoothedBeat ? beatAttackAlpha : beatReleaseAlpha;
		smoothedBeat += bAlpha * (targetBeat - smoothedBeat);
		if (!Float.isFinite(smoothedBeat) || smoothedBeat < 1.0e-5f) {
			smoothedBeat = 0.0f;
		} else if (smoothedBeat > 1.0f) {
			smoothedBeat = 1.0f;
		}

		return smoothedBeat;
	}

	/**
	 * Interpolates linearly when the frames on both sides are at most four steps apart. For
	 * example, frames at 1000 (100) and 1050 (200) with the clock at 1020 give frac 0.4, so the
	 * result is 140/255 ≈ 0.55. Otherwise it holds whichever neighbour is within 250 ms,
	 * preferring the earlier one, and returns 0 when neither is.
	 */
	private float sampleBand(long audioClockMs, Map.Entry<Long, byte[]> floor, Map.Entry<Long, byte[]> ceil, int band) {
		if (floor != null && ceil != null) {
			long t0 = floor.getKey();
			long t1 = ceil.getKey();
			if (t0 == t1) {
				return (floor.getValue()[band] & 0xFF) / 255.0f;
			}
			if ((t1 - t0) <= (lastStepMs * 4L)) {
				float v0 = (floor.getValue()[band] & 0xFF) / 255.0f;
				float v1 = (ceil.getValue()[band] & 0xFF) / 255.0f;
				float frac = (float) (audioClockMs - t0) / (float) (t1 - t0);
				return v0 + frac * (v1 - v0);
			}
		}
		if (floor != null && (audioClockMs - floor.getKey()) <= STALE_HOLD_GRACE_MS) {
			return (floor.getValue()[band] & 0xFF) / 255.0f;
		}
		if (ceil != null && (ceil.getKey() - audioClockMs) <= STALE_HOLD_GRACE_MS) {
			return (ceil.getValue()[band] & 0xFF) / 255.0f;
		}
		return 0.0f;
	}
}
