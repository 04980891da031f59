/*
 * Stand-in for the game's BlockState (Minecraft and Fabric are not served): a block in the level.
 */
package net.minecraft.world.level.block;

public record BlockState(Block block) {
    public boolean is(Block other) {
        return block.equals(other);
    }
}
