/*
 * Stand-in for the game's ClickEvent (Minecraft and Fabric are not served): what clicking a chat line does.
 */
package net.minecraft.network.chat;

import java.net.URI;

public interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }

    record RunCommand(String command) implements ClickEvent {
    }
}
