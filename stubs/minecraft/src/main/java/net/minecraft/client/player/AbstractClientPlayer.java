/*
 * Stand-in for the game's AbstractClientPlayer (Minecraft and Fabric are not served): the local player.
 */
package net.minecraft.client.player;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.world.phys.Vec3;

public class AbstractClientPlayer {
    public final ClientPacketListener connection;
    public int tickCount;
    private final UUID uuid;
    private Vec3 position = new Vec3(0.5, 64.0, 0.5);
    private float yRot;

    public AbstractClientPlayer(UUID uuid, ClientPacketListener connection) {
        this.uuid = uuid;
        this.connection = connection;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public float getYRot() {
        return yRot;
    }

    /**
     * Eye height is a fixed 1.62 here, while the game's player takes it from its current pose, so
     * it sits lower when crouching or swimming.
     */
    public Vec3 getEyePosition() {
        return new Vec3(position.x, position.y + 1.62, position.z);
    }

    public void moveTo(double x, double y, double z, float yaw) {
        position = new Vec3(x, y, z);
        yRot = yaw;
    }

    /** A system message lands in the chat. */
    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.hud.getChat().addSystemMessage(message);
    }

    public void sendOverlayMessage(Component message) {
        Minecraft.report("overlay " + message.getString());
    }
}
