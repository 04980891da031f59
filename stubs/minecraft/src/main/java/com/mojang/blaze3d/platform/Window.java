/*
 * Stand-in for the game's Window (Minecraft and Fabric are not served): the game window: 854x480 at GUI scale 2 unless the host
 * sets another GUI size, and the keys held down.
 */
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Window {
    private final Set<Integer> heldKeys = ConcurrentHashMap.newKeySet();
    private int guiScaledWidth = 427;
    private int guiScaledHeight = 240;

    public int getGuiScaledWidth() {
        return guiScaledWidth;
    }

    public int getGuiScaledHeight() {
        return guiScaledHeight;
    }

    /** The window resized: its size in GUI px. */
    public void setGuiScaledSize(int width, int height) {
        guiScaledWidth = width;
        guiScaledHeight = height;
    }

    public int getGuiScale() {
        return 2;
    }

    public void setKeyHeld(int key, boolean held) {
        if (held) {
            heldKeys.add(key);
        } else {
            heldKeys.remove(key);
        }
    }

    public boolean isKeyHeld(int key) {
        return heldKeys.contains(key);
    }
}
