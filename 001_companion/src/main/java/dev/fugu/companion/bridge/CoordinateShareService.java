/*
 * Tracks each player's coordinate visibility, which defaults to PUBLIC, and reads positions only
 * from a server-side source. tabCoordinates applies visibility, hiding the position or rounding it
 * to 100-block cells. handleAction answers the share_coordinates action from the server position
 * and only records whether the client also declared coordinates.
 */
package dev.fugu.companion.bridge;

import dev.fugu.companion.protocol.ActionC2S;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class CoordinateShareService {
  public enum Visibility {
    HIDDEN,
    APPROXIMATE,
    PARTY,
    PUBLIC
  }

  public record ServerCoordinates(String worldName, double x, double y, double z) {
    public ServerCoordinates {
      Objects.requireNonNull(worldName, "worldName");
    }
  }

  public record ShareResult(
      boolean shared,
      Optional<ServerCoordinates> coordinates,
      Visibility visibility,
      boolean ignoredClientDeclaredCoords) {}

  /**
   * Supplies the authoritative position for a player id, or empty when none is available.
   */
  @FunctionalInterface
  public interface ServerPositionSource {
    Optional<ServerCoordinates> currentPosition(String playerId);
  }

  private final ServerPositionSource positionSource;
  private final ConcurrentHashMap<String, Visibility> visibilityByPlayer = new ConcurrentHashMap<>();

  public CoordinateShareService(ServerPositionSource positionSource) {
    this.positionSource = Objects.requireNonNull(positionSource, "positionSource");
  }

  public Visibility visibilityOf(String playerId) {
    // Players with no stored choice are treated as PUBLIC.
    return visibilityByPlayer.getOrDefault(playerId, Visibility.PUBLIC);
  }

  public static Optional<Visibility> parseVisibility(String raw) {
    if (raw == null || raw.isBlank()) return Optional.empty();
    // Input is trimmed and lowercased with the root locale, so " Approx " yields APPROXIMATE;
    // "party" gives empty like unknown text, so PARTY can only be set through setVisibility.
    return switch (raw.trim().toLowerCase(Locale.ROOT)) {
      case "hidden", "hide", "private" -> Optional.of(Visibility.HIDDEN);
      case "approximate", "approx", "coarse" -> Optional.of(Visibility.APPROXIMATE);
      case "public", "pub" -> Optional.of(Visibility.PUBLIC);
      case "party" -> Optional.empty();
      default -> Optional.empty();
    };
  }

  public Optional<ServerCoordinates> tabCoordinates(String playerId) {
    Visibility vis = visibilityOf(playerId);
    // HIDDEN and PARTY return before the position source is queried.
    if (vis == Visibility.HIDDEN || vis == Visibility.PARTY) {
      return Optional.empty();
    }
    Optional<ServerCoordinates> serverCoords = positionSource.currentPosition(playerId);
    if (serverCoords.isEmpty()) {
      return Optional.empty();
    }
    ServerCoordinates coords = serverCoords.get();
    if (vis == Visibility.APPROXIMATE) {
      coords = approximate(coords);
    }
    return Optional.of(coords);
  }

  private static ServerCoordinates approximate(ServerCoordinates coords) {
    return new ServerCoordinates(
        coords.worldName(),
        Math.floor(coords.x() / 100.0) * 100.0,
        Math.floor(coords.y() / 100.0) * 100.0,
        Math.floor(coords.z() / 100.0) * 100.0);
  }

  public void setVisibility(String playerId, Visibility visibility) {
    visibilityByPlayer.put(Objects.requireNonNull(playerId), Objects.requireNonNull(visibility));
  }

  public ShareResult handleAction(String playerId, ActionC2S action) {
    Objects.requireNonNull(playerId, "playerId");
    Objects.requireNonNull(action, "action");
    // Only the presence flag is kept; coordinates sent by the client are never read.
    boolean ignoredClient = action.clientDeclaredCoordsPresent();

    if (!ActionC2S.SHARE_COORDINATES.equals(action.actionId())) {
      // Any other action is answered as not shared, along with the player's current visibility.
      return new ShareResult(false, Optional.empty(), visibilityOf(playerId), ignoredClient);
    }

    Optional<ServerCoordinates> serverCoords = positionSource.currentPosition(playerId);
    Visibility vis = visibilityOf(playerId);

    if (serverCoords.isEmpty()) {
      return new ShareResult(false, serverCoords, vis, ignoredClient);
    }

    // Visibility is returned alongside the position but does not change the shared flag.
    return new ShareResult(true, serverCoords, vis, ignoredClient);
  }

  public static String formatChatLine(ServerCoordinates coords) {
    // Uses one decimal and the root locale, so the output always uses a dot, as in "world 12.0
    // 64.5 -3.3".
    return String.format(Locale.ROOT, "%s %.1f %.1f %.1f", coords.worldName(), coords.x(), coords.y(), coords.z());
  }
}
