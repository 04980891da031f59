/*
 * Stand-in for Bukkit's API: a connected player with the plugin channels its client listens on.
 * It keeps every plugin message sent to it; a send on a channel the plugin has not registered as
 * outgoing throws.
 */
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.bukkit.plugin.Plugin;

public final class Player {
  private final UUID uniqueId;
  private final Set<String> listeningChannels;
  private final List<Message> received = new ArrayList<>();

  /** One plugin message as the client got it. */
  public record Message(String channel, byte[] data) {}

  public Player(UUID uniqueId, String... listeningChannels) {
    this.uniqueId = uniqueId;
    this.listeningChannels = Set.of(listeningChannels);
  }

  public UUID getUniqueId() {
    return uniqueId;
  }

  public Set<String> getListeningPluginChannels() {
    return listeningChannels;
  }

  public void sendPluginMessage(Plugin source, String channel, byte[] message) {
    if (!source.getServer().getMessenger().isOutgoingChannelRegistered(source, channel)) {
      throw new IllegalArgumentException("outgoing channel not registered: " + channel);
    }
    received.add(new Message(channel, message.clone()));
  }

  /** Messages sent to this player, oldest first. */
  public List<Message> getReceivedMessages() {
    return List.copyOf(received);
  }
}
