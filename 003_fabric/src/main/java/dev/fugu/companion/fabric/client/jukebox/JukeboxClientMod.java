/*
 * Wires the jukebox client together and drives it from game events. init runs once and builds the
 * disk cache, HTTP range source, state, audio engine and cover cache. It also connects the state's
 * callbacks to networking and the disk cache, and registers the handlers, HUD, world renderer and
 * key mappings. The join, disconnect and level-change hooks stop audio, clear covers and reset
 * state. Each client tick retries the hello handshake, flushes volume sync, uploads covers, feeds
 * listener and backpack positions to the audio engine and turns key presses into commands.
 * StateListener sends decoded server events back into the engine, cover cache and screens.
 */
package dev.fugu.companion.fabric.client.jukebox;

import com.mojang.blaze3d.platform.InputConstants;

import dev.fugu.companion.fabric.client.FuguCompanionClient;
import dev.fugu.companion.fabric.jukebox.ClientAudioCache;
import dev.fugu.companion.fabric.jukebox.JukeboxClientState;
import dev.fugu.companion.fabric.jukebox.ProgressiveRangeAudioSource;
import dev.fugu.jukebox.core.model.PlayerJukeboxSettings;

import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class JukeboxClientMod {

    private static final Logger LOG = LoggerFactory.getLogger("fugu-jukebox");
    /**
     * Change in own volume per key press after the handshake: five percentage points of the 0-to-1
     * range.
     */
    private static final double VOLUME_KEY_STEP = 0.05;

    public static final int DEFAULT_OPEN_UI_KEY = InputConstants.KEY_K;
    public static final int DEFAULT_PLAY_PAUSE_KEY = InputConstants.KEY_M;
    public static final int DEFAULT_NEXT_KEY = InputConstants.KEY_RBRACKET;
    public static final int DEFAULT_PREV_KEY = InputConstants.KEY_LBRACKET;
    public static final int DEFAULT_VOL_UP_KEY = InputConstants.KEY_EQUALS;
    public static final int DEFAULT_VOL_DOWN_KEY = InputConstants.KEY_MINUS;

    /**
     * Guards init and every public hook; hooks that fire before init do nothing.
     */
    private static volatile boolean initialized;
    private static JukeboxClientState state;
    private static ClientAudioCache diskCache;
    private static ProgressiveRangeAudioSource rangeSource;
    private static JukeboxAudioEngine audioEngine;
    private static CoverTextureCache coverCache;

    private static KeyMapping openUiKey;
    private static KeyMapping playPauseKey;
    private static KeyMapping nextKey;
    private static KeyMapping prevKey;
    private static KeyMapping volUpKey;
    private static KeyMapping volDownKey;

    /**
     * Ticks left until the next hello resend and the number of resends remaining; join sets both,
     * while HELLO_ACK and disconnect zero the remaining count.
     */
    private static int helloRetryTicks;
    private static int helloRetriesRemaining;

    private JukeboxClientMod() {
    }

    /**
     * Runs once, and the flag is set before anything is built, so a reentrant call during init
     * returns early. When the client or its game directory is missing, the cache is placed under
     * the working directory.
     */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        Minecraft client = Minecraft.getInstance();
        Path gameDir = client != null && client.gameDirectory != null
                ? client.gameDirectory.toPath()
                : Path.of(".");
        diskCache = ClientAudioCache.forGameDir(gameDir);
        // Leftover temp files from earlier runs are removed before anything else uses the cache.
        diskCache.cleanupStaleTempFiles();
        rangeSource = new ProgressiveRangeAudioSource(diskCache);
        state = new JukeboxClientState();
        audioEngine = new JukeboxAudioEngine(state, rangeSource);
        coverCache = new CoverTextureCache(state, diskCache, rangeSource);
        // Callbacks are attached to the state before JukeboxNetworking.register, so they are
        // already set when networking is registered.
        state.setCoverCachedChecker(diskCache::hasCover);
        state.setCoverTokenRequester(JukeboxNetworking::sendRequestCoverToken);
        state.setEventListener(new StateListener());
        JukeboxVolumeSync.bind(state.volumeController(), audioEngine::refreshAllVolumes);
        JukeboxNetworking.register();
        JukeboxInteractionHandler.register();
        coverCache.registerReloadListener();
        JukeboxNowPlayingHud.register();
        JukeboxWorldCoverRenderer.register();
        registerKeyMappings();
        LOG.info("Fugu Jukebox client module initialized (cache={})", diskCache.rootDir());
    }

    /**
     * Each binding goes into the shared Fugu category, labelled by its translation key, with the
     * matching DEFAULT_ constant as its initial key.
     */
    private static void registerKeyMappings() {
        KeyMapping.Category category = FuguCompanionClient.FUGU_CATEGORY;
        openUiKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.jukebox_open_ui",
                InputConstants.Type.KEYSYM,
                DEFAULT_OPEN_UI_KEY,
                category));
        playPauseKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.jukebox_play_pause",
                InputConstants.Type.KEYSYM,
                DEFAULT_PLAY_PAUSE_KEY,
                category));
        nextKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.jukebox_next",
                InputConstants.Type.KEYSYM,
                DEFAULT_NEXT_KEY,
                category));
        prevKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.jukebox_prev",
                InputConstants.Type.KEYSYM,
                DEFAULT_PREV_KEY,
                category));
        volUpKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.jukebox_vol_up",
                InputConstants.Type.KEYSYM,
                DEFAULT_VOL_UP_KEY,
                category));
        volDownKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.jukebox_vol_down",
                InputConstants.Type.KEYSYM,
                DEFAULT_VOL_DOWN_KEY,
                category));
    }

    /**
     * Resets audio, covers and state, sends hello immediately, and arms up to 10 resends that
     * onClientTick spaces out until the server acknowledges.
     */
    public static void onPlayJoin(Minecraft client) {
        if (!initialized) {
            return;
        }
        audioEngine.stopAll();
        coverCache.clear(client);
        state.onDisconnect();
        helloRetriesRemaining = 10;
        helloRetryTicks = 0;
        JukeboxNetworking.sendHello();
    }

    /**
     * Zeroing the retries stops hello resends; the jukebox settings screen is closed if it is
     * showing.
     */
    public static void onDisconnect(Minecraft client) {
        if (!initialized) {
            return;
        }
        helloRetriesRemaining = 0;
        audioEngine.stopAll();
        coverCache.clear(client);
        state.onDisconnect();
        if (client != null && client.gui != null
                && client.gui.screen() instanceof JukeboxSettingsScreen) {
            client.gui.setScreen(null);
        }
    }

    /**
     * Unlike join, this sends no hello and calls onLevelChange on the state instead of
     * onDisconnect.
     */
    public static void onLevelChange(Minecraft client) {
        if (!initialized) {
            return;
        }
        audioEngine.stopAll();
        coverCache.clear(client);
        state.onLevelChange();
    }

    public static void onClientTick(Minecraft client) {
        if (!initialized || client == null) {
            return;
        }
        // Resends happen only while the handshake is unacknowledged and a connection exists.
        if (helloRetriesRemaining > 0 && !state.isHelloReceived()
                && client.getConnection() != null) {
            // Worked trace: join leaves the counter at 0, so the first tick resends at once and
            // sets it to 10; the next ten ticks count it down and the eleventh resends. That gives
            // at most 10 resends about 11 ticks apart.
            if (helloRetryTicks <= 0) {
                JukeboxNetworking.sendHello();
                helloRetriesRemaining--;
                helloRetryTicks = 10;
            } else {
                helloRetryTicks--;
            }
        }
        // Order each tick: volume flush, cover upload (at most four), positions, then keys.
        JukeboxVolumeSync.tickFlush();
        coverCache.tick(client);
        updateListenerAndBackpackPositions(client);
        handleKeyMappings(client);
    }

    /**
     * Decode errors are logged by exception class only and dropped, so a bad packet does not
     * propagate out of this method.
     */
    public static void onS2cBytes(Minecraft client, byte[] bytes) {
        if (!initialized || bytes == null || bytes.length == 0) {
            return;
        }
        try {
            state.handleS2cBytes(bytes, System.currentTimeMillis());
        } catch (Exception ex) {
            LOG.debug("jukebox s2c decode failed err={}", ex.getClass().getSimpleName());
        }
    }

    /**
     * Returns true only when the state holds an interrupt matching this sound's world, position
     * and identifier, the sound resolves to a real asset, and the audio engine accepts it.
     */
    public static boolean tryInterceptVanillaDisc(SoundInstance soundInstance, SoundManager soundManager) {
        if (!initialized || soundInstance == null || soundManager == null) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) {
            return false;
        }
        Identifier id = soundInstance.getIdentifier();
        if (id == null) {
            return false;
        }
        String worldKey = client.level.dimension().identifier().toString();
        Optional<JukeboxClientState.VanillaDiscInterrupt> match = state.matchVanillaDiscInterrupt(
                worldKey,
                soundInstance.getX(),
                soundInstance.getY(),
                soundInstance.getZ(),
                id.toString());
        if (match.isEmpty()) {
            return false;
        }
        // resolve picks the concrete sound variant so its asset path can be handed to the engine;
        // the empty placeholder sounds are rejected.
        soundInstance.resolve(soundManager);
        Sound sound = soundInstance.getSound();
        if (sound == null || sound == SoundManager.EMPTY_SOUND
                || sound == SoundManager.INTENTIONALLY_EMPTY_SOUND) {
            return false;
        }
        return audioEngine.startVanillaDiscInterrupt(match.get(), sound.getPath());
    }

    /**
     * These accessors initialize on demand, so callers reach a built instance even if init has not
     * run yet.
     */
    public static JukeboxClientState state() {
        if (!initialized) {
            init();
        }
        return state;
    }

    public static JukeboxAudioEngine audioEngine() {
        if (!initialized) {
            init();
        }
        return audioEngine;
    }

    public static CoverTextureCache coverCache() {
        if (!initialized) {
            init();
        }
        return coverCache;
    }

    /**
     * Pushes the player's eye position, yaw, master and records volume sliders and UUID to the
     * engine every tick; both volumes default to 1.0 when options are missing.
     */
    private static void updateListenerAndBackpackPositions(Minecraft client) {
        if (client.player == null || client.level == null) {
            return;
        }
        String worldKey = client.level.dimension().identifier().toString();
        double masterVol = client.options == null ? 1.0
                : client.options.getSoundSourceVolume(SoundSource.MASTER);
        double recordsVol = client.options == null ? 1.0
                : client.options.getSoundSourceVolume(SoundSource.RECORDS);
        Vec3 eye = client.player.getEyePosition();
        audioEngine.updateListenerPose(new JukeboxAudioEngine.ListenerPose(
                worldKey,
                eye.x, eye.y, eye.z,
                client.player.getYRot(),
                masterVol,
                recordsVol,
                client.player.getUUID().toString()));
        // A backpack session follows its owner: when the owner is among the level's loaded
        // players, their current position becomes the session's position.
        for (JukeboxClientState.ClientJukeboxSession session : state.sessions()) {
            if (session.mode() != JukeboxClientState.SessionMode.BACKPACK
                    || session.ownerUuid().isBlank()) {
                continue;
            }
            try {
                UUID ownerId = UUID.fromString(session.ownerUuid());
                for (AbstractClientPlayer p : client.level.players()) {
                    if (ownerId.equals(p.getUUID())) {
                        audioEngine.updateLivePosition(
                                session.sessionId(), worldKey, p.getX(), p.getY(), p.getZ());
                        break;
                    }
                }
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Each loop drains every queued click, so several presses between ticks each take effect; open
     * UI runs the jb ui command, and play, next and previous send key actions to the server.
     */
    private static void handleKeyMappings(Minecraft client) {
        if (client.player == null || client.getConnection() == null) {
            return;
        }
        while (openUiKey != null && openUiKey.consumeClick()) {
            client.getConnection().sendCommand("jb ui");
        }
        while (playPauseKey != null && playPauseKey.consumeClick()) {
            JukeboxNetworking.sendKeyAction("PLAY_PAUSE");
        }
        while (nextKey != null && nextKey.consumeClick()) {
            JukeboxNetworking.sendKeyAction("NEXT");
        }
        while (prevKey != null && prevKey.consumeClick()) {
            JukeboxNetworking.sendKeyAction("PREV");
        }
        while (volUpKey != null && volUpKey.consumeClick()) {
            // After the handshake, volume is adjusted locally through JukeboxVolumeSync; before
            // it, the server is asked to change it instead. Feedback is shown either way.
            if (state.isHelloReceived()) {
                JukeboxVolumeSync.adjustOwnVolume(VOLUME_KEY_STEP);
            } else {
                JukeboxNetworking.sendKeyAction("VOL_UP");
            }
            showVolumeFeedback(client);
        }
        while (volDownKey != null && volDownKey.consumeClick()) {
            if (state.isHelloReceived()) {
                JukeboxVolumeSync.adjustOwnVolume(-VOLUME_KEY_STEP);
            } else {
                JukeboxNetworking.sendKeyAction("VOL_DOWN");
            }
            showVolumeFeedback(client);
        }
    }

    private static void showVolumeFeedback(Minecraft client) {
        if (client.player == null) {
            return;
        }
        // Volume is a 0-to-1 fraction rounded to a whole percent, for example 0.35 becomes 35.
        int pct = (int) Math.round(JukeboxVolumeSync.ownVolume() * 100);
        client.player.sendOverlayMessage(Component.literal("\u266a 自分のジュークボックス音量: " + pct + "%"));
    }

    /**
     * Settings and handshake events refresh EQ and volume for every playing session; session
     * events go to the audio engine and cover cache.
     */
    private static final class StateListener implements JukeboxClientState.StateEventListener {

        @Override
        public void onHelloAck(long epoch, String mediaBaseUrl, String gatewayMode, PlayerJukeboxSettings settings) {
            // The server has acknowledged, so the resend loop in onClientTick stops.
            helloRetriesRemaining = 0;
            audioEngine.refreshAllEq();
            audioEngine.refreshAllVolumes();
            LOG.info("Jukebox HELLO_ACK epoch={} mode={}", epoch, gatewayMode);
        }

        @Override
        public void onSettingsSync(PlayerJukeboxSettings settings) {
            audioEngine.refreshAllEq();
            audioEngine.refreshAllVolumes();
        }

        @Override
        public void onSessionUpsert(JukeboxClientState.ClientJukeboxSession session) {
            audioEngine.onSessionUpsert(session);
            // A session that carries a cover hash triggers a cover load, the same as when a cover
            // token arrives.
            if (session.track() != null && !session.track().coverHash().isBlank()) {
                coverCache.onCoverTokenAvailable(session.track().coverHash());
            }
        }

        @Override
        public void onSessionStop(
                String sessionId,
                String instanceId,
                long interruptEpoch) {
            // As in the state, a sessionId takes precedence over the instanceId.
            if (sessionId.isBlank()) {
                audioEngine.stopInstance(instanceId);
            } else {
                audioEngine.stopSession(sessionId);
            }
        }

        @Override
        public void onCoverToken(JukeboxClientState.CoverTokenEntry entry) {
            coverCache.onCoverTokenAvailable(entry.hash());
        }

        @Override
        public void onOpenUi(JukeboxClientState.OpenUiRequest request) {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.gui == null) {
                return;
            }
            // The mouse is released before the screen opens so the cursor is free for the UI.
            client.mouseHandler.releaseMouse();
            client.gui.setScreen(new JukeboxSettingsScreen(
                    request.instanceId(), request.isOwner(), request.tab()));
        }

        @Override
        public void onToast(JukeboxClientState.ToastMessage toast) {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.player == null || toast == null || toast.message().isBlank()) {
                return;
            }
            client.player.sendOverlayMessage(Component.literal(toast.message()));
        }

        @Override
        public void onReset(boolean disconnect) {
            // A reset only stops audio; the cover cache and hello counters are left as they are.
            audioEngine.stopAll();
        }
    }
}
