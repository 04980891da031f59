/*
 * The update channel: what parses as a snapshot, and the outdated / up-to-date verdicts with
 * dotted numeric version comparison.
 */
package dev.fugu.companion.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ClientChannelTest {

    @Test
    void parse() {
        assertEquals(Optional.of(new ClientChannel.Snapshot("1.4.0", "", "https://updates.example/get", "")),
                ClientChannel.parse("{\"version\":\" 1.4.0\",\"pageUrl\":\"https://updates.example/get\",\"x\":1}"));
        assertEquals("0.2.0", ClientChannel.parse(
                "{\"version\":\"1\",\"modVersion\":\"0.2.0\",\"pageUrl\":\"p\",\"notes\":\"fixes\"}")
                .orElseThrow().modVersion());
        for (String bad : List.of("", "not json", "[1]", "\"1.0\"", "{\"version\":\"1.0\"}",
                "{\"version\":1.0,\"pageUrl\":\"p\"}", "{\"version\":\" \",\"pageUrl\":\"p\"}",
                "{\"version\":\"1.0\",\"pageUrl\":\"p\",\"notes\":[]}", "{\"version\":\"1.0\",\"pageUrl\":\"p\"")) {
            assertTrue(ClientChannel.parse(bad).isEmpty(), bad);
        }
        assertTrue(ClientChannel.parse(null).isEmpty());
    }

    @Test
    void verdicts() {
        ClientChannel.Snapshot snap = new ClientChannel.Snapshot("1.10.0", "0.1.8", "https://page", "notes");
        // Numeric parts: 1.9.3 is behind 1.10.0; the installer's version is the one reported.
        assertEquals(Optional.of(new ClientChannel.UpdateInfo("1.9.3", "1.10.0", "https://page", "notes")),
                ClientChannel.evaluateUpdate(snap, "1.9.3", "0.1.8"));
        // No installer version at all counts as not installed, and is reported blank.
        assertEquals("", ClientChannel.evaluateUpdate(snap, "", "0.1.8").orElseThrow().localVersion());
        // Installer current, mod behind ("0.1.7-S9" reads as 0.1.7): the mod's versions are reported.
        ClientChannel.UpdateInfo mod = ClientChannel.evaluateUpdate(snap, "1.10", "0.1.7-S9").orElseThrow();
        assertEquals(List.of("0.1.7-S9", "0.1.8"), List.of(mod.localVersion(), mod.remoteVersion()));
        assertTrue(ClientChannel.evaluateUpdate(snap, "1.10.0", "0.1.8-S9").isEmpty());
        assertTrue(ClientChannel.evaluateUpdate(
                new ClientChannel.Snapshot("1.0", "", "p", ""), "1.0.0", "0.0.1").isEmpty(), "no mod version published");
    }
}
