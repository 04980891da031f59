/*
 * Immutable EQ profile of exactly ten bands plus a clamped preamp, validated in the compact
 * constructor. Every with method and asCustomCopy build a new profile through that constructor, so
 * the ten-band rule, the preamp clamp and the band copying apply to each result. isFlat tests
 * whether the profile would leave the sound unchanged.
 */
package dev.fugu.jukebox.core.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * EQ プロファイル (内蔵プリセット / カスタム)。
 *
 * <p>10 バンド固定。変更は新インスタンスを返す with 系メソッドで行う。
 */
public record EqProfile(
        /** プロファイルの一意 ID。 */
        String id,
        /** UI 表示名。 */
        String name,
        /** true: 内蔵プリセット。false: カスタムプロファイル。 */
        boolean builtIn,
        /**
         * プリアンプゲイン (dB)。[{@link #MIN_PREAMP_DB}, {@link #MAX_PREAMP_DB}] にクランプされる。
         */
        double preampDb,
        /** 10 バンド分。 */
        List<EqBand> bands) {

    /**
     * バンド数。
     */
    public static final int BAND_COUNT = 10;

    /**
     * プリアンプの範囲 (dB)。EqProfile の値はこの範囲にクランプされる。
     */
    public static final double MIN_PREAMP_DB = -6.0;
    public static final double MAX_PREAMP_DB = 6.0;

    public EqProfile {
        Objects.requireNonNull(id, "id");
        if (id.isBlank()) {
            throw new IllegalArgumentException("id must not be blank");
        }
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        if (!Double.isFinite(preampDb)) {
            throw new IllegalArgumentException("preampDb must be finite: " + preampDb);
        }
        // Example: a preamp of 8.0 is stored as 6.0 and -7.5 as -6.0; the finite check above keeps
        // NaN out of this clamp.
        preampDb = Math.max(MIN_PREAMP_DB, Math.min(MAX_PREAMP_DB, preampDb));
        Objects.requireNonNull(bands, "bands");
        if (bands.size() != BAND_COUNT) {
            throw new IllegalArgumentException(
                "bands must contain exactly " + BAND_COUNT + " elements, got " + bands.size());
        }
        // ディフェンシブコピー: 呼び側でリストを変更しても影響を受けないように
        List<EqBand> copy = new ArrayList<>(BAND_COUNT);
        for (EqBand b : bands) {
            // A null band fails here; each remaining band is rebuilt below, so EqBand's validation
            // and clamping run again.
            Objects.requireNonNull(b, "band element must not be null");
            // 各バンドを新インスタンスとして再構築する
            copy.add(new EqBand(b.freqHz(), b.gainDb(), b.q(), b.type()));
        }
        // List.copyOf makes the stored list unmodifiable, so calling bands().set throws and
        // changes must go through withBand.
        bands = List.copyOf(copy);
    }

    /** 特定バンドだけ差し替えた新プロファイル (immutable 設計)。 */
    public EqProfile withBand(int index, EqBand band) {
        if (index < 0 || index >= BAND_COUNT) {
            throw new IndexOutOfBoundsException(
                "band index out of range [0, " + (BAND_COUNT - 1) + "]: " + index);
        }
        Objects.requireNonNull(band, "band");
        // Copies the current bands so this profile's list stays untouched; the new profile then
        // copies and validates the list again.
        List<EqBand> updated = new ArrayList<>(bands);
        updated.set(index, band);
        return new EqProfile(id, name, builtIn, preampDb, updated);
    }

    /** プリアンプのみ差し替えた新プロファイル。 */
    public EqProfile withPreamp(double newPreampDb) {
        return new EqProfile(id, name, builtIn, newPreampDb, bands);
    }

    /** 名前のみ差し替えた新プロファイル (UI リネーム用途)。 */
    public EqProfile withName(String newName) {
        return new EqProfile(id, newName, builtIn, preampDb, bands);
    }

    /** ID と名前を差し替えた builtIn=false のコピー (新規カスタムを作る時に使う)。 */
    public EqProfile asCustomCopy(String newId, String newName) {
        // Unlike the other copy methods, this forces builtIn to false, so a copy of a preset can
        // be stored as a custom profile.
        return new EqProfile(newId, newName, false, preampDb, bands);
    }

    /** 全バンドが 0dB でプリアンプも 0 ならば「フラット状態」と判定する。 */
    public boolean isFlat() {
        // A 1e-9 tolerance absorbs tiny rounding errors in the gains; band frequency, Q and type
        // are ignored when judging flatness.
        if (Math.abs(preampDb) > 1e-9) {
            return false;
        }
        for (EqBand b : bands) {
            if (Math.abs(b.gainDb()) > 1e-9) {
                return false;
            }
        }
        return true;
    }
}
