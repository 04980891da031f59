/*
 * Stand-in for the game's PackType (Minecraft and Fabric are not served): resource pack types.
 */
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES
}
