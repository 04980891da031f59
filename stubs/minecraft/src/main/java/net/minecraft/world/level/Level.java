/*
 * Stand-in for the game's Level (Minecraft and Fabric are not served): the client level: its dimension, players and the blocks set in it.
 */
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BlockState;
import net.minecraft.world.level.block.Blocks;

public class Level {
    private final ResourceKey<Level> dimension;
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final Map<BlockPos, Block> blocks = new HashMap<>();

    public Level(Identifier dimension, AbstractClientPlayer player) {
        this.dimension = new ResourceKey<>(dimension);
        if (player != null) {
            players.add(player);
        }
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    /**
     * Always true in this stub, while the game's Level answers per instance and gives false for
     * server levels.
     */
    public boolean isClientSide() {
        return true;
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }

    public void setBlock(BlockPos pos, Block block) {
        blocks.put(pos, block);
    }

    public BlockState getBlockState(BlockPos pos) {
        return new BlockState(blocks.getOrDefault(pos, Blocks.AIR));
    }
}
