/*
 * Stand-in for the game's ResourceKey (Minecraft and Fabric are not served): the key of a level (dimension).
 */
package net.minecraft.resources;

public record ResourceKey<T>(Identifier identifier) {
}
