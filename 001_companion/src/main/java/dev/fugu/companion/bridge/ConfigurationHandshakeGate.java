/*
 * Runs the configuration-phase handshake. createChallenge builds the server Hello with a fresh
 * nonce and records that nonce. One of the evaluateHello overloads then checks the client Hello,
 * consuming the nonce and comparing the mod version, the protocol range, the features and the
 * contract id in that order. Missing-mod and timeout produce fixed outcomes. The nonce set and the
 * challengeIssued flag are the only mutable state and are shared across every handshake this gate
 * judges.
 */
package dev.fugu.companion.bridge;

import dev.fugu.companion.protocol.HelloC2S;
import dev.fugu.companion.protocol.HelloS2C;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ConfigurationHandshakeGate {
  /**
   * Ten seconds; this value is sent to the client in the challenge and also bounds
   * evaluateTimeout.
   */
  public static final int DEFAULT_TIMEOUT_MILLIS = 10_000;

  private final int serverProtocolMin;
  private final int serverProtocolMax;
  private final String requiredModVersion;
  private final List<String> requiredFeatures;
  private final String acceptedClientContractId;
  private final String deploymentIdDiagnostic;
  private final int timeoutMillis;
  /**
   * Nonces that are issued and not yet used; each one is removed when it is consumed or revoked.
   */
  private final Set<Long> issuedNonces = ConcurrentHashMap.newKeySet();
  /**
   * Becomes true on the first challenge and is never reset; from then on the two-argument
   * evaluateHello requires an issued nonce.
   */
  private volatile boolean challengeIssued;

  public ConfigurationHandshakeGate(
      int serverProtocolMin,
      int serverProtocolMax,
      String requiredModVersion,
      List<String> requiredFeatures,
      String acceptedClientContractId,
      String deploymentIdDiagnostic,
      int timeoutMillis) {
    // An equal min and max is allowed, for example 1..1; min 2 with max 1 throws.
    if (serverProtocolMin < 0 || serverProtocolMax < serverProtocolMin) {
      throw new IllegalArgumentException("Invalid server protocol range");
    }
    this.serverProtocolMin = serverProtocolMin;
    this.serverProtocolMax = serverProtocolMax;
    this.requiredModVersion = Objects.requireNonNull(requiredModVersion, "requiredModVersion");
    // Copied into an immutable list, so later changes to the caller's list do not affect the gate.
    this.requiredFeatures = List.copyOf(Objects.requireNonNull(requiredFeatures, "requiredFeatures"));
    this.acceptedClientContractId = Objects.requireNonNull(acceptedClientContractId, "acceptedClientContractId");
    this.deploymentIdDiagnostic = Objects.requireNonNull(deploymentIdDiagnostic, "deploymentIdDiagnostic");
    if (timeoutMillis <= 0) throw new IllegalArgumentException("timeoutMillis must be positive");
    this.timeoutMillis = timeoutMillis;
  }

  public static ConfigurationHandshakeGate defaults(
      String requiredModVersion,
      List<String> requiredFeatures,
      String acceptedClientContractId,
      String deploymentIdDiagnostic) {
    // Server protocol range 1..1.
    return new ConfigurationHandshakeGate(
        1,
        1,
        requiredModVersion,
        requiredFeatures,
        acceptedClientContractId,
        deploymentIdDiagnostic,
        DEFAULT_TIMEOUT_MILLIS);
  }

  /**
   * Three states: accepted, still waiting, or rejected with a reason; only rejection carries a
   * reason.
   */
  public record HandshakeOutcome(
      boolean accepted,
      boolean awaiting,
      Optional<HandshakeRejectReason> reason) {
    public static HandshakeOutcome accept() {
      return new HandshakeOutcome(true, false, Optional.empty());
    }

    public static HandshakeOutcome awaitingMore() {
      return new HandshakeOutcome(false, true, Optional.empty());
    }

    public static HandshakeOutcome reject(HandshakeRejectReason reason) {
      return new HandshakeOutcome(false, false, Optional.of(reason));
    }
  }

  public HelloS2C createChallenge(long nonce) {
    // Zero is refused because both evaluateHello overloads treat nonce 0 as a mismatch.
    if (nonce == 0L) throw new IllegalArgumentException("challenge nonce must be non-zero");
    // War die Challenge bereits erlassen, muss jede spätere Hello einen gültigen Nonce tragen.
    challengeIssued = true;
    // Adding a nonce that is already present changes nothing, and one successful check still
    // consumes it.
    issuedNonces.add(nonce);
    return new HelloS2C(
        serverProtocolMin,
        serverProtocolMax,
        requiredFeatures,
        acceptedClientContractId,
        nonce,
        timeoutMillis,
        deploymentIdDiagnostic);
  }

  /** Entfernt einen aktiven Challenge-Nonce. */
  public void revokeChallenge(long nonce) {
    issuedNonces.remove(nonce);
  }

  public HandshakeOutcome evaluateMissingMod() {
    return HandshakeOutcome.reject(HandshakeRejectReason.MISSING_MOD);
  }

  public HandshakeOutcome evaluateTimeout(long elapsedMillis) {
    // Strictly greater: with the 10000 ms default, an elapsed time of 10000 still waits and 10001
    // is rejected.
    if (elapsedMillis > timeoutMillis) {
      return HandshakeOutcome.reject(HandshakeRejectReason.TIMEOUT);
    }
    return HandshakeOutcome.awaitingMore();
  }

  public HandshakeOutcome evaluateHello(HelloC2S hello, String clientReportedDeploymentId, long expectedNonce) {
    Objects.requireNonNull(hello, "hello");
    // expectedNonce=0 wird immer abgelehnt; ein ausgegebener Nonce ist nur einmal gültig.
    if (expectedNonce == 0L
        || hello.serverNonce() != expectedNonce
        || !issuedNonces.remove(expectedNonce)) {
      // Because remove is evaluated last, a Hello with the wrong nonce leaves the expected nonce
      // available.
      return HandshakeOutcome.reject(HandshakeRejectReason.NONCE_MISMATCH);
    }
    return evaluateHelloFields(hello, clientReportedDeploymentId);
  }

  public HandshakeOutcome evaluateHello(HelloC2S hello, String clientReportedDeploymentId) {
    Objects.requireNonNull(hello, "hello");
    if (hello.serverNonce() == 0L) {
      return HandshakeOutcome.reject(HandshakeRejectReason.NONCE_MISMATCH);
    }
    // Before any challenge, any non-zero nonce passes unchecked; after one, the nonce must have
    // been issued, and it is consumed here.
    if (challengeIssued && !issuedNonces.remove(hello.serverNonce())) {
      return HandshakeOutcome.reject(HandshakeRejectReason.NONCE_MISMATCH);
    }
    return evaluateHelloFields(hello, clientReportedDeploymentId);
  }

  private HandshakeOutcome evaluateHelloFields(HelloC2S hello, String clientReportedDeploymentId) {
    Objects.requireNonNullElse(clientReportedDeploymentId, "");

    // The checks run in a fixed order and the first failure decides the reason, so a client wrong
    // on both version and features gets VERSION_MISMATCH.
    if (!requiredModVersion.equals(hello.modVersion())) {
      return HandshakeOutcome.reject(HandshakeRejectReason.VERSION_MISMATCH);
    }
    if (!protocolOverlaps(hello.protocolMin(), hello.protocolMax())) {
      return HandshakeOutcome.reject(HandshakeRejectReason.PROTOCOL_MISMATCH);
    }
    if (!featuresSatisfied(hello.features())) {
      return HandshakeOutcome.reject(HandshakeRejectReason.FEATURE_MISMATCH);
    }
    if (!acceptedClientContractId.equals(hello.clientContractId())) {
      return HandshakeOutcome.reject(HandshakeRejectReason.CLIENT_CONTRACT_MISMATCH);
    }

    // Client-reported Deployment-ID ist nur Diagnose und entscheidet nicht über die Annahme
    return HandshakeOutcome.accept();
  }

  private boolean protocolOverlaps(int clientMin, int clientMax) {
    // Ranges overlap when each one starts no later than the other ends; against server 1..1,
    // client 0..2 passes and client 2..3 fails.
    return clientMin <= serverProtocolMax && serverProtocolMin <= clientMax;
  }

  private boolean featuresSatisfied(List<String> clientFeatures) {
    // Extra client features are ignored and duplicates collapse; an empty required list always
    // passes.
    Set<String> provided = new HashSet<>(clientFeatures);
    for (String required : requiredFeatures) {
      if (!provided.contains(required)) return false;
    }
    return true;
  }
}
