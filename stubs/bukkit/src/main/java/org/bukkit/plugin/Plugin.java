/*
 * Stand-in for Bukkit's API: a plugin as the server sees it.
 */
package org.bukkit.plugin;

import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
  Server getServer();

  Logger getLogger();
}
