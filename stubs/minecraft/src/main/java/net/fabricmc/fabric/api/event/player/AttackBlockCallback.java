/*
 * Stand-in for the game's AttackBlockCallback (Minecraft and Fabric are not served): the attack-block callback.
 */
package net.fabricmc.fabric.api.event.player;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.Level;

public interface AttackBlockCallback {
    Event<AttackBlockCallback> EVENT = new Event<>(list -> (player, level, hand, pos, direction) -> {
        for (AttackBlockCallback callback : list) {
            InteractionResult result = callback.interact(player, level, hand, pos, direction);
            if (result != InteractionResult.PASS) {
                return result;
            }
        }
        return InteractionResult.PASS;
    });

    /**
     * Fabric passes any Player and a Direction; here the player is client-side and the direction a
     * String.
     */
    InteractionResult interact(AbstractClientPlayer player, Level level, InteractionHand hand, BlockPos pos, String direction);
}
