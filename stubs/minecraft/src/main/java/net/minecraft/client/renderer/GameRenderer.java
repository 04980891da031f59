/*
 * Stand-in for the game's GameRenderer (Minecraft and Fabric are not served): the game renderer: the field of view.
 */
package net.minecraft.client.renderer;

import net.minecraft.client.Minecraft;

public class GameRenderer {
    private final Minecraft minecraft;

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** The field of view in degrees for this frame. */
    public float getFov(float partialTick) {
        return minecraft.options.fov().get().floatValue();
    }
}
