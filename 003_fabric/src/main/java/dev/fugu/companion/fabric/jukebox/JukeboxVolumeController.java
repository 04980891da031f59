/*
 * Holds the player's own and others' jukebox volumes in a VolumeSyncModel, passing server messages
 * in and local UI edits out. A local edit goes through clamp01, is applied to the model, is
 * reported to listeners as non-server, and is sent at once if the model emits a pending update;
 * otherwise tickFlush or forceFlush later send what the model releases. Listener callbacks run
 * with a per-thread flag set, so a listener calling setLocalVolumes is ignored, which breaks
 * feedback loops. Listeners sit in a copy-on-write list, so adding or removing one during
 * notification does not disturb the running loop.
 */
package dev.fugu.companion.fabric.jukebox;

import dev.fugu.jukebox.core.policy.VolumeSyncModel;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client owner for the dual-channel volume model. Wraps {@link VolumeSyncModel} and
 * exposes listeners + an outgoing send hook for volume updates.
 *
 * <p>Per-voice gain is available through
 * {@link #computeFinalGain(double, double, boolean, double, double)}.
 */
public final class JukeboxVolumeController {

    @FunctionalInterface
    public interface VolumeChangeListener {
        void onVolumeChanged(double ownVolume, double othersVolume, boolean fromServer);
    }

    @FunctionalInterface
    public interface VolumeUpdateSender {
        /**
         * seq, ownVolume and othersVolume are copied straight from the model's emitted
         * PendingUpdate.
         */
        void sendVolumeUpdate(long seq, double ownVolume, double othersVolume);
    }

    private final VolumeSyncModel model;
    private final List<VolumeChangeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a sender set on one thread is seen by threads that send; until then updates are
     * dropped.
     */
    private volatile VolumeUpdateSender sender = (seq, own, others) -> {
        // no-op until a sender is set
    };

    /** Guards against re-entrant listener → UI → local change loops. */
    private final ThreadLocal<Boolean> suppressingLocalCallbacks =
            ThreadLocal.withInitial(() -> Boolean.FALSE);

    public JukeboxVolumeController() {
        this(new VolumeSyncModel());
    }

    public JukeboxVolumeController(long coalesceWindowMs) {
        this(new VolumeSyncModel(coalesceWindowMs));
    }

    public JukeboxVolumeController(VolumeSyncModel model) {
        this.model = Objects.requireNonNull(model, "model");
    }

    public void setSender(VolumeUpdateSender sender) {
        // Passing null restores the no-op sender instead of storing null.
        this.sender = sender == null ? ((seq, own, others) -> {}) : sender;
    }

    public void addListener(VolumeChangeListener listener) {
        if (listener != null) {
            // Null is ignored; duplicates are kept, so a listener added twice is called twice.
            listeners.add(listener);
        }
    }

    public void removeListener(VolumeChangeListener listener) {
        listeners.remove(listener);
    }

    // ── Network ingress ───────────────────────────────────────────────────────

    /**
     * Applies {@code hello_ack} to the model and notifies listeners with the
     * resulting volumes as a server-originated change.
     */
    public void onHelloAck(long epoch, long serverRevision, double own, double others) {
        model.onHelloAck(epoch, serverRevision, own, others);
        // Listeners always hear this, and they get the model's values after applying, which can
        // differ from the arguments.
        notifyListeners(model.ownVolume(), model.othersVolume(), true);
    }

    /** @return {@code true} if the sync was applied. */
    public boolean onServerSync(long epoch, long revision, long ackSeq, double own, double others) {
        // Listeners are notified only when the model accepted the sync.
        boolean applied = model.onServerSync(epoch, revision, ackSeq, own, others);
        if (applied) {
            notifyListeners(model.ownVolume(), model.othersVolume(), true);
        }
        return applied;
    }

    public void onDisconnect() {
        // Listeners are not notified of a disconnect.
        model.onDisconnect();
    }

    // ── UI egress ─────────────────────────────────────────────────────────────

    public boolean setLocalOwnVolume(double own, long nowMs) {
        // Keeps the others channel at its current model value.
        return setLocalVolumes(own, model.othersVolume(), nowMs);
    }

    public boolean setLocalOthersVolume(double others, long nowMs) {
        return setLocalVolumes(model.ownVolume(), others, nowMs);
    }

    public boolean adjustOwnVolume(double delta, long nowMs) {
        // The sum is clamped with clamp01 before being set; an own volume of 0.9 plus 0.3 passes
        // 1.2 to clamp01.
        return setLocalOwnVolume(VolumeSyncModel.clamp01(model.ownVolume() + delta), nowMs);
    }

    public boolean setLocalVolumes(double own, double others, long nowMs) {
        // Inside a listener callback on this thread, this returns false with no model change, no
        // notification and no send.
        if (Boolean.TRUE.equals(suppressingLocalCallbacks.get())) {
            return false;
        }
        double clampedOwn = VolumeSyncModel.clamp01(own);
        double clampedOthers = VolumeSyncModel.clamp01(others);
        Optional<VolumeSyncModel.PendingUpdate> emitted = model.onLocalChange(clampedOwn, clampedOthers, nowMs);
        // Listeners hear the model's values, not the raw inputs, and are told before anything goes
        // to the sender.
        notifyListeners(model.ownVolume(), model.othersVolume(), false);
        emitted.ifPresent(u -> sender.sendVolumeUpdate(u.seq(), u.ownVolume(), u.othersVolume()));
        // True means the change was applied, not that an update was sent.
        return true;
    }

    public void tickFlush(long nowMs) {
        // The model decides whether a coalesced update is due at nowMs; nothing is sent if it
        // emits none.
        model.flush(nowMs).ifPresent(u -> sender.sendVolumeUpdate(u.seq(), u.ownVolume(), u.othersVolume()));
    }

    public void forceFlush(long nowMs) {
        // Goes through the model's forceFlush rather than flush; any update it emits is sent right
        // away.
        model.forceFlush(nowMs).ifPresent(u -> sender.sendVolumeUpdate(u.seq(), u.ownVolume(), u.othersVolume()));
    }

    // ── Queries ───────────────────────────────────────────────────────────────

    public double ownVolume() {
        return model.ownVolume();
    }

    public double othersVolume() {
        return model.othersVolume();
    }

    public boolean isAwaitingHello() {
        return model.isAwaitingHello();
    }

    public boolean isDirty() {
        return model.isDirty();
    }

    public long connectionEpoch() {
        return model.connectionEpoch();
    }

    public long serverRevision() {
        return model.serverRevision();
    }

    public long pendingSeq() {
        return model.pendingSeq();
    }

    /** Per-voice gain. Caller supplies MC master and fade/attenuation terms. */
    public double computeFinalGain(double mcMasterVol, boolean isOwn, double spatialAtten, double fadeGain) {
        // Passes both current channel volumes; the model chooses between them using isOwn.
        return VolumeSyncModel.computeFinalGain(
                mcMasterVol, isOwn,
                model.ownVolume(), model.othersVolume(),
                spatialAtten, fadeGain);
    }

    /** Per-voice gain including an additional MC sound-category volume. */
    public double computeFinalGain(
            double mcMasterVol, double mcCategoryVol,
            boolean isOwn,
            double spatialAtten, double fadeGain) {
        return VolumeSyncModel.computeFinalGain(
                mcMasterVol, mcCategoryVol,
                isOwn,
                model.ownVolume(), model.othersVolume(),
                spatialAtten, fadeGain);
    }

    private void notifyListeners(double own, double others, boolean fromServer) {
        // The previous value is saved so nested notifications restore the outer state instead of
        // clearing the flag early.
        boolean prev = Boolean.TRUE.equals(suppressingLocalCallbacks.get());
        suppressingLocalCallbacks.set(Boolean.TRUE);
        try {
            for (VolumeChangeListener listener : listeners) {
                listener.onVolumeChanged(own, others, fromServer);
            }
        } finally {
            // Restored in finally so a throwing listener cannot leave this thread suppressed.
            suppressingLocalCallbacks.set(prev);
        }
    }
}
