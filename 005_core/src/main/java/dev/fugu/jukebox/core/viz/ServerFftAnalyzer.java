/*
 * Turns a stream of mono 16-bit little-endian PCM into per-frame band energies, beat times and a
 * tempo estimate. analyzePcmMono16LE slides a 1024-sample Hann-windowed FFT over the stream. For
 * each frame it writes BAND_COUNT bytes of log-scaled energy and records the spectral flux. After
 * the stream ends, detectBeats picks flux peaks as beat times, and estimateBpm takes the median
 * tempo of the gaps between beats. The static tables (window, bit-reversal order, band edges) are
 * built once in the static initializer and are read-only afterwards, so calls share no mutable
 * state.
 */
package dev.fugu.jukebox.core.viz;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class ServerFftAnalyzer {
	public static final int FFT_SIZE = 1024;
	public static final int DEFAULT_SAMPLE_RATE_HZ = 22_050;
	public static final int FRAME_STEP_MS = 50;
	/**
	 * Close to FRAME_STEP_MS worth of samples at the default rate: 22,050 × 0.05 = 1102.5,
	 * truncated.
	 */
	public static final int HOP_SAMPLES_22050 = 1102;
	public static final int BAND_COUNT = 16;
	public static final double MIN_FREQ_HZ = 30.0;
	public static final double MAX_FREQ_HZ = 10_500.0;
	public static final float MIN_BPM = 60.0f;
	public static final float MAX_BPM = 190.0f;

	private static final double DB_FLOOR = -60.0;
	private static final int MIN_BEAT_INTERVAL_MS = 250;
	private static final int MEDIAN_HALF_WINDOW = 7;

	private static final double[] HANN_WINDOW = new double[FFT_SIZE];
	private static final int[] BIT_REVERSAL = new int[FFT_SIZE];
	/**
	 * The BAND_COUNT + 1 edges are spaced logarithmically from MIN_FREQ_HZ to MAX_FREQ_HZ, and
	 * each center is the geometric mean of its two edges.
	 */
	private static final double[] BAND_EDGES_HZ = new double[BAND_COUNT + 1];
	private static final double[] BAND_CENTERS_HZ = new double[BAND_COUNT];

	static {
		for (int i = 0; i < FFT_SIZE; i++) {
			HANN_WINDOW[i] = 0.5 * (1.0 - Math.cos((2.0 * Math.PI * i) / (FFT_SIZE - 1.0)));
		}

		// FFT_SIZE is a power of two, so bits = 10. Reversing the whole int and shifting it down
		// keeps only the low 10 bits reversed, so i = 1 maps to 512.
		int bits = Integer.numberOfTrailingZeros(FFT_SIZE);
		for (int i = 0; i < FFT_SIZE; i++) {
			BIT_REVERSAL[i] = Integer.reverse(i) >>> (32 - bits);
		}

		// With ratio 350, edge i = 30·350^(i/16). That gives edge 1 ≈ 43.3 Hz, edge 8 ≈ 561 Hz and
		// edge 16 = 10,500 Hz.
		double ratio = MAX_FREQ_HZ / MIN_FREQ_HZ;
		for (int i = 0; i <= BAND_COUNT; i++) {
			BAND_EDGES_HZ[i] = MIN_FREQ_HZ * Math.pow(ratio, i / (double) BAND_COUNT);
		}
		for (int i = 0; i < BAND_COUNT; i++) {
			BAND_CENTERS_HZ[i] = Math.sqrt(BAND_EDGES_HZ[i] * BAND_EDGES_HZ[i + 1]);
		}
	}

	private ServerFftAnalyzer() {
	}

	public static double[] bandCenterFrequenciesHz() {
		return BAND_CENTERS_HZ.clone();
	}

	public static double[] bandEdgeFrequenciesHz() {
		return BAND_EDGES_HZ.clone();
	}

	/**
	 * Frequencies outside the covered range clamp to the first or last band instead of failing.
	 */
	public static int bandIndexForFrequency(double freqHz) {
		if (freqHz <= BAND_EDGES_HZ[0]) {
			return 0;
		}
		if (freqHz >= BAND_EDGES_HZ[BAND_COUNT]) {
			return BAND_COUNT - 1;
		}
		for (int i = 0; i < BAND_COUNT; i++) {
			if (freqHz >= BAND_EDGES_HZ[i] && freqHz < BAND_EDGES_HZ[i + 1]) {
				return i;
			}
		}
		return BAND_COUNT - 1;
	}

	public static VizFile analyzePcm22050Mono16LE(InputStream pcmStream) throws IOException {
		return analyzePcmMono16LE(pcmStream, DEFAULT_SAMPLE_RATE_HZ, HOP_SAMPLES_22050, FRAME_STEP_MS);
	}

	public static VizFile analyzePcmMono16LE(
		InputStream pcmStream,
		int sampleRateHz,
		int hopSamples,
		int frameStepMs
	) throws IOException {
		Objects.requireNonNull(pcmStream, "pcmStream");
		if (sampleRateHz <= 0 || hopSamples <= 0 || frameStepMs <= 0) {
			throw new IllegalArgumentException("Invalid analyzer parameters");
		}

		int[][] bandBinRanges = computeBandBinRanges(sampleRateHz);
		short[] window = new short[FFT_SIZE];
		// Holds at least FFT_SIZE samples (2048 bytes), which covers the largest single read. It
		// is also the chunk size for skipping.
		byte[] ioBuf = new byte[Math.max(FFT_SIZE, hopSamples) * 2];

		double[] re = new double[FFT_SIZE];
		double[] im = new double[FFT_SIZE];
		double[] curMag = new double[FFT_SIZE / 2];
		double[] prevMag = new double[FFT_SIZE / 2];

		ByteArrayOutputStream energiesOut = new ByteArrayOutputStream(16 * 1024);
		double[] fluxSeries = new double[256];
		int frameCount = 0;

		// An empty stream yields a file with zero frames and no beats. A short stream is
		// zero-padded and analysed as one frame.
		int firstRead = readSamples16LE(pcmStream, window, 0, FFT_SIZE, ioBuf);
		if (firstRead == 0) {
			return new VizFile(0.0f, frameStepMs, BAND_COUNT, 0, new int[0], new byte[0]);
		}
		if (firstRead < FFT_SIZE) {
			Arrays.fill(window, firstRead, FFT_SIZE, (short) 0);
		}

		// firstRead also works as a flag: it drops below FFT_SIZE once a read comes up short. The
		// frame holding that partial data is still analysed, and then the loop ends. The frame
		// count is capped at 72,000.
		while (frameCount < VizFile.MAX_FRAMES) {
			for (int i = 0; i < FFT_SIZE; i++) {
				re[i] = (window[i] / 32768.0) * HANN_WINDOW[i];
				im[i] = 0.0;
			}

			fft(re, im);
			// With a Hann window (coherent gain 0.5), a full-scale sine peaks at about FFT_SIZE/4
			// in its bin, so dividing by 256 brings its magnitude to roughly 1.0.
			double scale = 1.0 / (FFT_SIZE / 4.0);
			for (int k = 0; k < FFT_SIZE / 2; k++) {
				curMag[k] = Math.hypot(re[k], im[k]) * scale;
			}

			for (int b = 0; b < BAND_COUNT; b++) {
				int lo = bandBinRanges[b][0];
				int hi = bandBinRanges[b][1];
				double sumSq = 0.0;
				int count = 0;
				for (int k = lo; k <= hi; k++) {
					double m = curMag[k];
					sumSq += m * m;
					count++;
				}
				double rms = count > 0 ? Math.sqrt(sumSq / count) : 0.0;
				// RMS is floored at 1e-6 to avoid log10(0). RMS 0.01 gives −40 dB, which
				// normalises to (−40 + 60) / 60 ≈ 0.333 and is stored as byte 85.
				double db = 20.0 * Math.log10(Math.max(rms, 1e-6));
				double norm = (db - DB_FLOOR) / (0.0 - DB_FLOOR);
				if (norm < 0.0) {
					norm = 0.0;
				}
				if (norm > 1.0) {
					norm = 1.0;
				}
				energiesOut.write((int) Math.round(norm * 255.0));
			}

			// Spectral flux: sum of positive magnitude increases since the previous frame
			double flux = 0.0;
			// Frame 0 has no previous spectrum, so its flux stays 0. Bin 0 (DC) is left out of the
			// sum.
			if (frameCount > 0) {
				for (int k = 1; k < curMag.length; k++) {
					double diff = curMag[k] - prevMag[k];
					if (diff > 0.0) {
						flux += diff;
					}
				}
			}
			// The flux series doubles in size on demand, so its length never limits the frame
			// count.
			if (frameCount == fluxSeries.length) {
				fluxSeries = Arrays.copyOf(fluxSeries, fluxSeries.length * 2);
			}
			fluxSeries[frameCount] = flux;

			System.arraycopy(curMag, 0, prevMag, 0, curMag.length);
			frameCount++;

			if (firstRead < FFT_SIZE) {
				break;
			}

			// At the default settings, hop 1102 is larger than FFT_SIZE. Windows do not overlap,
			// and 78 samples are skipped before each fresh read of 1024.
			if (hopSamples >= FFT_SIZE) {
				int skip = hopSamples - FFT_SIZE;
				if (skip > 0 && !skipSamples16LE(pcmStream, skip, ioBuf)) {
					break;
				}
				int got = readSamples16LE(pcmStream, window, 0, FFT_SIZE, ioBuf);
				if (got == 0) {
					break;
				}
				if (got < FFT_SIZE) {
					Arrays.fill(window, got, FFT_SIZE, (short) 0);
					firstRead = got;
				}
			} else {
				// When hop is smaller than FFT_SIZE, windows overlap. The last keep samples shift
				// to the front and only hop new samples are read. A short read zero-fills the
				// tail.
				int keep = FFT_SIZE - hopSamples;
				System.arraycopy(window, hopSamples, window, 0, keep);
				int got = readSamples16LE(pcmStream, window, keep, hopSamples, ioBuf);
				if (got == 0) {
					break;
				}
				if (got < hopSamples) {
					Arrays.fill(window, keep + got, FFT_SIZE, (short) 0);
					firstRead = got;
				}
			}
		}

		int[] beats = detectBeats(fluxSeries, frameCount, frameStepMs);
		float bpm = estimateBpm(beats);
		return new VizFile(bpm, frameStepMs, BAND_COUNT, frameCount, beats, energiesOut.toByteArray());
	}

	/**
	 * In-place iterative radix-2 FFT. Both arrays must hold exactly FFT_SIZE values. Inputs are
	 * first permuted into bit-reversed order, then merged in butterfly stages of size 2, 4, …, n.
	 */
	static void fft(double[] re, double[] im) {
		int n = FFT_SIZE;
		for (int i = 0; i < n; i++) {
			int rev = BIT_REVERSAL[i];
			if (i < rev) {
				double tr = re[i];
				re[i] = re[rev];
				re[rev] = tr;
				double ti = im[i];
				im[i] = im[rev];
				im[rev] = ti;
			}
		}

		for (int size = 2; size <= n; size <<= 1) {
			int half = size >>> 1;
			double angleStep = -2.0 * Math.PI / size;
			double wStepRe = Math.cos(angleStep);
			double wStepIm = Math.sin(angleStep);

			for (int i = 0; i < n; i += size) {
				double wr = 1.0;
				double wi = 0.0;
				for (int j = 0; j < half; j++) {
					int u = i + j;
					int v = u + half;
					double tr = (wr * re[v]) - (wi * im[v]);
					double ti = (wr * im[v]) + (wi * re[v]);
					re[v] = re[u] - tr;
					im[v] = im[u] - ti;
					re[u] += tr;
					im[u] += ti;
					// The twiddle factor advances by complex multiplication with the per-stage
					// step instead of calling cos and sin for every j.
					double nextWr = (wr * wStepRe) - (wi * wStepIm);
					wi = (wr * wStepIm) + (wi * wStepRe);
					wr = nextWr;
				}
			}
		}
	}

	/**
	 * Maps each band to an inclusive FFT bin range. Bin 0 is never used, and bins stop at
	 * FFT_SIZE/2 − 1. At 22,050 Hz a bin is ≈21.5 Hz wide, so band 0 (30–43.3 Hz) gives lo = hi =
	 * 2. Band 1 (43.3–62.4 Hz) gives lo 3 > hi 2, so it falls back to the bin nearest its 52 Hz
	 * center, which is 2. Low bands can therefore share a bin.
	 */
	private static int[][] computeBandBinRanges(int sampleRateHz) {
		double binWidth = sampleRateHz / (double) FFT_SIZE;
		int maxBin = (FFT_SIZE / 2) - 1;
		int[][] ranges = new int[BAND_COUNT][2];

		for (int b = 0; b < BAND_COUNT; b++) {
			int lo = (int) Math.ceil(BAND_EDGES_HZ[b] / binWidth);
			int hi = (int) Math.floor(BAND_EDGES_HZ[b + 1] / binWidth);
			if (lo > hi) {
				int nearest = (int) Math.round(BAND_CENTERS_HZ[b] / binWidth);
				lo = nearest;
				hi = nearest;
			}
			lo = Math.max(1, Math.min(maxBin, lo));
			hi = Math.max(lo, Math.min(maxBin, hi));
			ranges[b][0] = lo;
			ranges[b][1] = hi;
		}
		return ranges;
	}

	/**
	 * A beat is a local flux maximum that beats both the local median (up to 15 frames, starting
	 * at frame 1) scaled by 1.5 and a floor. The floor is half the mean flux, but at least 0.08.
	 * Beats must also be at least 250 ms apart.
	 */
	private static int[] detectBeats(double[] flux, int frameCount, int frameStepMs) {
		if (frameCount < 3) {
			return new int[0];
		}

		double sumFlux = 0.0;
		for (int i = 1; i < frameCount; i++) {
			sumFlux += flux[i];
		}
		double globalMean = sumFlux / Math.max(1, frameCount - 1);
		double floor = Math.max(0.08, globalMean * 0.50);

		double[] scratch = new double[MEDIAN_HALF_WINDOW * 2 + 1];
		List<Integer> beats = new ArrayList<>();
		// Starting at −250 lets a beat be accepted as early as frame 1.
		int lastBeatMs = -MIN_BEAT_INTERVAL_MS;

		for (int t = 1; t < frameCount; t++) {
			double current = flux[t];
			double prev = flux[t - 1];
			double next = t + 1 < frameCount ? flux[t + 1] : 0.0;
			if (!(current >= prev && current > next)) {
				continue;
			}

			int winStart = Math.max(1, t - MEDIAN_HALF_WINDOW);
			int winEnd = Math.min(frameCount - 1, t + MEDIAN_HALF_WINDOW);
			int len = 0;
			for (int i = winStart; i <= winEnd; i++) {
				scratch[len++] = flux[i];
			}
			Arrays.sort(scratch, 0, len);
			double median = scratch[len / 2];

			// For example, with median 0.2 and floor 0.08, the threshold is 0.38.
			double threshold = (median * 1.50) + floor;
			int timeMs = t * frameStepMs;
			if (current > threshold && (timeMs - lastBeatMs) >= MIN_BEAT_INTERVAL_MS) {
				beats.add(timeMs);
				lastBeatMs = timeMs;
			}
		}

		int[] result = new int[beats.size()];
		for (int i = 0; i < beats.size(); i++) {
			result[i] = beats.get(i);
		}
		return result;
	}

	/**
	 * Only gaps of 200–2500 ms count. Each gap's tempo is folded into [MIN_BPM, MAX_BPM] by
	 * octaves. A 2400 ms gap (25 BPM) doubles twice to 100, and a 300 ms gap (200 BPM) halves to
	 * 100.
	 */
	private static float estimateBpm(int[] beats) {
		if (beats.length < 2) {
			return 0.0f;
		}

		double[] bpms = new double[beats.length - 1];
		int count = 0;
		for (int i = 1; i < beats.length; i++) {
			int dt = beats[i] - beats[i - 1];
			if (dt < 200 || dt > 2500) {
				continue;
			}
			double bpm = 60_000.0 / dt;
			while (bpm < MIN_BPM) {
				bpm *= 2.0;
			}
			while (bpm > MAX_BPM) {
				bpm /= 2.0;
			}
			bpms[count++] = bpm;
		}
		if (count == 0) {
			return 0.0f;
		}

		Arrays.sort(bpms, 0, count);
		// For an even count this takes the upper of the two middle values. With no usable gaps,
		// the result is 0.
		double median = bpms[count / 2];
		return (float) Math.max(MIN_BPM, Math.min(MAX_BPM, median));
	}

	/**
	 * Keeps reading until sampleCount samples arrive or the stream ends, so the count returned is
	 * short only at end of stream. A trailing odd byte is dropped.
	 */
	private static int readSamples16LE(
		InputStream in,
		short[] dst,
		int dstOffset,
		int sampleCount,
		byte[] ioBuf
	) throws IOException {
		int bytesNeeded = sampleCount * 2;
		int bytesRead = 0;
		while (bytesRead < bytesNeeded) {
			int n = in.read(ioBuf, bytesRead, bytesNeeded - bytesRead);
			if (n == -1) {
				break;
			}
			bytesRead += n;
		}

		int samplesRead = bytesRead / 2;
		for (int i = 0; i < samplesRead; i++) {
			int lo = ioBuf[2 * i] & 0xFF;
			// The high byte keeps its sign, so bytes 0x34, 0x12 decode to 0x1234 and a high byte
			// of 0xFF yields a negative sample.
			int hi = ioBuf[(2 * i) + 1];
			dst[dstOffset + i] = (short) ((hi << 8) | lo);
		}
		return samplesRead;
	}

	/**
	 * Discards samples in chunks the size of ioBuf. Returns false if the stream ends before all
	 * are consumed.
	 */
	private static boolean skipSamples16LE(InputStream in, int sampleCount, byte[] ioBuf) throws IOException {
		int bytesRemaining = sampleCount * 2;
		while (bytesRemaining > 0) {
			int chunk = Math.min(bytesRemaining, ioBuf.length);
			int n = in.read(ioBuf, 0, chunk);
			if (n == -1) {
				return false;
			}
			bytesRemaining -= n;
		}
		return true;
	}
}
