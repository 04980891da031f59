/*
 * Stand-in for the game's Vec3 (Minecraft and Fabric are not served): a position.
 */
package net.minecraft.world.phys;

public final class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
