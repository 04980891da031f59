/*
 * Immutable per-player EQ state that combines the selected own profile id, a map of custom
 * profiles, and a separate override profile for other players' sound. The compact constructor
 * validates the revision and the id, checks each custom entry against the built-in presets, and
 * guarantees that othersProfile is non-null and not built in. Lookups resolve an id against the
 * built-ins first and then the custom profiles, falling back to Flat when nothing matches.
 */
package dev.fugu.jukebox.core.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * プレイヤーごとの永続 EQ 状態。
 *
 * <p>{@link #revision} と {@link #activeProfileId} に加え、カスタムプロファイル、
 * 他人の音に適用する override プロファイル ({@link #othersOverrideEnabled} / {@link #othersProfile})、
 * 自分から発する音の EQ バイパス ({@link #bypassEmitterEq}) を保持する。
 */
public record PlayerEqState(
        /** EQ 状態の世代 (0 以上)。 */
        long revision,
        /** 自分が現在選んでいるプロファイル ID。 */
        String activeProfileId,
        /**
         * カスタムプロファイル一覧 (内蔵は除外)。
         * id → profile の Map。
         */
        Map<String, EqProfile> customProfiles,
        /** override 機能を有効化しているか。 */
        boolean othersOverrideEnabled,
        /**
         * 他人の音に適用する override プロファイル (固定 id "others_override")。
         * activeProfileId とは別軸で保持する。
         */
        EqProfile othersProfile,
        /** 自分から発する音だけ EQ をバイパスする。 */
        boolean bypassEmitterEq) {

    /** 他人 override プロファイルの固定 id。 */
    public static final String DEFAULT_OTHERS_PROFILE_ID = "others_override";
    /** 他人 override プロファイルの名前。 */
    public static final String DEFAULT_OTHERS_PROFILE_NAME = "Others";

    public PlayerEqState {
        // Only negative revisions are rejected; zero is the value initial() uses.
        if (revision < 0) {
            throw new IllegalArgumentException("revision must be >= 0: " + revision);
        }
        Objects.requireNonNull(activeProfileId, "activeProfileId");
        if (activeProfileId.isBlank()) {
            throw new IllegalArgumentException("activeProfileId must not be blank");
        }
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches the state
        // from later changes to the caller's map.
        Map<String, EqProfile> copy = new LinkedHashMap<>();
        if (customProfiles != null) {
            for (Map.Entry<String, EqProfile> e : customProfiles.entrySet()) {
                String key = Objects.requireNonNull(e.getKey(), "custom profile key");
                EqProfile value = Objects.requireNonNull(e.getValue(), "custom profile value");
                // 内蔵プリセットの ID と衝突するキーは拒否
                if (DefaultEqProfiles.isBuiltInId(key)) {
                    // findProfile checks the built-ins first, so a custom entry under a built-in
                    // id could never be reached; it is refused here instead.
                    throw new IllegalArgumentException(
                        "custom profile key cannot shadow built-in id: " + key);
                }
                // カスタムは builtIn=false 必須
                if (value.builtIn()) {
                    throw new IllegalArgumentException(
                        "custom profile must not have builtIn=true: " + key);
                }
                // Each key must equal its profile's own id, so map keys and profile ids never
                // disagree.
                if (!key.equals(value.id())) {
                    throw new IllegalArgumentException(
                        "custom profile key mismatch: " + key + " != " + value.id());
                }
                copy.put(key, value);
            }
        }
        customProfiles = Collections.unmodifiableMap(copy);
        // A null override becomes a Flat-based copy under the fixed id, and a built-in override is
        // re-identified the same way; a custom override is kept as it is, with its own id and
        // name.
        if (othersProfile == null) {
            // null なら内蔵 Flat ベースの Others プロファイルで補う
            othersProfile = DefaultEqProfiles.FLAT.asCustomCopy(
                DEFAULT_OTHERS_PROFILE_ID, DEFAULT_OTHERS_PROFILE_NAME);
        } else if (othersProfile.builtIn()) {
            // 固定 id のカスタムコピーにして builtIn を false に
            othersProfile = othersProfile.asCustomCopy(
                DEFAULT_OTHERS_PROFILE_ID, othersProfile.name());
        }
    }

    /** 初期状態 (revision=0, Flat アクティブ, override OFF, バイパス OFF)。 */
    public static PlayerEqState initial() {
        return new PlayerEqState(
            0L,
            DefaultEqProfiles.FLAT.id(),
            Map.of(),
            false,
            DefaultEqProfiles.FLAT.asCustomCopy(
                DEFAULT_OTHERS_PROFILE_ID, DEFAULT_OTHERS_PROFILE_NAME),
            false);
    }

    /** ID で自分から到達可能なプロファイルを取得 (内蔵 → カスタム 順)。 */
    public Optional<EqProfile> findProfile(String profileId) {
        if (profileId == null) {
            return Optional.empty();
        }
        EqProfile builtIn = DefaultEqProfiles.BY_ID.get(profileId);
        if (builtIn != null) {
            return Optional.of(builtIn);
        }
        return Optional.ofNullable(customProfiles.get(profileId));
    }

    /** activeProfileId が指すプロファイル (見つからなければ Flat)。 */
    public EqProfile activeOwnProfile() {
        // The constructor never checks activeProfileId against the existing profiles, so the id of
        // a deleted custom profile makes this return Flat instead of failing.
        return findProfile(activeProfileId).orElse(DefaultEqProfiles.FLAT);
    }
}
