/*
 * Stand-in for the game's SimpleSoundInstance (Minecraft and Fabric are not served): a sound event
 * played at a position.
 */
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.resources.Identifier;

public class SimpleSoundInstance implements SoundInstance {
    private final Identifier id;
    private final double x;
    private final double y;
    private final double z;
    private Sound sound;

    public SimpleSoundInstance(Identifier id, double x, double y, double z) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public Identifier getIdentifier() {
        return id;
    }

    @Override
    public Sound getSound() {
        return sound;
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    /** Picks the sound file the event names. */
    @Override
    public void resolve(SoundManager manager) {
        sound = manager.resolve(id);
    }
}
