/*
 * Decides from a client Hello, or from whether the client listens on the FOV channel, whether a
 * viewer may receive FOV payloads. A Hello always takes precedence over the channel evidence, and
 * a payload is encoded only for READY viewers.
 */
package dev.fugu.companion.bridge;

import dev.fugu.companion.protocol.FovS2C;
import dev.fugu.companion.protocol.HelloC2S;

import java.util.Optional;

/** Pure FOV-channel adoption gate. No Bukkit/Folia types. */
public final class FovAudience {
  /** How this viewer's FOV eligibility was established. */
  public enum Support {
    /** Unknown: no client Hello, no FOV channel subscription. */
    NONE,
    /** Client announced a Hello that does NOT carry the fov feature: must not send FovS2C. */
    OLD,
    /** Client accepts fov (Hello feature or FOV channel subscription evidence). */
    READY
  }

  private FovAudience() {}

  /** True only when the Hello protocol range covers v1 and features include "fov". */
  public static boolean clientAccepts(HelloC2S hello) {
    if (hello == null) return false;
    // The client range must include protocol 1; a range of 2..3 or 0..0 is refused even when fov
    // is listed.
    if (hello.protocolMin() > 1 || hello.protocolMax() < 1) {
      return false;
    }
    return hello.features().contains(FovS2C.FEATURE);
  }

  /** Support from an optional Hello and whether the viewer listens on the FOV channel. */
  public static Support support(HelloC2S helloOrNull, boolean listeningFovChannel) {
    if (helloOrNull != null) {
      return clientAccepts(helloOrNull) ? Support.READY : Support.OLD;
    }
    // Channel listening alone can give READY, but it can never give OLD.
    return listeningFovChannel ? Support.READY : Support.NONE;
  }

  /** Only send on the FOV channel to viewers proven able to decode FovS2C. */
  public static boolean shouldSend(Support support) {
    return support == Support.READY;
  }

  /** Encodes a payload only when support is READY; otherwise empty (viewer is skipped). */
  public static Optional<byte[]> encodeIfReady(Support support, double multiplier, int fadeInTicks,
      int holdTicks, int fadeOutTicks) {
    if (!shouldSend(support)) return Optional.empty();
    return Optional.of(new FovS2C(multiplier, fadeInTicks, holdTicks, fadeOutTicks).encode());
  }
}
