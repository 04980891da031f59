/*
 * Stand-in for the game's LevelRenderEvents (Minecraft and Fabric are not served): level render events.
 */
package net.fabricmc.fabric.api.client.rendering.v1.level;

import net.fabricmc.fabric.api.event.Event;

public final class LevelRenderEvents {
    public static final Event<CollectSubmits> COLLECT_SUBMITS =
            new Event<>(list -> context -> list.forEach(l -> l.collectSubmits(context)));

    private LevelRenderEvents() {
    }

    public interface CollectSubmits {
        void collectSubmits(LevelRenderContext context);
    }
}
