/*
 * Turns cover hashes into GPU texture identifiers without blocking the render thread. getOrLoad
 * and onCoverTokenAvailable schedule a background job. The job reads the cover bytes from the disk
 * cache, or fetches them over HTTP with a cover token, then decodes them into a NativeImage and
 * queues the result. tick runs on the client thread, drains that queue and registers the textures.
 * An epoch counter, bumped by clear, marks results from before the clear so that tick discards
 * them. Uploaded textures live in an access-ordered map capped at 64 entries, and the least
 * recently used texture is released first.
 */
package dev.fugu.companion.fabric.client.jukebox;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import dev.fugu.companion.client.media.MediaGatewayState;
import dev.fugu.companion.fabric.jukebox.ClientAudioCache;
import dev.fugu.companion.fabric.jukebox.JukeboxClientState;
import dev.fugu.companion.fabric.jukebox.ProgressiveRangeAudioSource;
import dev.fugu.jukebox.core.security.JukeboxToken;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Loads cover art off-thread and uploads it as GPU textures keyed by cover hash. */
public final class CoverTextureCache {

    private static final Logger LOG = LoggerFactory.getLogger("fugu-jukebox");
    /**
     * Cap on registered cover textures; once an upload pushes the map above it, evictExcessLocked
     * releases entries until the size is back at 64.
     */
    private static final int MAX_GPU_TEXTURES = 64;

    private final JukeboxClientState state;
    private final ClientAudioCache diskCache;
    private final ProgressiveRangeAudioSource httpSource;

