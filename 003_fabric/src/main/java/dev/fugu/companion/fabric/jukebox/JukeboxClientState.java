/*
 * Keeps the client-side copy of jukebox state that the server pushes, and turns each incoming
 * frame into stored state plus a listener callback. handleS2cBytes is the single entry point.
 * Visualizer bundles go by session-id hash to per-session lookahead buffers; every other frame is
 * decoded as an envelope and dispatched on its op to a handler that replaces volatile snapshots or
 * updates concurrent maps. HELLO_ACK must arrive before SETTINGS_SYNC is accepted. Every session
 * upsert or stop rebuilds an immutable list of vanilla-disc interrupts, which sound matching reads
 * without locking. Level changes and disconnects clear the per-session state, and a disconnect
 * also resets the connection fields.
 */
package dev.fugu.companion.fabric.jukebox;

import dev.fugu.jukebox.core.model.Album;
import dev.fugu.jukebox.core.model.EqProfile;
import dev.fugu.jukebox.core.model.ListeningEntry;
import dev.fugu.jukebox.core.model.PlayerEqState;
import dev.fugu.jukebox.core.model.PlayerJukeboxSettings;
import dev.fugu.jukebox.core.model.TrackMeta;
import dev.fugu.jukebox.core.policy.EqPolicy;
import dev.fugu.jukebox.core.protocol.JukeboxProtocol;
import dev.fugu.jukebox.core.protocol.StrictJson;
import dev.fugu.jukebox.core.security.JukeboxToken;
import dev.fugu.jukebox.core.viz.VisualizerLookaheadBuffer;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Thread-safe client cache for S2C state. */
public final class JukeboxClientState {
    public enum SessionMode {
        PLACED,
        BACKPACK,
        VANILLA_DISC;

        /**
         * Trims and upper-cases with Locale.ROOT before matching, so " backpack " yields BACKPACK.
         * Null and any unrecognised text fall back to PLACED instead of throwing.
         */
        public static SessionMode parse(String raw) {
            if (raw == null) return PLACED;
            return switch (raw.trim().toUpperCase(Locale.ROOT)) {
                case "BACKPACK" -> BACKPACK;
                case "VANILLA_DISC" -> VANILLA_DISC;
                default -> PLACED;
            };
        }
    }

    /**
     * Holds one session as of its last upsert. receivedAtClientMs is the client clock when that
     * upsert was handled, and positionMs is the position the server reported with it;
     * estimatedPositionMs extrapolates from these two values.
     */
    public record ClientJukeboxSession(
            String sessionId,
            String instanceId,
            String ownerUuid,
            String ownerName,
            SessionMode mode,
            String world,
            double x,
            double y,
            double z,
            double maxRange,
            TrackMeta track,
            String discSoundId,
            long interruptEpoch,
            String audioUrl,
            String coverUrl,
            long startedAtServerMs,
            long serverNowMs,
            long receivedAtClientMs,
            long positionMs,
            boolean paused,
            EqProfile emitterEq,
            long emitterEqRevision
    ) {
        /**
         * Adds the client time elapsed since receipt to the reported position and clamps the sum
         * to the track duration when it is known. Example: positionMs 10000, received at 5000, now
         * 7500 gives 12500; with durationMs 12000 it returns 12000. A paused session returns its
         * stored position, and if the clock steps back the elapsed time counts as zero.
         */
        public long estimatedPositionMs(long nowClientMs) {
            if (paused) return Math.max(0L, positionMs);
            long elapsed = Math.max(0L, nowClientMs - receivedAtClientMs);
            long pos = Math.max(0L, positionMs) + elapsed;
            if (track != null && track.durationMs() > 0L) {
                return Math.min(pos, track.durationMs());
            }
            return pos;
        }
    }

    /** Immutable vanilla-disc interrupt entry for sound-event matching. */
    public record VanillaDiscInterrupt(
            String sessionId,
            String instanceId,
            String ownerUuid,
            String world,
            double x,
            double y,
            double z,
            double maxRange,
            String discSoundId,
            long interruptEpoch,
            EqProfile emitterEq
    ) {
        /**
         * Returns false unless the interrupt epoch is positive, the worlds match and the sound ids
         * match, then requires the sound to lie within VANILLA_DISC_MATCH_RADIUS_METERS. If the
         * stored position is whole block coordinates and the sound sits at block centres, it also
         * compares against the block centre. Example: stored (10,64,-3) and sound (10.5,64.5,-2.5)
         * are about 0.87 apart directly, but the centre (10.5,64.5,-2.5) gives 0, so it matches.
         */
        public boolean matches(String clientWorld, double soundX, double soundY, double soundZ, String soundId) {
            if (interruptEpoch <= 0L) return false;
            if (!worldsMatch(world, clientWorld)) return false;
            if (!soundIdsMatch(discSoundId, soundId)) return false;
            double distDirect = dist3d(soundX, soundY, soundZ, x, y, z);
            if (distDirect <= VANILLA_DISC_MATCH_RADIUS_METERS) return true;
            if (isWholeNumber(x) && isWholeNumber(y) && isWholeNumber(z)
                    && isHalfCentered(soundX) && isHalfCentered(soundY) && isHalfCentered(soundZ)) {
                return dist3d(soundX, soundY, soundZ, x + 0.5, y + 0.5, z + 0.5)
                        <= VANILLA_DISC_MATCH_RADIUS_METERS;
            }
            return false;
        }
    }

