/*
 * Immutable parameters for one EQ band whose constructor rejects non-finite or null input and
 * clamps everything else into bounded ranges; the with methods rebuild through that constructor,
 * so every copy is checked and clamped too.
 */
package dev.fugu.jukebox.core.model;

import java.util.Objects;

/**
 * 10 バンド EQ の 1 バンド分のパラメータ。
 */
public record EqBand(double freqHz, double gainDb, double q, EqBand.FilterType type) {

    /** フィルタの種類。 */
    public enum FilterType {
        LOW_SHELF, PEAKING, HIGH_SHELF
    }

    /** 周波数の最小値 (20 Hz) — 可聴域下限。 */
    public static final double MIN_FREQ_HZ = 20.0;
    /** 周波数の最大値 (20 kHz) — 可聴域上限。 */
    public static final double MAX_FREQ_HZ = 20_000.0;
    /** ゲインの最小値 (-12 dB)。 */
    public static final double MIN_GAIN_DB = -12.0;
    /** ゲインの最大値 (+12 dB)。 */
    public static final double MAX_GAIN_DB = 12.0;
    /** Q の最小値。極端な急峻カーブを抑える。 */
    public static final double MIN_Q = 0.3;
    /** Q の最大値。 */
    public static final double MAX_Q = 4.0;

    /**
     * NaN and infinities are rejected first because clamp relies on Math.max and Math.min, which
     * would pass NaN through unchanged.
     */
    public EqBand {
        if (!Double.isFinite(freqHz)) {
            throw new IllegalArgumentException("freqHz must be finite: " + freqHz);
        }
        if (!Double.isFinite(gainDb)) {
            throw new IllegalArgumentException("gainDb must be finite: " + gainDb);
        }
        if (!Double.isFinite(q)) {
            throw new IllegalArgumentException("q must be finite: " + q);
        }
        Objects.requireNonNull(type, "type");
        // 範囲外はクランプ (例外を投げず正規化)
        freqHz = clamp(freqHz, MIN_FREQ_HZ, MAX_FREQ_HZ);
        // For example, a gain of 15 dB is stored as 12, and a frequency of 10 Hz is stored as 20.
        gainDb = clamp(gainDb, MIN_GAIN_DB, MAX_GAIN_DB);
        q = clamp(q, MIN_Q, MAX_Q);
    }

    /** ゲインを差し替えた新インスタンスを返す (record の immutable 設計に従う)。 */
    public EqBand withGainDb(double newGainDb) {
        return new EqBand(freqHz, newGainDb, q, type);
    }

    /** Q を差し替えた新インスタンス。 */
    public EqBand withQ(double newQ) {
        return new EqBand(freqHz, gainDb, newQ, type);
    }

    /** FilterType を差し替えた新インスタンス。 */
    public EqBand withType(FilterType newType) {
        return new EqBand(freqHz, gainDb, q, newType);
    }

    /** gain と Q と type 一括差し替え (type が null なら現在の type を維持)。 */
    public EqBand withParams(double newGainDb, double newQ, FilterType newType) {
        // Unlike withType, a null type here keeps the current type instead of failing the
        // constructor's null check.
        return new EqBand(freqHz, newGainDb, newQ, newType != null ? newType : type);
    }

    /**
     * Math.min caps v at max, then Math.max raises it to min; the result is only meaningful when
     * min ≤ max.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
