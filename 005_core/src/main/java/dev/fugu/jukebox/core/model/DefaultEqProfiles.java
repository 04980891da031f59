/*
 * Builds the eight built-in EQ presets once, when the class loads, and exposes them as an ordered
 * list and an id lookup map. Each preset is made from a preamp value plus ten band gains laid over
 * fixed center frequencies. Static fields are initialized in textual order, so every preset must
 * be declared before ALL, and ALL before the static block that fills BY_ID; reordering them would
 * leave nulls in the list or the map. Lookups return an Optional or a boolean and treat a null id
 * as not found.
 */
package dev.fugu.jukebox.core.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * 内蔵 EQ プリセット 8 種。
 * 10 バンド固定 (32Hz〜16kHz)。先頭バンドは Low Shelf、末尾バンドは High Shelf、それ以外は Peaking。
 */
public final class DefaultEqProfiles {
    /** 10 バンド中心周波数 (Hz)。 */
    private static final double[] STANDARD_FREQUENCIES = {
        32, 64, 125, 250, 500, 1000, 2000, 4000, 8000, 16000
    };

    /**
     * SHELF_Q equals 1/√2 and is used only by the first and last bands; PEAKING_Q is used by the
     * eight bands between them.
     */
    private static final double SHELF_Q = 0.7071067811865476d;
    private static final double PEAKING_Q = 1.4d;

    /**
     * Flat: 全ゼロ。基準となるプリセット。
     */
    public static final EqProfile FLAT = build("flat", "Flat",
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);

    /**
     * Bass Boost: Sub-bass (32Hz) と Bass (64-250Hz) を持ち上げる。Preamp -1.5dB。
     */
    public static final EqProfile BASS_BOOST = build("bass_boost", "Bass Boost",
            -1.5, 5.0, 4.5, 3.0, 1.5, 0, 0, 0, 0.5, 1.0, 1.0);

    /**
     * Vocal Clear: 1-4kHz 付近を持ち上げ、低域を抑える。
     */
    public static final EqProfile VOCAL_CLEAR = build("vocal_clear", "Vocal Clear",
            -1.0, -2.0, -1.5, -1.0, 0, 1.5, 3.0, 3.5, 2.5, 1.0, 0);

    /**
     * Lo-Fi Warm: Bass を持ち上げ High を大幅に Roll-off。アナログ調のウォームサウンド。
     */
    public static final EqProfile LOFI_WARM = build("lofi_warm", "Lo-Fi Warm",
            -0.5, 2.5, 3.0, 2.0, 1.5, 0.5, -0.5, -1.5, -3.0, -4.5, -6.0);

    /**
     * Club / EDM: Sub-bass と Air を持ち上げ、500Hz-1kHz 付近を削る。
     */
    public static final EqProfile CLUB_EDM = build("club_edm", "Club / EDM",
            -2.0, 5.5, 5.0, 3.0, 0.5, -1.5, -1.0, 1.0, 2.5, 3.5, 4.0);

    /**
     * Acoustic: 低域と高域を控えめに持ち上げる。
     */
    public static final EqProfile ACOUSTIC = build("acoustic", "Acoustic",
            -0.5, 1.5, 1.5, 1.0, 0.5, 0, 0.5, 1.5, 2.0, 2.5, 1.5);

    /**
     * Treble Sparkle: 低域を僅かに抑えつつ High を大幅に持ち上げる。
     */
    public static final EqProfile TREBLE_SPARKLE = build("treble_sparkle", "Treble Sparkle",
            -1.5, -1.0, -0.5, 0, 0, 0, 0.5, 1.5, 3.0, 4.5, 5.5);

    /**
     * Late Night: 低域と高域を抑え、中域を持ち上げる。
     */
    public static final EqProfile LATE_NIGHT = build("late_night", "Late Night",
            -2.0, -4.0, -3.0, -1.5, 0.5, 1.5, 2.0, 1.5, 0.5, -1.5, -2.5);

    /** 内蔵全 8 種のリスト。 */
    public static final List<EqProfile> ALL = List.of(
            FLAT,
            BASS_BOOST,
            VOCAL_CLEAR,
            LOFI_WARM,
            CLUB_EDM,
            ACOUSTIC,
            TREBLE_SPARKLE,
            LATE_NIGHT
    );

    /** ID → プロファイル の不変 Map (ALL の順序を保持)。 */
    public static final Map<String, EqProfile> BY_ID;

    static {
        // LinkedHashMap keeps ALL's order when the map is iterated; a repeated id would silently
        // replace the earlier entry, so preset ids must stay unique.
        Map<String, EqProfile> map = new LinkedHashMap<>();
        for (EqProfile p : ALL) {
            map.put(p.id(), p);
        }
        BY_ID = Collections.unmodifiableMap(map);
    }

    private DefaultEqProfiles() {
    }

    /** 10 バンド中心周波数配列のコピーを返す (不変)。 */
    public static double[] standardFrequencies() {
        // Returns a clone so callers cannot alter the shared table that build reads frequencies
        // from.
        return STANDARD_FREQUENCIES.clone();
    }

    /** ID でプロファイルを取得。見つからなければ Optional.empty()。 */
    public static Optional<EqProfile> findById(String id) {
        if (id == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(BY_ID.get(id));
    }

    /** ID が内蔵プリセットか。 */
    public static boolean isBuiltInId(String id) {
        return id != null && BY_ID.containsKey(id);
    }

    /**
     * プロファイルを組み立てる。
     *
     * @param gainsDb 10 要素必須
     */
    private static EqProfile build(String id, String name, double preampDb, double... gainsDb) {
        // The first number after the name is the preamp, so each call passes eleven numbers; for
        // BASS_BOOST, -1.5 is the preamp and 5.0 through 1.0 are the ten gains.
        if (gainsDb.length != EqProfile.BAND_COUNT) {
            throw new IllegalArgumentException("Expected 10 band gains");
        }
        List<EqBand> bands = new ArrayList<>(EqProfile.BAND_COUNT);
        for (int i = 0; i < EqProfile.BAND_COUNT; i++) {
            EqBand.FilterType type;
            double q;
            // Index 0 (32 Hz) becomes a low shelf, index 9 (16 kHz) a high shelf, and indices 1 to
            // 8 peaking filters with the narrower Q.
            if (i == 0) {
                type = EqBand.FilterType.LOW_SHELF;
                q = SHELF_Q;
            } else if (i == EqProfile.BAND_COUNT - 1) {
                type = EqBand.FilterType.HIGH_SHELF;
                q = SHELF_Q;
            } else {
                type = EqBand.FilterType.PEAKING;
                q = PEAKING_Q;
            }
            // EqBand's constructor clamps gains to ±12 dB and EqProfile clamps the preamp to ±6
            // dB, so an out-of-range preset value would be quietly limited rather than rejected.
            bands.add(new EqBand(STANDARD_FREQUENCIES[i], gainsDb[i], q, type));
        }
        return new EqProfile(id, name, true, preampDb, bands);
    }
}
