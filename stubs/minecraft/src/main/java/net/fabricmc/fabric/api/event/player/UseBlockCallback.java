/*
 * Stand-in for the game's UseBlockCallback (Minecraft and Fabric are not served): the use-block callback.
 */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;

public interface UseBlockCallback {
    Event<UseBlockCallback> EVENT = new Event<>(list -> (player, level, hand, hit) -> {
        for (UseBlockCallback callback : list) {
            InteractionResult result = callback.interact(player, level, hand, hit);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        return InteractionResult.PASS;
    });

    InteractionResult interact(AbstractClientPlayer player, Level level, InteractionHand hand, BlockHitResult hitResult);

    /**
     * Unlike the game's BlockHitResult, this record holds only the block position, with no face or
     * hit location.
     */
    record BlockHitResult(BlockPos getBlockPos) {
    }
}
