/*
 * Stand-in for the game's DeltaTracker (Minecraft and Fabric are not served): the frame time.
 */
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = () -> 1.0f;

    float getGameTimeDeltaPartialTick();
}
