/*
 * Implements one equalizer stage as a second-order IIR filter. design turns an EqBand and a sample
 * rate into normalized coefficients, or identity when the band is a no-op, unhandled or unstable.
 * An instance runs those coefficients over one sample at a time and carries two state values
 * between calls. Coefficients are an immutable record that can be swapped without clearing state.
 * magnitudeAt reports the response of a coefficient set at one frequency without running any
 * samples.
 */
package dev.fugu.jukebox.core.dsp;

import dev.fugu.jukebox.core.model.EqBand;

import java.util.Objects;

/**
 * Direct-Form-II-Transposed biquad filter, operated per-channel.
 *
 * The filter is stateful; use one instance per channel per band and call
 * {@link #reset()} to clear the delay state.
 *
 * Coefficient design follows the Audio EQ Cookbook formulas
 * (alpha = sin(omega0) / (2*Q)).
 *
 * Coefficients are immutable; new ones are installed via {@link #setCoefficients}.
 */
public final class BiquadFilter
{
	/**
	 * Normalized biquad coefficients: H(z) = (b0 + b1 z^-1 + b2 z^-2) / (1 + a1 z^-1 + a2 z^-2).
	 * a0 is implicitly 1 after normalization.
	 */
	public record Coefficients(double b0, double b1, double b2, double a1, double a2)
	{
		/** Identity (pass-through) coefficients. */
		public static final Coefficients IDENTITY = new Coefficients(1.0, 0.0, 0.0, 0.0, 0.0);

		/**
		 * Exact comparison, so only an exact identity set (as design returns for no-op bands)
		 * takes the pass-through paths; coefficients that are merely close to identity still run
		 * the full filter.
		 */
		public boolean isIdentity()
		{
			return b0 == 1.0 && b1 == 0.0 && b2 == 0.0 && a1 == 0.0 && a2 == 0.0;
		}

		/**
		 * Magnitude of the transfer function at {@code freqHz} evaluated against
		 * the given sample rate. Uses the closed-form magnitude computed from the
		 * coefficients (not a sampled FFT). Returns 1.0 for identity coefficients
		 * or invalid inputs.
		 */
		public double magnitudeAt(final double freqHz, final double sampleRate)
		{
			if (isIdentity() || !Double.isFinite(freqHz) || !Double.isFinite(sampleRate) || sampleRate <= 0.0)
			{
				return 1.0;
			}
			// Evaluates H at z = e^(jω) by expanding e^(-jω) and e^(-2jω) into cosine and sine
			// terms; for example freqHz 0 gives ω 0, and the ratio reduces to (b0 + b1 + b2) / (1
			// + a1 + a2).
			final double omega = 2.0 * Math.PI * freqHz / sampleRate;
			final double cosO = Math.cos(omega);
			final double sinO = Math.sin(omega);
			final double cos2O = Math.cos(2.0 * omega);
			final double sin2O = Math.sin(2.0 * omega);

			// numerator (b0 + b1 e^-j + b2 e^-2j)
			final double numRe = b0 + b1 * cosO + b2 * cos2O;
			final double numIm = -b1 * sinO - b2 * sin2O;
			// denominator (1 + a1 e^-j + a2 e^-2j)
			final double denRe = 1.0 + a1 * cosO + a2 * cos2O;
			final double denIm = -a1 * sinO - a2 * sin2O;

			final double denMagSq = denRe * denRe + denIm * denIm;
			// A near-zero or non-finite denominator would make the ratio blow up, so the neutral
			// magnitude 1.0 is reported instead.
			if (denMagSq <= 1e-30 || !Double.isFinite(denMagSq))
			{
				return 1.0;
			}
			final double mag = Math.sqrt((numRe * numRe + numIm * numIm) / denMagSq);
			return Double.isFinite(mag) ? mag : 1.0;
		}
	}

	/**
	 * Carried state below this magnitude is zeroed, so a decaying tail settles to exactly 0.0
	 * instead of lingering in ever-smaller values.
	 */
	private static final double DENORMAL_THRESHOLD = 1e-24;

	private Coefficients coeff;

	// Direct-Form-II-Transposed state
	private double z1;
	/**
	 * z1 and z2 start at zero and carry over between every sample fed to this instance, which is
	 * why one instance serves exactly one channel of one band.
	 */
	private double z2;

	public BiquadFilter()
	{
		this(Coefficients.IDENTITY);
	}

	public BiquadFilter(final Coefficients coefficients)
	{
		this.coeff = Objects.requireNonNull(coefficients, "coefficients");
	}

	/** Install new coefficients. State (z1/z2) is preserved. */
	public void setCoefficients(final Coefficients coefficients)
	{
		this.coeff = Objects.requireNonNull(coefficients, "coefficients");
	}

