/*
 * Stand-in for the game's ServerData (Minecraft and Fabric are not served): the server being played on.
 */
package net.minecraft.client.multiplayer;

public final class ServerData {
    public final String ip;

    public ServerData(String ip) {
        this.ip = ip;
    }
}
