/*
 * Sends timed FOV changes to players over a plugin message channel, but only to clients judged
 * able to decode them. A per-player support map is filled from Hello messages on the hello
 * channel, or inferred from the channel list the client listens on, and is cleared on quit and on
 * stop. start must run before any send so that both channels and the quit listener are registered,
 * and stop undoes all three. If a send fails, the channel is added reflectively and the send is
 * retried once.
 */
package dev.fugu.companion.bridge;

import dev.fugu.companion.protocol.CompanionChannel;
import dev.fugu.companion.protocol.FovS2C;
import dev.fugu.companion.protocol.HelloC2S;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.PluginMessageListener;

final class CompanionFovBukkitService implements CompanionFovService, Listener, PluginMessageListener {
  private final JavaPlugin plugin;
  private final String fovChannel = CompanionChannel.FOV_S2C.namespacedId();
  private final String helloChannel = CompanionChannel.HELLO_C2S.namespacedId();
  /**
   * Keyed by player UUID and shared by the Hello callback, the quit handler and senders; a missing
   * entry means nothing is known yet.
   */
  private final Map<UUID, FovAudience.Support> support = new ConcurrentHashMap<>();

  CompanionFovBukkitService(JavaPlugin plugin) {
    this.plugin = plugin;
  }

  void start() {
    plugin.getServer().getMessenger().registerOutgoingPluginChannel(plugin, fovChannel);
    plugin.getServer().getMessenger().registerIncomingPluginChannel(plugin, helloChannel, this);
    plugin.getServer().getPluginManager().registerEvents(this, plugin);
  }

  void stop() {
    HandlerList.unregisterAll(this);
    plugin.getServer().getMessenger().unregisterOutgoingPluginChannel(plugin, fovChannel);
    plugin.getServer().getMessenger().unregisterIncomingPluginChannel(plugin, helloChannel, this);
    // Cleared so that support judged before a stop does not carry into a later start.
    support.clear();
  }

  /**
   * Identity check, used so that only the plugin that created this service can uninstall it.
   */
  boolean ownedBy(JavaPlugin owner) {
    return plugin == owner;
  }

  @Override
  public boolean sendFov(Player player, double multiplier, int fadeInTicks, int holdTicks, int fadeOutTicks) {
    if (!ready(player)) return false;
    return deliver(player, new FovS2C(multiplier, fadeInTicks, holdTicks, fadeOutTicks).encode());
  }

  @Override
  public void resetFov(Player player) {
    // Multiplier 1.0 with no fade-in or hold and a 10-tick fade-out; whether the send happened is
    // discarded.
    sendFov(player, 1.0D, 0, 0, FovS2C.DEFAULT_FADE_TICKS);
  }

  @Override
  public void onPluginMessageReceived(String channel, Player player, byte[] message) {
    if (player == null || !helloChannel.equals(channel)) return;
    try {
      HelloC2S hello = HelloC2S.decode(message);
      // A Hello overwrites any earlier entry, including a READY that was only inferred from
      // channel listening.
      support.put(player.getUniqueId(), FovAudience.clientAccepts(hello) ? FovAudience.Support.READY : FovAudience.Support.OLD);
    } catch (RuntimeException ex) {
      // A Hello that cannot be decoded marks the player OLD, and because the entry is then known,
      // later sends skip the listening-channel inference.
      support.put(player.getUniqueId(), FovAudience.Support.OLD);
      plugin.getLogger().log(Level.FINE, "fov hello ignored", ex);
    }
  }

  @EventHandler
  public void onQuit(PlayerQuitEvent event) {
    // Removed so that a player who rejoins is judged again from scratch.
    support.remove(event.getPlayer().getUniqueId());
  }

  private boolean ready(Player player) {
    if (player == null) return false;
    FovAudience.Support known = support.get(player.getUniqueId());
    // A stored verdict wins; otherwise support is inferred from whether the client listens on the
    // FOV channel.
    FovAudience.Support judged = known != null ? known : FovAudience.support(null, listeningFov(player));
    // Only READY is cached, so a NONE player is checked again on every send and becomes eligible
    // once the client registers the channel.
    if (known == null && judged == FovAudience.Support.READY) support.put(player.getUniqueId(), judged);
    return FovAudience.shouldSend(judged);
  }

  private boolean listeningFov(Player player) {
    try {
      for (String channel : player.getListeningPluginChannels()) {
        // Matches channel ids without regard to case.
        if (fovChannel.equalsIgnoreCase(channel)) return true;
      }
      return false;
    } catch (RuntimeException ex) {
      return false;
    }
  }

  private boolean deliver(Player player, byte[] payload) {
    try {
      player.sendPluginMessage(plugin, fovChannel, payload);
      return true;
    } catch (RuntimeException first) {
      // After the first failure the channel is added to the player and the same payload is sent
      // once more; a second failure is logged at FINE and returns false.
      addListening(player);
      try {
        player.sendPluginMessage(plugin, fovChannel, payload);
        return true;
      } catch (RuntimeException retry) {
        plugin.getLogger().log(Level.FINE, "fov plugin message skipped", retry);
        return false;
      }
    }
  }

  private void addListening(Player player) {
    try {
      // Looks up a public addChannel(String) on the player's runtime class; if it is missing, only
      // a FINE log results and the retry still runs.
      Method add = player.getClass().getMethod("addChannel", String.class);
      add.invoke(player, fovChannel);
    } catch (ReflectiveOperationException ex) {
      plugin.getLogger().log(Level.FINE, "fov addChannel missing", ex);
    }
  }
}