    /**
     * Pairs a cover URL with the token issued for it; coverTokensByHash stores it under the same
     * hash.
     */
    public record CoverTokenEntry(
            String hash,
            String coverUrl,
            String coverToken
    ) {
    }

    /**
     * Holds one page of the library. EMPTY reports a single page with no tracks or albums, which
     * matches the minimum of 1 that handleLibraryPage enforces for totalPages.
     */
    public record LibrarySnapshot(int page, int totalPages, List<TrackMeta> tracks, List<Album> albums) {
        public static final LibrarySnapshot EMPTY = new LibrarySnapshot(0, 1, List.of(), List.of());
    }

    /**
     * Holds one row of a NEARBY_PLAYING frame, with each field read as sent or given its default
     * when the key is absent.
     */
    public record NearbyPlayingEntry(
            String sessionId,
            String ownerUuid,
            String ownerName,
            String trackId,
            String title,
            String artist,
            String coverHash,
            long durationMs,
            double distance
    ) {
    }

    /**
     * Built from OPEN_UI. isOwner defaults to true and tab defaults to "library" when the key is
     * absent.
     */
    public record OpenUiRequest(String instanceId, String ownerUuid, boolean isOwner, String tab) {
    }

    /**
     * updatedAtMs is the client time at receipt, not a server value. IDLE is the value before any
     * INGEST_STATUS arrives and again after a disconnect.
     */
    public record IngestStatus(String jobId, String state, String message, String trackTitle, long updatedAtMs) {
        public static final IngestStatus IDLE = new IngestStatus("", "IDLE", "", "", 0L);
    }

    /**
     * receivedAtMs is the client time at which the toast was handled.
     */
    public record ToastMessage(String level, String message, long receivedAtMs) {
    }

    /**
     * Every callback defaults to doing nothing, so a listener overrides only the ones it needs.
     * Each one runs on the thread that called handleS2cBytes or the reset method, after the
     * related state has been stored.
     */
    public interface StateEventListener {
        default void onHelloAck(long epoch, String mediaBaseUrl, String gatewayMode, PlayerJukeboxSettings settings) {
        }

        default void onSettingsSync(PlayerJukeboxSettings settings) {
        }

        default void onSessionUpsert(ClientJukeboxSession session) {
        }

        default void onSessionStop(String sessionId, String instanceId, long interruptEpoch) {
        }

        default void onSessionTokenRefresh(String sessionId) {
        }

        default void onCoverToken(CoverTokenEntry entry) {
        }

        default void onOpenUi(OpenUiRequest request) {
        }

        default void onToast(ToastMessage toast) {
        }

        /**
         * disconnect is false when called from onLevelChange and true when called from
         * onDisconnect.
         */
        default void onReset(boolean disconnect) {
        }
    }

    /**
     * Largest distance between a disc sound and a session position that still counts as the same
     * emitter.
     */
    public static final double VANILLA_DISC_MATCH_RADIUS_METERS = 0.6;

    /**
     * Owns volume values and revisions. handleSettingsSync reads own and others volume back from
     * it after it has applied the server update.
     */
    private final JukeboxVolumeController volumeController;

    /**
     * Set by HELLO_ACK. SETTINGS_SYNC frames carrying a different epoch are dropped. onDisconnect
     * does not reset it.
     */
    private volatile long connectionEpoch;
    /**
     * Gates SETTINGS_SYNC: a sync that arrives before HELLO_ACK, or after a disconnect, is
     * ignored.
     */
    private volatile boolean helloReceived;
    private volatile String mediaBaseUrl = "";
    /**
     * Holds only "GATEWAY" or "STANDALONE"; handleHelloAck turns any other value into GATEWAY.
     */
    private volatile String gatewayMode = "GATEWAY";
    private volatile PlayerJukeboxSettings settings = PlayerJukeboxSettings.defaults();

    private final ConcurrentHashMap<String, ClientJukeboxSession> sessions = new ConcurrentHashMap<>();
    /**
     * Maps the protocol hash of a session id back to the id, because viz bundles carry only the
     * hash. If two ids share a hash, the later upsert owns the entry.
     */
    private final ConcurrentHashMap<Integer, String> sessionHashToId = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, VisualizerLookaheadBuffer> vizBuffers = new ConcurrentHashMap<>();

    /**
     * The whole list is replaced on each rebuild, so matchVanillaDiscInterrupt can read it without
     * locking and never sees a half-built list.
     */
    private final AtomicReference<List<VanillaDiscInterrupt>> interruptSnapshot =
            new AtomicReference<>(List.of());

    private final ConcurrentHashMap<String, String> sessionAudioTokens = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> sessionCoverTokens = new ConcurrentHashMap<>();
    /**
     * Shared across sessions, library pages, nearby entries and the roster; removeSession leaves
     * it alone because other users may point at the same hash.
     */
    private final ConcurrentHashMap<String, CoverTokenEntry> coverTokensByHash = new ConcurrentHashMap<>();
    /**
     * Hashes for which a token request has already gone out. It blocks repeat requests until a
     * level change or disconnect clears it.
     */
    private final Set<String> requestedCoverHashes = ConcurrentHashMap.newKeySet();

