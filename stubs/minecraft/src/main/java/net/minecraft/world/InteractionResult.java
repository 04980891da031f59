/*
 * Stand-in for the game's InteractionResult (Minecraft and Fabric are not served): interaction results.
 */
package net.minecraft.world;

public enum InteractionResult {
    PASS,
    SUCCESS,
    FAIL
}
