/*
 * Stand-in for Bukkit's API: the priority a service provider is registered with.
 */
package org.bukkit.plugin;

public enum ServicePriority {
  Normal
}
