/*
 * Wires the hub menu into the client lifecycle, and holds the static state that the lifecycle
 * hooks, the tick loop and the inbound frame handler share. init runs once and loads the saved
 * pins into STATE. onPlayJoin and onLevelChange start a bounded HELLO handshake, and onClientTick
 * keeps it going. onS2cBytes routes decoded server frames into STATE and the hub screen. A
 * HelloAck or OpenMenu marks the server as supported and ends the retries. The hub key then sends
 * an open request over the hub channel, or runs /menu while support is still unknown.
 */
package dev.fugu.companion.fabric.client.hub;

import com.mojang.blaze3d.platform.InputConstants;

import dev.fugu.companion.fabric.client.FuguCompanionClient;
import dev.fugu.companion.fabric.hub.HubMenuModel;
import dev.fugu.companion.fabric.hub.HubMenuState;
import dev.fugu.companion.fabric.hub.HubPinStore;
import dev.fugu.companion.fabric.hub.HubProtocolClient;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hub client entry point.
 *
 * <p>Opens the server-authored hub menu with {@code H} and falls back to the
 * {@code /menu} command when the Fugu server extension is unavailable.
 */
public final class HubClientMod {
    private static final Logger LOG = LoggerFactory.getLogger("fugu-hub");

    /** Default hub key: {@code H}. */
    public static final int DEFAULT_HUB_MENU_KEY = GLFW.GLFW_KEY_H;

    /** Bounded HELLO resend schedule: 12 attempts, spaced about 10 ticks apart. */
    private static final int HELLO_MAX_RETRIES = 12;
    /**
     * With a 10-tick interval, the tick loop counts 10 down to 0 and sends on the following tick,
     * so sends are 11 ticks apart: one inline send plus 11 tick sends uses all 12 attempts.
     */
    private static final int HELLO_RETRY_INTERVAL_TICKS = 10;
    /** Open request debounce (at most 4 requests per second). */
    private static final long OPEN_DEBOUNCE_MS = 250L;

    /** Client projection of the latest view-model snapshot. */
    private static final HubMenuState STATE = new HubMenuState();

    /**
     * Set before the setup work runs, so a repeat call returns at once even if the first call
     * threw partway through.
     */
    private static volatile boolean initialized;
    private static KeyMapping hubMenuKey;
    private static Path pinFile;

    /**
     * Shared by the join, level-change and tick hooks and by onS2cBytes, which the receiver runs
     * through the client's execute on the client thread.
     */
    private static int helloRetriesRemaining;
    private static int helloRetryTicks;
    /**
     * Wall-clock time of the last accepted key press; it starts at 0, so the first press always
     * passes the debounce.
     */
    private static long lastOpenRequestMs;

    private HubClientMod() {
    }

