/*
 * Stand-in for Bukkit's API: keeps each plugin's outgoing channels and the listeners registered
 * for incoming channels, and hands a client's message to every listener of its channel.
 */
package org.bukkit.plugin.messaging;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class Messenger {
  private record Incoming(Plugin plugin, String channel, PluginMessageListener listener) {}

  private record Outgoing(Plugin plugin, String channel) {}

  private final Set<Outgoing> outgoing = ConcurrentHashMap.newKeySet();
  private final List<Incoming> incoming = new CopyOnWriteArrayList<>();

  public void registerOutgoingPluginChannel(Plugin plugin, String channel) {
    outgoing.add(new Outgoing(plugin, channel));
  }

  public void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
    outgoing.remove(new Outgoing(plugin, channel));
  }

  public boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
    return outgoing.contains(new Outgoing(plugin, channel));
  }

  public void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
    incoming.add(new Incoming(plugin, channel, listener));
  }

  public void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
    incoming.remove(new Incoming(plugin, channel, listener));
  }

  /** Delivers a message the client of source sent on channel. */
  public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
    for (Incoming registration : incoming) {
      if (registration.channel().equals(channel)) {
        registration.listener().onPluginMessageReceived(channel, source, message);
      }
    }
  }
}
