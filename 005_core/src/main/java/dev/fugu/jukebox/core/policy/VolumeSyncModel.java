/*
 * Tracks local own and others volumes and decides when to send them to a server; every stateful
 * method is synchronized over one shared set of fields. A hello ack opens a connection epoch.
 * After that, local changes are marked dirty and emitted as numbered PendingUpdate values, at most
 * one per coalesce window unless forced. The latest emitted sequence stays in flight until
 * acknowledged. Server syncs count only for the current epoch and a non-decreasing revision, and
 * they overwrite local volumes only when nothing is in flight or dirty, so an older echo cannot
 * undo a newer local change.
 */
package dev.fugu.jukebox.core.policy;

import dev.fugu.jukebox.core.model.PlayerJukeboxSettings;

import java.util.Optional;

public final class VolumeSyncModel {
    public static final long DEFAULT_COALESCE_WINDOW_MS = 75L;

    private final long coalesceWindowMs;

    private long connectionEpoch;
    private long serverRevision;
    /**
     * Last emitted sequence number; only incremented and never reset, so numbers stay unique
     * across reconnects.
     */
    private long pendingSeq;
    /**
     * Sequence still awaiting acknowledgement, or 0 when none is outstanding.
     */
    private long inFlightSeq;
    private boolean awaitingHello;

    private double ownVolume;
    private double othersVolume;
    private boolean dirty;
    /**
     * Long.MIN_VALUE means nothing has been sent on this connection; the window checks skip it,
     * which also avoids overflow in nowMs - lastSendMs.
     */
    private long lastSendMs;

    public record PendingUpdate(long seq, double ownVolume, double othersVolume) {
    }

    public VolumeSyncModel() {
        this(DEFAULT_COALESCE_WINDOW_MS);
    }

    public VolumeSyncModel(long coalesceWindowMs) {
        if (coalesceWindowMs < 0L) {
            throw new IllegalArgumentException("coalesceWindowMs must be >= 0");
        }
        this.coalesceWindowMs = coalesceWindowMs;
        this.connectionEpoch = 0L;
        this.serverRevision = 0L;
        this.pendingSeq = 0L;
        this.inFlightSeq = 0L;
        this.awaitingHello = true;
        this.ownVolume = PlayerJukeboxSettings.DEFAULT_OWN_VOLUME;
        this.othersVolume = PlayerJukeboxSettings.DEFAULT_OTHERS_VOLUME;
        this.dirty = false;
        this.lastSendMs = Long.MIN_VALUE;
    }

    public synchronized void onHelloAck(
            long epoch,
            long serverRevision,
            double own,
            double others
    ) {
        // Older epochs are ignored and an equal epoch is accepted, replacing local volumes with
        // the server's and dropping any unsent change.
        if (epoch < connectionEpoch) {
            return;
        }
        connectionEpoch = epoch;
        this.serverRevision = Math.max(0L, serverRevision);
        this.ownVolume = clamp01(own);
        this.othersVolume = clamp01(others);
        this.awaitingHello = false;
        this.dirty = false;
        this.inFlightSeq = 0L;
        this.lastSendMs = Long.MIN_VALUE;
    }

    public synchronized void onDisconnect() {
        awaitingHello = true;
        dirty = false;
        inFlightSeq = 0L;
        lastSendMs = Long.MIN_VALUE;
    }

    public synchronized Optional<PendingUpdate> onLocalChange(double own, double others, long nowMs) {
        double clampedOwn = clamp01(own);
        double clampedOthers = clamp01(others);
        ownVolume = clampedOwn;
        othersVolume = clampedOthers;

        // Before the hello ack, new values are stored but not marked dirty, so they are never
        // sent; the ack then overwrites them.
        if (awaitingHello) {
            return Optional.empty();
        }

        dirty = true;
        // With a 75 ms window and a send at 1000, a change at 1050 is held because 50 < 75, and it
        // stays dirty until a flush at 1075 or later.
        if (lastSendMs != Long.MIN_VALUE && nowMs - lastSendMs < coalesceWindowMs) {
            return Optional.empty();
        }

        return Optional.of(emitPending(nowMs));
    }

