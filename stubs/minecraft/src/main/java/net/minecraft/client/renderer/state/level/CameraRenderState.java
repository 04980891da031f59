/*
 * Stand-in for the game's CameraRenderState (Minecraft and Fabric are not served): the camera of a level frame.
 */
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public final class CameraRenderState {
    public Vec3 pos;
    public Quaternionf orientation;

    public CameraRenderState(Vec3 pos, Quaternionf orientation) {
        this.pos = pos;
        this.orientation = orientation;
    }
}
