/*
 * Stand-in for the game's ClientPacketListener (Minecraft and Fabric are not served): the connection to the server: what the mod sends is reported.
 */
package net.minecraft.client.multiplayer;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

public final class ClientPacketListener {
    private final Set<String> serverChannels;

    public ClientPacketListener(Set<String> serverChannels) {
        this.serverChannels = serverChannels;
    }

    public void sendCommand(String command) {
        Minecraft.report("command /" + command);
    }

    /** Whether the server declared it takes payloads on channel. */
    public boolean canSend(Identifier channel) {
        return serverChannels.contains(channel.toString());
    }

    /** A payload to the server. */
    public void sendPayload(Identifier channel, byte[] data) {
        String text = new String(data, StandardCharsets.UTF_8);
        boolean printable = text.chars().allMatch(c -> c >= 0x20 && c != 0xFFFD)
                && Arrays.equals(text.getBytes(StandardCharsets.UTF_8), data);
        Minecraft.report("c2s " + channel + " " + (printable && !text.isEmpty() ? text : HexFormat.of().formatHex(data)));
    }
}
