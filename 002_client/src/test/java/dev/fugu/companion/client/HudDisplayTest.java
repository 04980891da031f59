/*
 * What the HUD draws: merged balance delta lines, the money line, damage popups and the
 * non-overlapping layout of jukebox card, toast and slot odds panel.
 */
package dev.fugu.companion.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fugu.companion.client.HudLayoutCalculator.Layout;
import dev.fugu.companion.client.HudLayoutCalculator.Rect;

import java.util.List;

import org.junit.jupiter.api.Test;

class HudDisplayTest {

    /**
     * Only the text of each line that is visible at the given time.
     */
    private static List<String> texts(BalanceDeltaAnimator a, long now) {
        return a.visibleLines(now).stream().map(BalanceDeltaAnimator.Line::text).toList();
    }

    @Test
    void deltaAnimatorMergesAndCaps() {
        BalanceDeltaAnimator a = new BalanceDeltaAnimator();
        // 30 and 20 minor units at two decimals stay pending; nothing shows at 1_130, and one
        // millisecond later the merged +0.50 appears, expiring two seconds after that at 3_131.
        a.onDelta(30, 2, 1_000);
        a.onDelta(20, 2, 1_050);
        a.tick(1_130, 2);
        assertEquals(List.of(), texts(a, 1_130), "still inside the merge window");
        a.tick(1_131, 2);
        assertEquals(List.of("+0.50"), texts(a, 1_131));
        assertEquals(3_131, a.visibleLines(1_131).get(0).expiresAtMillis());

        // A change of sign turns the pending sum into its own line at once.
        a.onDelta(-10, 2, 1_200);
        // -10 and -5 merge into -0.15, which is flushed when +7 arrives; the +7 stays pending.
        a.onDelta(-5, 2, 1_250);
        a.onDelta(7, 2, 1_260);
        assertEquals(List.of("+0.50", "-0.15"), texts(a, 1_260));
        // At 1_500 the window since +7 has passed, so +7 becomes +0.07 on its own and the new +3
        // waits.
        a.onDelta(3, 2, 1_500);
        assertEquals(List.of("+0.50", "-0.15", "+0.07"), texts(a, 1_500), "window passed: no merge");

        // A jackpot gain lives ten times longer and is evicted after every regular line.
        a.onDelta(1_000_000, 2, 1_600);
        // Each loop pass adds a loss of 1,000.00 to 4,000.00 and then a tiny gain, so each sign
        // change flushes a line and the list overflows MAX_LINES.
        for (int i = 1; i <= 4; i++) {
            a.onDelta(-i * 100_000L, 2, 1_700 + i * 200L);
            a.onDelta(i, 2, 1_701 + i * 200L);
        }
        a.tick(2_700, 2);
        List<BalanceDeltaAnimator.Line> lines = a.visibleLines(2_700);
        assertEquals(BalanceDeltaAnimator.MAX_LINES, lines.size());
        assertTrue(lines.get(0).rainbow());
        // 1_000_000 minor units at two decimals is 10,000.00; that line stays first and flagged
        // rainbow while regular lines are dropped.
        assertEquals("+10,000.00", lines.get(0).text());
        assertEquals(List.of("-4,000.00", "+0.04"), texts(a, 2_700).subList(2, 4));
        a.tick(4_600, 2);
        // By 4_600 every regular line but the newest +0.04 has expired, while the jackpot line is
        // still shown.
        assertEquals(List.of("+10,000.00", "+0.04"), texts(a, 4_600));
        // One unit under 1_000_000 at two decimals is not a jackpot, and at 15 decimals the
        // threshold saturates at Long.MAX_VALUE.
        assertFalse(BalanceDeltaAnimator.isJackpotDelta(999_999, 2));
        assertEquals(Long.MAX_VALUE, BalanceDeltaAnimator.jackpotThresholdMinor(15));
        // With 0 decimals the delta is still printed with grouping and two decimal places.
        assertEquals("-1,500.00", BalanceDeltaAnimator.formatDelta(-1_500, 0));
    }

