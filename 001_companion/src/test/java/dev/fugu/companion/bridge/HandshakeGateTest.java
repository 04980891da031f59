/* Tests of HandshakeGate.evaluate: acceptance and each disconnect reason in its order. */
package dev.fugu.companion.bridge;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.companion.bridge.HandshakeGate.DisconnectReason;
import dev.fugu.companion.bridge.HandshakeGate.HandshakeResult;
import dev.fugu.companion.bridge.HandshakeGate.HelloMessage;
import dev.fugu.companion.bridge.HandshakeGate.ServerContract;
import dev.fugu.contracts.error.FuguErrorCode;
import dev.fugu.contracts.ids.ClientContractId;

import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The contract accepts protocol 1 through 2, that version and contract id, and requires "fov".
 */
class HandshakeGateTest {
  private static final ClientContractId CC = new ClientContractId("cc-s0-s3-v1");
  private static final ServerContract CONTRACT = new ServerContract(CC, 1, 2, "0.1.7-S9", Set.of("fov"));

  /**
   * Runs one evaluation and also checks that the error code is OK and accepted is true exactly
   * when the reason is OK, and ADMISSION_REJECTED otherwise.
   */
  private static DisconnectReason reason(boolean mod, boolean hello, String version, int protocol, Set<String> features,
      ClientContractId cc) {
    HandshakeResult result = new HandshakeGate().evaluate(
        new HelloMessage(mod, hello, version, protocol, features, cc, "dep"), CONTRACT);
    assertEquals(result.reason() == DisconnectReason.OK ? FuguErrorCode.OK : FuguErrorCode.ADMISSION_REJECTED,
        result.errorCode());
    assertEquals(result.reason() == DisconnectReason.OK, result.accepted());
    return result.reason();
  }

  @Test
  void eachReasonWinsOverTheOnesAfterIt() {
    ClientContractId other = new ClientContractId("other");
    // Each row repairs the failure of the row before, so the reasons come out in order: no mod
    // beats everything, a mod without a HELLO times out, then version, protocol, features and
    // contract.
    assertEquals(DisconnectReason.MISSING_MOD, reason(false, false, "x", 9, Set.of(), other));
    assertEquals(DisconnectReason.TIMEOUT, reason(true, false, "x", 9, Set.of(), other));
    assertEquals(DisconnectReason.VERSION_MISMATCH, reason(true, true, "x", 9, Set.of(), other));
    // Protocol 3 and 0 both fall outside 1..2.
    assertEquals(DisconnectReason.PROTOCOL_MISMATCH, reason(true, true, "0.1.7-S9", 3, Set.of(), other));
    assertEquals(DisconnectReason.PROTOCOL_MISMATCH, reason(true, true, "0.1.7-S9", 0, Set.of(), other));
    assertEquals(DisconnectReason.FEATURE_MISMATCH, reason(true, true, "0.1.7-S9", 2, Set.of("hud"), other));
    assertEquals(DisconnectReason.CLIENT_CONTRACT_MISMATCH, reason(true, true, "0.1.7-S9", 2, Set.of("fov"), other));
    // Protocol 1 passes, and the extra "hud" beside "fov" does not hurt.
    assertEquals(DisconnectReason.OK, reason(true, true, "0.1.7-S9", 1, Set.of("fov", "hud"),
        new ClientContractId("cc-s0-s3-v1")));
  }
}
