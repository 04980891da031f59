/*
 * Wires the companion mod's client side: it registers the networking and HUD helpers, hooks join,
 * disconnect, level-change and tick events, and binds six keys whose presses are drained once per
 * tick. Two keys start an image upload, either from a clipboard PNG or from a file chosen in
 * ImagePickScreen. Each upload runs on a daemon worker thread that compresses the image, checks
 * its format, then tries gateway candidates in order until one issues a token and accepts the
 * bytes. The static SESSION and BUSY fields are shared by all uploads, and results are always
 * posted back to the client thread through client.execute.
 */
package dev.fugu.companion.fabric.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.fugu.companion.client.CompanionHudState;
import dev.fugu.companion.client.media.ClipboardImageReader;
import dev.fugu.companion.client.media.MediaGatewaySetting;
import dev.fugu.companion.client.media.MediaGatewayState;
import dev.fugu.companion.client.media.MediaSessionParse;
import dev.fugu.companion.client.media.MediaUploadClient;
import dev.fugu.companion.fabric.media.ImageCompress;
import dev.fugu.companion.fabric.media.ImageFileCheck;
import dev.fugu.companion.fabric.media.ImageFolderList;
import dev.fugu.companion.fabric.media.MediaClientConfig;
import dev.fugu.companion.fabric.media.UploadMessages;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLevelEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FuguCompanionClient implements ClientModInitializer {
    /**
     * One category registered at class load, shared by all six key mappings below.
     */
    public static final KeyMapping.Category FUGU_CATEGORY = KeyMapping.Category.register(
            Identifier.fromNamespaceAndPath("fugu-companion", "companion"));
    private static final Logger LOG = LoggerFactory.getLogger("fugu-companion");
    /**
     * Last known gateway/token session, set either from clipboard text parsed by MediaSessionParse
     * or after a successful token issue; uploadVia reads it when a gateway issues no token.
     */
    private static final AtomicReference<MediaSessionParse.Session> SESSION = new AtomicReference<>();
    /**
     * Allows one upload at a time across both the clipboard and file paths: it is claimed with
     * compareAndSet on the client thread and released in the worker's finally block.
     */
    private static final AtomicBoolean BUSY = new AtomicBoolean(false);
    /**
     * Set in onInitializeClient; the static autoDiscord accessors go through it and fall back when
     * it is still null.
     */
    private static volatile FuguCompanionClient instance;

    private KeyMapping uploadKey;
    private KeyMapping pickFileKey;
    private KeyMapping jobSkill1Key;
    private KeyMapping jobSkill2Key;
    private KeyMapping fovEffectKey;
    private KeyMapping reduceMotionKey;
    /**
     * Default gateway, used until ensureConfig replaces it with the configured value.
     */
    private String fileGatewayUrl = MediaGatewaySetting.DEFAULT_GATEWAY;
    private boolean autoComplete = true;
    /**
     * Volatile so a write through setAutoDiscord is visible to readers on any thread.
     */
    private volatile boolean autoDiscord = false;
    /**
     * Marks that a load was attempted, not that it succeeded; see ensureConfig.
     */
    private boolean configLoaded;
    private volatile Path configFile;

    @Override
    public void onInitializeClient() {
        // Assigned first so the static accessors can reach this instance as soon as initialization
        // starts.
        instance = this;
        // Runs before any key handler can reach ClipboardImageReader.
        ClipboardImageReader.ensureAwtClipboardAllowed();
        CompanionNetworking.register();
        MediaPreviewNetworking.register();
        MediaConfigNetworking.register();
        InlineThumbs.register();
        // Loaded once at startup and again on every join, so each server session starts from a
        // fresh reload.
        InlineThumbs.reload(Minecraft.getInstance());
        MoneyHudOverlay.register();
        InventoryEnchantOverlay.register();
        SlotOddsHudOverlay.register();
        dev.fugu.companion.fabric.client.jukebox.JukeboxClientMod.init();
        dev.fugu.companion.fabric.client.hub.HubClientMod.init();
        // On join, config is loaded before fileGatewayUrl is published, so MediaGatewayState never
        // sees the built-in default once a config exists. A missing current server passes a null
        // address to the loopback check.
        ClientPlayConnectionEvents.JOIN.register((h, sender, client) -> client.execute(() -> {
            ensureConfig(client);
            MediaGatewayState.localGateway(fileGatewayUrl);
            var current = client.getCurrentServer();
            String addr = current == null ? null : current.ip;
            MediaGatewayState.localServer(MediaGatewaySetting.isLoopbackAddress(addr));
            LOG.info("media routing localServer={} localGateway={}",
                    MediaGatewayState.localServer(), MediaGatewayState.localGateway());
            CompanionNetworking.onPlayJoin();
            dev.fugu.companion.fabric.client.jukebox.JukeboxClientMod.onPlayJoin(client);
            dev.fugu.companion.fabric.client.hub.HubClientMod.onPlayJoin(client);
            ClientUpdateProbe.onJoin(client);
            InlineThumbs.reload(client);
            InlineThumbs.rescan(client);
        }));
        // Disconnect clears gateway routing, the cached upload session, HUD and FOV state so
        // nothing from one server carries into the next.
        ClientPlayConnectionEvents.DISCONNECT.register((h, client) -> client.execute(() -> {
            MediaGatewayState.clear();
            SESSION.set(null);
            ClientUpdateProbe.onDisconnect();
            CompanionHudState.get().reset();
            FovEffect.clear();
            InlineThumbs.clear(client);
            dev.fugu.companion.fabric.client.jukebox.JukeboxClientMod.onDisconnect(client);
            dev.fugu.companion.fabric.client.hub.HubClientMod.onDisconnect(client);
        }));
        // A level change only clears the FOV effect and notifies the jukebox and hub modules;
        // gateway and HUD state stay.
        ClientLevelEvents.AFTER_CLIENT_LEVEL_CHANGE.register((client, world) -> {
            FovEffect.clear();
            dev.fugu.companion.fabric.client.jukebox.JukeboxClientMod.onLevelChange(client);
            dev.fugu.companion.fabric.client.hub.HubClientMod.onLevelChange(client);
        });

        // Default bindings are U, J, R, G, F8 and F9; players can rebind them, so the startup log
        // line only reflects these defaults.
        uploadKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.upload", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_U, FUGU_CATEGORY));
        pickFileKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.pick_file", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_J, FUGU_CATEGORY));
        jobSkill1Key = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.jobskill1", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_R, FUGU_CATEGORY));
        jobSkill2Key = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.jobskill2", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_G, FUGU_CATEGORY));
        fovEffectKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.fov_effect", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_F8, FUGU_CATEGORY));
        reduceMotionKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.fugu-companion.reduce_motion", InputConstants.Type.KEYSYM,
                GLFW.GLFW_KEY_F9, FUGU_CATEGORY));

        // Runs every client tick. FovClientSettings.ensureLoaded receives a null path when the
        // game directory is unknown.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            FovClientSettings.ensureLoaded(client.gameDirectory == null ? null : client.gameDirectory.toPath());
            InlineThumbs.ensure(client);
            InlineThumbs.tick(client);
            CompanionNetworking.clientTick();
            dev.fugu.companion.fabric.client.jukebox.JukeboxClientMod.onClientTick(client);
            dev.fugu.companion.fabric.client.hub.HubClientMod.onClientTick(client);

            // The while loop drains every press queued since the last tick. Each press gets its
            // own try, so one failing upload neither skips later presses nor escapes into the tick
            // event. The chat message falls back to the exception's simple class name when
            // getMessage is null.
            while (uploadKey.consumeClick()) {
                try {
                    ensureConfig(client);
                    onUploadKey(client);
                } catch (Throwable t) {
                    LOG.warn("upload key failed", t);
                    if (client.player != null) client.player.sendSystemMessage(Component.literal(
                            "[fugu] upload error: " + (t.getMessage() == null ? t.getClass().getSimpleName() : t.getMessage())));
                }
            }
            // For file-pick failures only the class names of the exception and its cause are
            // logged, and the player sees a fixed message.
            while (pickFileKey.consumeClick()) {
                try {
                    ensureConfig(client);
                    onPickFile(client);
                } catch (Throwable t) {
                    Throwable cause = t.getCause();
                    LOG.warn("file pick failed: {} cause={}", t.getClass().getSimpleName(),
                            cause == null ? "-" : cause.getClass().getSimpleName());
                    tell(client, "ファイル選択に失敗しました");
                }
            }
            while (jobSkill1Key.consumeClick()) runCommand(client, "js1");
            while (jobSkill2Key.consumeClick()) runCommand(client, "js2");
            // Toggles first and then reads the setting back, so the message shows the new state.
            while (fovEffectKey.consumeClick()) {
                FovClientSettings.toggleFovEffect();
                tell(client, FovClientSettings.fovEffect() ? "FOV演出: オン" : "FOV演出: オフ");
            }
            while (reduceMotionKey.consumeClick()) {
                FovClientSettings.toggleReduceMotion();
                tell(client, FovClientSettings.reduceMotion() ? "動きを減らす: オン" : "動きを減らす: オフ");
            }
        });
        LOG.info("Fugu Companion keys: upload=U, file=J, jobskill1=R (/js1), jobskill2=G (/js2); FOV effect on; money HUD enabled");
    }

    public boolean isAutoDiscord() { return autoDiscord; }

    /**
     * The in-memory flag changes first, so it holds even if saving fails. When ensureConfig has
     * not run yet, the config path is resolved from the game directory and cached. Save errors are
     * only logged.
     */
    public void setAutoDiscord(boolean enabled) {
        autoDiscord = enabled;
        Path cfg = configFile;
        if (cfg == null) {
            var client = Minecraft.getInstance();
            if (client != null && client.gameDirectory != null) {
                cfg = MediaClientConfig.configFile(client.gameDirectory.toPath());
                configFile = cfg;
            }
        }
        if (cfg != null) {
            try {
                MediaClientConfig.saveAutoDiscord(cfg, enabled);
            } catch (Exception e) {
                LOG.warn("autoDiscord save failed: {}", e.toString());
            }
        }
    }

    /**
     * Returns false before initialization has set instance.
     */
    public static boolean autoDiscordSetting() {
        FuguCompanionClient inst = instance;
        return inst != null && inst.isAutoDiscord();
    }

    /**
     * Without an instance the value is written straight to the config file, and no in-memory flag
     * changes.
     */
    public static void saveAutoDiscordSetting(boolean enabled) {
        FuguCompanionClient inst = instance;
        if (inst != null) { inst.setAutoDiscord(enabled); return; }
        var client = Minecraft.getInstance();
        if (client != null && client.gameDirectory != null) {
            try {
                MediaClientConfig.saveAutoDiscord(MediaClientConfig.configFile(client.gameDirectory.toPath()), enabled);
            } catch (Exception e) {
                LOG.warn("autoDiscord save failed: {}", e.toString());
            }
        }
    }

    /**
     * Runs at most once, and only after gameDirectory is known. The flag is set before the try, so
     * a failed load is never retried and the defaults stay in effect. On success the gateway URL
     * is also pushed into MediaGatewayState.
     */
    private void ensureConfig(Minecraft client) {
        if (configLoaded || client.gameDirectory == null) return;
        configLoaded = true;
        try {
            Path cfg = MediaClientConfig.configFile(client.gameDirectory.toPath());
            configFile = cfg;
            MediaClientConfig.Settings s = MediaClientConfig.loadOrCreate(cfg);
            fileGatewayUrl = s.gatewayUrl();
            MediaGatewayState.localGateway(fileGatewayUrl);
            autoComplete = s.autoComplete();
            autoDiscord = s.autoDiscord();
            LOG.info("media config gateway={} autoComplete={} autoDiscord={}",
                    fileGatewayUrl, autoComplete, autoDiscord);
        } catch (Exception e) {
            LOG.warn("config load failed: {}", e.toString());
        }
    }


    /**
     * Order of attempts: a clipboard PNG uploads at once. Otherwise clipboard text that parses as
     * a session is cached in SESSION for later uploads. If neither applies, a hint is shown.
     */
    private void onUploadKey(Minecraft client) {
        if (client.player == null) return;
        ClipboardImageReader.Result clip = ClipboardImageReader.readPng();
        if (clip.ok()) {
            oneShotUpload(client, clip.pngBytes());
            return;
        }
        Optional<String> txt = ClipboardImageReader.readText();
        if (txt.isPresent()) {
            Optional<MediaSessionParse.Session> parsed = MediaSessionParse.parse(txt.get());
            if (parsed.isPresent()) {
                SESSION.set(parsed.get());
                tell(client, "session cached gateway=" + parsed.get().gatewayUrl());
                return;
            }
        }
        tell(client, "clipboard に画像がありません（スクショをコピーして U、ファイルは J）");
    }


    /**
     * Refuses while a picker is already open or an upload holds BUSY. BUSY is only read here;
     * uploadFile claims it after a file is chosen. The mouse is released so the cursor can use the
     * screen, and the callbacks route a choice to uploadFile and cancel or error text to chat.
     */
    private void onPickFile(Minecraft client) {
        if (client.player == null) return;
        if (client.gui.screen() instanceof ImagePickScreen) {
            tell(client, "ファイル選択が開いたままです");
            return;
        }
        if (BUSY.get()) {
            tell(client, UploadMessages.UPLOADING);
            return;
        }
        client.mouseHandler.releaseMouse();
        LOG.info("image picker opening");
        tell(client, UploadMessages.CHOOSE);
        // Falls back to the working directory when the game directory is unknown.
        Path gameDir = client.gameDirectory == null ? Path.of(".") : client.gameDirectory.toPath();
        client.gui.setScreen(new ImagePickScreen(gameDir, path -> uploadFile(client, path),
                () -> tell(client, "ファイル選択をキャンセルしました"),
                msg -> tell(client, msg)));
    }

    /**
     * BUSY is claimed on the client thread before the worker exists, so a second pick during an
     * upload gets the busy message. The player id is read here so the worker never touches
     * client.player.
     */
    private void uploadFile(Minecraft client, Path path) {
        if (client.player == null) return;
        if (!BUSY.compareAndSet(false, true)) {
            tell(client, UploadMessages.UPLOADING);
            return;
        }
        String playerId = client.player.getUUID().toString();
        Thread worker = new Thread(() -> {
            try {
                // The chosen path is checked again on the worker, because it may be null or no
                // longer a regular file.
                if (path == null || !Files.isRegularFile(path)) {
                    client.execute(() -> tell(client, "ファイルを読めません"));
                    return;
                }
                // The live size is checked before readAllBytes, so an oversized file is rejected
                // without being read into memory; inputSizeProblem returns null when the size is
                // acceptable.
                long liveSize = Files.size(path);
                String sizeReject = ImageFolderList.inputSizeProblem(liveSize);
                if (sizeReject != null) {
                    client.execute(() -> tell(client, sizeReject));
                    return;
                }
                // The compressing notice appears only above 2097152 bytes; smaller files still
                // pass through compress silently.
                if (ImageFolderList.needsCompression(liveSize)) {
                    client.execute(() -> tell(client, UploadMessages.COMPRESSING));
                }
                byte[] raw = Files.readAllBytes(path);
                String name = path.getFileName() == null ? "" : path.getFileName().toString();
                ImageCompress.Result compressed = ImageCompress.compress(raw, name);
                if (!compressed.ok()) {
                    client.execute(() -> tell(client, UploadMessages.compressionFailure(compressed.code())));
                    return;
                }
                ImageFileCheck.Result format = ImageFileCheck.checkFormat(compressed.bytes());
                // Three checks on the compressed output: its detected format must be recognized,
                // its detected MIME type must match what the compressor reports, and it must be at
                // most 2097152 bytes. For example, a valid PNG of 2,500,000 bytes yields code
                // STILL_TOO_LARGE, while an unrecognized format yields the checker's own code.
                if (!format.ok() || !format.mime().equals(compressed.mime())
                        || compressed.outputBytes() > ImageFileCheck.MAX_BYTES) {
                    String code = format.ok() ? "STILL_TOO_LARGE" : format.code();
                    client.execute(() -> tell(client, UploadMessages.compressionFailure(code)));
                    return;
                }
                // The size change is reported only when compression actually altered the data.
                if (compressed.changed()) {
                    client.execute(() -> tell(client,
                            UploadMessages.compressed(compressed.originalBytes(),
                                    compressed.outputBytes(), compressed.note())));
                }
                uploadNow(client, compressed.bytes(), compressed.mime(), playerId);
            } catch (Exception e) {
                client.execute(() -> tell(client, "ファイルを読めません"));
            } finally {
                BUSY.set(false);
            }
        }, "fugu-media-file");
        // Daemon threads do not keep the JVM running when the game exits.
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Same pipeline as uploadFile, minus the file checks. The clipboard bytes get the fixed name
     * clipboard.png for the compressor.
     */
    private void oneShotUpload(Minecraft client, byte[] png) {
        if (client.player == null) return;
        if (!BUSY.compareAndSet(false, true)) {
            tell(client, UploadMessages.UPLOADING);
            return;
        }
        String playerId = client.player.getUUID().toString();
        Thread worker = new Thread(() -> {
            try {
                if (ImageFolderList.needsCompression(png.length)) {
                    client.execute(() -> tell(client, UploadMessages.COMPRESSING));
                }
                ImageCompress.Result compressed = ImageCompress.compress(png, "clipboard.png");
                if (!compressed.ok()) {
                    client.execute(() -> tell(client, UploadMessages.compressionFailure(compressed.code())));
                    return;
                }
                ImageFileCheck.Result format = ImageFileCheck.checkFormat(compressed.bytes());
                if (!format.ok() || !format.mime().equals(compressed.mime())
                        || compressed.outputBytes() > ImageFileCheck.MAX_BYTES) {
                    String code = format.ok() ? "STILL_TOO_LARGE" : format.code();
                    client.execute(() -> tell(client, UploadMessages.compressionFailure(code)));
                    return;
                }
                if (compressed.changed()) {
                    client.execute(() -> tell(client,
                            UploadMessages.compressed(compressed.originalBytes(),
                                    compressed.outputBytes(), compressed.note())));
                }
                uploadNow(client, compressed.bytes(), compressed.mime(), playerId);
            } finally {
                BUSY.set(false);
            }
        }, "fugu-media-oneshot");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Runs on the worker thread. uploadOrder ranks the server-announced gateway, the cached
     * session gateway and the configured gateway, taking the localServer flag into account. Each
     * candidate is tried until uploadVia returns true; a false result (no token) or an exception
     * moves on to the next one.
     */
    private void uploadNow(Minecraft client, byte[] data, String mime, String playerId) {
        MediaSessionParse.Session sess = SESSION.get();
        List<String> candidates = MediaGatewaySetting.uploadOrder(
                MediaGatewayState.serverGateway(),
                sess == null ? null : sess.gatewayUrl(),
                fileGatewayUrl,
                MediaGatewayState.localServer());
        LOG.info("media upload gateway={} candidates={} localServer={}",
                candidates.get(0), candidates.size(), MediaGatewayState.localServer());
        client.execute(() -> tell(client, "一撃 upload… (" + data.length + " bytes)"));
        // Keeps only the most recent exception. If no candidate threw, every one lacked a token,
        // and the token-failure message is shown. Example: with two candidates where the first
        // throws and the second returns false, lastTransport is non-null and ioFailure describes
        // the first error.
        Exception lastTransport = null;
        for (int i = 0; i < candidates.size(); i++) {
            String gateway = candidates.get(i);
            try {
                if (uploadVia(client, gateway, data, mime, playerId)) return;
            } catch (Exception e) {
                lastTransport = e;
                LOG.warn("media upload failed gateway={} error={}", gateway, e.getClass().getSimpleName());
            }
            // The switching notice appears only when another candidate remains.
            if (i + 1 < candidates.size()) {
                LOG.info("media upload fallback next={}", candidates.get(i + 1));
                client.execute(() -> tell(client, "送り先を切り替えます…"));
            }
        }
        String msg = lastTransport == null
                ? "token 発行失敗（Gateway 起動？）"
                : UploadMessages.ioFailure(lastTransport);
        client.execute(() -> tell(client, msg));
    }

    /**
     * The server grant goes only to the server's own gateway, or, when the server is local, to the
     * configured local gateway; every other gateway gets an empty grant. A fresh token replaces
     * SESSION. Otherwise a cached token is reused only if it belongs to this same gateway. A null
     * or blank token returns false so the caller falls through.
     */
    private boolean uploadVia(Minecraft client, String gateway, byte[] data, String mime,
                              String playerId) throws Exception {
        MediaUploadClient api = new MediaUploadClient(gateway, 3000, 20000);
        String grant;
        boolean serverHost = sameGateway(api.baseUrl(), MediaGatewayState.serverGateway());
        boolean localServerFallback = MediaGatewayState.localServer()
                && sameGateway(api.baseUrl(), MediaGatewayState.localGateway());
        grant = (serverHost || localServerFallback) ? MediaGatewayState.serverGrant() : "";
        Optional<String> token = api.issueToken(playerId, grant);
        String tok;
        if (token.isPresent()) {
            tok = token.get();
            SESSION.set(new MediaSessionParse.Session(api.baseUrl(), tok, playerId));
        } else {
            MediaSessionParse.Session sess = SESSION.get();
            tok = (sess != null && sameGateway(api.baseUrl(), sess.gatewayUrl())) ? sess.token() : null;
        }
        if (tok == null || tok.isBlank()) {
            LOG.info("media token unavailable gateway={}", gateway);
            return false;
        }
        // True is returned even when the gateway rejects the upload, so a rejection is reported in
        // chat and no fallback follows.
        MediaUploadClient.UploadResult r = api.uploadBytes(tok, data, mime);
        client.execute(() -> {
            if (!r.ok()) { tell(client, UploadMessages.rejected(r.code())); return; }
            String assetId = r.assetId();
            tell(client, "UPLOAD_OK assetId=" + assetId);
            // Completion and the Discord command can both run. When both are off, the player is
            // shown the manual command instead.
            if (autoComplete) runCommand(client, "media complete " + assetId);
            if (autoDiscord) runCommand(client, "media discord " + assetId);
            if (!autoComplete && !autoDiscord) {
                tell(client, "→ /media complete " + assetId);
            }
        });
        return true;
    }

    private static boolean sameGateway(String a, String b) {
        if (a == null || b == null) return false;
        return stripTrailingSlash(a).equals(stripTrailingSlash(b));
    }

    private static String stripTrailingSlash(String s) {
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /**
     * Does nothing when there is no connection, for example before joining a server.
     */
    private static void runCommand(Minecraft client, String commandWithoutSlash) {
        if (client.getConnection() == null) return;
        client.getConnection().sendCommand(commandWithoutSlash);
    }

    /**
     * Messages are dropped silently when there is no player; every message gets the "[fugu] "
     * prefix.
     */
    private static void tell(Minecraft client, String msg) {
        if (client.player != null) {
            client.player.sendSystemMessage(Component.literal("[fugu] " + msg));
        }
    }
}
