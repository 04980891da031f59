/*
 * Stand-in for the game's MouseButtonEvent (Minecraft and Fabric are not served): a mouse click.
 */
package net.minecraft.client.input;

public record MouseButtonEvent(double x, double y, int button) {
}
