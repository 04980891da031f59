/*
 * Stand-in for the game's KeyEvent (Minecraft and Fabric are not served): a key press.
 */
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
