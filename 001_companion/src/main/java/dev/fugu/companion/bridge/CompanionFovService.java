/*
 * Contract for pushing a timed FOV change to one player and resetting it.
 */
package dev.fugu.companion.bridge;

import org.bukkit.entity.Player;

public interface CompanionFovService {
  boolean sendFov(Player player, double multiplier, int fadeInTicks, int holdTicks, int fadeOutTicks);

  void resetFov(Player player);
}
