/*
 * Immutable HUD values for one player; the id and balance text are required and controlEpoch must
 * be at least 1.
 */
package dev.fugu.companion.bridge;

import java.util.Objects;

public record HudModel(
    String playerId,
    String balanceMajorExact,
    double tps,
    long controlEpoch) {
  public HudModel {
    Objects.requireNonNull(playerId, "playerId");
    Objects.requireNonNull(balanceMajorExact, "balanceMajorExact");
    if (controlEpoch < 1L) {
      throw new IllegalArgumentException("controlEpoch must be >= 1");
    }
  }
}
