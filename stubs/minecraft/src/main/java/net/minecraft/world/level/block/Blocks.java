/*
 * Stand-in for the game's Blocks (Minecraft and Fabric are not served): the block types the mod names.
 */
package net.minecraft.world.level.block;

public final class Blocks {
    public static final Block AIR = new Block("air");
    public static final Block JUKEBOX = new Block("jukebox");

    private Blocks() {
    }

    public static Block byName(String name) {
        return switch (name) {
            case "jukebox" -> JUKEBOX;
            case "air" -> AIR;
            default -> new Block(name);
        };
    }
}
