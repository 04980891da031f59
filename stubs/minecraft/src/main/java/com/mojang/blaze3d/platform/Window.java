/*
 * Stand-in for the game's Window (Minecraft and Fabric are not served): the game window: a fixed 854x480 at GUI scale 2, and the keys held down.
 */
package com.mojang.blaze3d.platform;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Window {
    private final Set<Integer> heldKeys = ConcurrentHashMap.newKeySet();

    public int getGuiScaledWidth() {
        return 427;
    }

    public int getGuiScaledHeight() {
        return 240;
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
