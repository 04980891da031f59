/*
 * Reasons a configuration handshake can reject a client, including nonce failure.
 */
package dev.fugu.companion.bridge;

public enum HandshakeRejectReason {
  MISSING_MOD,
  TIMEOUT,
  VERSION_MISMATCH,
  PROTOCOL_MISMATCH,
  FEATURE_MISMATCH,
  CLIENT_CONTRACT_MISMATCH,
  NONCE_MISMATCH
}
