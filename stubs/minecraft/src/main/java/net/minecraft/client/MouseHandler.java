/*
 * Stand-in for the game's MouseHandler (Minecraft and Fabric are not served): the mouse.
 */
package net.minecraft.client;

public final class MouseHandler {
    private boolean grabbed = true;

    public void releaseMouse() {
        grabbed = false;
    }

    public boolean isMouseGrabbed() {
        return grabbed;
    }
}
