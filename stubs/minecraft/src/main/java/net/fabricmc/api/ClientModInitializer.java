/*
 * Stand-in for the game's ClientModInitializer (Minecraft and Fabric are not served): the client entrypoint.
 */
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
