/*
 * Immutable per-player jukebox settings. The constructor rejects non-finite volumes and negative
 * revisions, clamps both volumes into the range 0 to 1, and replaces a null EQ state with
 * PlayerEqState.initial().
 */
package dev.fugu.jukebox.core.model;

/**
 * プレイヤーごとの永続 Jukebox 設定。volume (ownVolume / othersVolume / volumeRevision) と EQ 状態。
 */
public record PlayerJukeboxSettings(
        double ownVolume,
        double othersVolume,
        long volumeRevision,
        PlayerEqState eq,
        // MobHeadbang 演出の有効/無効。プレイヤー個別設定。
        boolean mobHeadbangEnabled) {

    /** volume 初期値。 */
    public static final double DEFAULT_OWN_VOLUME = 1.0;
    public static final double DEFAULT_OTHERS_VOLUME = 0.7;

    public PlayerJukeboxSettings {
        if (!Double.isFinite(ownVolume)) {
            throw new IllegalArgumentException("ownVolume must be finite: " + ownVolume);
        }
        if (!Double.isFinite(othersVolume)) {
            throw new IllegalArgumentException("othersVolume must be finite: " + othersVolume);
        }
        if (volumeRevision < 0) {
            throw new IllegalArgumentException("volumeRevision must be >= 0: " + volumeRevision);
        }
        // Example: an own volume of 1.3 is stored as 1.0 and -0.2 as 0.0; NaN never reaches this
        // point because of the finite checks above.
        ownVolume = Math.max(0.0, Math.min(1.0, ownVolume));
        othersVolume = Math.max(0.0, Math.min(1.0, othersVolume));
        eq = eq == null ? PlayerEqState.initial() : eq;
    }

    /** 初期状態 (default volume + EQ initial + MobHeadbang ON)。 */
    public static PlayerJukeboxSettings defaults() {
        // The revision starts at 0, the lowest value the constructor allows.
        return new PlayerJukeboxSettings(
            DEFAULT_OWN_VOLUME, DEFAULT_OTHERS_VOLUME, 0L, PlayerEqState.initial(), true);
    }
}