    private volatile LibrarySnapshot library = LibrarySnapshot.EMPTY;
    private volatile List<NearbyPlayingEntry> nearbyPlaying = List.of();
    /**
     * Replaced as a whole on each TAB_ROSTER frame, keyed by the parsed listener UUID.
     */
    private final ConcurrentHashMap<UUID, ListeningEntry> tabRoster = new ConcurrentHashMap<>();
    private volatile IngestStatus ingestStatus = IngestStatus.IDLE;
    private volatile ToastMessage lastToast;

    /**
     * Installed by the host. The setters below swap null for a no-op or an always-false default,
     * so handlers call these hooks without null checks.
     */
    private volatile Consumer<String> coverTokenRequester = hash -> {
    };
    private volatile Predicate<String> coverCachedChecker = hash -> false;
    private volatile StateEventListener eventListener = new StateEventListener() {
    };

    public JukeboxClientState() {
        this(new JukeboxVolumeController());
    }

    public JukeboxClientState(JukeboxVolumeController volumeController) {
        this.volumeController = Objects.requireNonNull(volumeController, "volumeController");
    }

    public JukeboxVolumeController volumeController() {
        return volumeController;
    }

    public void setCoverTokenRequester(Consumer<String> requester) {
        this.coverTokenRequester = requester == null ? hash -> {
        } : requester;
    }

    public void setCoverCachedChecker(Predicate<String> checker) {
        this.coverCachedChecker = checker == null ? hash -> false : checker;
    }

    public void setEventListener(StateEventListener listener) {
        this.eventListener = listener == null ? new StateEventListener() {
        } : listener;
    }

    /**
     * Uses the wall clock as the receipt time that session position estimates start from.
     */
    public void handleS2cBytes(byte[] bytes) {
        handleS2cBytes(bytes, System.currentTimeMillis());
    }

    /**
     * Drops null, empty and over-28672-byte frames silently. Viz bundles are tested first because
     * they use their own binary framing; everything else is decoded as an envelope and dispatched
     * on its op.
     */
    public void handleS2cBytes(byte[] bytes, long nowClientMs) {
        if (bytes == null || bytes.length == 0 || bytes.length > JukeboxProtocol.MAX_FRAME_BYTES) {
            return;
        }
        if (JukeboxProtocol.isVizBundleFrame(bytes)) {
            handleVizBundle(JukeboxProtocol.decodeVizBundle(bytes));
            return;
        }
        JukeboxProtocol.Envelope env = JukeboxProtocol.decodeEnvelope(bytes);
        Map<String, Object> p = env.payload();
        switch (env.op()) {
            case "HELLO_ACK" -> handleHelloAck(p);
            case "SETTINGS_SYNC" -> handleSettingsSync(p);
            case "SESSION_UPSERT" -> handleSessionUpsert(p, nowClientMs);
            case "SESSION_STOP" -> handleSessionStop(p);
            case "SESSION_TOKEN_REFRESH" -> handleSessionTokenRefresh(p);
            case "COVER_TOKEN" -> handleCoverToken(p);
            case "LIBRARY_PAGE" -> handleLibraryPage(p);
            case "NEARBY_PLAYING" -> handleNearbyPlaying(p);
            case "TAB_ROSTER" -> handleTabRoster(p);
            case "OPEN_UI" -> handleOpenUi(p);
            case "INGEST_STATUS" -> handleIngestStatus(p, nowClientMs);
            case "TOAST" -> handleToast(p, nowClientMs);
            // Unknown ops are ignored, so new op names sent by the server leave this state
            // unchanged.
            default -> {
            }
        }
    }

    /**
     * epoch is required. settings is parsed only when its value is a map; otherwise the defaults
     * are used.
     */
    private void handleHelloAck(Map<String, Object> p) {
        long epoch = StrictJson.requireLong(p, "epoch");
        String base = StrictJson.optString(p, "mediaBaseUrl", "").trim();
        String mode = StrictJson.optString(p, "gatewayMode", "GATEWAY").trim().toUpperCase(Locale.ROOT);
        // Example: "standalone " becomes "STANDALONE", while "direct" becomes "GATEWAY".
        if (!"STANDALONE".equals(mode)) mode = "GATEWAY";
        PlayerJukeboxSettings incoming = p.containsKey("settings") && p.get("settings") instanceof Map
                ? JukeboxProtocol.settingsFromMap(StrictJson.requireObject(p, "settings"))
                : PlayerJukeboxSettings.defaults();
        connectionEpoch = epoch;
        mediaBaseUrl = base;
        gatewayMode = mode;
        settings = incoming;
        // Written after the other fields, so a thread that sees isHelloReceived return true
        // through this volatile write also sees the epoch, base URL, mode and settings stored
        // above it.
        helloReceived = true;
        volumeController.onHelloAck(epoch, incoming.volumeRevision(), incoming.ownVolume(), incoming.othersVolume());
        eventListener.onHelloAck(epoch, base, mode, incoming);
    }

