/*
 * Stand-in for the game's ClientLevelEvents (Minecraft and Fabric are not served): level change events.
 */
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.Level;

public final class ClientLevelEvents {
    public static final Event<AfterChange> AFTER_CLIENT_LEVEL_CHANGE =
            new Event<>(list -> (client, level) -> list.forEach(l -> l.afterLevelChange(client, level)));

    private ClientLevelEvents() {
    }

    public interface AfterChange {
        void afterLevelChange(Minecraft client, Level level);
    }
}
