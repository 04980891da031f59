/*
 * Stand-in for the game's MessageSignature (Minecraft and Fabric are not served): a chat message signature.
 */
package net.minecraft.network.chat;

public record MessageSignature(byte[] bytes) {
}