    private void handleSettingsSync(Map<String, Object> p) {
        if (!helloReceived) return;
        // A missing epoch defaults to the current one, so an epoch-less sync is accepted; an epoch
        // from an earlier connection is rejected.
        long epoch = optLong(p, "epoch", connectionEpoch);
        if (epoch != connectionEpoch) return;
        long ackSeq = optLong(p, "ackSeq", 0L);
        PlayerJukeboxSettings incoming = JukeboxProtocol.settingsFromMap(
                StrictJson.requireObject(p, "settings"));
        // The volume controller applies the update first. The merged settings then take its
        // resulting volumes rather than the incoming ones, so its revision and ackSeq rules decide
        // which volume wins.
        volumeController.onServerSync(
                epoch,
                incoming.volumeRevision(),
                ackSeq,
                incoming.ownVolume(),
                incoming.othersVolume());
        PlayerJukeboxSettings current = settings;
        // The server EQ is merged with the current EQ, which may hold an optimistic local change,
        // through EqPolicy.
        PlayerEqState mergedEq = EqPolicy.applyServerSync(current.eq(), incoming.eq());
        // volumeRevision takes the larger of the two, so an older sync cannot lower it.
        // mobHeadbangEnabled comes from the incoming settings and replaces any optimistic value.
        PlayerJukeboxSettings merged = new PlayerJukeboxSettings(
                volumeController.ownVolume(),
                volumeController.othersVolume(),
                Math.max(current.volumeRevision(), incoming.volumeRevision()),
                mergedEq,
                incoming.mobHeadbangEnabled());
        settings = merged;
        eventListener.onSettingsSync(merged);
    }

    private void handleSessionUpsert(Map<String, Object> p, long nowClientMs) {
        // Only sessionId is required. Other keys fall back to defaults: maxRange 48, and
        // serverNowMs defaults to startedAtServerMs.
        String sessionId = StrictJson.requireString(p, "sessionId");
        String instanceId = StrictJson.optString(p, "instanceId", "");
        String ownerUuid = StrictJson.optString(p, "ownerUuid", "");
        String ownerName = StrictJson.optString(p, "ownerName", "");
        SessionMode mode = SessionMode.parse(StrictJson.optString(p, "mode", "PLACED"));
        String world = StrictJson.optString(p, "world", "");
        double x = optDouble(p, "x", 0.0);
        double y = optDouble(p, "y", 0.0);
        double z = optDouble(p, "z", 0.0);
        double maxRange = optDouble(p, "maxRange", 48.0);
        TrackMeta track = null;
        Object rawTrack = p.get("track");
        if (rawTrack instanceof Map) {
            track = JukeboxProtocol.trackMetaFromMap(StrictJson.requireObject(p, "track"));
        }
        String discSoundId = StrictJson.optString(p, "discSoundId", "");
        long interruptEpoch = optLong(p, "interruptEpoch", 0L);
        String audioUrl = StrictJson.optString(p, "audioUrl", "");
        String coverUrl = StrictJson.optString(p, "coverUrl", "");
        String audioToken = StrictJson.optString(p, "audioToken", "");
        String coverToken = StrictJson.optString(p, "coverToken", "");
        long startedAtServerMs = optLong(p, "startedAtServerMs", 0L);
        long serverNowMs = optLong(p, "serverNowMs", startedAtServerMs);
        long positionMs = optLong(p, "positionMs", 0L);
        boolean paused = optBoolean(p, "paused", false);
        EqProfile emitterEq = null;
        Object rawEq = p.get("emitterEq");
        if (rawEq instanceof Map) {
            emitterEq = JukeboxProtocol.eqProfileFromMap(StrictJson.requireObject(p, "emitterEq"));
        }
        long emitterEqRevision = optLong(p, "emitterEqRevision", 0L);

        ClientJukeboxSession prev = sessions.get(sessionId);
        // Keeps the newer emitter EQ. Example: the stored session has revision 5 with an EQ and
        // the upsert carries revision 3, so the EQ and revision 5 are kept. If the stored EQ is
        // null, the incoming one is taken even when its revision is older.
        if (prev != null && emitterEqRevision < prev.emitterEqRevision() && prev.emitterEq() != null) {
            emitterEq = prev.emitterEq();
            emitterEqRevision = prev.emitterEqRevision();
        }

        ClientJukeboxSession session = new ClientJukeboxSession(
                sessionId, instanceId, ownerUuid, ownerName, mode, world, x, y, z, maxRange,
                track, discSoundId, interruptEpoch, audioUrl, coverUrl,
                startedAtServerMs, serverNowMs, nowClientMs, positionMs, paused,
                emitterEq, emitterEqRevision);
        sessions.put(sessionId, session);
        sessionHashToId.put(JukeboxProtocol.hashSessionId(sessionId), sessionId);
        // An existing buffer is kept, so frames already buffered survive repeated upserts of the
        // same session.
        vizBuffers.computeIfAbsent(sessionId, k -> new VisualizerLookaheadBuffer());
        // A blank token leaves the previously stored token in place instead of erasing it.
        if (!audioToken.isBlank()) sessionAudioTokens.put(sessionId, audioToken);
        if (!coverToken.isBlank()) {
            sessionCoverTokens.put(sessionId, coverToken);
            // The token is also filed by cover hash, but only when the hash is valid SHA-256 hex
            // and a cover URL is present.
            if (track != null && JukeboxToken.isValidSha256Hex(track.coverHash()) && !coverUrl.isBlank()) {
                coverTokensByHash.put(track.coverHash(), new CoverTokenEntry(
                        track.coverHash(), coverUrl, coverToken));
            }
        }
        // Rebuilt after the session is stored, so the snapshot reflects this upsert before the
        // listener runs.
        rebuildInterruptSnapshot();
        eventListener.onSessionUpsert(session);
    }

