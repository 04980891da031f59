/*
 * Stand-in for Bukkit's API: the static entry point to the one server of this process.
 */
package org.bukkit;

import org.bukkit.plugin.ServicesManager;

public final class Bukkit {
  private static final Server SERVER = new Server();

  private Bukkit() {}

  public static Server getServer() {
    return SERVER;
  }

  public static ServicesManager getServicesManager() {
    return SERVER.getServicesManager();
  }
}