	public Coefficients getCoefficients()
	{
		return coeff;
	}

	/** Reset internal delay state. */
	public void reset()
	{
		this.z1 = 0.0;
		this.z2 = 0.0;
	}

	/**
	 * Process one sample. Pass-through fast path when identity.
	 *
	 * @param x input sample
	 * @return  filtered sample
	 */
	public double process(double x)
	{
		if (!Double.isFinite(x))
		{
			x = 0.0;
		}
		// Read into a local once, so all five terms used for this sample come from the same
		// record.
		final Coefficients c = this.coeff;
		// Identity leaves z1/z2 untouched, so switching back to a real set resumes from whatever
		// state was held before.
		if (c.isIdentity())
		{
			return x;
		}
		// Transposed form: the output uses the old z1, and nz1 needs the old z2, so both new
		// values are computed before either field is stored. Example: b0 0.5, z1 0.1 and x 1 give
		// y = 0.6.
		final double y = c.b0() * x + z1;
		final double nz1 = c.b1() * x - c.a1() * y + z2;
		final double nz2 = c.b2() * x - c.a2() * y;
		z1 = flushDenormal(nz1);
		z2 = flushDenormal(nz2);
		// If the output overflowed, the state is cleared (flushDenormal has already zeroed any
		// non-finite part) and silence is returned instead of infinity or NaN.
		if (!Double.isFinite(y))
		{
			reset();
			return 0.0;
		}
		return y;
	}