    private void handleSessionStop(Map<String, Object> p) {
        String sessionId = StrictJson.optString(p, "sessionId", "");
        String instanceId = StrictJson.optString(p, "instanceId", "");
        long interruptEpoch = optLong(p, "interruptEpoch", 0L);
        // A sessionId takes precedence; otherwise every session with the given instanceId is
        // stopped. If both are blank, nothing is removed, but the rebuild and the callback still
        // run.
        if (!sessionId.isBlank()) {
            removeSession(sessionId);
        } else if (!instanceId.isBlank()) {
            // Iterates over a copy, so the set being walked stays fixed while removeSession
            // changes the map.
            for (ClientJukeboxSession s : List.copyOf(sessions.values())) {
                if (instanceId.equals(s.instanceId())) {
                    removeSession(s.sessionId());
                }
            }
        }
        rebuildInterruptSnapshot();
        eventListener.onSessionStop(sessionId, instanceId, interruptEpoch);
    }

    /**
     * Drops every per-session entry but does not rebuild the interrupt snapshot, so callers must
     * call rebuildInterruptSnapshot afterwards.
     */
    private void removeSession(String sessionId) {
        sessions.remove(sessionId);
        sessionHashToId.remove(JukeboxProtocol.hashSessionId(sessionId));
        sessionAudioTokens.remove(sessionId);
        sessionCoverTokens.remove(sessionId);
        VisualizerLookaheadBuffer buf = vizBuffers.remove(sessionId);
        // The buffer is cleared as well as removed, so anyone still holding it from vizBuffer sees
        // it empty.
        if (buf != null) buf.clear();
    }

    private void handleSessionTokenRefresh(Map<String, Object> p) {
        String sessionId = StrictJson.requireString(p, "sessionId");
        String audioToken = StrictJson.optString(p, "audioToken", "");
        String coverToken = StrictJson.optString(p, "coverToken", "");
        // Tokens are stored even if the session is unknown. The by-hash entry needs the stored
        // session for its track and cover URL, so it is written only for a known session.
        if (!audioToken.isBlank()) sessionAudioTokens.put(sessionId, audioToken);
        if (!coverToken.isBlank()) {
            sessionCoverTokens.put(sessionId, coverToken);
            ClientJukeboxSession s = sessions.get(sessionId);
            if (s != null && s.track() != null && JukeboxToken.isValidSha256Hex(s.track().coverHash())
                    && !s.coverUrl().isBlank()) {
                coverTokensByHash.put(s.track().coverHash(), new CoverTokenEntry(
                        s.track().coverHash(), s.coverUrl(), coverToken));
            }
        }
        eventListener.onSessionTokenRefresh(sessionId);
    }

    private void handleCoverToken(Map<String, Object> p) {
        String hash = StrictJson.requireString(p, "hash");
        // Frames with an invalid hash or a blank token are ignored. coverUrl may be blank here,
        // unlike on the session paths.
        if (!JukeboxToken.isValidSha256Hex(hash)) return;
        String coverUrl = StrictJson.optString(p, "coverUrl", "");
        String coverToken = StrictJson.optString(p, "coverToken", "");
        if (coverToken.isBlank()) return;
        CoverTokenEntry entry = new CoverTokenEntry(hash, coverUrl, coverToken);
        // Once this entry exists, the containsKey check in requestCoverTokenIfNeeded stops further
        // requests for the hash.
        coverTokensByHash.put(hash, entry);
        eventListener.onCoverToken(entry);
    }

    private void handleVizBundle(JukeboxProtocol.VizBundle bundle) {
        // A bundle whose hash maps to no session is dropped, which covers bundles that arrive
        // after a stop or before the first upsert.
        String sessionId = sessionHashToId.get(bundle.sessionIdHash32());
        if (sessionId == null) return;
        vizBuffers.computeIfAbsent(sessionId, k -> new VisualizerLookaheadBuffer()).pushBundle(bundle);
    }

