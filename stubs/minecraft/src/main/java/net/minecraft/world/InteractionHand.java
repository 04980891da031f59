/*
 * Stand-in for the game's InteractionHand (Minecraft and Fabric are not served): the hands.
 */
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
