/*
 * Stand-in for the game's CustomPacketPayload (Minecraft and Fabric are not served): a custom payload and its type.
 */
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
