/*
 * Stand-in for Bukkit's API: keeps one provider per service type for other plugins to load.
 */
package org.bukkit.plugin;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ServicesManager {
  private final Map<Class<?>, Object> providers = new ConcurrentHashMap<>();

  public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
    providers.put(service, provider);
  }

  public void unregister(Class<?> service, Object provider) {
    providers.remove(service, provider);
  }

  /** The registered provider, or null when none is. */
  public <T> T load(Class<T> service) {
    return service.cast(providers.get(service));
  }
}
