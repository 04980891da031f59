/*
 * Stand-in for Bukkit's API: keeps registered listeners and calls their @EventHandler methods whose
 * parameter accepts the event.
 */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public final class PluginManager {
  private final List<Listener> listeners = new CopyOnWriteArrayList<>();

  public void registerEvents(Listener listener, Plugin plugin) {
    listeners.add(listener);
  }

  public void unregisterEvents(Listener listener) {
    listeners.remove(listener);
  }

  public void callEvent(Object event) {
    for (Listener listener : listeners) {
      for (Method method : listener.getClass().getMethods()) {
        if (method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1
            && method.getParameterTypes()[0].isInstance(event)) {
          try {
            method.setAccessible(true);
            method.invoke(listener, event);
          } catch (IllegalAccessException | InvocationTargetException ex) {
            throw new IllegalStateException("event handler failed: " + method, ex);
          }
        }
      }
    }
  }
}
