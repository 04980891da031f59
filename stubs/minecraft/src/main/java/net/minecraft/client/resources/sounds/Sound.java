/*
 * Stand-in for the game's Sound (Minecraft and Fabric are not served): a resolved sound file.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public record Sound(Identifier getPath) {
}