    /** Loads pins, registers networking + the hub menu keybind. Idempotent. */
    public static void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        Minecraft client = Minecraft.getInstance();
        // Falls back to the working directory when the client or its game directory is absent, so
        // the pin file always gets a path.
        Path gameDir = client != null && client.gameDirectory != null
            ? client.gameDirectory.toPath()
            : Path.of(".");
        pinFile = HubPinStore.configFile(gameDir);
        // Pins load before networking registers, so the first snapshot is shown with the saved pin
        // choice already applied.
        STATE.loadPinConfig(HubPinStore.load(pinFile));
        HubNetworking.register();
        // The key mapping is kept so that onClientTick can drain its queued clicks.
        hubMenuKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
            "key.fugu-companion.hub_menu",
            InputConstants.Type.KEYSYM,
            DEFAULT_HUB_MENU_KEY,
            FuguCompanionClient.FUGU_CATEGORY
        ));
        LOG.info("Fugu Hub client module initialized (key=H, pins={})", pinFile);
    }

    public static HubMenuState state() {
        return STATE;
    }

    /** PLAY join: reset protocol memory and schedule a bounded HELLO retry. */
    public static void onPlayJoin(Minecraft client) {
        if (!initialized) {
            return;
        }
        // Support status is cleared on each join, so a server reached earlier cannot skip the
        // handshake with this one.
        STATE.resetOnDisconnect();
        helloRetriesRemaining = HELLO_MAX_RETRIES;
        helloRetryTicks = 0;
        // With no connection yet, the retries stay armed with zero delay, and the first tick that
        // sees a connection sends at once.
        if (client != null && client.getConnection() != null) {
            HubNetworking.sendHello();
            // One attempt consumed inline; ticks drive the rest.
            helloRetriesRemaining--;
            helloRetryTicks = HELLO_RETRY_INTERVAL_TICKS;
        }
    }

    /** Disconnect: stop HELLO retries, clear local protocol state and close
     * any open hub screen. */
    public static void onDisconnect(Minecraft client) {
        if (!initialized) {
            return;
        }
        // Zeroing the counter stops the tick loop from sending HELLO after the connection is gone.
        helloRetriesRemaining = 0;
        helloRetryTicks = 0;
        // Disconnect never saves pins; only togglePinAndSave does.
        STATE.resetOnDisconnect();
        if (client != null && client.gui != null && client.gui.screen() instanceof HubMenuScreen) {
            client.gui.setScreen(null);
        }
    }

    /** Dimension/world change: close the hub screen. The connection
     * remains; retry HELLO while support is unknown. */
    public static void onLevelChange(Minecraft client) {
        if (!initialized || client == null) {
            return;
        }
        if (client.gui != null && client.gui.screen() instanceof HubMenuScreen) {
            client.gui.setScreen(null);
        }
        // A server that has already acknowledged HELLO is not asked again. An unconfirmed one gets
        // a fresh budget of 12 attempts.
        if (client.getConnection() != null && !STATE.isServerSupported()) {
            helloRetriesRemaining = HELLO_MAX_RETRIES;
            helloRetryTicks = 0;
            HubNetworking.sendHello();
            helloRetriesRemaining--;
            helloRetryTicks = HELLO_RETRY_INTERVAL_TICKS;
        }
    }

    /** Per-tick work: bounded HELLO retry + hub-key request with
     * /menu fallback. */
    public static void onClientTick(Minecraft client) {
        if (!initialized || client == null) {
            return;
        }
        // Retries stop on any of three conditions: the budget runs out, STATE reports support, or
        // the connection is lost.
        if (helloRetriesRemaining > 0 && !STATE.isServerSupported()
            && client.getConnection() != null) {
            if (helloRetryTicks <= 0) {
                HubNetworking.sendHello();
                helloRetriesRemaining--;
                helloRetryTicks = HELLO_RETRY_INTERVAL_TICKS;
            } else {
                helloRetryTicks--;
            }
        }
        if (hubMenuKey == null) {
            return;
        }
        // Every queued click is drained on this tick. Clicks within 250 ms of the last accepted
        // one are dropped, not deferred.
        while (hubMenuKey.consumeClick()) {
            long now = System.currentTimeMillis();
            if (now - lastOpenRequestMs < OPEN_DEBOUNCE_MS) {
                continue;
            }
            // The timestamp updates before the player check, so a press with no player still
            // starts a new debounce window.
            lastOpenRequestMs = now;
            if (client.player == null || client.player.connection == null) {
                continue;
            }
            if (STATE.isServerSupported()) {
                HubNetworking.sendOpenRequest();
            } else {
                // Fallback when the server extension is absent: run /menu.
                client.player.connection.sendCommand("menu");
            }
        }
    }

    /** Inbound task body: decode the frame, drop invalid frames, route
     * valid messages into {@link HubMenuState}. */
    public static void onS2cBytes(Minecraft client, byte[] bytes) {
        // Frames that the receiver already screened can still arrive empty, because an oversize
        // frame is read as an empty array.
        if (!initialized || bytes == null || bytes.length == 0) {
            return;
        }
        Optional<HubMenuModel.S2cMessage> decoded = HubProtocolClient.decodeS2c(bytes);
        if (decoded.isEmpty()) {
            LOG.debug("hub s2c rejected (len={})", bytes.length);
            return;
        }
        // The pattern switch has no default, so every message type that decode can return needs
        // its own case here.
        switch (decoded.get()) {
            case HubMenuModel.HelloAck ack -> {
                STATE.markServerSupported();
                helloRetriesRemaining = 0;
                LOG.debug("hub HELLO_ACK serverVersion={}", ack.serverVersion());
            }
            case HubMenuModel.OpenMenu open -> {
                STATE.applyOpenMenu(open.snapshot());
                helloRetriesRemaining = 0;
                // Update an already-open hub screen in place; only open a new
                // one when no hub menu screen exists.
                if (client != null && client.gui != null) {
                    if (client.gui.screen() instanceof HubMenuScreen screen) {
                        screen.onSnapshotUpdated();
                    } else {
                        // Releases the mouse grab before opening the screen, so the cursor is free
                        // to use in the new menu.
                        client.mouseHandler.releaseMouse();
                        client.gui.setScreen(new HubMenuScreen());
                    }
                }
            }
            case HubMenuModel.StateUpdate update -> {
                STATE.applyStateUpdate(update.dashboard());
                if (client != null && client.gui != null
                    && client.gui.screen() instanceof HubMenuScreen screen) {
                    screen.onDashboardUpdated();
                }
            }
            case HubMenuModel.PanelViewMessage panel -> {
                // The screen refreshes only when applyPanelView returns true; a false return
                // leaves the open screen as it was.
                if (STATE.applyPanelView(panel.view())
                    && client != null
                    && client.gui != null
                    && client.gui.screen() instanceof HubMenuScreen screen) {
                    screen.onPanelViewUpdated();
                }
            }
        }
    }

    /**
     * Toggles a pin and persists the local pin selection.
     *
     * @return new pinned state
     */
    public static boolean togglePinAndSave(String entryId) {
        boolean pinned = STATE.togglePin(entryId);
        // Before init, pinFile is null, so the toggle changes memory only and is never written.
        if (pinFile != null) {
            try {
                HubPinStore.save(
                    pinFile,
                    STATE.pinnedIds(),
                    STATE.isPinsCustomized()
                );
            } catch (Exception ex) {
                // A failed save is logged and then ignored, so the caller still gets the in-memory
                // pinned state.
                LOG.warn("failed to save hub pins: {}", ex.toString());
            }
        }
        return pinned;
    }

}
