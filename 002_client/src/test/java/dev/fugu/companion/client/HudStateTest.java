/*
 * The client's HUD state: the handshake-gated session, CompanionHudState fed with STATE and
 * NOTICE bytes as the mod's networking hands them over, and HudRendererModel's acceptance,
 * ordering and staleness rules.
 */
package dev.fugu.companion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fugu.companion.bridge.HandshakeGate;
import dev.fugu.companion.bridge.HudModel;
import dev.fugu.companion.protocol.NoticeS2C;
import dev.fugu.companion.protocol.StateS2C;
import dev.fugu.contracts.ids.ClientContractId;

import java.util.List;
import java.util.Optional;
import java.util.Set;

import org.junit.jupiter.api.Test;

class HudStateTest {

    /**
     * Every StateS2C from this helper carries 20.0 TPS, 5.0 ms, currency "fugu_coin" and 1 in both
     * trailing slots. A HudRendererModel built with "fugu_coin", 1, 1 accepts these, while a 2 in
     * either trailing slot is rejected (see rendererModelRules).
     */
    private static StateS2C state(long seq, long balance) {
        return new StateS2C(seq, 20.0, 5.0, "fugu_coin", balance, 1, 1);
    }

    private static void notice(String type, String message) {
        // Encodes a plain notice and feeds the bytes to the shared singleton, the same byte path
        // the networking uses.
        CompanionHudState.get().onNoticeBytes(NoticeS2C.plain(type, message).encode());
    }

    @Test
    void sessionAppliesHudOnlyAfterAcceptedHandshake() {
        ClientContractId contract = new ClientContractId("fugu-client-v1");
        HandshakeGate.ServerContract server = new HandshakeGate.ServerContract(contract, 1, 2, "0.1.7", Set.of("hud"));
        CompanionClientSession session = new CompanionClientSession();
        HudModel model = new HudModel("p1", "10.00", 20.0, 1L);
        // Before any handshake the session refuses a HUD model by throwing IllegalStateException
        // instead of storing it.
        assertThrows(IllegalStateException.class, () -> session.applyHud(model));

        // The client's version "0.1.7" equals the server's, so the handshake is accepted, even
        // though the client lists a capability ("fov") that the server does not offer.
        assertTrue(session.handshake(new HandshakeGate.HelloMessage(true, true, "0.1.7", 2, Set.of("hud", "fov"),
                contract, "d1"), server).accepted());
        session.applyHud(model);
        assertEquals(Optional.of(model), session.currentHud());

        // A second handshake on the same session with "0.1.6" is rejected, so a later handshake
        // can switch an enabled session off.
        HandshakeGate.HandshakeResult rejected = session.handshake(new HandshakeGate.HelloMessage(true, true,
                "0.1.6", 2, Set.of("hud"), contract, "d1"), server);
        assertEquals(HandshakeGate.DisconnectReason.VERSION_MISMATCH, rejected.reason());
        assertFalse(session.isEnabled());
        assertTrue(session.currentHud().isEmpty(), "a rejected handshake drops the model");
    }

