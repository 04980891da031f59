/*
 * Stand-in for Bukkit's API: the server, holding its messenger, plugin manager and services
 * manager.
 */
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.messaging.Messenger;

public final class Server {
  private final Messenger messenger = new Messenger();
  private final PluginManager pluginManager = new PluginManager();
  private final ServicesManager servicesManager = new ServicesManager();

  public Messenger getMessenger() {
    return messenger;
  }

  public PluginManager getPluginManager() {
    return pluginManager;
  }

  public ServicesManager getServicesManager() {
    return servicesManager;
  }
}
