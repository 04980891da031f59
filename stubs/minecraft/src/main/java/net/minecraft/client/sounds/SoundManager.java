/*
 * Stand-in for the game's SoundManager (Minecraft and Fabric are not served): the sound manager.
 */
package net.minecraft.client.sounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    public static final Sound EMPTY_SOUND = new Sound(Identifier.fromNamespaceAndPath("minecraft", "empty"));
    public static final Sound INTENTIONALLY_EMPTY_SOUND =
            new Sound(Identifier.fromNamespaceAndPath("minecraft", "intentionally_empty"));

    /** The sound file an event id names: sounds/<path>.ogg, or empty when there is none. */
    public Sound resolve(Identifier event) {
        Identifier file = Identifier.fromNamespaceAndPath(event.getNamespace(),
                "sounds/" + event.getPath().replace('.', '/') + ".ogg");
        return Thread.currentThread().getContextClassLoader().getResource("assets/" + file.getNamespace() + "/"
                + file.getPath()) == null ? EMPTY_SOUND : new Sound(file);
    }

    /** Plays a sound as the game would: resolves its file and reports it (no sound engine here). */
    public void play(SoundInstance sound) {
        sound.resolve(this);
        Minecraft.report("sound " + sound.getIdentifier() + " " + sound.getSound().getPath());
    }
}
