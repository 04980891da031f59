/* Tests of volume sync: hello gating, coalesced sends, acks, stale echoes and the final gain. */
package dev.fugu.jukebox.core.policy;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.jukebox.core.policy.VolumeSyncModel.PendingUpdate;

import java.util.Optional;

import org.junit.jupiter.api.Test;

class VolumeSyncModelTest {

    @Test
    void sendsCoalescedChangesAndAppliesServerValuesOnlyWhenSettled() {
        VolumeSyncModel m = new VolumeSyncModel();
        assertEquals(Optional.empty(), m.onLocalChange(0.2, 0.2, 0)); // before hello: kept, never sent
        assertFalse(m.isDirty());
        assertFalse(m.onServerSync(0, 0, 0, 0.5, 0.5));

        m.onHelloAck(1, 5, 0.4, 1.5);
        assertFalse(m.isAwaitingHello());
        assertEquals(0.4, m.ownVolume());
        assertEquals(1.0, m.othersVolume());

        assertEquals(Optional.of(new PendingUpdate(1, 0.8, 0.3)), m.onLocalChange(0.8, 0.3, 1000));
        assertEquals(Optional.empty(), m.onLocalChange(0.9, 0.3, 1050)); // inside the 75 ms window
        assertTrue(m.isDirty());
        assertEquals(Optional.empty(), m.flush(1074));
        assertEquals(Optional.of(new PendingUpdate(2, 0.9, 0.3)), m.flush(1075));

        assertFalse(m.onServerSync(1, 6, 1, 0.1, 0.1));  // stale echo of seq 1
        assertEquals(6, m.serverRevision());
        assertEquals(0.9, m.ownVolume());
        assertFalse(m.onServerSync(1, 7, 3, 0.1, 0.1));  // ack of a seq never sent
        assertFalse(m.onServerSync(2, 7, 2, 0.1, 0.1));  // other epoch
        assertFalse(m.onServerSync(1, 5, 2, 0.1, 0.1));  // older revision
        assertTrue(m.onServerSync(1, 7, 2, 0.9, 0.3));   // ack of the in-flight seq
        assertTrue(m.onServerSync(1, 8, 0, 0.6, 0.2));   // later change from elsewhere
        assertEquals(0.6, m.ownVolume());

        m.onLocalChange(0.5, 0.5, 1100);                 // within the window of the last send
        assertEquals(3, m.forceFlush(1101).orElseThrow().seq());
        m.onDisconnect();
        assertTrue(m.isAwaitingHello());
        assertFalse(m.onServerSync(1, 9, 0, 0.1, 0.1));
        m.onHelloAck(0, 1, 0.1, 0.1);                    // older epoch ignored
        assertTrue(m.isAwaitingHello());
        m.onHelloAck(2, 1, 0.3, 0.3);
        assertEquals(Optional.of(new PendingUpdate(4, 0.7, 0.3)), m.onLocalChange(0.7, 0.3, 1102));
    }

    @Test
    void finalGainMultipliesClampedFactors() {
        assertEquals(0.2, VolumeSyncModel.computeFinalGain(0.8, true, 0.5, 0.1, 1.0, 0.5), 1e-12);
        assertEquals(0.1, VolumeSyncModel.computeFinalGain(0.8, 0.5, true, 0.5, 0.1, 1.0, 0.5), 1e-12);
        assertEquals(0.0, VolumeSyncModel.computeFinalGain(Double.NaN, true, 1, 1, 1, 1));
    }
}
