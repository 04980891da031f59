/* Tests of the FOV service on the Bukkit stand-in: install, the READY gate, sends, reset and quit. */
package dev.fugu.companion.bridge;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.companion.protocol.CompanionChannel;
import dev.fugu.companion.protocol.FovS2C;
import dev.fugu.companion.protocol.HelloC2S;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Each test installs the FOV service with the same plugin field; the uninstall after each test
 * removes that registration so the services manager starts empty for the next test.
 */
class CompanionFovServicesTest {
  /**
   * The namespaced id that every FOV packet is expected to carry; last() checks it before
   * decoding.
   */
  private static final String FOV = CompanionChannel.FOV_S2C.namespacedId();

  private static final class TestPlugin extends JavaPlugin {}

  private final TestPlugin plugin = new TestPlugin();

  @AfterEach
  void uninstall() {
    CompanionFovServices.uninstall(plugin);
  }

  /**
   * Builds a client HELLO with the given protocol range and features (version, contract and nonce
   * 0 fixed) and feeds its bytes to the messenger as if the player had sent them on the HELLO
   * channel.
   */
  private void hello(Player player, int min, int max, List<String> features) {
    byte[] bytes = new HelloC2S(min, max, "0.1.7-S9", features, "cc-s0-s3-v1", 0L).encode();
    helloBytes(player, bytes);
  }

  private void helloBytes(Player player, byte[] bytes) {
    plugin.getServer().getMessenger().dispatchIncomingMessage(player, CompanionChannel.HELLO_C2S.namespacedId(), bytes);
  }

  /**
   * Decodes the newest message the player received; List.getLast throws when nothing was sent, so
   * callers only use it after a send.
   */
  private static FovS2C last(Player player) {
    List<Player.Message> got = player.getReceivedMessages();
    assertEquals(FOV, got.getLast().channel());
    return FovS2C.decode(got.getLast().data());
  }

  @Test
  void helloMakesPlayerReadyForSendAndResetUntilQuit() {
    // A second install, even from another plugin, returns the first instance, and that instance is
    // the one the services manager hands out.
    CompanionFovService fov = CompanionFovServices.install(plugin);
    assertSame(fov, Bukkit.getServicesManager().load(CompanionFovService.class));
    assertSame(fov, CompanionFovServices.install(new TestPlugin()));

    Player modded = new Player(UUID.randomUUID());
    Player vanilla = new Player(UUID.randomUUID());
    // Protocol 1..1 with "fov" among other features is enough to make the player ready.
    hello(modded, 1, 1, List.of("hud", "fov", "media"));
    assertTrue(fov.sendFov(modded, 1.25, 10, 40, 10));
    assertEquals(new FovS2C(1.25, 10, 40, 10), last(modded));
    // A reset is expected to send multiplier 1.0 with the two middle fields 0 while the last field
    // stays 10, and to decode with reset() true.
    fov.resetFov(modded);
    assertEquals(new FovS2C(1.0, 0, 0, 10), last(modded));
    assertTrue(last(modded).reset());
    // A player with neither a HELLO nor a listening channel gets false and no message at all.
    assertFalse(fov.sendFov(vanilla, 1.25, 10, 40, 10));
    assertTrue(vanilla.getReceivedMessages().isEmpty());

    // The quit event clears readiness; the two messages counted are the send and the reset from
    // before the quit.
    plugin.getServer().getPluginManager().callEvent(new PlayerQuitEvent(modded));
    assertFalse(fov.sendFov(modded, 1.25, 10, 40, 10));
    assertEquals(2, modded.getReceivedMessages().size());
  }

  @Test
  void readyGateWeighsProtocolRangeFeaturesAndListeningChannel() {
    CompanionFovService fov = CompanionFovServices.install(plugin);
    Player newer = new Player(UUID.randomUUID());
    // Range 2..3 misses protocol 1, "hud" alone lacks "fov", and 0..2 with "fov" covers 1, so only
    // the third player is ready.
    hello(newer, 2, 3, List.of("fov"));
    Player noFov = new Player(UUID.randomUUID());
    hello(noFov, 0, 2, List.of("hud"));
    Player wide = new Player(UUID.randomUUID());
    hello(wide, 0, 2, List.of("fov"));
    assertFalse(fov.sendFov(newer, 1.2, 0, 20, 0));
    assertFalse(fov.sendFov(noFov, 1.2, 0, 20, 0));
    assertTrue(fov.sendFov(wide, 1.2, 0, 20, 0));

    // Listening on the channel (any case) is enough without a HELLO, but a HELLO outweighs it.
    assertTrue(fov.sendFov(new Player(UUID.randomUUID(), "FUGU:FOV_S2C"), 1.2, 0, 20, 0));
    // This player listens on the FOV channel, but its HELLO lists no "fov", so the send is
    // refused.
    Player oldListening = new Player(UUID.randomUUID(), FOV);
    hello(oldListening, 1, 1, List.of());
    assertFalse(fov.sendFov(oldListening, 1.2, 0, 20, 0));
    Player garbled = new Player(UUID.randomUUID(), FOV);
    // Three bytes are too short to decode as a HELLO; the garbled HELLO still blocks the send
    // despite the listening channel.
    helloBytes(garbled, new byte[] {0, 1, 0});
    assertFalse(fov.sendFov(garbled, 1.2, 0, 20, 0));
  }

  @Test
  void onlyTheInstallingPluginUninstallsAndStopUndoesRegistrations() {
    // Uninstalling with a plugin that did not install it leaves the service registered.
    CompanionFovService fov = CompanionFovServices.install(plugin);
    CompanionFovServices.uninstall(new TestPlugin());
    assertSame(fov, Bukkit.getServicesManager().load(CompanionFovService.class));

    // After the owner uninstalls, the service and the outgoing FOV channel are both gone, and a
    // new install builds a fresh instance.
    CompanionFovServices.uninstall(plugin);
    assertNull(Bukkit.getServicesManager().load(CompanionFovService.class));
    assertFalse(plugin.getServer().getMessenger().isOutgoingChannelRegistered(plugin, FOV));
    assertNotSame(fov, CompanionFovServices.install(plugin));
  }
}