    public synchronized Optional<PendingUpdate> flush(long nowMs) {
        if (awaitingHello || !dirty) {
            return Optional.empty();
        }
        if (lastSendMs != Long.MIN_VALUE && nowMs - lastSendMs < coalesceWindowMs) {
            return Optional.empty();
        }
        return Optional.of(emitPending(nowMs));
    }

    public synchronized Optional<PendingUpdate> forceFlush(long nowMs) {
        if (awaitingHello || !dirty) {
            return Optional.empty();
        }
        return Optional.of(emitPending(nowMs));
    }

    public synchronized boolean onServerSync(
            long epoch,
            long revision,
            long ackSeq,
            double own,
            double others
    ) {
        if (awaitingHello) {
            return false;
        }
        if (epoch != connectionEpoch) {
            return false;
        }
        if (revision < serverRevision) {
            return false;
        }
        // An ack beyond anything emitted is rejected before the revision is recorded.
        if (ackSeq > pendingSeq) {
            return false;
        }

        // The revision is stored even when the volumes below end up not being applied.
        serverRevision = revision;

        if (ackSeq > 0L) {
            // An ack older than the in-flight sequence is a stale echo, e.g. ack 4 while 5 is in
            // flight.
            if (ackSeq < inFlightSeq) {
                return false;
            }
            if (ackSeq == inFlightSeq) {
                inFlightSeq = 0L;
            }
        }

        // Server values must not overwrite a sent-but-unacknowledged or unsent local change.
        if (inFlightSeq > 0L || dirty) {
            return false;
        }

        ownVolume = clamp01(own);
        othersVolume = clamp01(others);
        return true;
    }

    private PendingUpdate emitPending(long nowMs) {
        pendingSeq += 1L;
        inFlightSeq = pendingSeq;
        dirty = false;
        lastSendMs = nowMs;
        return new PendingUpdate(pendingSeq, ownVolume, othersVolume);
    }

    public synchronized long connectionEpoch() {
        return connectionEpoch;
    }

    public synchronized long serverRevision() {
        return serverRevision;
    }

    public synchronized long pendingSeq() {
        return pendingSeq;
    }

    public synchronized boolean isAwaitingHello() {
        return awaitingHello;
    }

    public synchronized boolean isDirty() {
        return dirty;
    }

    public synchronized double ownVolume() {
        return ownVolume;
    }

    public synchronized double othersVolume() {
        return othersVolume;
    }

    public static double computeFinalGain(
            double mcMasterVol,
            boolean isOwn,
            double ownVol,
            double othersVol,
            double spatialAtten,
            double fadeGain
    ) {
        double master = clamp01(mcMasterVol);
        if (master <= 0.0) {
            return 0.0;
        }

        double channel = clamp01(isOwn ? ownVol : othersVol);
        double spatial = clamp01(spatialAtten);
        double fade = clamp01(fadeGain);
        // For example, master 0.8, channel 0.5, spatial 1 and fade 0.5 give 0.2.
        return master * channel * spatial * fade;
    }

    public static double computeFinalGain(
            double mcMasterVol,
            double mcCategoryVol,
            boolean isOwn,
            double ownVol,
            double othersVol,
            double spatialAtten,
            double fadeGain
    ) {
        double category = clamp01(mcCategoryVol);
        if (category <= 0.0) {
            return 0.0;
        }
        return category * computeFinalGain(mcMasterVol, isOwn, ownVol, othersVol, spatialAtten, fadeGain);
    }

    /**
     * NaN and both infinities map to 0, so even positive infinity gives 0 rather than 1.
     */
    public static double clamp01(double value) {
        if (!Double.isFinite(value) || value <= 0.0D) {
            return 0.0D;
        }
        if (value >= 1.0D) {
            return 1.0D;
        }
        return value;
    }
}