    @Test
    void hudStateFromStateAndNoticeBytes() throws Exception {
        CompanionHudState hud = CompanionHudState.get();
        // CompanionHudState.get() returns one shared instance, so state left by another test would
        // leak in without this reset.
        hud.reset();
        hud.onStateBytes(state(1, 12_345).encode());
        // Balances are minor units shown with two decimals: 12_345 becomes "123.45".
        assertEquals("123.45", hud.model().balanceText());
        assertEquals("20.0 TPS / 5.0 ms", hud.model().performanceText());
        assertTrue(hud.hasMoneyAmount());
        hud.onStateBytes(state(2, 12_500).encode());
        hud.onStateBytes(state(3, 12_600).encode());
        // After the merge window has passed, the two changes appear as one line, +155 (12_345 to
        // 12_500) plus +100 (to 12_600) giving "+2.55"; the first STATE only sets the baseline.
        Thread.sleep(BalanceDeltaAnimator.MERGE_MILLIS + 40);
        hud.tick();
        assertEquals(List.of("+2.55"), hud.deltaLines().stream().map(BalanceDeltaAnimator.Line::text).toList());

        // balance_abs resets the baseline without a line of its own; a balance_delta notice adds none.
        notice("balance_abs", " 99900 ");
        // " 99900 " is trimmed and applied, while "lots" does not parse and leaves the balance at
        // 999.00; the balance_delta notice of 500 does not change it either.
        notice("balance_abs", "lots");
        hud.onNoticeBytes(NoticeS2C.balanceDelta("+5", "fugu_coin", 500).encode());
        assertEquals("999.00", hud.model().balanceText());
        // From the 99_900 baseline the new balance of 99_800 adds "-1.00" after the earlier line,
        // so older lines are kept until they expire.
        hud.onStateBytes(state(4, 99_800).encode());
        Thread.sleep(BalanceDeltaAnimator.MERGE_MILLIS + 40);
        hud.tick();
        assertEquals(List.of("+2.55", "-1.00"), hud.deltaLines().stream().map(BalanceDeltaAnimator.Line::text).toList());

        // The toggles are saved here and restored at the end because the singleton outlives this
        // test; the "chat_sound" notice touches neither toggle.
        boolean money = hud.isMoneyEnabled();
        boolean perf = hud.isPerformanceDisplayEnabled();
        notice("hud_money_toggle", "");
        notice("hud_perf_toggle", "");
        notice("chat_sound", "chat");
        assertEquals(!money, hud.isMoneyEnabled());
        assertEquals(!perf, hud.isPerformanceDisplayEnabled());

        notice("combat_stats", "K 3 / D 1");
        notice("damage_dealt", "12|kill");
        notice("equip_enchants", "Sharpness V\nUnbreaking III");
        notice("slot_odds", "7-7-7 1%\n");
        // Both notices arrived at or before this time, so after + 5_001 lies more than 5 s after
        // the combat line and more than 1.5 s after the damage popup, and both read as empty.
        long after = System.currentTimeMillis();
        assertEquals("K 3 / D 1", hud.combatStatsLine(after));
        assertEquals("", hud.combatStatsLine(after + 5_001));
        assertEquals("12|kill", hud.lastDamagePopup(after));
        assertEquals("", hud.lastDamagePopup(after + 1_501));
        assertEquals(List.of("Sharpness V", "Unbreaking III"), hud.equipPanelLines());
        // The trailing newline yields a trailing empty line rather than being dropped.
        assertEquals(List.of("7-7-7 1%", ""), hud.slotOddsLines());
        // Turning combat stats off hides the line even within its 5 s window.
        notice("hud_stats_toggle", "");
        assertEquals("", hud.combatStatsLine(after));

        // reset clears the lines and turns combat stats back on; the money toggle survives it.
        hud.reset();
        assertTrue(hud.isCombatStatsEnabled());
        assertEquals(!money, hud.isMoneyEnabled());
        assertEquals(List.of(), hud.slotOddsLines());
        assertEquals("", hud.lastDamagePopup(after));
        assertTrue(hud.model().isHidden());
        assertFalse(hud.hasMoneyAmount());
        // Puts the saved toggle values back so later users of the singleton start from the same
        // settings.
        hud.setMoneyEnabled(money);
        hud.setPerformanceDisplayEnabled(perf);
    }

    @Test
    void rendererModelRules() {
        // The 5_000 acts as the staleness window: after a refresh at 3_000 the model is still
        // shown at 8_000 and hidden at 8_001.
        HudRendererModel m = new HudRendererModel("fugu_coin", 1, 1, 2, 5_000);
        assertTrue(m.isHidden());
        // Each of these three is refused before any balance is taken: a different currency, a 2 in
        // the sixth slot, and a 2 in the seventh.
        assertFalse(m.onState(new StateS2C(1, 20, 5, "other_coin", 100, 1, 1), 1_000));
        assertFalse(m.onState(new StateS2C(1, 20, 5, "fugu_coin", 100, 2, 1), 1_000));
        assertFalse(m.onState(new StateS2C(1, 20, 5, "fugu_coin", 100, 1, 2), 1_000));
        assertTrue(m.balanceMinor().isEmpty());

        assertTrue(m.onState(state(50, 100), 1_000));
        // From sequence 50, going back to 18 (32 back) is dropped and the balance stays 100. Going
        // back to 17 (33 back) is accepted as a restart and becomes the new last sequence.
        assertFalse(m.onState(state(18, 200), 1_500), "32 back is out of order");
        assertEquals(Optional.of(100L), m.balanceMinor());
        assertTrue(m.onState(state(17, 300), 2_000), "33 back is a restart");
        assertEquals(Optional.of(17L), m.lastSequence());
        // A negative TPS is accepted, but it hides the performance line and shows "--".
        assertTrue(m.onState(new StateS2C(18, -1, 5, "fugu_coin", 300, 1, 1), 2_000));
        assertFalse(m.isPerformanceVisible());
        assertEquals("--", m.performanceText());

        // Currency mismatch hides but keeps the balance.
        assertFalse(m.onState(new StateS2C(19, 20, 5, "other_coin", 1, 1, 1), 2_100));
        assertTrue(m.isHidden());
        // The balance of 300 minor units survives the hide as "3.00".
        assertEquals("3.00", m.balanceText());

        // A direct refresh shows the model again and accepts a negative amount: -150 is shown as
        // "-1.50".
        m.refreshBalance(-150, 3_000);
        assertFalse(m.isHidden());
        assertEquals("-1.50", m.balanceText());
        m.tick(8_000);
        assertFalse(m.isHidden());
        m.tick(8_001);
        assertTrue(m.isHidden());
        assertEquals(Optional.of(-150L), m.balanceMinor());
        // A dropped out-of-order STATE does not refresh the receipt time.
        assertTrue(m.onState(state(30, 5), 9_000));
        // The 29 is dropped, so the last receipt time stays at 9_000. By 14_001 more than 5_000 ms
        // have passed, so the model is hidden.
        assertFalse(m.onState(state(29, 6), 14_001));
        assertTrue(m.isHidden());
    }
}
