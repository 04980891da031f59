/*
 * Stand-in for the game's OptionInstance (Minecraft and Fabric are not served): an options value.
 */
package net.minecraft.client;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    private final String key;
    private final CaptionBasedToString<T> toString;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String key, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initial, Consumer<T> onValueUpdate) {
        this.key = key;
        this.toString = toString;
        this.onValueUpdate = onValueUpdate;
        this.value = initial;
    }

    /** An option without a change callback, as the game's own settings are. */
    public OptionInstance(String key, T initial) {
        this(key, noTooltip(), (caption, v) -> Component.literal(caption.getString() + ": " + v), null, initial, v -> {
        });
    }

    public static <T> TooltipSupplier<T> noTooltip() {
        return value -> null;
    }

    public T get() {
        return value;
    }

    /** Sets the value and runs the change callback when it changed. */
    public void set(T newValue) {
        if (!newValue.equals(value)) {
            value = newValue;
            onValueUpdate.accept(newValue);
        }
    }

    /** The widget label, as the options screen shows it. */
    public Component label() {
        return toString.toString(Component.translatable(key), value);
    }

    public interface TooltipSupplier<T> {
        Component apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
    }

    public enum UnitDouble implements ValueSet<Double> {
        INSTANCE
    }
}
