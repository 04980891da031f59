/*
 * Stand-in for the game's ResourceManagerReloadListener (Minecraft and Fabric are not served): a reload listener.
 */
package net.minecraft.server.packs.resources;

public interface ResourceManagerReloadListener {
    void onResourceManagerReload(ResourceManager manager);
}
