/*
 * Stand-in for the game's SoundSource (Minecraft and Fabric are not served): sound categories.
 */
package net.minecraft.sounds;

public enum SoundSource {
    MASTER,
    RECORDS
}