    @Test
    void moneyAndDamageText() {
        // The balance gets a yen sign and thousands grouping; 999.5 keeps its single decimal and
        // "--" passes through unchanged.
        assertEquals("\u00a51,128.90", MoneyHudDisplay.formatBalanceLine("1128.90"));
        assertEquals("\u00a5-1,234,567.00", MoneyHudDisplay.formatBalanceLine("-1234567"));
        assertEquals("\u00a5999.5", MoneyHudDisplay.formatBalanceLine("999.5"));
        assertEquals("\u00a5--", MoneyHudDisplay.formatBalanceLine("--"));

        // "crit" with "kill" gives "!", "crit" alone a star, and a missing or blank number gives
        // an empty string.
        assertEquals("12!", DamagePopupDisplay.format("12|crit|kill"));
        assertEquals("12 \u2726", DamagePopupDisplay.format("12|crit"));
        assertEquals("12", DamagePopupDisplay.format("12"));
        assertEquals("", DamagePopupDisplay.format("|kill"));
        assertEquals("", DamagePopupDisplay.format(" "));
        assertEquals(DamagePopupDisplay.KILL_SCALE, DamagePopupDisplay.hudScale("3|kill"));
        assertEquals(DamagePopupDisplay.HIT_ARGB, DamagePopupDisplay.hudArgb("3|crit"));
    }

    /**
     * The three plates must not overlap pairwise.
     */
    private static void assertDisjoint(Layout l) {
        assertFalse(l.jukebox().overlaps(l.toast()), l.toString());
        assertFalse(l.jukebox().overlaps(l.slotOdds()), l.toString());
        assertFalse(l.toast().overlaps(l.slotOdds()), l.toString());
    }

    @Test
    void layoutKeepsPlatesApart() {
        // With room and no slot panel, the jukebox card is 194 by 88 at (8, 76) and the toast sits
        // 6 below its bottom edge of 164.
        Layout centred = HudLayoutCalculator.compute(400, 240, true, true, false, 0, 0);
        assertEquals(new Rect(8, 76, 194, 88), centred.jukebox());
        assertEquals(new Rect(8, 170, 194, 20), centred.toast());
        assertTrue(centred.slotOdds().isEmpty());

        // On a 200 by 100 screen the card goes compact: 22 high and 184 wide, the screen width
        // less 8 on each side, with the toast 6 below.
        Layout cramped = HudLayoutCalculator.compute(200, 100, true, true, false, 0, 0);
        assertTrue(cramped.jukeboxCompact());
        assertEquals(new Rect(8, 26, 184, 22), cramped.jukebox());
        assertEquals(new Rect(8, 54, 184, 20), cramped.toast());
        assertDisjoint(cramped);

        // The 100-high odds panel is centred at y 70 of 240, so the compact card and toast move to
        // the top at y 8 and 34.
        Layout slots = HudLayoutCalculator.compute(400, 240, true, true, true, 120, 100);
        assertEquals(new Rect(6, 70, 120, 100), slots.slotOdds());
        assertEquals(new Rect(8, 8, 194, 22), slots.jukebox());
        assertEquals(new Rect(8, 34, 194, 20), slots.toast());
        assertDisjoint(slots);

        // A 200-high panel leaves no room above it, so the toast moves right of it to x 132, past
        // the panel's right edge at 126.
        Layout tall = HudLayoutCalculator.compute(400, 240, true, true, true, 120, 200);
        assertEquals(new Rect(132, 36, 194, 20), tall.toast());
        assertDisjoint(tall);

        // Without a jukebox its rect is empty and the toast alone is centred: (240 - 20) / 2 =
        // 110.
        Layout toastOnly = HudLayoutCalculator.compute(400, 240, false, true, false, 0, 0);
        assertTrue(toastOnly.jukebox().isEmpty());
        assertEquals(new Rect(8, 110, 194, 20), toastOnly.toast());
        // A rect ending at y 30 and one starting there only touch, which does not count as
        // overlap.
        assertFalse(new Rect(0, 0, 10, 30).overlaps(new Rect(0, 30, 10, 10)), "touching edges");
    }
}
