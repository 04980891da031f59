/*
 * Applies every EQ edit as a pure function from one PlayerEqState to a new one, building a new
 * state rather than changing the given one, and resolves which profiles apply at playback. Edits
 * to the listener's own profile go through a shared copy-on-write step. That step turns a built-in
 * profile into a fresh custom copy before changing it. The "others" override profile is edited
 * directly under the fixed id "others_override". Each real change bumps the revision by one, and
 * no-op calls return the same instance unbumped, so applyServerSync can pick between local and
 * server states by revision alone.
 */
package dev.fugu.jukebox.core.policy;

import dev.fugu.jukebox.core.model.DefaultEqProfiles;
import dev.fugu.jukebox.core.model.EqBand;
import dev.fugu.jukebox.core.model.EqProfile;
import dev.fugu.jukebox.core.model.PlayerEqState;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public final class EqPolicy {
    private EqPolicy() {
    }

    /**
     * Overload with no id hint, so a copy-on-write id is generated as custom_<builtInId>, with a
     * numeric suffix if that is taken.
     */
    public static PlayerEqState editOwnBand(
            PlayerEqState state,
            int index,
            double gainDb,
            double q,
            EqBand.FilterType filterType
    ) {
        return editOwnBand(state, index, gainDb, q, filterType, null);
    }

    public static PlayerEqState editOwnBand(
            PlayerEqState state,
            int index,
            double gainDb,
            double q,
            EqBand.FilterType filterType,
            String customIdHint
    ) {
        Objects.requireNonNull(state, "state");
        // Checked before bands().get so an out-of-range index fails with a message naming the
        // allowed range rather than a bare list error.
        validateBandIndex(index);
        EqProfile active = state.activeOwnProfile();
        EqBand existingBand = active.bands().get(index);
        // The new band is built from the active profile before any copy exists; if active is
        // built-in, applyOwnProfileMutation puts this band into the custom copy instead.
        EqBand updatedBand = existingBand.withParams(gainDb, q, filterType);
        return applyOwnProfileMutation(state, active, p -> p.withBand(index, updatedBand), customIdHint);
    }

    public static PlayerEqState editOwnPreamp(PlayerEqState state, double preampDb) {
        return editOwnPreamp(state, preampDb, null);
    }

    /**
     * Uses the same copy-on-write path as band edits, so changing the preamp of a built-in profile
     * also creates and selects a custom copy.
     */
    public static PlayerEqState editOwnPreamp(PlayerEqState state, double preampDb, String customIdHint) {
        Objects.requireNonNull(state, "state");
        EqProfile active = state.activeOwnProfile();
        return applyOwnProfileMutation(state, active, p -> p.withPreamp(preampDb), customIdHint);
    }

    public static PlayerEqState selectOwnProfile(PlayerEqState state, String profileId) {
        Objects.requireNonNull(state, "state");
        // Validation runs before the no-op check, so an unknown id always throws, while
        // reselecting the active id returns the same state with no revision bump.
        findProfileOrThrow(state, profileId);
        if (state.activeProfileId().equals(profileId)) {
            return state;
        }
        return new PlayerEqState(
                state.revision() + 1L,
                profileId,
                state.customProfiles(),
                state.othersOverrideEnabled(),
                state.othersProfile(),
                state.bypassEmitterEq()
        );
    }

    /**
     * Adds a custom profile copied from baseProfileId, or from FLAT when that is null, and makes
     * it active. Unlike duplicateProfile, the given name is used as is, with no uniqueness suffix.
     */
    public static PlayerEqState createCustomProfile(
            PlayerEqState state,
            String id,
            String name,
            String baseProfileId
    ) {
        Objects.requireNonNull(state, "state");
        validateNewCustomId(state, id);
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }

        EqProfile base = baseProfileId == null
                ? DefaultEqProfiles.FLAT
                : findProfileOrThrow(state, baseProfileId);
        EqProfile created = base.asCustomCopy(id, name);
        // Copied into a fresh LinkedHashMap so the given state's map is left untouched and the new
        // profile lands last in insertion order.
        Map<String, EqProfile> updated = new LinkedHashMap<>(state.customProfiles());
        updated.put(id, created);

        return new PlayerEqState(
                state.revision() + 1L,
                id,
                updated,
                state.othersOverrideEnabled(),
                state.othersProfile(),
                state.bypassEmitterEq()
        );
    }

    /**
     * The copy is named source name plus " (Copy)", with a numeric suffix if a custom profile
     * already has that name, e.g. "Mix (Copy) 2". Any profile findProfileOrThrow accepts, built-in
     * or custom, can be the source, and the copy becomes active.
     */
    public static PlayerEqState duplicateProfile(PlayerEqState state, String newId, String sourceId) {
        Objects.requireNonNull(state, "state");
        validateNewCustomId(state, newId);
        EqProfile source = findProfileOrThrow(state, sourceId);
        String copyName = uniqueCustomName(state, source.name() + " (Copy)");
        EqProfile copy = source.asCustomCopy(newId, copyName);
        Map<String, EqProfile> updated = new LinkedHashMap<>(state.customProfiles());
        updated.put(newId, copy);
        return new PlayerEqState(
                state.revision() + 1L,
                newId,
                updated,
                state.othersOverrideEnabled(),
                state.othersProfile(),
                state.bypassEmitterEq()
        );
    }

    public static PlayerEqState renameCustomProfile(PlayerEqState state, String profileId, String newName) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(profileId, "profileId");
        Objects.requireNonNull(newName, "newName");
        if (newName.isBlank()) {
            throw new IllegalArgumentException("newName must not be blank");
        }
        // Checked before the map lookup so a built-in id gets its own error rather than the
        // unknown-profile one.
        if (DefaultEqProfiles.isBuiltInId(profileId)) {
            throw new IllegalArgumentException("Cannot rename built-in EQ profile: " + profileId);
        }

        EqProfile existing = state.customProfiles().get(profileId);
        if (existing == null) {
            throw new IllegalArgumentException("Unknown custom EQ profile: " + profileId);
        }

        Map<String, EqProfile> updated = new LinkedHashMap<>(state.customProfiles());
        // put on an existing key keeps the profile's position in the LinkedHashMap, so renaming
        // does not reorder profiles.
        updated.put(profileId, existing.withName(newName));
        return new PlayerEqState(
                state.revision() + 1L,
                state.activeProfileId(),
                updated,
                state.othersOverrideEnabled(),
                state.othersProfile(),
                state.bypassEmitterEq()
        );
    }

    public static PlayerEqState deleteCustomProfile(PlayerEqState state, String profileId) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(profileId, "profileId");
        if (DefaultEqProfiles.isBuiltInId(profileId)) {
            throw new IllegalArgumentException("Cannot delete built-in EQ profile: " + profileId);
        }
        if (!state.customProfiles().containsKey(profileId)) {
            throw new IllegalArgumentException("Unknown custom EQ profile: " + profileId);
        }

        Map<String, EqProfile> updated = new LinkedHashMap<>(state.customProfiles());
        updated.remove(profileId);
        // Deleting the active profile falls back to the FLAT id so the active id keeps pointing at
        // a profile that still exists.
        String nextActive = state.activeProfileId().equals(profileId) ? DefaultEqProfiles.FLAT.id() : state.activeProfileId();

        return new PlayerEqState(
                state.revision() + 1L,
                nextActive,
                updated,
                state.othersOverrideEnabled(),
                state.othersProfile(),
                state.bypassEmitterEq()
        );
    }

    /**
     * Edits the profile used for other players' audio. If the override is off, the first edit
     * seeds it from the listener's own active profile, and every edit turns the override on.
     */
    public static PlayerEqState editOthersBand(
            PlayerEqState state,
            int index,
            double gainDb,
            double q,
            EqBand.FilterType filterType
    ) {
        Objects.requireNonNull(state, "state");
        validateBandIndex(index);
        EqProfile base = baseForOthersEdit(state);
        EqBand updatedBand = base.bands().get(index).withParams(gainDb, q, filterType);
        EqProfile updatedOthers = base.withBand(index, updatedBand);
        return new PlayerEqState(
                state.revision() + 1L,
                state.activeProfileId(),
                state.customProfiles(),
                true,
                updatedOthers,
                state.bypassEmitterEq()
        );
    }

    /**
     * Same seeding and enabling as editOthersBand, applied to the preamp.
     */
    public static PlayerEqState editOthersPreamp(PlayerEqState state, double preampDb) {
        Objects.requireNonNull(state, "state");
        EqProfile base = baseForOthersEdit(state);
        EqProfile updatedOthers = base.withPreamp(preampDb);
        return new PlayerEqState(
                state.revision() + 1L,
                state.activeProfileId(),
                state.customProfiles(),
                true,
                updatedOthers,
                state.bypassEmitterEq()
        );
    }

    /**
     * Always replaces the override with a copy of the chosen profile under id "others_override",
     * keeping the source name. It bumps the revision even when the same profile is picked again.
     */
    public static PlayerEqState selectOthersProfile(PlayerEqState state, String profileId) {
        Objects.requireNonNull(state, "state");
        EqProfile source = findProfileOrThrow(state, profileId);
        EqProfile cloned = source.asCustomCopy(PlayerEqState.DEFAULT_OTHERS_PROFILE_ID, source.name());
        return new PlayerEqState(
                state.revision() + 1L,
                state.activeProfileId(),
                state.customProfiles(),
                true,
                cloned,
                state.bypassEmitterEq()
        );
    }

    /**
     * No-op while the override is off. Otherwise the stored override becomes a FLAT copy named
     * "Others" and is disabled, so the next others edit starts from the own profile again, not
     * from this reset copy.
     */
    public static PlayerEqState resetOthersOverride(PlayerEqState state) {
        Objects.requireNonNull(state, "state");
        if (!state.othersOverrideEnabled()) {
            return state;
        }
        EqProfile resetProfile = DefaultEqProfiles.FLAT.asCustomCopy(PlayerEqState.DEFAULT_OTHERS_PROFILE_ID, PlayerEqState.DEFAULT_OTHERS_PROFILE_NAME);
        return new PlayerEqState(
                state.revision() + 1L,
                state.activeProfileId(),
                state.customProfiles(),
                false,
                resetProfile,
                state.bypassEmitterEq()
        );
    }

    public static PlayerEqState setBypassEmitterEq(PlayerEqState state, boolean bypass) {
        Objects.requireNonNull(state, "state");
        if (state.bypassEmitterEq() == bypass) {
            return state;
        }
        return new PlayerEqState(
                state.revision() + 1L,
                state.activeProfileId(),
                state.customProfiles(),
                state.othersOverrideEnabled(),
                state.othersProfile(),
                bypass
        );
    }

    /**
     * Other players' audio uses the override only while it is enabled; own audio always uses the
     * active own profile and ignores the override.
     */
    public static EqProfile resolveListenerEq(PlayerEqState state, boolean isOwn) {
        Objects.requireNonNull(state, "state");
        if (!isOwn && state.othersOverrideEnabled()) {
            return state.othersProfile();
        }
        return state.activeOwnProfile();
    }

    /**
     * The emitter stage is dropped for the listener's own audio and whenever the listener bypasses
     * emitter EQ. Otherwise emitterEqOrNull is passed through as is, so a null there also yields
     * no emitter stage.
     */
    public static EffectiveEq resolveEffectiveStages(
            boolean isOwn,
            PlayerEqState listenerState,
            EqProfile emitterEqOrNull
    ) {
        Objects.requireNonNull(listenerState, "listenerState");
        EqProfile listenerStage = resolveListenerEq(listenerState, isOwn);
        if (isOwn || listenerState.bypassEmitterEq()) {
            return new EffectiveEq(listenerStage, null);
        }
        return new EffectiveEq(listenerStage, emitterEqOrNull);
    }

    /**
     * The higher revision wins and a tie goes to incoming, e.g. local 7 and incoming 7 returns
     * incoming, while local 8 and incoming 7 keeps local.
     */
    public static PlayerEqState applyServerSync(PlayerEqState local, PlayerEqState incoming) {
        Objects.requireNonNull(local, "local");
        Objects.requireNonNull(incoming, "incoming");
        if (incoming.revision() >= local.revision()) {
            return incoming;
        }
        return local;
    }

    /**
     * Shared copy-on-write step for own-profile edits. A built-in active profile is never
     * transformed itself: the transform runs on a custom copy with a generated id and name, and
     * that copy is stored and made active. A custom active profile is transformed and stored back
     * under its own id.
     */
    private static PlayerEqState applyOwnProfileMutation(
            PlayerEqState state,
            EqProfile active,
            ProfileTransform transform,
            String customIdHint
    ) {
        Map<String, EqProfile> updated = new LinkedHashMap<>(state.customProfiles());
        String nextActiveId;
        if (active.builtIn()) {
            // For a built-in id abc with no hint this yields "custom_abc", or "custom_abc_2" if
            // that is already taken.
            String newId = resolveCowCustomId(state, active.id(), customIdHint);
            String newName = uniqueCustomName(state, active.name() + " (Custom)");
            EqProfile cowCopy = transform.apply(active.asCustomCopy(newId, newName));
            updated.put(newId, cowCopy);
            nextActiveId = newId;
        } else {
            EqProfile mutated = transform.apply(active);
            updated.put(active.id(), mutated);
            nextActiveId = active.id();
        }

        return new PlayerEqState(
                state.revision() + 1L,
                nextActiveId,
                updated,
                state.othersOverrideEnabled(),
                state.othersProfile(),
                state.bypassEmitterEq()
        );
    }

    /**
     * When the override is off, edits start from a copy of the active own profile named with "
     * (Others)", so the first others edit begins from what the listener already hears.
     */
    private static EqProfile baseForOthersEdit(PlayerEqState state) {
        if (state.othersOverrideEnabled()) {
            return state.othersProfile();
        }
        EqProfile own = state.activeOwnProfile();
        return own.asCustomCopy(PlayerEqState.DEFAULT_OTHERS_PROFILE_ID, own.name() + " (Others)");
    }

    private static String resolveCowCustomId(PlayerEqState state, String builtInId, String hint) {
        // A non-blank hint must pass the same checks as any new id and throws instead of falling
        // back; a blank hint is treated as absent.
        if (hint != null && !hint.isBlank()) {
            validateNewCustomId(state, hint);
            return hint;
        }

        String base = "custom_" + builtInId;
        if (!DefaultEqProfiles.isBuiltInId(base) && !state.customProfiles().containsKey(base)) {
            return base;
        }

        // Suffixes count up from 2 until a candidate is neither a built-in id nor a custom key.
        int suffix = 2;
        while (true) {
            String candidate = base + "_" + suffix;
            if (!DefaultEqProfiles.isBuiltInId(candidate) && !state.customProfiles().containsKey(candidate)) {
                return candidate;
            }
            suffix++;
        }
    }

    /**
     * Only custom profile names are checked, so a name equal to a built-in profile's is returned
     * unchanged. On a clash the first free name among "<desired> 2", "<desired> 3" and so on is
     * returned.
     */
    private static String uniqueCustomName(PlayerEqState state, String desiredName) {
        boolean conflict = false;
        for (EqProfile p : state.customProfiles().values()) {
            if (p.name().equals(desiredName)) {
                conflict = true;
                break;
            }
        }
        if (!conflict) {
            return desiredName;
        }

        int suffix = 2;
        while (true) {
            String candidate = desiredName + " " + suffix;
            boolean taken = false;
            for (EqProfile p : state.customProfiles().values()) {
                if (p.name().equals(candidate)) {
                    taken = true;
                    break;
                }
            }
            if (!taken) {
                return candidate;
            }
            suffix++;
        }
    }

    /**
     * Shared rules for any new custom id: non-null, non-blank, not a built-in id and not already a
     * custom key.
     */
    private static void validateNewCustomId(PlayerEqState state, String id) {
        Objects.requireNonNull(id, "id");
        if (id.isBlank()) {
            throw new IllegalArgumentException("custom profile id must not be blank");
        }
        if (DefaultEqProfiles.isBuiltInId(id)) {
            throw new IllegalArgumentException("Cannot use built-in profile id: " + id);
        }
        if (state.customProfiles().containsKey(id)) {
            throw new IllegalArgumentException("Custom profile id already exists: " + id);
        }
    }

    private static EqProfile findProfileOrThrow(PlayerEqState state, String profileId) {
        Objects.requireNonNull(profileId, "profileId");
        return state.findProfile(profileId)
                .orElseThrow(() -> new IllegalArgumentException("Unknown EQ profile: " + profileId));
    }

    private static void validateBandIndex(int index) {
        // Accepts exactly indices 0 through 9, that is ten bands per profile.
        if (index < 0 || index >= EqProfile.BAND_COUNT) {
            throw new IndexOutOfBoundsException("EQ band index out of range [0, 9]: " + index);
        }
    }

    /**
     * Lets applyOwnProfileMutation take each edit as a lambda, applied either to the custom copy
     * or to the active custom profile.
     */
    @FunctionalInterface
    private interface ProfileTransform {
        EqProfile apply(EqProfile profile);
    }
}