	/**
	 * Design biquad coefficients for the given band on a stream at {@code sampleRate}.
	 * <p>
	 * Per Audio EQ Cookbook:
	 * <pre>
	 *   alpha = sin(w0) / (2 * Q)
	 *   w0    = 2 * pi * freq / Fs
	 *
	 *   PEAKING (boost or cut):
	 *     b0 =  1 + alpha*A    b1 = -2*cos(w0)   b2 =  1 - alpha*A
	 *     a0 =  1 + alpha/A    a1 = -2*cos(w0)   a2 =  1 - alpha/A
	 *
	 *   LOW_SHELF (A = 10^(gainDb/40)):
	 *     b0 =  A*( (A+1) - (A-1)*cos(w0) + 2*sqrt(A)*alpha )
	 *     b1 =  2*A*( (A-1) - (A+1)*cos(w0) )
	 *     b2 =  A*( (A+1) - (A-1)*cos(w0) - 2*sqrt(A)*alpha )
	 *     a0 =    (A+1) + (A-1)*cos(w0) + 2*sqrt(A)*alpha
	 *     a1 =   -2*( (A-1) + (A+1)*cos(w0) )
	 *     a2 =    (A+1) + (A-1)*cos(w0) - 2*sqrt(A)*alpha
	 *
	 *   HIGH_SHELF:
	 *     b0 =  A*( (A+1) + (A-1)*cos(w0) + 2*sqrt(A)*alpha )
	 *     b1 = -2*A*( (A-1) + (A+1)*cos(w0) )
	 *     b2 =  A*( (A+1) + (A-1)*cos(w0) - 2*sqrt(A)*alpha )
	 *     a0 =    (A+1) - (A-1)*cos(w0) + 2*sqrt(A)*alpha
	 *     a1 =    2*( (A-1) - (A+1)*cos(w0) )
	 *     a2 =    (A+1) - (A-1)*cos(w0) - 2*sqrt(A)*alpha
	 *
	 * Then normalize: b_i /= a0, a_i /= a0.
	 * </pre>
	 *
	 * Parameter ranges:
	 *   - freq is clamped to [20 Hz, 0.48 * sampleRate] before design.
	 *   - Q is clamped to [0.3, 4.0].
	 *   - gainDb clamped to [-12, +12].
	 *
	 * If the band is a no-op (gainDb ~= 0), of an unhandled type, or the result is
	 * non-finite or unstable, returns identity. An invalid sampleRate throws
	 * {@link IllegalArgumentException}.
	 */
	public static Coefficients design(final EqBand band, final double sampleRate)
	{
		Objects.requireNonNull(band, "band");
		if (!Double.isFinite(sampleRate) || sampleRate <= 0.0)
		{
			throw new IllegalArgumentException("sampleRate must be positive finite: " + sampleRate);
		}
		// Checked on the raw gain before clamping, so a near-zero gain returns identity for every
		// band type, shelves included.
		if (Math.abs(band.gainDb()) < 1e-6)
		{
			return Coefficients.IDENTITY;
		}

		// Example at 48000 Hz: a 30000 Hz band is clamped to 23040 Hz, Q 10 to 4.0, and +20 dB to
		// +12 dB.
		final double maxFreq = sampleRate * 0.48;
		final double freq = Math.max(EqBand.MIN_FREQ_HZ, Math.min(maxFreq, band.freqHz()));
		final double q = Math.max(EqBand.MIN_Q, Math.min(EqBand.MAX_Q, band.q()));
		final double gainDb = Math.max(EqBand.MIN_GAIN_DB, Math.min(EqBand.MAX_GAIN_DB, band.gainDb()));
		// Divided by 40, as the A in the formulas above; +12 dB gives A = 10^0.3 ≈ 1.995.
		final double amplitude = Math.pow(10.0, gainDb / 40.0);

		final double w0 = 2.0 * Math.PI * freq / sampleRate;
		final double cosW0 = Math.cos(w0);
		final double sinW0 = Math.sin(w0);
		// Example: freq 1000 Hz, Fs 48000 and Q 1 give w0 ≈ 0.1309, sin ≈ 0.1305 and alpha ≈
		// 0.0653.
		final double alpha = sinW0 / (2.0 * q);
		final double twoSqrtAAlpha = 2.0 * Math.sqrt(amplitude) * alpha;

		double b0;
		double b1;
		double b2;
		double a0;
		double a1;
		double a2;

		switch (band.type())
		{
			case PEAKING -> {
				b0 =  1.0 + alpha * amplitude;
				b1 = -2.0 * cosW0;
				b2 =  1.0 - alpha * amplitude;
				a0 =  1.0 + alpha / amplitude;
				a1 = -2.0 * cosW0;
				a2 =  1.0 - alpha / amplitude;
			}
			case LOW_SHELF -> {
				b0 = amplitude * ((amplitude + 1.0) - (amplitude - 1.0) * cosW0 + twoSqrtAAlpha);
				b1 = 2.0 * amplitude * ((amplitude - 1.0) - (amplitude + 1.0) * cosW0);
				b2 = amplitude * ((amplitude + 1.0) - (amplitude - 1.0) * cosW0 - twoSqrtAAlpha);
				a0 = (amplitude + 1.0) + (amplitude - 1.0) * cosW0 + twoSqrtAAlpha;
				a1 = -2.0 * ((amplitude - 1.0) + (amplitude + 1.0) * cosW0);
				a2 = (amplitude + 1.0) + (amplitude - 1.0) * cosW0 - twoSqrtAAlpha;
			}
			case HIGH_SHELF -> {
				b0 = amplitude * ((amplitude + 1.0) + (amplitude - 1.0) * cosW0 + twoSqrtAAlpha);
				b1 = -2.0 * amplitude * ((amplitude - 1.0) + (amplitude + 1.0) * cosW0);
				b2 = amplitude * ((amplitude + 1.0) + (amplitude - 1.0) * cosW0 - twoSqrtAAlpha);
				a0 = (amplitude + 1.0) - (amplitude - 1.0) * cosW0 + twoSqrtAAlpha;
				a1 = 2.0 * ((amplitude - 1.0) - (amplitude + 1.0) * cosW0);
				a2 = (amplitude + 1.0) - (amplitude - 1.0) * cosW0 - twoSqrtAAlpha;
			}
			default -> {
				return Coefficients.IDENTITY;
			}
		}

		// a0 is the divisor for normalization; a zero or non-finite value would make every
		// coefficient infinite or NaN.
		if (!Double.isFinite(a0) || Math.abs(a0) < 1e-18)
		{
			return Coefficients.IDENTITY;
		}

		final double nb0 = b0 / a0;
		final double nb1 = b1 / a0;
		final double nb2 = b2 / a0;
		final double na1 = a1 / a0;
		final double na2 = a2 / a0;

		if (!Double.isFinite(nb0) || !Double.isFinite(nb1) || !Double.isFinite(nb2)
				|| !Double.isFinite(na1) || !Double.isFinite(na2))
		{
			return Coefficients.IDENTITY;
		}
		// Stability check: all poles inside the unit circle requires
		// |a2| < 1 and |a1| < 1 + a2; otherwise fall back to identity.
		if (Math.abs(na2) >= 1.0 || Math.abs(na1) >= 1.0 + na2)
		{
			// The test uses the normalized a1 and a2; a set that fails it could let the state grow
			// without bound, so the band passes audio through unchanged.
			return Coefficients.IDENTITY;
		}

		return new Coefficients(nb0, nb1, nb2, na1, na2);
	}

	/**
	 * Also turns NaN and infinity into 0.0, which is what lets process recover after an overflow.
	 */
	private static double flushDenormal(final double value)
	{
		if (!Double.isFinite(value) || Math.abs(value) < DENORMAL_THRESHOLD)
		{
			return 0.0;
		}
		return value;
	}
}
