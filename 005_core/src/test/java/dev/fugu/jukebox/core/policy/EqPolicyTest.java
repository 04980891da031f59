/* Tests of EQ edits: copy-on-write of built-in profiles, the others override and server sync. */
package dev.fugu.jukebox.core.policy;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.jukebox.core.model.DefaultEqProfiles;
import dev.fugu.jukebox.core.model.EqBand;
import dev.fugu.jukebox.core.model.EqProfile;
import dev.fugu.jukebox.core.model.PlayerEqState;

import java.util.List;

import org.junit.jupiter.api.Test;

class EqPolicyTest {

    @Test
    void editingABuiltInProfileMakesAndSelectsACustomCopy() {
        // Every edit returns a new PlayerEqState, so s0 and the built-in FLAT must stay untouched
        // afterwards.
        PlayerEqState s0 = PlayerEqState.initial();
        // Editing a built-in profile copies it under "custom_" plus its id, names the copy with "
        // (Custom)", selects it and bumps the revision from 0 to 1.
        PlayerEqState s1 = EqPolicy.editOwnBand(s0, 3, 6.0, 2.0, EqBand.FilterType.PEAKING);
        assertEquals(1, s1.revision());
        assertEquals("custom_flat", s1.activeProfileId());
        EqProfile copy = s1.customProfiles().get("custom_flat");
        assertFalse(copy.builtIn());
        assertEquals("Flat (Custom)", copy.name());
        assertEquals(6.0, copy.bands().get(3).gainDb());
        assertEquals(0.0, DefaultEqProfiles.FLAT.bands().get(3).gainDb());
        assertEquals(0, s0.revision());
        assertTrue(s0.customProfiles().isEmpty());

        // The active profile is already custom, so the preamp is changed on it and no second copy
        // appears.
        PlayerEqState s2 = EqPolicy.editOwnPreamp(s1, -2.0); // a custom profile is edited in place
        assertEquals(List.of("custom_flat"), List.copyOf(s2.customProfiles().keySet()));
        assertEquals(-2.0, s2.activeOwnProfile().preampDb());
        assertEquals(6.0, s2.activeOwnProfile().bands().get(3).gainDb());

        // Editing built-in flat again collides with custom_flat, so the new id gets the suffix _2
        // and the name the suffix " 2".
        PlayerEqState s3 = EqPolicy.editOwnBand(EqPolicy.selectOwnProfile(s2, "flat"), 0, 1, 1, null);
        assertEquals("custom_flat_2", s3.activeProfileId());
        assertEquals("Flat (Custom) 2", s3.activeOwnProfile().name());
        // The extra argument supplies the id of the copy; the copy keeps the built-in profile's
        // bands.
        PlayerEqState hinted = EqPolicy.editOwnPreamp(EqPolicy.selectOwnProfile(s3, "bass_boost"), 1.0, "mine");
        assertEquals("mine", hinted.activeProfileId());
        assertEquals(DefaultEqProfiles.BASS_BOOST.bands(), hinted.activeOwnProfile().bands());

        // A requested id is refused when it names a built-in profile or an existing custom one.
        assertThrows(IllegalArgumentException.class, () -> EqPolicy.editOwnPreamp(s0, 1.0, "vocal_clear"));
        assertThrows(IllegalArgumentException.class,
                () -> EqPolicy.editOwnPreamp(EqPolicy.selectOwnProfile(s1, "flat"), 1.0, "custom_flat"));
        assertThrows(IllegalArgumentException.class, () -> EqPolicy.selectOwnProfile(s0, "nope"));
        // Selecting the profile that is already active returns the same instance, so no revision
        // is spent.
        assertSame(s0, EqPolicy.selectOwnProfile(s0, "flat"));
    }

    @Test
    void othersOverrideAndEffectiveStages() {
        PlayerEqState own = EqPolicy.selectOwnProfile(PlayerEqState.initial(), "vocal_clear");
        // Editing the others band while the override is off turns it on, seeded from the own
        // active profile under the fixed id others_override.
        PlayerEqState s = EqPolicy.editOthersBand(own, 1, -3, 1, null);
        assertTrue(s.othersOverrideEnabled());
        assertEquals("others_override", s.othersProfile().id());
        assertEquals("Vocal Clear (Others)", s.othersProfile().name());
        assertEquals(-3.0, s.othersProfile().bands().get(1).gainDb());
        // With the flag false the others override is used; with it true the player's own profile
        // is.
        assertSame(s.othersProfile(), EqPolicy.resolveListenerEq(s, false));
        assertEquals(DefaultEqProfiles.VOCAL_CLEAR, EqPolicy.resolveListenerEq(s, true));

        EqProfile emitter = DefaultEqProfiles.CLUB_EDM;
        // The emitter stage is dropped when the first argument is true or the player has bypassed
        // emitter EQ.
        assertSame(emitter, EqPolicy.resolveEffectiveStages(false, s, emitter).emitterStageOrNull());
        assertFalse(EqPolicy.resolveEffectiveStages(true, s, emitter).hasEmitterStage());
        PlayerEqState bypass = EqPolicy.setBypassEmitterEq(s, true);
        assertFalse(EqPolicy.resolveEffectiveStages(false, bypass, emitter).hasEmitterStage());

        // Reset turns the override off and flattens it; resetting again returns the same instance.
        PlayerEqState reset = EqPolicy.resetOthersOverride(s);
        assertFalse(reset.othersOverrideEnabled());
        assertTrue(reset.othersProfile().isFlat());
        assertEquals(DefaultEqProfiles.VOCAL_CLEAR, EqPolicy.resolveListenerEq(reset, false));
        assertSame(reset, EqPolicy.resetOthersOverride(reset));
    }

    @Test
    void serverSyncKeepsTheHigherRevisionAndTiesGoToTheServer() {
        PlayerEqState local = EqPolicy.editOwnPreamp(PlayerEqState.initial(), 2.0);     // revision 1
        PlayerEqState server = EqPolicy.selectOwnProfile(PlayerEqState.initial(), "acoustic"); // revision 1
        // Both states have revision 1, so the tie goes to the server state.
        assertSame(server, EqPolicy.applyServerSync(local, server));
        PlayerEqState newer = EqPolicy.editOwnPreamp(local, 3.0);                          // revision 2
        // The higher revision wins whichever side it arrives on.
        assertSame(newer, EqPolicy.applyServerSync(newer, server));
        assertSame(newer, EqPolicy.applyServerSync(server, newer));
    }
}