    /**
     * Single daemon worker: loads run one at a time in submission order, and the thread does not
     * keep the JVM alive on exit.
     */
    private final ExecutorService loader = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "fugu-jukebox-cover");
        t.setDaemon(true);
        return t;
    });

    /**
     * Access-ordered (third constructor argument true), so each get moves an entry to the end and
     * iteration starts at the least recently used cover; the map is not thread-safe itself, so
     * every access synchronizes on it.
     */
    private final LinkedHashMap<String, Identifier> gpuTextures = new LinkedHashMap<>(32, 0.75f, true);
    /**
     * Hashes with a load job queued or running; tick removes an entry when it polls the matching
     * result, and clear empties the whole set.
     */
    private final Set<String> inFlight = ConcurrentHashMap.newKeySet();
    private final Set<String> waitingForToken = ConcurrentHashMap.newKeySet();
    private final ConcurrentLinkedQueue<DecodedCover> pendingUploads = new ConcurrentLinkedQueue<>();
    /**
     * Generation counter; each job captures it when scheduled, and a result whose captured value
     * no longer matches is closed instead of uploaded.
     */
    private final AtomicInteger epoch = new AtomicInteger(0);

    /**
     * Handoff from the loader thread to tick; a null image means the load failed, found no bytes
     * or was cancelled, and it still lets tick drop the hash from inFlight.
     */
    private record DecodedCover(int epoch, String hash, NativeImage image) {}

    public CoverTextureCache(
            JukeboxClientState state,
            ClientAudioCache diskCache,
            ProgressiveRangeAudioSource httpSource) {
        this.state = state;
        this.diskCache = diskCache;
        this.httpSource = httpSource;
    }

    /**
     * On a client resource reload, all registered cover textures are released and the map emptied,
     * but the epoch and queued results stay, so running loads still upload and other covers reload
     * on the next getOrLoad.
     */
    public void registerReloadListener() {
        ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(
                Identifier.fromNamespaceAndPath("fugu", "jukebox_covers"),
                (ResourceManagerReloadListener) manager -> releaseGpuOnly(Minecraft.getInstance()));
    }

    /**
     * Returns the identifier if the cover is already uploaded, otherwise null while a background
     * load starts, so callers are expected to ask again on later frames; invalid hashes return
     * null without scheduling, and a hit refreshes the entry's LRU position.
     */
    public Identifier getOrLoad(String coverHash) {
        if (!JukeboxToken.isValidSha256Hex(coverHash)) {
            return null;
        }
        synchronized (gpuTextures) {
            Identifier existing = gpuTextures.get(coverHash);
            if (existing != null) {
                return existing;
            }
        }
        // This check and the following call are not atomic; inside scheduleLoad, inFlight.add is
        // what prevents a second job.
        if (!inFlight.contains(coverHash)) {
            scheduleLoad(coverHash);
        }
        return null;
    }

    /**
     * Retries a load once a cover token arrives, unless the cover is already uploaded or loading.
     */
    public void onCoverTokenAvailable(String coverHash) {
        if (!JukeboxToken.isValidSha256Hex(coverHash)) {
            return;
        }
        waitingForToken.remove(coverHash);
        synchronized (gpuTextures) {
            if (gpuTextures.containsKey(coverHash)) {
                return;
            }
        }
        if (!inFlight.contains(coverHash)) {
            scheduleLoad(coverHash);
        }
    }

    /**
     * Runs on the client thread, where textures are registered, and uploads at most four decoded
     * covers per call; anything left stays queued for later ticks.
     */
    public void tick(Minecraft client) {
        if (client == null) {
            return;
        }
        int curEpoch = epoch.get();
        int uploaded = 0;
        DecodedCover item;
        while (uploaded < 4 && (item = pendingUploads.poll()) != null) {
            inFlight.remove(item.hash);
            // Results from before the last clear and failed loads are closed and skipped, and they
            // do not count toward the four.
            if (item.epoch != curEpoch || item.image == null) {
                closeImage(item.image);
                continue;
            }
            try {
                // The path is built from the hash alone, so a given hash always maps to the same
                // identifier.
                Identifier id = Identifier.fromNamespaceAndPath(
                        "fugu", "jb_cover/" + item.hash);
                CoverDynamicTexture texture = new CoverDynamicTexture(item.image);
                // If registration throws, the texture (which holds the image) is closed here and
                // the outer catch logs it.
                try {
                    client.getTextureManager().register(id, texture);
                } catch (Throwable t) {
                    texture.close();
                    throw t;
                }
                synchronized (gpuTextures) {
                    // prev normally equals id because the id comes from the hash; put also marks
                    // the entry most recently used before eviction runs.
                    Identifier prev = gpuTextures.put(item.hash, id);
                    if (prev != null && !prev.equals(id)) {
                        releaseTexture(client, prev);
                    }
                    evictExcessLocked(client);
                }
                uploaded++;
            } catch (Throwable t) {
                // closeImage checks isClosed, so an image already closed through texture.close is
                // not closed twice.
                closeImage(item.image);
                LOG.debug("jukebox cover upload failed err={}", t.getClass().getSimpleName());
            }
        }
    }

    /**
     * Cancels everything: the epoch is bumped first so running jobs drop their results, then
     * queued results are closed and all textures are released.
     */
    public void clear(Minecraft client) {
        epoch.incrementAndGet();
        inFlight.clear();
        waitingForToken.clear();
        drainPending();
        releaseGpuOnly(client);
    }

    private void releaseGpuOnly(Minecraft client) {
        synchronized (gpuTextures) {
            for (Identifier id : gpuTextures.values()) {
                releaseTexture(client, id);
            }
            gpuTextures.clear();
        }
    }

    /**
     * Without a disk copy or a known cover token nothing can be loaded yet, so the hash waits and
     * a token is requested; onCoverTokenAvailable retries later. Otherwise a job is queued unless
     * one already exists for the hash.
     */
    private void scheduleLoad(String coverHash) {
        boolean onDisk = diskCache.hasCover(coverHash);
        JukeboxClientState.CoverTokenEntry tokenEntry = state.coverTokenForHash(coverHash);
        if (!onDisk && tokenEntry == null) {
            waitingForToken.add(coverHash);
            state.requestCoverTokenIfNeeded(coverHash);
            return;
        }
        if (!inFlight.add(coverHash)) {
            return;
        }
        // Epoch and gateway are captured on the calling thread, so the job uses the values from
        // when it was scheduled.
        final int capturedEpoch = epoch.get();
        final String activeGateway = MediaGatewayState.fetchGateway(state.mediaBaseUrl());
        loader.execute(() -> {
            NativeImage img = null;
            try {
                // The epoch is checked again before work, after the fetch and after decoding, so a
                // clear during any slow step keeps the result from being uploaded.
                if (capturedEpoch != epoch.get()) {
                    pendingUploads.add(new DecodedCover(capturedEpoch, coverHash, null));
                    return;
                }
                Optional<byte[]> bytes = diskCache.getCoverBytes(coverHash);
                if (bytes.isEmpty()) {
                    JukeboxClientState.CoverTokenEntry tok = state.coverTokenForHash(coverHash);
                    if (tok != null && tok.coverToken() != null && !tok.coverToken().isBlank()) {
                        // A missing or blank URL falls back to a path built from the hash, which
                        // resolveMediaUri resolves against the captured gateway.
                        String rawUrl = tok.coverUrl() != null && !tok.coverUrl().isBlank()
                                ? tok.coverUrl()
                                : "/v1/jukebox/cover/" + coverHash;
                        Optional<URI> uri = state.resolveMediaUri(rawUrl, activeGateway);
                        if (uri.isPresent()) {
                            bytes = httpSource.fetchCover(coverHash, uri.get(), tok::coverToken);
                        }
                    }
                }
                if (bytes.isEmpty() || capturedEpoch != epoch.get()) {
                    pendingUploads.add(new DecodedCover(capturedEpoch, coverHash, null));
                    return;
                }
                img = NativeImage.read(new ByteArrayInputStream(bytes.get()));
                if (capturedEpoch != epoch.get()) {
                    closeImage(img);
                    pendingUploads.add(new DecodedCover(capturedEpoch, coverHash, null));
                    return;
                }
                // From here tick owns the image and closes it on failure or when the epoch is
                // stale.
                pendingUploads.add(new DecodedCover(capturedEpoch, coverHash, img));
            } catch (Throwable t) {
                closeImage(img);
                pendingUploads.add(new DecodedCover(capturedEpoch, coverHash, null));
                LOG.debug("jukebox cover load failed err={}", t.getClass().getSimpleName());
            }
        });
    }

    /**
     * Caller must hold the gpuTextures lock; iteration runs least recently used first, so at 65
     * entries one pass removes and releases the oldest.
     */
    private void evictExcessLocked(Minecraft client) {
        Iterator<Map.Entry<String, Identifier>> it = gpuTextures.entrySet().iterator();
        while (gpuTextures.size() > MAX_GPU_TEXTURES && it.hasNext()) {
            Map.Entry<String, Identifier> oldest = it.next();
            it.remove();
            releaseTexture(client, oldest.getValue());
        }
    }

    private void drainPending() {
        DecodedCover item;
        while ((item = pendingUploads.poll()) != null) {
            closeImage(item.image);
        }
    }

    /**
     * Release errors are swallowed so that one failing texture does not stop the loops in
     * releaseGpuOnly or evictExcessLocked.
     */
    private static void releaseTexture(Minecraft client, Identifier id) {
        if (client == null || id == null) {
            return;
        }
        try {
            client.getTextureManager().release(id);
        } catch (Throwable ignored) {
        }
    }

    private static void closeImage(NativeImage img) {
        if (img != null && !img.isClosed()) {
            img.close();
        }
    }

    /** Cover texture sampled with linear filtering and clamped edges. */
    private static final class CoverDynamicTexture extends DynamicTexture {
        /**
         * The superclass constructor sets the sampler; this one then replaces it with
         * clamp-to-edge linear filtering.
         */
        CoverDynamicTexture(NativeImage image) {
            super(() -> "fugu-jukebox-cover", image);
            this.sampler = RenderSystem.getSamplerCache()
                    .getClampToEdge(FilterMode.LINEAR);
        }
    }
}
