/*
 * Streams jukebox sessions to OpenAL, one daemon worker thread per session id, while other threads
 * only update shared state that the workers read. The engine holds the map of active streams, live
 * emitter positions, a volatile listener pose and a generation counter. stopAll bumps the
 * generation so workers created before the teardown fail their loop checks and exit. Each worker
 * decodes into 1920-frame stereo float chunks, applies EQ and software panning, converts to 16-bit
 * PCM and queues the result into rotating OpenAL buffers. Its play-head clock is the start offset
 * plus frames from fully played buffers plus the source's current sample offset.
 */
package dev.fugu.companion.fabric.client.jukebox;

import dev.fugu.companion.client.media.MediaGatewayState;
import dev.fugu.companion.fabric.jukebox.JukeboxClientState;
import dev.fugu.companion.fabric.jukebox.ProgressiveRangeAudioSource;
import dev.fugu.jukebox.core.dsp.OggOpusDecoder;
import dev.fugu.jukebox.core.dsp.ParametricEqProcessor;
import dev.fugu.jukebox.core.dsp.StereoSpatializer;
import dev.fugu.jukebox.core.model.PlayerEqState;
import dev.fugu.jukebox.core.policy.EffectiveEq;
import dev.fugu.jukebox.core.policy.EqPolicy;
import dev.fugu.jukebox.core.policy.VolumeSyncModel;

