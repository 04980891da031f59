/*
 * Stand-in for the game's ScreenEvents (Minecraft and Fabric are not served): screen events.
 */
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT =
            new Event<>(list -> (client, screen, w, h) -> list.forEach(l -> l.afterInit(client, screen, w, h)));
    private static final Map<Screen, Event<AfterExtract>> AFTER_EXTRACT = new WeakHashMap<>();

    private ScreenEvents() {
    }

    /** The screen's own after-draw event. */
    public static synchronized Event<AfterExtract> afterExtract(Screen screen) {
        // Listeners stay with a screen until it is collected, whereas Fabric clears a screen's own
        // listeners each time it is initialised.
        return AFTER_EXTRACT.computeIfAbsent(screen, s -> new Event<>(list -> (sc, g, mx, my, pt) ->
                list.forEach(l -> l.afterExtract(sc, g, mx, my, pt))));
    }

    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }

    public interface AfterExtract {
        void afterExtract(Screen screen, GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickProgress);
    }
}