    private void handleLibraryPage(Map<String, Object> p) {
        // page is cast to int as sent. totalPages is raised to at least 1, so 0 or a negative
        // value becomes 1. Non-map items are skipped.
        int page = (int) optLong(p, "page", 0L);
        int totalPages = Math.max(1, (int) optLong(p, "totalPages", 1L));
        List<TrackMeta> tracks = new ArrayList<>();
        Object rawTracks = p.get("tracks");
        if (rawTracks instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) {
                    tracks.add(JukeboxProtocol.trackMetaFromMap((Map<String, Object>) m));
                }
            }
        }
        List<Album> albums = new ArrayList<>();
        Object rawAlbums = p.get("albums");
        if (rawAlbums instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> m) {
                    albums.add(JukeboxProtocol.albumFromMap((Map<String, Object>) m));
                }
            }
        }
        // Publishes the page first, then asks for cover tokens for its tracks.
        // requestCoverTokenIfNeeded filters out invalid hashes, hashes already known and hashes
        // already requested.
        library = new LibrarySnapshot(page, totalPages, List.copyOf(tracks), List.copyOf(albums));
        for (TrackMeta t : tracks) {
            requestCoverTokenIfNeeded(t.coverHash());
        }
    }

    /**
     * Rebuilds the whole list from each frame. Entries with a blank or invalid cover hash are
     * still listed; only their cover request is skipped.
     */
    private void handleNearbyPlaying(Map<String, Object> p) {
        List<NearbyPlayingEntry> out = new ArrayList<>();
        Object raw = p.get("entries");
        if (raw instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> rawMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) rawMap;
                    String coverHash = StrictJson.optString(m, "coverHash", "");
                    out.add(new NearbyPlayingEntry(
                            StrictJson.optString(m, "sessionId", ""),
                            StrictJson.optString(m, "ownerUuid", ""),
                            StrictJson.optString(m, "ownerName", ""),
                            StrictJson.optString(m, "trackId", ""),
                            StrictJson.optString(m, "title", ""),
                            StrictJson.optString(m, "artist", ""),
                            coverHash,
                            optLong(m, "durationMs", 0L),
                            optDouble(m, "distance", 0.0)));
                    requestCoverTokenIfNeeded(coverHash);
                }
            }
        }
        nearbyPlaying = List.copyOf(out);
    }

    /**
     * Later entries with the same UUID overwrite earlier ones. Entries whose listenerUuid does not
     * parse are dropped along with their cover request.
     */
    private void handleTabRoster(Map<String, Object> p) {
        Map<UUID, ListeningEntry> next = new LinkedHashMap<>();
        Object raw = p.get("entries");
        if (raw instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> rawMap) {
                    @SuppressWarnings("unchecked")
                    Map<String, Object> m = (Map<String, Object>) rawMap;
                    ListeningEntry entry = JukeboxProtocol.listeningEntryFromMap(m);
                    try {
                        UUID uuid = UUID.fromString(entry.listenerUuid());
                        next.put(uuid, entry);
                        requestCoverTokenIfNeeded(entry.coverHash());
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }
        }
        tabRoster.keySet().retainAll(next.keySet());
        tabRoster.putAll(next);
    }

    /**
     * Not stored; it is only forwarded to the listener.
     */
    private void handleOpenUi(Map<String, Object> p) {
        OpenUiRequest req = new OpenUiRequest(
                StrictJson.optString(p, "instanceId", ""),
                StrictJson.optString(p, "ownerUuid", ""),
                optBoolean(p, "isOwner", true),
                StrictJson.optString(p, "tab", "library"));
        eventListener.onOpenUi(req);
    }

    /**
     * Replaces the status as a whole. Unlike most handlers, it fires no listener callback, so
     * readers poll ingestStatus.
     */
    private void handleIngestStatus(Map<String, Object> p, long nowClientMs) {
        ingestStatus = new IngestStatus(
                StrictJson.optString(p, "jobId", ""),
                StrictJson.optString(p, "state", "IDLE"),
                StrictJson.optString(p, "message", ""),
                StrictJson.optString(p, "trackTitle", ""),
                nowClientMs);
    }

    private void handleToast(Map<String, Object> p, long nowClientMs) {
        ToastMessage toast = new ToastMessage(
                StrictJson.optString(p, "level", "INFO"),
                StrictJson.optString(p, "message", ""),
                nowClientMs);
        lastToast = toast;
        eventListener.onToast(toast);
    }

    /**
     * Requests a token only if the hash is valid SHA-256 hex, has no token yet and the host
     * reports no cached cover. Set.add returns false for a hash already present, so concurrent
     * callers send at most one request per hash until the set is cleared.
     */
    public void requestCoverTokenIfNeeded(String coverHash) {
        if (!JukeboxToken.isValidSha256Hex(coverHash)) return;
        if (coverTokensByHash.containsKey(coverHash)) return;
        if (coverCachedChecker.test(coverHash)) return;
        if (requestedCoverHashes.add(coverHash)) {
            coverTokenRequester.accept(coverHash);
        }
    }

    /**
     * A local-only change that keeps the volumes and revision. The next SETTINGS_SYNC merges the
     * server EQ into it through EqPolicy. Null is ignored.
     */
    public void applyOptimisticEqState(PlayerEqState nextEq) {
        if (nextEq == null) return;
        PlayerJukeboxSettings cur = settings;
        settings = new PlayerJukeboxSettings(cur.ownVolume(), cur.othersVolume(), cur.volumeRevision(),
                nextEq, cur.mobHeadbangEnabled());
    }

    /**
     * A local-only change; the next SETTINGS_SYNC overwrites it with the server value.
     */
    public void applyOptimisticHeadbang(boolean enabled) {
        PlayerJukeboxSettings cur = settings;
        settings = new PlayerJukeboxSettings(cur.ownVolume(), cur.othersVolume(), cur.volumeRevision(),
                cur.eq(), enabled);
    }

    /**
     * Reads one snapshot, so a concurrent rebuild cannot change the list mid-scan. The first
     * matching entry in snapshot order wins. A blank or null soundId returns empty.
     */
    public Optional<VanillaDiscInterrupt> matchVanillaDiscInterrupt(
            String clientWorld, double soundX, double soundY, double soundZ, String soundId) {
        List<VanillaDiscInterrupt> snapshot = interruptSnapshot.get();
        if (snapshot.isEmpty() || soundId == null || soundId.isBlank()) return Optional.empty();
        for (VanillaDiscInterrupt entry : snapshot) {
            if (entry.matches(clientWorld, soundX, soundY, soundZ, soundId)) {
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }

    /**
     * In GATEWAY mode, a non-blank activeGatewayBase replaces mediaBaseUrl as the base. A path
     * starting with "/" is appended to the base with one trailing slash removed. In GATEWAY mode,
     * an absolute URL whose path starts with /v1/jukebox/ is moved onto the active gateway base.
     */
    public Optional<URI> resolveMediaUri(String urlOrPath, String activeGatewayBase) {
        if (urlOrPath == null || urlOrPath.isBlank()) return Optional.empty();
        try {
            String trimmed = urlOrPath.trim();
            String base = "GATEWAY".equals(gatewayMode)
                    && activeGatewayBase != null && !activeGatewayBase.isBlank()
                    ? activeGatewayBase.trim()
                    : this.mediaBaseUrl;
            URI resolved;
            if (trimmed.startsWith("/")) {
                if (base == null || base.isBlank()) return Optional.empty();
                resolved = URI.create(stripTrailingSlash(base) + trimmed);
            } else {
                URI parsed = URI.create(trimmed);
                if ("GATEWAY".equals(gatewayMode) && activeGatewayBase != null && !activeGatewayBase.isBlank()
                        && parsed.getRawPath() != null && parsed.getRawPath().startsWith("/v1/jukebox/")) {
                    resolved = URI.create(stripTrailingSlash(activeGatewayBase.trim()) + parsed.getRawPath());
                } else {
                    resolved = parsed;
                }
            }
            // Keeps only scheme, host, port and path, so any user info, query or fragment is
            // dropped; the raw path is appended as it is, so its escapes are not quoted again.
            // Any parse failure returns empty.
            URI clean = URI.create(new URI(resolved.getScheme(), null, resolved.getHost(),
                    resolved.getPort(), null, null, null) + resolved.getRawPath());
            return Optional.of(clean);
        } catch (Exception ex) {
            return Optional.empty();
        }
    }

    /**
     * Clears playback, tokens and the nearby list, but keeps the hello state, settings, library,
     * tab roster and epoch, because the connection itself continues.
     */
    public void onLevelChange() {
        clearPlaybackAndTokens();
        nearbyPlaying = List.of();
        eventListener.onReset(false);
    }

    /**
     * Resets everything except connectionEpoch, resets the volume controller, and notifies the
     * listener last so it sees the cleared state.
     */
    public void onDisconnect() {
        clearPlaybackAndTokens();
        helloReceived = false;
        mediaBaseUrl = "";
        gatewayMode = "GATEWAY";
        settings = PlayerJukeboxSettings.defaults();
        library = LibrarySnapshot.EMPTY;
        nearbyPlaying = List.of();
        tabRoster.clear();
        ingestStatus = IngestStatus.IDLE;
        lastToast = null;
        volumeController.onDisconnect();
        eventListener.onReset(true);
    }

    private void clearPlaybackAndTokens() {
        sessions.clear();
        sessionHashToId.clear();
        // Buffers are cleared before the map drops them, so outside references see them empty.
        for (VisualizerLookaheadBuffer buf : vizBuffers.values()) buf.clear();
        vizBuffers.clear();
        interruptSnapshot.set(List.of());
        sessionAudioTokens.clear();
        sessionCoverTokens.clear();
        coverTokensByHash.clear();
        // Cleared so covers can be requested again after the reset.
        requestedCoverHashes.clear();
    }

    private void rebuildInterruptSnapshot() {
        List<VanillaDiscInterrupt> list = new ArrayList<>();
        for (ClientJukeboxSession s : sessions.values()) {
            // Only VANILLA_DISC sessions with a positive interrupt epoch and a non-blank disc
            // sound id can match a sound.
            if (s.mode() == SessionMode.VANILLA_DISC && s.interruptEpoch() > 0L && !s.discSoundId().isBlank()) {
                list.add(new VanillaDiscInterrupt(
                        s.sessionId(), s.instanceId(), s.ownerUuid(), s.world(),
                        s.x(), s.y(), s.z(), s.maxRange(),
                        s.discSoundId(), s.interruptEpoch(), s.emitterEq()));
            }
        }
        interruptSnapshot.set(list.isEmpty() ? List.of() : List.copyOf(list));
    }

    public long connectionEpoch() {
        return connectionEpoch;
    }

    public boolean isHelloReceived() {
        return helloReceived;
    }

    public String mediaBaseUrl() {
        return mediaBaseUrl;
    }

    public String gatewayMode() {
        return gatewayMode;
    }

    public PlayerJukeboxSettings settings() {
        return settings;
    }

    public Collection<ClientJukeboxSession> sessions() {
        // A live read-only view: it reflects later upserts and stops rather than a fixed copy.
        return Collections.unmodifiableCollection(sessions.values());
    }

    public ClientJukeboxSession session(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    public VisualizerLookaheadBuffer vizBuffer(String sessionId) {
        return sessionId == null ? null : vizBuffers.get(sessionId);
    }

    public List<VanillaDiscInterrupt> vanillaDiscInterrupts() {
        return interruptSnapshot.get();
    }

    public String audioToken(String sessionId) {
        return sessionId == null ? null : sessionAudioTokens.get(sessionId);
    }

    public String coverTokenForSession(String sessionId) {
        return sessionId == null ? null : sessionCoverTokens.get(sessionId);
    }

    public CoverTokenEntry coverTokenForHash(String hash) {
        return hash == null ? null : coverTokensByHash.get(hash);
    }

    public boolean hasAnyTokens() {
        return !sessionAudioTokens.isEmpty() || !sessionCoverTokens.isEmpty() || !coverTokensByHash.isEmpty();
    }

    public LibrarySnapshot library() {
        return library;
    }

    public List<NearbyPlayingEntry> nearbyPlaying() {
        return nearbyPlaying;
    }

    public ListeningEntry tabEntry(UUID playerUuid) {
        return playerUuid == null ? null : tabRoster.get(playerUuid);
    }

    public Map<UUID, ListeningEntry> tabRosterSnapshot() {
        // Returns an immutable copy, so later roster frames do not change what the caller holds.
        return Map.copyOf(tabRoster);
    }

    public IngestStatus ingestStatus() {
        return ingestStatus;
    }

    public ToastMessage lastToast() {
        return lastToast;
    }

    /**
     * A null or blank world on either side counts as a match, so a missing world does not block
     * matching. Otherwise aliases are compared, so "world" equals "minecraft:overworld".
     */
    public static boolean worldsMatch(String serverWorld, String clientWorld) {
        if (serverWorld == null || serverWorld.isBlank() || clientWorld == null || clientWorld.isBlank()) {
            return true;
        }
        return canonicalWorldKey(serverWorld).equals(canonicalWorldKey(clientWorld));
    }

    /**
     * Maps the listed world names and dimension ids to one key per dimension. Any other name is
     * compared as its trimmed lower-case form.
     */
    private static String canonicalWorldKey(String raw) {
        String s = raw.trim().toLowerCase(Locale.ROOT);
        return switch (s) {
            case "world", "overworld", "minecraft:overworld" -> "minecraft:overworld";
            case "world_nether", "the_nether", "minecraft:the_nether" -> "minecraft:the_nether";
            case "world_the_end", "the_end", "minecraft:the_end" -> "minecraft:the_end";
            default -> s;
        };
    }

    /**
     * Blank or null on either side never matches. Only the minecraft namespace is ignored, and
     * case too, so "minecraft:music_disc.cat" equals "MUSIC_DISC.CAT"; other namespaces must match
     * exactly.
     */
    public static boolean soundIdsMatch(String expected, String actual) {
        if (expected == null || expected.isBlank() || actual == null || actual.isBlank()) return false;
        return stripMinecraftNamespace(expected).equals(stripMinecraftNamespace(actual));
    }

    private static String stripMinecraftNamespace(String id) {
        String s = id.trim().toLowerCase(Locale.ROOT);
        if (s.startsWith("minecraft:")) return s.substring("minecraft:".length());
        return s;
    }

    private static double dist3d(double ax, double ay, double az, double bx, double by, double bz) {
        double dx = ax - bx;
        double dy = ay - by;
        double dz = az - bz;
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static boolean isWholeNumber(double v) {
        // True within 1e-6 of an integer; NaN and infinities return false.
        return Double.isFinite(v) && Math.abs(v - Math.rint(v)) < 1e-6;
    }

    private static boolean isHalfCentered(double v) {
        // True when the fractional part is within 0.001 of 0.5. Using floor makes this work for
        // negatives: for -2.5, floor is -3, leaving 0.5.
        return Double.isFinite(v) && Math.abs(v - Math.floor(v) - 0.5) < 0.001;
    }

    private static String stripTrailingSlash(String s) {
        // Removes a single trailing slash only, so "a//" becomes "a/".
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Long and Integer are returned exactly. Other finite numbers are truncated, so 3.9 gives 3.
     * NaN, infinities, non-numbers and missing keys return def.
     */
    private static long optLong(Map<String, Object> m, String key, long def) {
        Object v = m.get(key);
        if (v instanceof Long l) return l;
        if (v instanceof Integer i) return i.longValue();
        if (v instanceof Number n && Double.isFinite(n.doubleValue())) return n.longValue();
        return def;
    }

    private static double optDouble(Map<String, Object> m, String key, double def) {
        Object v = m.get(key);
        if (v instanceof Number n && Double.isFinite(n.doubleValue())) return n.doubleValue();
        return def;
    }

    /**
     * Only an actual Boolean counts; a string such as "true" returns def.
     */
    private static boolean optBoolean(Map<String, Object> m, String key, boolean def) {
        Object v = m.get(key);
        if (v instanceof Boolean b) return b;
        return def;
    }
}
