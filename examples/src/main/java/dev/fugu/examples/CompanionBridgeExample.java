/*
 * Runs the companion library's server-side jobs on the Bukkit stand-in: the FOV service installed
 * by a plugin, a modded player's HELLO making it READY while a vanilla player gets nothing, a HUD
 * state built from a currency service, and a coordinate-share action answered. With a folder as
 * argument it also writes the FovS2C and StateS2C bytes there (fov_s2c.bin, state_s2c.bin).
 */
package dev.fugu.examples;

import dev.fugu.api.currency.CurrencyService;
import dev.fugu.companion.bridge.CompanionFovService;
import dev.fugu.companion.bridge.CompanionFovServices;
import dev.fugu.companion.bridge.CompanionHudContracts;
import dev.fugu.companion.bridge.CoordinateShareService;
import dev.fugu.companion.bridge.HudStatePublisher;
import dev.fugu.companion.protocol.ActionC2S;
import dev.fugu.companion.protocol.CompanionChannel;
import dev.fugu.companion.protocol.FovS2C;
import dev.fugu.companion.protocol.HelloC2S;
import dev.fugu.companion.protocol.StateS2C;
import dev.fugu.contracts.control.ControlContext;
import dev.fugu.contracts.ids.CurrencyId;
import dev.fugu.contracts.ids.PlayerId;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class CompanionBridgeExample {
  /** The server plugin that installs the FOV service. */
  static final class ExamplePlugin extends JavaPlugin {}

  public static void main(String[] args) throws IOException {
    ExamplePlugin plugin = new ExamplePlugin();
    // Install registers the service with the server's ServicesManager. The check below prints
    // whether loading it returns this same instance.
    CompanionFovService fov = CompanionFovServices.install(plugin);
    System.out.println("fov service registered: " + (Bukkit.getServicesManager().load(CompanionFovService.class) == fov));

    // The HELLO the mod sends on join: protocol 1..1, features hud/fov/media.
    Player modded = new Player(UUID.randomUUID());
    // Neither player lists any channels and only the first sends a HELLO, so readiness here comes
    // from the HELLO alone.
    Player vanilla = new Player(UUID.randomUUID());
    byte[] hello = new HelloC2S(1, 1, "0.1.7-S9", List.of("hud", "fov", "media"), "cc-s0-s3-v1", 0L).encode();
    // Feeds the encoded HELLO through the messenger on its channel as if the modded client had
    // sent it.
    plugin.getServer().getMessenger().dispatchIncomingMessage(modded, CompanionChannel.HELLO_C2S.namespacedId(), hello);

    boolean sent = fov.sendFov(modded, 1.25, 10, 40, 10);
    // getFirst throws if no message arrived, so the run stops unless the HELLO made the player
    // ready.
    byte[] fovBytes = modded.getReceivedMessages().getFirst().data();
    System.out.println("modded player: sent=" + sent + " received " + FovS2C.decode(fovBytes));
    // The vanilla player sent no HELLO; the printed count shows what it received.
    System.out.println("vanilla player: sent=" + fov.sendFov(vanilla, 1.25, 10, 40, 10)
        + " received " + vanilla.getReceivedMessages().size() + " messages");
    // The quit goes through the same plugin manager, and the next send prints whether the bridge
    // still treats the player as ready.
    plugin.getServer().getPluginManager().callEvent(new PlayerQuitEvent(modded));
    System.out.println("modded player after quit: sent=" + fov.sendFov(modded, 1.25, 10, 40, 10));

    // Every balance request gets the same amount, 12345.
    CurrencyService currency = request -> new CurrencyService.BalanceResult(
        Optional.of(new CurrencyService.Balance(12345L)));
    HudStatePublisher hud = new HudStatePublisher(
        currency,
        new CurrencyId(CompanionHudContracts.CURRENCY_ID),
        CompanionHudContracts.AMOUNT_CONTRACT_VERSION,
        CompanionHudContracts.DISPLAY_METADATA_VERSION,
        () -> 19.8,
        () -> 12.5);
    // The snapshot is encoded and decoded back, so the printout shows what a client would read.
    byte[] stateBytes = hud.snapshot(new PlayerId(modded.getUniqueId()), new ControlContext("example")).encode();
    System.out.println("hud state: " + StateS2C.decode(stateBytes));

    // The lookup returns the same server coordinates for any player.
    CoordinateShareService coords = new CoordinateShareService(
        playerId -> Optional.of(new CoordinateShareService.ServerCoordinates("world", 12.0, 64.5, -3.3)));
    // The action carries client-declared coordinates that differ from the server's. It is encoded
    // and decoded so the service handles it as it would off the wire.
    ActionC2S action = ActionC2S.decode(ActionC2S.shareCoordinatesWithClientCoords(1L, 42L, 999.0, 1.0, 999.0).encode());
    // The player is identified by the UUID string.
    CoordinateShareService.ShareResult share = coords.handleAction(modded.getUniqueId().toString(), action);
    System.out.println("share_coordinates: shared=" + share.shared() + " ignoredClientCoords="
        + share.ignoredClientDeclaredCoords() + " chat \"" + CoordinateShareService.formatChatLine(share.coordinates().orElseThrow()) + "\"");

    // The FOV and state bytes were copied earlier, so uninstalling first does not affect the files
    // written below.
    CompanionFovServices.uninstall(plugin);
    if (args.length > 0) {
      // Creates the folder and any missing parents; an existing folder is fine.
      Path dir = Files.createDirectories(Path.of(args[0]));
      Files.write(dir.resolve("fov_s2c.bin"), fovBytes);
      Files.write(dir.resolve("state_s2c.bin"), stateBytes);
      System.out.println("wrote " + dir.resolve("fov_s2c.bin") + " and " + dir.resolve("state_s2c.bin"));
    }
  }
}
