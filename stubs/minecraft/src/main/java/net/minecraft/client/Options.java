/*
 * Stand-in for the game's Options (Minecraft and Fabric are not served): the game options the mod reads.
 */
package net.minecraft.client;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;

/**
 * Every option starts at its default and is never loaded from or saved to options.txt, unlike the
 * game.
 */
public final class Options {
    private final OptionInstance<Double> fovEffectScale = new OptionInstance<>("options.fovEffectScale", 1.0);
    private final OptionInstance<Integer> fov = new OptionInstance<>("options.fov", 70);
    private final OptionInstance<Double> chatScale = new OptionInstance<>("options.chat.scale", 1.0);
    private final OptionInstance<Double> chatLineSpacing = new OptionInstance<>("options.chat.line_spacing", 0.0);
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new EnumMap<>(SoundSource.class);

    public Options() {
        for (SoundSource source : SoundSource.values()) {
            soundVolumes.put(source, new OptionInstance<>("soundCategory." + source.name().toLowerCase(), 1.0));
        }
    }

    /**
     * A literal here, where the game builds a translatable generic-value label.
     */
    public static Component genericValueLabel(Component caption, Component value) {
        return Component.literal(caption.getString() + ": " + value.getString());
    }

    public OptionInstance<Double> fovEffectScale() {
        return fovEffectScale;
    }

    public OptionInstance<Integer> fov() {
        return fov;
    }

    public OptionInstance<Double> chatScale() {
        return chatScale;
    }

    public OptionInstance<Double> chatLineSpacing() {
        return chatLineSpacing;
    }

    public OptionInstance<Double> getSoundSourceOptionInstance(SoundSource source) {
        return soundVolumes.get(source);
    }

    public float getSoundSourceVolume(SoundSource source) {
        return soundVolumes.get(source).get().floatValue();
    }
}
