/*
 * Stand-in for the game's ChatScreen (Minecraft and Fabric are not served): the open chat, where a click on a chat line runs its click command.
 */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public class ChatScreen extends Screen {
    public ChatScreen() {
        super(Component.literal("chat"));
    }

    /** A clicked chat style: a run_command click sends its command to the server; true when it was handled. */
    public boolean handleComponentClicked(Style style, boolean insertion) {
        if (insertion || !(style.getClickEvent() instanceof ClickEvent.RunCommand run) || minecraft.getConnection() == null) {
            return false;
        }
        minecraft.getConnection().sendCommand(run.command().startsWith("/") ? run.command().substring(1) : run.command());
        return true;
    }
}
