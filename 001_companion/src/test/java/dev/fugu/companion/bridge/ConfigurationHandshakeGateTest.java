/* Tests of the configuration-phase handshake outcomes: nonces, each mismatch in order, timeout, missing mod. */
package dev.fugu.companion.bridge;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.companion.bridge.ConfigurationHandshakeGate.HandshakeOutcome;
import dev.fugu.companion.protocol.HelloC2S;
import dev.fugu.companion.protocol.HelloS2C;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The gate expects version "0.1.7-S9", features hud and fov, that contract id and deployment
 * "dep-a"; JUnit makes a new test instance per method, so issued nonces never carry between tests.
 */
class ConfigurationHandshakeGateTest {
  private final ConfigurationHandshakeGate gate =
      ConfigurationHandshakeGate.defaults("0.1.7-S9", List.of("hud", "fov"), "cc-s0-s3-v1", "dep-a");

  private static HelloC2S hello(int min, int max, String version, List<String> features, String contract, long nonce) {
    return new HelloC2S(min, max, version, features, contract, nonce);
  }

  /**
   * A passing HELLO: protocol 1..1, matching version and contract, and the required features in
   * another order plus an extra "media".
   */
  private static HelloC2S good(long nonce) {
    return hello(1, 1, "0.1.7-S9", List.of("media", "fov", "hud"), "cc-s0-s3-v1", nonce);
  }

  /**
   * A rejection is expected as both flags false with the reason present.
   */
  private static void rejected(HandshakeRejectReason reason, HandshakeOutcome outcome) {
    assertEquals(new HandshakeOutcome(false, false, java.util.Optional.of(reason)), outcome);
  }

  @Test
  void challengedHelloIsAcceptedOnceItsNonceMatches() {
    // The challenge survives an encode/decode round trip and carries protocol 1..1, the features,
    // nonce 77, a 10_000 timeout and "dep-a".
    HelloS2C challenge = HelloS2C.decode(gate.createChallenge(77L).encode());
    assertEquals(new HelloS2C(1, 1, List.of("hud", "fov"), "cc-s0-s3-v1", 77L, 10_000, "dep-a"), challenge);

    // Nonce 78 fails without using up 77, 77 then passes once, and a repeat of 77 fails, so
    // acceptance consumes the nonce; nonce 0 is never accepted and cannot be issued.
    rejected(HandshakeRejectReason.NONCE_MISMATCH, gate.evaluateHello(good(78L), "dep-b", 77L));
    assertEquals(HandshakeOutcome.accept(), gate.evaluateHello(good(77L), "dep-b", 77L));
    rejected(HandshakeRejectReason.NONCE_MISMATCH, gate.evaluateHello(good(77L), "dep-b", 77L));
    rejected(HandshakeRejectReason.NONCE_MISMATCH, gate.evaluateHello(good(0L), null, 0L));
    assertThrows(IllegalArgumentException.class, () -> gate.createChallenge(0L));
  }

  @Test
  void twoArgumentHelloNeedsAnIssuedNonceOnlyOnceAChallengeWasMade() {
    // Before any challenge, the two-argument form accepts any nonzero nonce but still refuses 0.
    assertEquals(HandshakeOutcome.accept(), gate.evaluateHello(good(5L), null));
    rejected(HandshakeRejectReason.NONCE_MISMATCH, gate.evaluateHello(good(0L), null));

    // Once challenges exist, only an issued and unrevoked nonce passes: 5 was never issued, 10 is
    // revoked, and 9 passes once.
    gate.createChallenge(9L);
    gate.createChallenge(10L);
    rejected(HandshakeRejectReason.NONCE_MISMATCH, gate.evaluateHello(good(5L), null));
    gate.revokeChallenge(10L);
    rejected(HandshakeRejectReason.NONCE_MISMATCH, gate.evaluateHello(good(10L), null));
    assertEquals(HandshakeOutcome.accept(), gate.evaluateHello(good(9L), null));
    rejected(HandshakeRejectReason.NONCE_MISMATCH, gate.evaluateHello(good(9L), null));
  }

  @Test
  void fieldsAreCheckedInOrderAndTheFirstMismatchDecides() {
    // Each row fixes the field that failed in the row before, so the failures show the order
    // version, protocol, features, contract; range 2..3 misses 1 while 0..2 covers it.
    rejected(HandshakeRejectReason.VERSION_MISMATCH,
        gate.evaluateHello(hello(2, 3, "0.1.6", List.of(), "x", 1L), "dep"));
    rejected(HandshakeRejectReason.PROTOCOL_MISMATCH,
        gate.evaluateHello(hello(2, 3, "0.1.7-S9", List.of(), "x", 1L), "dep"));
    // Two copies of "hud" still lack "fov", so duplicates do not make up a missing feature.
    rejected(HandshakeRejectReason.FEATURE_MISMATCH,
        gate.evaluateHello(hello(0, 2, "0.1.7-S9", List.of("hud", "hud"), "x", 1L), "dep"));
    rejected(HandshakeRejectReason.CLIENT_CONTRACT_MISMATCH,
        gate.evaluateHello(hello(0, 2, "0.1.7-S9", List.of("fov", "hud"), "x", 1L), "dep"));
    assertEquals(HandshakeOutcome.accept(),
        gate.evaluateHello(hello(0, 2, "0.1.7-S9", List.of("fov", "hud"), "cc-s0-s3-v1", 1L), "dep"));
  }

  @Test
  void timeoutWaitsUpToTheLimitAndMissingModRejects() {
    // Exactly 10_000 ms still waits and 10_001 rejects, so the limit itself is inside the allowed
    // time.
    assertEquals(HandshakeOutcome.awaitingMore(), gate.evaluateTimeout(10_000L));
    rejected(HandshakeRejectReason.TIMEOUT, gate.evaluateTimeout(10_001L));
    rejected(HandshakeRejectReason.MISSING_MOD, gate.evaluateMissingMod());
  }
}
