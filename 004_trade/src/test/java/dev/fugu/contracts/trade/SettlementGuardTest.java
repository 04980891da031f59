/* Tests of the settlement saga order: the happy path, compensation and steps out of order. */
package dev.fugu.contracts.trade;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SettlementGuardTest {

    @Test
    void walksReserveCaptureDeliverInOrder() {
        SettlementGuard g = new SettlementGuard();
        assertFalse(g.canDeliver());
        g.reserved();
        assertFalse(g.canDeliver());
        g.captured();
        assertTrue(g.canDeliver());
        g.delivered();
        assertEquals(SettlementGuard.Stage.DELIVERED, g.stage());
        assertFalse(g.canDeliver());
        assertThrows(IllegalStateException.class, g::compensated);
        assertEquals(SettlementGuard.Stage.DELIVERED, g.stage());
    }

    @Test
    void compensationEndsAnyStageBeforeDeliveryForGood() {
        for (int steps = 0; steps <= 2; steps++) {
            SettlementGuard g = new SettlementGuard();
            if (steps > 0) g.reserved();
            if (steps > 1) g.captured();
            g.compensated();
            assertEquals(SettlementGuard.Stage.COMPENSATED, g.stage());
            g.compensated(); // repeated compensation is allowed
            assertFalse(g.canDeliver());
            assertThrows(IllegalStateException.class, g::reserved);
            assertThrows(IllegalStateException.class, g::captured);
            assertThrows(IllegalStateException.class, g::delivered);
        }
    }

    @Test
    void stepsOutOfOrderThrowAndLeaveTheStage() {
        SettlementGuard g = new SettlementGuard();
        assertThrows(IllegalStateException.class, g::captured);
        IllegalStateException e = assertThrows(IllegalStateException.class, g::delivered);
        assertTrue(e.getMessage().contains("NEW"), e.getMessage());
        g.reserved();
        assertThrows(IllegalStateException.class, g::reserved);
        assertThrows(IllegalStateException.class, g::delivered);
        assertEquals(SettlementGuard.Stage.RESERVED, g.stage());
        g.captured();
        assertThrows(IllegalStateException.class, g::captured);
        assertEquals(SettlementGuard.Stage.CAPTURED, g.stage());
    }
}
