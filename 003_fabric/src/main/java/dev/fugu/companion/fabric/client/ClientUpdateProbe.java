/*
 * Checks once per connection whether the installed client is behind the published update channel
 * and, if so, tells the player. On join, a daemon thread reads optional settings from
 * config/fugu-companion/install.properties, fetches the channel JSON over HTTP, and passes it with
 * the installer and mod versions to ClientChannel for a verdict. An up-to-date result clears the
 * HUD notice; an outdated one sets the HUD notice and queues two chat lines on the client thread,
 * the second with a clickable reinstall link. The STARTED flag ties onJoin, onDisconnect and
 * failure handling together so that only one check runs per session.
 */
package dev.fugu.companion.fabric.client;

import dev.fugu.companion.client.CompanionHudState;
import dev.fugu.companion.client.update.ClientChannel;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side update reminder. Fetches the update manifest on a background thread when the
 * player joins a world and tells the player if the installed client is outdated.
 */
final class ClientUpdateProbe {
    private static final Logger LOG = LoggerFactory.getLogger("fugu-companion");
    /**
     * True while a check has been claimed for the current session; it is cleared only by
     * onDisconnect or by a failed check, so a successful or disabled check is not repeated until
     * the next reconnect.
     */
    private static final AtomicBoolean STARTED = new AtomicBoolean(false);
    /**
     * Timeouts in milliseconds bound how long the background thread can hang on a slow or
     * unreachable channel host.
     */
    private static final int CONNECT_MS = 2500;
    private static final int READ_MS = 4000;

    private ClientUpdateProbe() {}

    static void onJoin(Minecraft client) {
        // compareAndSet lets only the first join of a session start a thread, even if joins arrive
        // from several places.
        if (!STARTED.compareAndSet(false, true)) {
            return;
        }
        Thread t = new Thread(() -> run(client), "fugu-client-update");
        // Daemon, so a pending HTTP request never keeps the game process alive on exit.
        t.setDaemon(true);
        t.start();
    }

    /**
     * Re-arms the probe so the next world join checks again.
     */
    static void onDisconnect() {
        STARTED.set(false);
    }

    private static void run(Minecraft client) {
        try {
            Path gameDir = client.gameDirectory == null ? null : client.gameDirectory.toPath();
            Properties install = loadInstall(gameDir);
            // Only the exact value "false" (any case) disables the check; a missing key or any
            // other value leaves it on.
            if ("false".equalsIgnoreCase(install.getProperty("updateCheck", "true"))) {
                return;
            }
            String installerVer = install.getProperty("installerVersion", "").trim();
            String modVer = CompanionNetworking.resolveModVersion();
            // A missing key falls back to the built-in channel, and an explicitly blank value is
            // caught on the next line and falls back the same way.
            String channel = install.getProperty("channelUrl", "https://updates.example/client/latest.json").trim();
            if (channel.isEmpty()) {
                channel = "https://updates.example/client/latest.json";
            }
            String json = httpGet(channel);
            Optional<ClientChannel.Snapshot> snap = ClientChannel.parse(json);
            // Unparseable or unexpected JSON ends the check quietly, leaving any existing HUD
            // notice as it was.
            if (snap.isEmpty()) {
                return;
            }
            Optional<ClientChannel.UpdateInfo> updateOpt =
                    ClientChannel.evaluateUpdate(snap.get(), installerVer, modVer);
            if (updateOpt.isEmpty()) {
                // 更新なし → HUD の更新通知行をクリア。
                CompanionHudState.get().setClientUpdateNotice("");
                return;
            }
            ClientChannel.UpdateInfo update = updateOpt.get();
            String page = update.pageUrl();
            // 古い時だけ HUD に更新通知を出す
            String hud = "更新あり v" + display(update.localVersion())
                    + " → v" + update.remoteVersion() + "  updates.example";
            CompanionHudState.get().setClientUpdateNotice(hud);
            String notes = update.notes().isBlank() ? "" : "  " + update.notes();
            // Chat messages are sent through client.execute so they are posted on the client
            // thread, not on this background thread.
            client.execute(() -> {
                tell(client, Component.literal(
                        "[fugu] クライアントが古いです（入ってる v" + display(update.localVersion())
                                + " → 最新 v" + update.remoteVersion() + "）" + notes)
                        .withStyle(ChatFormatting.YELLOW));
                tell(client, Component.literal("[fugu] " + page + " から入れ直してください")
                        .withStyle(Style.EMPTY.withColor(ChatFormatting.AQUA).withUnderlined(true)
                                .withClickEvent(new ClickEvent.OpenUrl(URI.create(page)))));
            });
        } catch (Exception ex) {
            LOG.debug("client update check skipped: {}", ex.toString());
            // Any failure (bad URL, timeout, non-200 status, parse or link error) re-arms STARTED,
            // so the next onJoin retries instead of staying silent for the whole session.
            STARTED.set(false);
        }
    }

    /**
     * Maps a missing, blank or "0.0.0" local version to a not-installed label for the messages;
     * any other value is shown unchanged.
     */
    private static String display(String local) {
        if (local == null || local.isBlank() || "0.0.0".equals(local)) {
            return "未導入";
        }
        return local;
    }

    /**
     * Returns an empty Properties when the game directory or the file is missing or unreadable, so
     * every setting falls back to the defaults in run.
     */
    private static Properties loadInstall(Path gameDir) {
        Properties p = new Properties();
        if (gameDir == null) {
            return p;
        }
        Path file = gameDir.resolve("config").resolve("fugu-companion").resolve("install.properties");
        if (!Files.isRegularFile(file)) {
            return p;
        }
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        } catch (Exception ex) {
            LOG.debug("install.properties read failed: {}", ex.toString());
        }
        return p;
    }

    /**
     * Reads the body from the error stream for status 400 and above and from the normal stream
     * otherwise, then disconnects, also when reading fails, before checking the code; any status
     * other than exactly 200 becomes an exception that run treats as a failed check.
     */
    private static String httpGet(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) URI.create(url).toURL().openConnection();
        conn.setConnectTimeout(CONNECT_MS);
        conn.setReadTimeout(READ_MS);
        conn.setRequestMethod("GET");
        conn.setRequestProperty("User-Agent", "FuguCompanion");
        conn.setRequestProperty("Accept", "application/json");
        int code;
        String body;
        try {
            code = conn.getResponseCode();
            InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            body = stream == null ? "" : new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            conn.disconnect();
        }
        if (code != 200) {
            throw new IllegalStateException("HTTP " + code);
        }
        return body;
    }

    /**
     * Does nothing when no player exists, for example if the player left the world before the
     * queued task ran.
     */
    private static void tell(Minecraft client, Component msg) {
        if (client.player != null) {
            client.player.sendSystemMessage(msg);
        }
    }
}
