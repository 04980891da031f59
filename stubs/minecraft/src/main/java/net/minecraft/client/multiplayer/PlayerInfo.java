/*
 * Stand-in for the game's PlayerInfo (Minecraft and Fabric are not served): a player-list row.
 */
package net.minecraft.client.multiplayer;

import java.util.UUID;

public record PlayerInfo(Profile getProfile) {
    public record Profile(UUID id, String name) {
    }
}
