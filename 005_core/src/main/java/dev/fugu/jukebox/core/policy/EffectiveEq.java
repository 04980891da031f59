/*
 * Pairs the listener's EQ profile, which must not be null, with an emitter profile that is null
 * when no second stage applies.
 */
package dev.fugu.jukebox.core.policy;

import dev.fugu.jukebox.core.model.EqProfile;

import java.util.Objects;

public record EffectiveEq(EqProfile listenerStage, EqProfile emitterStageOrNull) {
    public EffectiveEq {
        Objects.requireNonNull(listenerStage, "listenerStage");
    }

    public boolean hasEmitterStage() {
        return emitterStageOrNull != null;
    }
}
