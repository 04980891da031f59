/*
 * Holds at most one FOV service per server, starts it and publishes it through the Bukkit services
 * manager. install and uninstall are synchronized on the class, so they cannot interleave.
 */
package dev.fugu.companion.bridge;

import dev.fugu.companion.protocol.CompanionChannel;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class CompanionFovServices {
  /**
   * The single started service, or null when none is installed.
   */
  private static CompanionFovBukkitService installed;

  private CompanionFovServices() {}

  public static synchronized CompanionFovService install(JavaPlugin plugin) {
    Objects.requireNonNull(plugin, "plugin");
    // A later install from any plugin returns the existing service and ignores its own plugin
    // argument.
    if (installed != null) return installed;
    CompanionFovBukkitService service = new CompanionFovBukkitService(plugin);
    service.start();
    Bukkit.getServicesManager().register(CompanionFovService.class, service, plugin, ServicePriority.Normal);
    installed = service;
    plugin.getLogger().info("Companion FOV service registered channel=" + CompanionChannel.FOV_S2C.namespacedId());
    return service;
  }

  public static synchronized void uninstall(JavaPlugin plugin) {
    CompanionFovBukkitService service = installed;
    // Only the plugin that installed the service can remove it; other callers, and calls with
    // null, do nothing.
    if (service == null || plugin == null || !service.ownedBy(plugin)) return;
    installed = null;
    service.stop();
    Bukkit.getServicesManager().unregister(CompanionFovService.class, service);
  }
}
