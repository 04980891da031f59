/*
 * Stand-in for the game's FilterMode (Minecraft and Fabric are not served): texture filtering.
 */
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST,
    LINEAR
}
