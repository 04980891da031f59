/*
 * Stand-in for Bukkit's API: receives plugin messages a client sends on a registered channel.
 */
package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

public interface PluginMessageListener {
  void onPluginMessageReceived(String channel, Player player, byte[] message);
}
