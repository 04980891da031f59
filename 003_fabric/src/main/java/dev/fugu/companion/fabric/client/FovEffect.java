/*
 * Turns FOV messages from the server into a multiplier on the FOV the game would otherwise render.
 * onBytes decodes each payload and feeds it into a single shared FovPlayback, stamped with the
 * player's current tick and the user's settings. scaleDegrees asks that playback for the
 * multiplier at the tick plus the partial tick and combines it with the base degrees and vanilla's
 * FOV effect scale. clear resets the playback state.
 */
package dev.fugu.companion.fabric.client;

import dev.fugu.companion.protocol.FovDegrees;
import dev.fugu.companion.protocol.FovPlayback;
import dev.fugu.companion.protocol.FovS2C;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;

/**
 * Applies server-authored FOV playback as a multiplier over current vanilla FOV.
 */
public final class FovEffect {
    /**
     * Single playback state shared by onBytes, clear and scaleDegrees; all of them use the same
     * tick clock from tick().
     */
    private static final FovPlayback PLAYBACK = new FovPlayback();

    private FovEffect() {
    }

    public static void onBytes(byte[] data) {
        Minecraft client = Minecraft.getInstance();
        FovClientSettings.ensureLoaded(gameDir(client));
        FovS2C message = FovS2C.decode(data);
        PLAYBACK.accept(
                message,
                tick(client),
                FovClientSettings.fovEffect(),
                FovClientSettings.reduceMotion());
    }

    public static void clear() {
        PLAYBACK.clear();
    }

    /**
     * Scales {@code baseDegrees} by the current playback multiplier, taking the vanilla
     * FOV effect scale option into account.
     */
    public static float scaleDegrees(float baseDegrees, float partialTick) {
        Minecraft client = Minecraft.getInstance();
        FovClientSettings.ensureLoaded(gameDir(client));
        double multiplier = PLAYBACK.multiplierAt(
                tick(client) + partialTick,
                FovClientSettings.fovEffect(),
                FovClientSettings.reduceMotion());
        return FovDegrees.scale(baseDegrees, multiplier, vanillaFovEffectScale(client));
    }

    /**
     * Falls back to 0.0 when options are not ready or the value is not a finite Double.
     */
    private static double vanillaFovEffectScale(Minecraft client) {
        if (client.options == null) {
            return 0.0;
        }
        Object raw = client.options.fovEffectScale().get();
        if (raw instanceof Double scale && Double.isFinite(scale)) {
            return scale;
        }
        return 0.0;
    }

    /**
     * Uses the player's tickCount as the playback clock, and 0.0 when there is no player, so
     * messages received without a player are stamped at tick 0.
     */
    private static double tick(Minecraft client) {
        if (client.player == null) {
            return 0.0;
        }
        return client.player.tickCount;
    }

    /**
     * A null result makes FovClientSettings.ensureLoaded return without loading, leaving the
     * settings at their defaults until a later call has a directory.
     */
    private static Path gameDir(Minecraft client) {
        if (client.gameDirectory == null) {
            return null;
        }
        return client.gameDirectory.toPath();
    }
}
