/*
 * Gates HUD updates behind a handshake. handshake runs the gate and records whether the result was
 * accepted, applyHud refuses models until it was, and currentHud exposes the latest model or
 * empty.
 */
package dev.fugu.companion.client;

import dev.fugu.companion.bridge.HandshakeGate;
import dev.fugu.companion.bridge.HudModel;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

/** Tracks handshake state and minimal HUD projection without requiring an in-game client. */
public final class CompanionClientSession {

    private final HandshakeGate handshakeGate = new HandshakeGate();
    private final AtomicReference<HudModel> hud = new AtomicReference<>();
    /**
     * Volatile, so a result recorded on one thread is seen by isEnabled and applyHud on another.
     */
    private volatile boolean enabled;

    public HandshakeGate.HandshakeResult handshake(HandshakeGate.HelloMessage hello, HandshakeGate.ServerContract contract) {
        HandshakeGate.HandshakeResult result = handshakeGate.evaluate(hello, contract);
        this.enabled = result.accepted();
        // A rejected handshake also drops any model stored under an earlier acceptance, so
        // currentHud turns empty.
        if (!enabled) {
            hud.set(null);
        }
        return result;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Apply a HUD model; requires {@link #handshake} to have returned accepted. */
    public void applyHud(HudModel model) {
        if (!enabled) {
            throw new IllegalStateException("companion disabled until handshake accepted");
        }
        hud.set(Objects.requireNonNull(model, "model"));
    }

    public Optional<HudModel> currentHud() {
        return Optional.ofNullable(hud.get());
    }
}
