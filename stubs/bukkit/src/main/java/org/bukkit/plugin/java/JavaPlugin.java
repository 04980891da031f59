/*
 * Stand-in for Bukkit's API: the base class of a plugin, running on the one server of this
 * process and logging under its class name.
 */
package org.bukkit.plugin.java;

import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
  private final Logger logger = Logger.getLogger(getClass().getName());

  @Override
  public Server getServer() {
    return Bukkit.getServer();
  }

  @Override
  public Logger getLogger() {
    return logger;
  }
}
