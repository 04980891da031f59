/*
 * Stand-in for Bukkit's API: removes a listener from the server's event dispatch.
 */
package org.bukkit.event;

import org.bukkit.Bukkit;

public final class HandlerList {
  private HandlerList() {}

  public static void unregisterAll(Listener listener) {
    Bukkit.getServer().getPluginManager().unregisterEvents(listener);
  }
}
