/*
 * Stand-in for the game's MouseHandler (Minecraft and Fabric are not served): the mouse, which a screen frees.
 */
package net.minecraft.client;

public final class MouseHandler {
    /** The host has no captured cursor to free. */
    public void releaseMouse() {
    }
}
