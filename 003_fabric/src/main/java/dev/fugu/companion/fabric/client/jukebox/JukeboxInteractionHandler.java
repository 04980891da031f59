/*
 * Turns Ctrl+Shift clicks on a jukebox into requests sent over the network. Using the block asks
 * for the UI and attacking it asks for the backpack toggle. register installs two Fabric callbacks
 * once. Each callback checks side, target, keys and block type, then calls sendDebounced.
 * sendDebounced shares one timestamp across both actions, so an open and a toggle close together
 * suppress each other. It then forwards the dimension and coordinates to
 * JukeboxNetworking.sendInteractJukebox.
 */
package dev.fugu.companion.fabric.client.jukebox;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;

import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.lwjgl.glfw.GLFW;

public final class JukeboxInteractionHandler {
	/**
	 * Example: a send at t=1000 blocks anything before t=1180. A second click at t=1150 gives 150
	 * < 180 and is dropped.
	 */
	private static final long DEBOUNCE_MS = 180L;
	/**
	 * Guards against installing the callbacks a second time.
	 */
	private static volatile boolean registered;
	/**
	 * Starts at 0, so the first send always passes the window check.
	 */
	private static long lastSentMs;

	private JukeboxInteractionHandler() {}

	public static void register() {
		if (registered) return;
		registered = true;
		UseBlockCallback.EVENT.register((player, level, hand, hitResult) -> {
			if (!level.isClientSide()) return InteractionResult.PASS;
			// The use callback can fire once per hand for a click, so only the main-hand pass
			// sends a request.
			if (hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
			if (hitResult == null) return InteractionResult.PASS;
			BlockPos pos = hitResult.getBlockPos();
			// PASS leaves ordinary clicks, without both modifiers, to vanilla handling.
			if (!isCtrlShiftHeld()) return InteractionResult.PASS;
			if (!level.getBlockState(pos).is(Blocks.JUKEBOX)) return InteractionResult.PASS;
			sendDebounced("OPEN_UI", level, pos);
			// FAIL stops later callbacks and vanilla handling and, unlike SUCCESS, sends no use
			// packet, so the server does not also use the jukebox.
			return InteractionResult.FAIL;
		});
		// Attacks carry no hand filter, because the attack callback has no off-hand pass to skip.
		AttackBlockCallback.EVENT.register((player, level, hand, pos, direction) -> {
			if (!level.isClientSide()) return InteractionResult.PASS;
			if (pos == null) return InteractionResult.PASS;
			if (!isCtrlShiftHeld()) return InteractionResult.PASS;
			if (!level.getBlockState(pos).is(Blocks.JUKEBOX)) return InteractionResult.PASS;
			sendDebounced("TOGGLE_BACKPACK", level, pos);
			return InteractionResult.FAIL;
		});
	}

	private static void sendDebounced(String action, Level level, BlockPos pos) {
		long now = System.currentTimeMillis();
		if (now - lastSentMs < DEBOUNCE_MS) return;
		lastSentMs = now;
		// The dimension identifier string tells the receiver which world the coordinates belong
		// to.
		String worldKey = level.dimension().identifier().toString();
		JukeboxNetworking.sendInteractJukebox(action, worldKey, pos.getX(), pos.getY(), pos.getZ());
	}

	public static boolean isCtrlShiftHeld() {
		Minecraft client = Minecraft.getInstance();
		// Before the window exists, no key can count as held.
		if (client == null || client.getWindow() == null) return false;
		Window window = client.getWindow();
		// GLFW key codes: 341/345 left/right control, 340/344 left/right shift
		boolean ctrl = InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_CONTROL);
		boolean shift = InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
		// Either the left or the right key of each modifier counts.
		return ctrl && shift;
	}
}