import it.unimi.dsi.fastutil.floats.FloatArrayList;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ShortBuffer;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.JOrbisAudioStream;
import net.minecraft.resources.Identifier;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.ALC10;
import org.lwjgl.system.MemoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Per-session OpenAL audio engine. Each active session spawns a daemon decode thread that:
 *
 * <ol>
 *   <li>Opens the audio stream via {@link ProgressiveRangeAudioSource}.
 *   <li>Decodes the Opus stream to float32 interleaved PCM 48 kHz stereo.
 *   <li>Applies the {@link ParametricEqProcessor} chain.
 *   <li>Applies {@link StereoSpatializer} pan/attenuation.
 *   <li>Uploads PCM to {@link #NUM_AL_BUFFERS} rotating OpenAL buffers.
 *   <li>Tracks the audio play-head clock via {@code AL_SAMPLE_OFFSET} plus buffer accounting.
 * </ol>
 *
 * <p>Vanilla disc interrupts skip Opus and stream a local OGG resource via
 * {@link JOrbisAudioStream} with the same spatial/EQ/volume policy.
 *
 * <h2>Lifecycle</h2>
 *
 * <ul>
 *   <li>{@link #onSessionUpsert(JukeboxClientState.ClientJukeboxSession)} — start/replace against Opus URL.
 *   <li>{@link #startVanillaDiscInterrupt(JukeboxClientState.VanillaDiscInterrupt, Identifier)} — disc OGG.
 *   <li>{@link #stopSession(String)} — stop a single session.
 *   <li>{@link #stopAll()} — tear-down for disconnect.
 *   <li>{@link #refreshAllEq()} — listener/emitter EQ changed.
 *   <li>{@link #refreshAllVolumes()} — volume changed.
 * </ul>
 *
 * <p><strong>Concurrency note.</strong> All OpenAL calls for a stream happen on its per-session
 * worker thread.
 */
public final class JukeboxAudioEngine {

    private static final Logger LOG = LoggerFactory.getLogger("fugu-jukebox");
    /**
     * Shared rate for Opus output, EQ, the disc resampler's target, the OpenAL uploads and every
     * frames-to-milliseconds conversion, for example 96,000 frames / 48,000 = 2,000 ms.
     */
    private static final int SAMPLE_RATE = 48_000;
    /**
     * Each slot is paired with an entry in bufferFrames, whose zero value marks the slot as free.
     * With full chunks, six slots allow about 240 ms of queued audio.
     */
    private static final int NUM_AL_BUFFERS = 6;
    /**
     * Playback is not started until at least this many buffers are queued, so the source begins
     * with about 120 ms of audio in hand.
     */
    static final int INITIAL_PRIME_BUFFERS = 3;
    /**
     * The accumulation arrays hold twice this many floats because left and right are interleaved.
     * Each full chunk becomes one OpenAL buffer.
     */
    private static final int TARGET_CHUNK_FRAMES = 1_920; // ~40 ms

    private final JukeboxClientState state;
    private final ProgressiveRangeAudioSource rangeSource;

    /** Immutable listener snapshot: position, yaw, MC volumes and local player UUID. */
    public record ListenerPose(
            String world,
            double x,
            double y,
            double z,
            double yawDeg,
            double mcMasterVol,
            double mcRecordsVol,
            String localPlayerUuid) {
        /**
         * While this default is in place, isOwn is false for every session because the local
         * player UUID is blank.
         */
        public static final ListenerPose DEFAULT = new ListenerPose("", 0, 0, 0, 0, 1, 1, "");
    }

    /** Live emitter position for a session, overriding the session's stored position. */
    public record LivePosition(String world, double x, double y, double z) {}

    /**
     * Holds at most one stream per session id. A replacement is always stopped-then-put, and a
     * worker removes itself with remove(key, this) so that it never evicts a newer stream.
     */
    private final ConcurrentHashMap<String, ActiveStream> activeStreams = new ConcurrentHashMap<>();
    /**
     * Overrides the stored session position for gain and spatial panning. Entries are dropped by
     * stopSession and stopAll.
     */
    private final ConcurrentHashMap<String, LivePosition> liveSessionPositions = new ConcurrentHashMap<>();
    /**
     * Workers read this pose on every block and every gain update, so a new pose takes effect
     * without any locking.
     */
    private volatile ListenerPose listenerPose = ListenerPose.DEFAULT;
    /**
     * Each stream captures this value when it is created. Incrementing it makes the generation
     * checks of all earlier workers fail.
     */
    private final AtomicInteger generation = new AtomicInteger(0);

    public JukeboxAudioEngine(JukeboxClientState state, ProgressiveRangeAudioSource rangeSource) {
        this.state = state;
        this.rangeSource = rangeSource;
    }

    /** Update the listener pose. */
    public void updateListenerPose(ListenerPose pose) {
        // A null pose is ignored and the previous pose stays in effect.
        if (pose != null) this.listenerPose = pose;
    }

    /** Record the live emitter position for a session. */
    public void updateLivePosition(String sessionId, String world, double x, double y, double z) {
        // A position can be recorded before any stream exists. It is picked up by the first gain
        // or panning computation for that session.
        if (sessionId != null) {
            liveSessionPositions.put(sessionId, new LivePosition(world, x, y, z));
        }
    }

    /** Live position if known, otherwise the session's own position. */
    public LivePosition resolveSessionPosition(JukeboxClientState.ClientJukeboxSession session) {
        // A live entry wins even if its world differs from the session's own. Without one, a fresh
        // record is built from the session's stored coordinates.
        LivePosition live = liveSessionPositions.get(session.sessionId());
        if (live != null) {
            return live;
        }
        return new LivePosition(session.world(), session.x(), session.y(), session.z());
    }

    /** Start / replace / stop based on session state. */
    public void onSessionUpsert(JukeboxClientState.ClientJukeboxSession session) {
        if (session == null) return;
        // Disc sessions never start a stream here. An already running disc stream only takes the
        // new session data, pause flag and EQ.
        if (session.mode() == JukeboxClientState.SessionMode.VANILLA_DISC) {
            // Disc sessions are started via {@link #startVanillaDiscInterrupt}.
            ActiveStream existing = activeStreams.get(session.sessionId());
            if (existing != null) {
                existing.updateSession(session);
                existing.refreshEq(state.settings().eq(), isOwn(session));
            }
            return;
        }
        // A session with no track or a blank audio URL has nothing to play, so any stream it had
        // is torn down.
        if (session.track() == null || session.audioUrl().isBlank()) {
            // No playable content; stop any existing stream for this session.
            stopSession(session.sessionId());
            return;
        }
        ActiveStream existing = activeStreams.get(session.sessionId());
        // Reuse requires both the audio hash and the track id to match. Disc streams never match,
        // so a session leaving disc mode gets a fresh Opus stream.
        if (existing != null && existing.matchesTrack(session)) {
            // The clock is -1 until the worker has finished skipping to its start offset, which
            // makes largeSeek false during that window.
            long curClock = existing.currentAudioClockMs();
            long targetPos = session.estimatedPositionMs(System.currentTimeMillis());
            // For example, a clock of 10,000 ms against a target of 13,000 ms differs by 3,000,
            // which exceeds 2,500, so the stream restarts at the new position. A target of 12,000
            // ms is updated in place.
            boolean largeSeek =
                    curClock >= 0L && Math.abs(curClock - targetPos) > 2500L;
            if (!largeSeek) {
                existing.updateSession(session);
                existing.refreshEq(state.settings().eq(), isOwn(session));
                existing.refreshPauseState(session.paused());
                return;
            }
        }
        // Different track, missing stream, or large seek; start / replace.
        stopSession(session.sessionId());
        String activeGateway =
                MediaGatewayState.fetchGateway(state.mediaBaseUrl());
        Optional<URI> uri = state.resolveMediaUri(session.audioUrl(), activeGateway);
        if (uri.isEmpty()) return;
        // If stopAll runs after this read, the new worker sees a stale generation and returns
        // before allocating any OpenAL objects.
        int gen = generation.get();
        ActiveStream stream = ActiveStream.forOpus(this, gen, session, uri.get());
        // The stream is registered before its thread starts, so the worker's conditional remove in
        // its finally block always finds this entry.
        activeStreams.put(session.sessionId(), stream);
        stream.start();
    }

    /**
     * Start / replace a vanilla disc interrupt stream. Decodes the given local OGG resource.
     */
    public boolean startVanillaDiscInterrupt(
            JukeboxClientState.VanillaDiscInterrupt interrupt, Identifier oggResourcePath) {
        // Returns false when an argument is null or the interrupt's epoch no longer matches the
        // session held in state.
        if (interrupt == null || oggResourcePath == null) return false;
        JukeboxClientState.ClientJukeboxSession session = state.session(interrupt.sessionId());
        if (session == null || session.interruptEpoch() != interrupt.interruptEpoch()) return false;
        ActiveStream existing = activeStreams.get(interrupt.sessionId());
        // The call is idempotent: a running disc stream for the same epoch is kept and reported as
        // started.
        if (existing != null && existing.isVanillaDisc()
                && existing.interruptEpoch == interrupt.interruptEpoch()
                && !existing.isStopped()) {
            return true;
        }
        stopSession(interrupt.sessionId());
        int gen = generation.get();
        ActiveStream stream = ActiveStream.forVanillaDisc(
                this, gen, session, interrupt, oggResourcePath);
        activeStreams.put(interrupt.sessionId(), stream);
        stream.start();
        return true;
    }

    /** Stop a single session's playback. */
    public void stopSession(String sessionId) {
        if (sessionId == null || sessionId.isBlank()) return;
        // The live position is dropped along with the stream, so a later stream starts from the
        // session's stored position until a new update arrives.
        liveSessionPositions.remove(sessionId);
        // The stream is removed before it is stopped, so audioClockMs immediately falls back to
        // the session estimate.
        ActiveStream removed = activeStreams.remove(sessionId);
        if (removed != null) removed.stop();
    }

    /** Stop the playback of every session of one jukebox instance. */
    public void stopInstance(String instanceId) {
        if (instanceId == null || instanceId.isBlank()) return;
        for (ActiveStream stream : activeStreams.values()) {
            if (instanceId.equals(stream.session().instanceId())) stopSession(stream.session().sessionId());
        }
    }

    /** Tear everything down (disconnect). */
    public void stopAll() {
        // The counter is incremented first so that streams created before this call, including any
        // not yet in the map, stop at their next generation check.
        generation.incrementAndGet();
        liveSessionPositions.clear();
        for (Map.Entry<String, ActiveStream> entry : activeStreams.entrySet()) {
            entry.getValue().stop();
        }
        activeStreams.clear();
    }

    /** Reapply EQ from the current settings to all active streams. */
    public void refreshAllEq() {
        // The own flag is computed per stream because EQ stage resolution depends on whether the
        // local player owns that session.
        PlayerEqState eqState = state.settings().eq();
        for (ActiveStream stream : activeStreams.values()) {
            stream.refreshEq(eqState, isOwn(stream.session()));
        }
    }

    /** Request each stream to refresh its OpenAL gain. */
    public void refreshAllVolumes() {
        // This only flags the streams. The gain is actually written on each worker thread the next
        // time it applies live source state.
        for (ActiveStream stream : activeStreams.values()) {
            stream.requestVolumeRefresh();
        }
    }

    /**
     * Audio play-head time in ms; falls back to the session's estimated position, or 0 if the
     * session is unknown.
     */
    public long audioClockMs(String sessionId, long nowClientMs) {
        // A stream whose clock is still -1 is treated like a missing stream, and the session's
        // estimated position is used instead.
        ActiveStream stream = activeStreams.get(sessionId);
        if (stream != null) {
            long clk = stream.currentAudioClockMs();
            if (clk >= 0L) return clk;
        }
        JukeboxClientState.ClientJukeboxSession session = state.session(sessionId);
        return session == null ? 0L : session.estimatedPositionMs(nowClientMs);
    }

    /** {@code true} when the local MC player is the session owner. */
    public boolean isOwn(JukeboxClientState.ClientJukeboxSession session) {
        // Ownership needs a non-blank UUID on both sides and compares them case-insensitively.
        if (session == null) return false;
        String local = listenerPose.localPlayerUuid();
        if (local == null || local.isBlank()) return false;
        if (session.ownerUuid() == null || session.ownerUuid().isBlank()) return false;
        return local.equalsIgnoreCase(session.ownerUuid());
    }

    /**
     * Returns 0 when the emitter and listener are in different worlds. Otherwise the volume
     * controller combines master volume, ownership and fade, and the disc path also includes the
     * records slider. The result is clamped to the range 0 to 1.
     */
    private float computeGain(JukeboxClientState.ClientJukeboxSession session, boolean vanillaDisc, double fade) {
        ListenerPose pose = listenerPose;
        LivePosition pos = resolveSessionPosition(session);
        if (!JukeboxClientState.worldsMatch(pos.world(), pose.world())) {
            return 0f;
        }
        boolean own = isOwn(session);
        double g;
        if (vanillaDisc) {
            // Vanilla disc path also applies the vanilla records slider.
            g = state.volumeController().computeFinalGain(
                    pose.mcMasterVol(), pose.mcRecordsVol(), own, 1.0, fade);
        } else {
            g = state.volumeController().computeFinalGain(
                    pose.mcMasterVol(), own, 1.0, fade);
        }
        return (float) VolumeSyncModel.clamp01(g);
    }

    /**
     * Checks the context current on the calling thread. Any throwable from the native call is
     * treated as no context.
     */
    private static boolean hasOpenAlContext() {
        try {
            return ALC10.alcGetCurrentContext() != MemoryUtil.NULL;
        } catch (Throwable t) {
            return false;
        }
    }

    // ---- Per-session stream --------------------------------------------------

    private static final class ActiveStream {

        private final JukeboxAudioEngine engine;
        /**
         * Compared with the engine's generation in every loop, so a stopAll makes this worker exit
         * even without stop().
         */
        private final int engineGen;
        /**
         * Replaced from other threads by updateSession. The worker reads it afresh for each gain
         * and panning computation.
         */
        private volatile JukeboxClientState.ClientJukeboxSession session;
        private final boolean vanillaDisc;
        /**
         * Zero for Opus streams. For disc streams it lets startVanillaDiscInterrupt recognise an
         * already running interrupt.
         */
        private final long interruptEpoch;
        /**
         * Exactly one of opusUri and discOggPath is non-null, depending on vanillaDisc.
         */
        private final URI opusUri;
        private final Identifier discOggPath;
        private final ParametricEqProcessor eqProcessor = new ParametricEqProcessor(SAMPLE_RATE);
        private final AtomicBoolean stopped = new AtomicBoolean(false);
        private final AtomicBoolean volumeDirty = new AtomicBoolean(true);
        /**
         * Counts frames from buffers that have been fully played and unqueued, or from dropped
         * blocks in dry-run mode. It excludes the skipped start offset, which is carried
         * separately as baseMs.
         */
        private final AtomicLong playedFramesBase = new AtomicLong(0L);
        /**
         * The value -1 means no clock yet, and callers fall back to the session estimate.
         */
        private final AtomicLong currentClockMs = new AtomicLong(-1L);
        private volatile boolean desiredPaused;
        /**
         * Only the worker reads and writes primed and finished. Until primed is set,
         * applyLiveSourceState never starts the source.
         */
        private boolean primed;
        /**
         * Once set after draining, this flag prevents applyLiveSourceState from restarting the
         * stopped source.
         */
        private boolean finished;
        /**
         * Exposed so that stop() can close the network stream from another thread and unblock a
         * decoder that is waiting on a read.
         */
        private volatile ProgressiveRangeAudioSource.StreamHandle rangeHandle;
        private volatile Thread workerThread;

        private ActiveStream(
                JukeboxAudioEngine engine,
                int engineGen,
                JukeboxClientState.ClientJukeboxSession session,
                boolean vanillaDisc,
                long interruptEpoch,
                URI opusUri,
                Identifier discOggPath) {
            this.engine = engine;
            this.engineGen = engineGen;
            this.session = session;
            this.vanillaDisc = vanillaDisc;
            this.interruptEpoch = interruptEpoch;
            this.opusUri = opusUri;
            this.discOggPath = discOggPath;
            this.desiredPaused = session.paused();
            // The EQ is resolved at construction so that the very first decoded block already uses
            // the correct stages.
            refreshEq(engine.state.settings().eq(), engine.isOwn(session));
        }

        static ActiveStream forOpus(
                JukeboxAudioEngine engine,
                int gen,
                JukeboxClientState.ClientJukeboxSession session,
                URI opusUri) {
            return new ActiveStream(engine, gen, session, false, 0L, opusUri, null);
        }

        static ActiveStream forVanillaDisc(
                JukeboxAudioEngine engine,
                int gen,
                JukeboxClientState.ClientJukeboxSession session,
                JukeboxClientState.VanillaDiscInterrupt interrupt,
                Identifier oggPath) {
            return new ActiveStream(engine, gen, session, true, interrupt.interruptEpoch(), null, oggPath);
        }

        JukeboxClientState.ClientJukeboxSession session() {
            return session;
        }

        boolean isVanillaDisc() {
            return vanillaDisc;
        }

        boolean isStopped() {
            return stopped.get();
        }

        /**
         * Both the audio hash and the track id must be equal. A missing track on either side never
         * matches.
         */
        boolean matchesTrack(JukeboxClientState.ClientJukeboxSession incoming) {
            if (vanillaDisc) return false;
            if (session.track() == null || incoming.track() == null) return false;
            return session.track().audioHash().equals(incoming.track().audioHash())
                    && session.track().trackId().equals(incoming.track().trackId());
        }

        void updateSession(JukeboxClientState.ClientJukeboxSession incoming) {
            this.session = incoming;
            // Taking new session data also resets the pause flag from it, and gain is reapplied by
            // the worker.
            this.desiredPaused = incoming.paused();
            volumeDirty.set(true);
        }

        void refreshPauseState(boolean paused) {
            this.desiredPaused = paused;
        }

        void refreshEq(PlayerEqState listenerEq, boolean isOwn) {
            // Combines the given listener EQ with the current session's emitter EQ. The own flag
            // decides how the stages are resolved.
            EffectiveEq eff = EqPolicy.resolveEffectiveStages(isOwn, listenerEq, session.emitterEq());
            eqProcessor.setEffectiveEq(eff);
        }

        void requestVolumeRefresh() {
            volumeDirty.set(true);
        }

        long currentAudioClockMs() {
            return currentClockMs.get();
        }

        void start() {
            // The thread name uses at most the first eight characters of the session id. As a
            // daemon thread, it never keeps the JVM alive.
            String shortId = session.sessionId().length() > 8
                    ? session.sessionId().substring(0, 8)
                    : session.sessionId();
            Thread t = new Thread(this::runLoop, "fugu-jb-audio-" + shortId);
            t.setDaemon(true);
            workerThread = t;
            t.start();
        }

        void stop() {
            // The compare-and-set makes stop idempotent. OpenAL objects are left alone here,
            // because the worker's finally block releases them.
            if (!stopped.compareAndSet(false, true)) return;
            ProgressiveRangeAudioSource.StreamHandle handle = rangeHandle;
            if (handle != null) {
                try {
                    handle.close();
                } catch (IOException ignored) {
                }
            }
            Thread t = workerThread;
            if (t != null) {
                // The interrupt ends any sleepQuiet in progress. Because the interrupt flag is
                // restored, later sleeps also return at once, and the loops then see stopped.
                t.interrupt();
            }
        }

        private void runLoop() {
            int alSource = 0;
            int[] alBuffers = new int[NUM_AL_BUFFERS];
            int[] bufferFrames = new int[NUM_AL_BUFFERS];
            ShortBuffer pcmNative = null;
            try {
                // A stream stopped, or made stale by a generation change, before its thread ran
                // exits without allocating anything.
                if (stopped.get()) return;
                if (engineGen != engine.generation.get()) return;
                // Without a context, or if no source can be created, the stream runs in dry-run
                // mode. It still decodes, pans and advances the clock in real time, but no sound
                // is produced.
                boolean alAvailable = JukeboxAudioEngine.hasOpenAlContext();
                if (alAvailable) {
                    alSource = AL10.alGenSources();
                    if (alSource == 0) {
                        alAvailable = false;
                    } else {
                        for (int i = 0; i < NUM_AL_BUFFERS; i++) {
                            alBuffers[i] = AL10.alGenBuffers();
                        }
                        // The source sits at the listener's origin with zero rolloff, so OpenAL
                        // adds no distance or direction effects. All panning and attenuation come
                        // from StereoSpatializer and the gain.
                        AL10.alSourcei(alSource, AL10.AL_SOURCE_RELATIVE, AL10.AL_TRUE);
                        AL10.alSource3f(alSource, AL10.AL_POSITION, 0.0f, 0.0f, 0.0f);
                        AL10.alSourcef(alSource, AL10.AL_PITCH, 1.0f);
                        AL10.alSourcef(alSource, AL10.AL_ROLLOFF_FACTOR, 0.0f);
                        AL10.alSourcef(alSource, AL10.AL_GAIN, engine.computeGain(session, vanillaDisc, 1.0));
                    }
                }
                // Reusable native PCM16 upload buffer.
                int maxSamples = TARGET_CHUNK_FRAMES * 2 * 4;
                // The buffer is off-heap memory and must be freed in the finally block below.
                pcmNative = MemoryUtil.memAllocShort(maxSamples);
                if (vanillaDisc) {
                    streamVanillaDisc(alAvailable, alSource, alBuffers, bufferFrames, pcmNative);
                } else {
                    streamOpus(alAvailable, alSource, alBuffers, bufferFrames, pcmNative);
                }
            } catch (Throwable t) {
                // Any failure ends the stream. Errors raised while stopping, such as reads on the
                // closed handle, are not logged.
                if (!stopped.get()) {
                    LOG.debug("jukebox audio stream ended session={} err={}", session.sessionId(),
                            t.getClass().getSimpleName());
                }
            } finally {
                // Cleanup always runs in this order: the network handle, the native buffer, the
                // OpenAL objects, and finally the conditional map removal.
                ProgressiveRangeAudioSource.StreamHandle handle = rangeHandle;
                rangeHandle = null;
                if (handle != null) {
                    try {
                        handle.close();
                    } catch (IOException ignored) {
                    }
                }
                if (pcmNative != null) {
                    MemoryUtil.memFree(pcmNative);
                }
                cleanupOpenAl(alSource, alBuffers);
                engine.activeStreams.remove(session.sessionId(), this);
            }
        }

        private void streamOpus(
                boolean alAvailable,
                int alSource,
                int[] alBuffers,
                int[] bufferFrames,
                ShortBuffer pcmNative)
                throws IOException {
            // An empty hash is passed when the session has no track.
            String hash = session.track() == null ? "" : session.track().audioHash();
            String sid = session.sessionId();
            // The token is supplied by a lambda, so it is read from state whenever the source asks
            // for it rather than captured here.
            ProgressiveRangeAudioSource.StreamHandle handle = engine.rangeSource.openAudio(
                    hash, opusUri, () -> engine.state.audioToken(sid));
            rangeHandle = handle;
            // Playback starts at the session's estimated position, with negative estimates clamped
            // to 0. For example, 2,500 ms gives 2,500 × 48,000 / 1,000 = 120,000 frames to skip.
            long startOffsetMs = Math.max(0L, session.estimatedPositionMs(System.currentTimeMillis()));
            long framesToSkip = (startOffsetMs * SAMPLE_RATE) / 1000L;
            primed = false;
            finished = false;
            eqProcessor.reset();
            try (OggOpusDecoder decoder = new OggOpusDecoder(handle.stream())) {
                long skippedFrames = 0L;
                // Whole decoded pieces are discarded, so the skip can overshoot. For example, if
                // pieces were 960 frames and 1,000 were needed, 1,920 frames would be skipped and
                // baseMs would be 40.
                while (!stopped.get() && skippedFrames < framesToSkip) {
                    float[] skipped = decoder.decodeNextFrame();
                    // If the stream ends during the skip, the worker returns without draining,
                    // because nothing has been queued.
                    if (skipped == null) return;
                    skippedFrames += skipped.length / 2;
                }
                // baseMs comes from the frames actually skipped, not the requested offset, so the
                // clock matches what is heard.
                long baseMs = (skippedFrames * 1000L) / SAMPLE_RATE;
                playedFramesBase.set(0L);
                currentClockMs.set(baseMs);
                float[] accum = new float[TARGET_CHUNK_FRAMES * 2];
                int accumFloats = 0;
                short[] pcmScratch = new short[TARGET_CHUNK_FRAMES * 2];
                while (!stopped.get() && engineGen == engine.generation.get()) {
                    float[] frame = decoder.decodeNextFrame();
                    if (frame == null) {
                        // At end of stream, the partial chunk is pushed as a shorter final block.
                        if (accumFloats > 0) {
                            pushAudioBlock(alAvailable, alSource, alBuffers, bufferFrames, accum,
                                    accumFloats / 2, pcmScratch, pcmNative, baseMs);
                            accumFloats = 0;
                        }
                        break;
                    }
                    int offset = 0;
                    // Decoded pieces are split across chunk boundaries, so every block except the
                    // last is exactly 1,920 frames.
                    while (offset < frame.length && !stopped.get()) {
                        int space = accum.length - accumFloats;
                        int copy = Math.min(space, frame.length - offset);
                        System.arraycopy(frame, offset, accum, accumFloats, copy);
                        accumFloats += copy;
                        offset += copy;
                        if (accumFloats >= accum.length) {
                            pushAudioBlock(alAvailable, alSource, alBuffers, bufferFrames, accum,
                                    accumFloats / 2, pcmScratch, pcmNative, baseMs);
                            accumFloats = 0;
                        }
                    }
                }
                // This waits until the queued audio has played out. Otherwise cleanup would stop
                // the source and cut off the tail.
                drainPlayingSource(alAvailable, alSource, alBuffers, bufferFrames, baseMs);
            }
        }

        private void streamVanillaDisc(
                boolean alAvailable,
                int alSource,
                int[] alBuffers,
                int[] bufferFrames,
                ShortBuffer pcmNative)
                throws IOException {
            Minecraft mc = Minecraft.getInstance();
            // Without a resource manager the stream ends at once. The worker then removes itself
            // from the map.
            if (mc == null || mc.getResourceManager() == null) return;
            primed = false;
            finished = false;
            eqProcessor.reset();
            playedFramesBase.set(0L);
            // Disc playback always starts at the beginning, so its clock base is 0.
            currentClockMs.set(0L);
            try (InputStream raw = mc.getResourceManager().open(discOggPath);
                    JOrbisAudioStream vorbis = new JOrbisAudioStream(raw)) {
                AudioFormat fmt = vorbis.getFormat();
                // A reported channel count below 1 is treated as mono. A non-positive sample rate
                // is treated as 48 kHz.
                int srcChannels = Math.max(1, fmt.getChannels());
                double srcRate = fmt.getSampleRate() > 0 ? fmt.getSampleRate() : SAMPLE_RATE;
                FloatArrayList rawSamples = new FloatArrayList(8192);
                float[] accum = new float[TARGET_CHUNK_FRAMES * 2];
                short[] pcmScratch = new short[TARGET_CHUNK_FRAMES * 2];
                int accumFloats = 0;
                // Linear resampling from the source rate to 48 kHz stereo.
                double resampleStep = srcRate / SAMPLE_RATE;
                double srcCursor = 0.0;
                float prevL = 0f;
                float prevR = 0f;
                while (!stopped.get() && engineGen == engine.generation.get()) {
                    rawSamples.clear();
                    boolean more = vorbis.readChunk(rawSamples::add);
                    int sampleCount = rawSamples.size();
                    int srcFrames = sampleCount / srcChannels;
                    // An empty read is skipped unless the stream has ended.
                    if (srcFrames <= 0) {
                        if (!more) break;
                        continue;
                    }
                    while (srcCursor < srcFrames && !stopped.get()) {
                        // The cursor is a fractional index into the current chunk. For example, a
                        // cursor of 3.25 gives i0 = 3 and frac = 0.25, so the output is sample3 +
                        // 0.25 × (sample4 − sample3).
                        int i0 = (int) Math.floor(srcCursor);
                        double frac = srcCursor - i0;
                        float l0 = i0 < 0 ? prevL : rawSamples.getFloat(i0 * srcChannels);
                        float r0 = i0 < 0
                                ? prevR
                                : (srcChannels >= 2 ? rawSamples.getFloat(i0 * srcChannels + 1) : l0);
                        // i1 is clamped to the last frame of the chunk, so positions past it
                        // interpolate toward that frame rather than the next chunk's first frame.
                        int i1 = Math.min(srcFrames - 1, i0 + 1);
                        float l1 = rawSamples.getFloat(i1 * srcChannels);
                        float r1 = srcChannels >= 2 ? rawSamples.getFloat(i1 * srcChannels + 1) : l1;
                        accum[accumFloats++] = (float) (l0 + frac * (l1 - l0));
                        accum[accumFloats++] = (float) (r0 + frac * (r1 - r0));
                        srcCursor += resampleStep;
                        if (accumFloats >= accum.length) {
                            pushAudioBlock(alAvailable, alSource, alBuffers, bufferFrames, accum,
                                    accumFloats / 2, pcmScratch, pcmNative, 0L);
                            accumFloats = 0;
                        }
                    }
                    prevL = rawSamples.getFloat((srcFrames - 1) * srcChannels);
                    prevR = srcChannels >= 2
                            ? rawSamples.getFloat((srcFrames - 1) * srcChannels + 1)
                            : prevL;
                    // The cursor carries its overshoot into the next chunk. For example, a cursor
                    // of 1,000.4 after a 1,000-frame chunk becomes 0.4.
                    srcCursor -= srcFrames;
                    if (!more) break;
                }
                // The final partial chunk is pushed only if the stream was not stopped.
                if (accumFloats > 0 && !stopped.get()) {
                    pushAudioBlock(alAvailable, alSource, alBuffers, bufferFrames, accum,
                            accumFloats / 2, pcmScratch, pcmNative, 0L);
                }
                drainPlayingSource(alAvailable, alSource, alBuffers, bufferFrames, 0L);
            }
        }

        /**
         * Processes one chunk in place: EQ first, then panning, so stereoFloat is modified. The
         * chunk is then uploaded into a free buffer slot, waiting for one if necessary.
         */
        private void pushAudioBlock(
                boolean alAvailable,
                int alSource,
                int[] alBuffers,
                int[] bufferFrames,
                float[] stereoFloat,
                int stereoFrames,
                short[] pcmScratch,
                ShortBuffer pcmNative,
                long baseMs) {
            if (stereoFrames <= 0) return;
            eqProcessor.processInterleaved(stereoFloat, 0, stereoFrames);
            // Spatial: compute gains against current player + emitter.
            JukeboxClientState.ClientJukeboxSession snap = session;
            ListenerPose pose = engine.listenerPose;
            LivePosition pos = engine.resolveSessionPosition(snap);
            // A session with a non-positive maximum range uses 48 blocks. An emitter in a
            // different world gets silent gains.
            StereoSpatializer.StereoGains gains = JukeboxClientState.worldsMatch(pos.world(), pose.world())
                    ? StereoSpatializer.computeGains(
                            pos.x(), pos.y(), pos.z(),
                            pose.x(), pose.y(), pose.z(),
                            pose.yawDeg(), snap.maxRange() > 0 ? snap.maxRange() : 48.0)
                    : StereoSpatializer.StereoGains.SILENT;
            StereoSpatializer.apply(gains, stereoFloat, 0, stereoFrames);
            // Dry-run pacing sleeps for the block's own length, for example 1,920 frames → 40 ms,
            // then advances the clock by the same amount.
            if (!alAvailable || alSource == 0) {
                // Dry-run mode: just advance clock and drop
                sleepQuiet((stereoFrames * 1000L) / SAMPLE_RATE);
                long totalFrames = playedFramesBase.addAndGet(stereoFrames);
                currentClockMs.set(baseMs + (totalFrames * 1000L) / SAMPLE_RATE);
                return;
            }
            int sampleCount = stereoFrames * 2;
            ParametricEqProcessor.floatToPcm16(stereoFloat, 0, pcmScratch, 0, sampleCount);
            // If the context has vanished, the block is dropped and the clock is not advanced.
            if (!JukeboxAudioEngine.hasOpenAlContext()) return;
            // Finished buffers are reclaimed first, so that a free slot is usually available
            // without waiting.
            unqueueProcessedBuffers(
                    alSource, alBuffers, bufferFrames, baseMs);
            int slotIdx = findFreeBufferSlot(bufferFrames);
            if (slotIdx < 0) {
                // When the wait returns -1 because of a stop, a generation change or a lost
                // context, the block is discarded.
                slotIdx = waitAndUnqueueBuffer(alSource, alBuffers, bufferFrames, baseMs);
                if (slotIdx < 0 || stopped.get()) return;
            }
            if (!JukeboxAudioEngine.hasOpenAlContext()) return;
            int bufId = alBuffers[slotIdx];
            // The frame count is recorded before queueing, so unqueueProcessedBuffers can credit
            // it to the clock and free the slot.
            bufferFrames[slotIdx] = stereoFrames;
            // The buffer is cleared, filled and flipped so that position is 0 and limit is
            // sampleCount, which defines how much data alBufferData uploads.
            pcmNative.clear();
            pcmNative.put(pcmScratch, 0, sampleCount);
            pcmNative.flip();
            AL10.alBufferData(bufId, AL10.AL_FORMAT_STEREO16, pcmNative, SAMPLE_RATE);
            AL10.alSourceQueueBuffers(alSource, bufId);
            // Once three buffers are queued, the source may start. For example, the third full 40
            // ms block triggers playback.
            if (!primed && AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED) >= INITIAL_PRIME_BUFFERS) {
                primed = true;
            }
            // Every pushed block reapplies gain and pause state and refreshes the clock.
            applyLiveSourceState(alSource, baseMs);
        }

        /**
         * Polls every 12 ms until a slot is free, while keeping gain and pause state current.
         * While the session is paused nothing plays, so the worker stays here and decoding stalls.
         */
        private int waitAndUnqueueBuffer(
                int alSource, int[] alBuffers, int[] bufferFrames, long baseMs) {
            while (!stopped.get() && engineGen == engine.generation.get()
                    && JukeboxAudioEngine.hasOpenAlContext()) {
                unqueueProcessedBuffers(
                        alSource, alBuffers, bufferFrames, baseMs);
                int freeSlot = findFreeBufferSlot(bufferFrames);
                if (freeSlot >= 0) return freeSlot;
                applyLiveSourceState(alSource, baseMs);
                sleepQuiet(12L);
            }
            return -1;
        }

        /**
         * Waits until the queued audio has fully played, then marks the stream finished. Without
         * OpenAL, or with nothing queued, it marks the stream finished immediately.
         */
        private void drainPlayingSource(
                boolean alAvailable,
                int alSource,
                int[] alBuffers,
                int[] bufferFrames,
                long baseMs) {
            if (!alAvailable || alSource == 0 || !JukeboxAudioEngine.hasOpenAlContext()) {
                finished = true;
                return;
            }
            if (AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED) <= 0) {
                finished = true;
                return;
            }
            // Forces priming so that a stream shorter than three blocks still gets started by
            // applyLiveSourceState.
            if (!primed) primed = true;
            while (!stopped.get() && engineGen == engine.generation.get()
                    && JukeboxAudioEngine.hasOpenAlContext()) {
                unqueueProcessedBuffers(
                        alSource, alBuffers, bufferFrames, baseMs);
                int queued = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
                int processed = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_PROCESSED);
                int state = AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE);
                // The loop keeps waiting, polling every 20 ms, while the session is paused, the
                // source is not yet stopped, or any queued buffer is still unplayed.
                if (queued > 0
                        && (desiredPaused
                                || state != AL10.AL_STOPPED
                                || processed < queued)) {
                    applyLiveSourceState(alSource, baseMs);
                    sleepQuiet(20);
                    continue;
                }
                if (processed > 0) {
                    unqueueProcessedBuffers(
                            alSource, alBuffers, bufferFrames, baseMs);
                }
                finished = true;
                break;
            }
        }

        /**
         * Each unqueued buffer is matched to its slot by id. Its frames are added to the played
         * total, and the slot is zeroed to mark it free.
         */
        private int unqueueProcessedBuffers(int alSource, int[] alBuffers, int[] bufferFrames, long baseMs) {
            int processed = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_PROCESSED);
            int unqueuedCount = 0;
            while (processed-- > 0) {
                int unqueued = AL10.alSourceUnqueueBuffers(alSource);
                unqueuedCount++;
                for (int i = 0; i < alBuffers.length; i++) {
                    if (alBuffers[i] == unqueued) {
                        playedFramesBase.addAndGet(bufferFrames[i]);
                        bufferFrames[i] = 0;
                        break;
                    }
                }
            }
            // The clock is refreshed only when something was unqueued, because the sample offset
            // restarts at the new head of the queue.
            if (unqueuedCount > 0) updateAudioClock(alSource, baseMs);
            return unqueuedCount;
        }

        /**
         * Returns the first slot holding no queued audio, or -1 when all six slots are occupied.
         */
        private static int findFreeBufferSlot(int[] bufferFrames) {
            for (int i = 0; i < bufferFrames.length; i++) {
                if (bufferFrames[i] == 0) return i;
            }
            return -1;
        }

        /**
         * Writes the current gain on every call. Before priming it only updates the clock and
         * leaves the source stopped.
         */
        private void applyLiveSourceState(int alSource, long baseMs) {
            if (!JukeboxAudioEngine.hasOpenAlContext()) return;
            float gain = engine.computeGain(session, vanillaDisc, 1.0);
            AL10.alSourcef(alSource, AL10.AL_GAIN, gain);
            volumeDirty.set(false);
            if (!primed) {
                updateAudioClock(alSource, baseMs);
                return;
            }
            int state = AL10.alGetSourcei(alSource, AL10.AL_SOURCE_STATE);
            if (desiredPaused) {
                if (state == AL10.AL_PLAYING) {
                    AL10.alSourcePause(alSource);
                }
            } else if (!finished) {
                // A source that is still initial, or was paused and is now unpaused, is started.
                // One that ran dry is started again once audio is queued: OpenAL Soft counts
                // buffers queued on a stopped source as processed, so only the queued count is
                // asked.
                if (state == AL10.AL_INITIAL || state == AL10.AL_PAUSED) {
                    AL10.alSourcePlay(alSource);
                } else if (state == AL10.AL_STOPPED) {
                    int queued = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
                    if (queued > 0) {
                        AL10.alSourcePlay(alSource);
                    }
                }
            }
            updateAudioClock(alSource, baseMs);
        }

        /**
         * The clock is the played frames plus the offset into the current buffer. For example,
         * with baseMs 5,000, 96,000 frames played and an offset of 480, the total is 96,480
         * frames, which gives 5,000 + 2,010 = 7,010 ms.
         */
        private void updateAudioClock(int alSource, long baseMs) {
            if (!JukeboxAudioEngine.hasOpenAlContext()) return;
            int sampleOffset = Math.max(0, AL10.alGetSourcei(alSource, AL11.AL_SAMPLE_OFFSET));
            long totalFrames = playedFramesBase.get() + sampleOffset;
            currentClockMs.set(baseMs + (totalFrames * 1000L) / SAMPLE_RATE);
        }

        /**
         * Does nothing unless this thread has a current context. The source is stopped and all its
         * buffers are unqueued before deletion, and any error is ignored.
         */
        private static void cleanupOpenAl(int alSource, int[] alBuffers) {
            if (!JukeboxAudioEngine.hasOpenAlContext()) return;
            try {
                if (alSource != 0) {
                    AL10.alSourceStop(alSource);
                    int queued = AL10.alGetSourcei(alSource, AL10.AL_BUFFERS_QUEUED);
                    while (queued-- > 0) {
                        AL10.alSourceUnqueueBuffers(alSource);
                    }
                    AL10.alDeleteSources(alSource);
                }
                for (int buf : alBuffers) {
                    // A zero id was never generated, because source creation failed or was
                    // skipped, so it is not deleted.
                    if (buf != 0) AL10.alDeleteBuffers(buf);
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Non-positive durations return at once. An interrupt ends the sleep early and restores
         * the interrupt flag, so after stop() every later sleep returns immediately.
         */
        private static void sleepQuiet(long ms) {
            if (ms <= 0) return;
            try {
                Thread.sleep(ms);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
