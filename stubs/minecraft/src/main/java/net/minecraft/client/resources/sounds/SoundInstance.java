/*
 * Stand-in for the game's SoundInstance (Minecraft and Fabric are not served): a sound about to play.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;

public interface SoundInstance {
    Identifier getIdentifier();

    Sound getSound();

    double getX();

    double getY();

    double getZ();

    void resolve(SoundManager manager);
}
