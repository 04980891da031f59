/*
 * Process-wide singleton that turns decoded STATE and NOTICE payloads into what the overlay draws.
 * STATE bytes feed the HudRendererModel and, when the accepted balance changes, add a ± line
 * through the BalanceDeltaAnimator. NOTICE bytes flip display toggles or store text, whose time of
 * arrival decides how long it shows. tick must be called regularly to flush merged deltas, expire
 * lines and hide a stale model. Fields are volatile so a write on one thread is seen by readers on
 * another.
 */
package dev.fugu.companion.client;

import dev.fugu.companion.bridge.CompanionHudContracts;
import dev.fugu.companion.protocol.NoticeS2C;
import dev.fugu.companion.protocol.StateS2C;

import java.util.List;

/**
 * Holds live HUD projection state for the client overlay plane.
 * {@link HudRendererModel} tracks authoritative balance/perf/sequence; {@link BalanceDeltaAnimator}
 * adds merged ±delta lines that fade upward.
 */
public final class CompanionHudState {
    private static final CompanionHudState INSTANCE = new CompanionHudState();

    /**
     * Expects currency fugu_coin with amount contract and display metadata versions 1 and scale 2,
     * the same scale passed to the animator below. The model hides after 5000 ms without data.
     */
    private final HudRendererModel model = new HudRendererModel(CompanionHudContracts.CURRENCY_ID,
            CompanionHudContracts.AMOUNT_CONTRACT_VERSION, CompanionHudContracts.DISPLAY_METADATA_VERSION,
            CompanionHudContracts.CURRENCY_SCALE, CompanionHudContracts.STALE_AFTER_MILLIS);
    private final BalanceDeltaAnimator deltaAnimator = new BalanceDeltaAnimator();
    private volatile boolean moneyEnabled = true;
    private volatile boolean performanceDisplayEnabled = true;
    private volatile boolean combatStatsEnabled = true;
    private volatile String combatStatsLine = "";
    private volatile long combatStatsAtMillis = -1L;
    private volatile String lastDamageLine = "";
    private volatile long lastDamageAtMillis = -1L;
    private volatile String equipPanelText = "";
    private volatile String clientUpdateNotice = "";
    private volatile String slotOddsText = "";

    private CompanionHudState() {
    }

    public static CompanionHudState get() {
        return INSTANCE;
    }

    /** Decode and apply a STATE custom-payload body. Detects money delta for ± pop-ups. */
    public void onStateBytes(byte[] bytes) {
        StateS2C state = StateS2C.decode(bytes);
        long now = System.currentTimeMillis();
        // Read before onState, which overwrites the stored balance. It is null until a balance is
        // known, so the first accepted STATE after reset shows no pop-up.
        Long previous = model.balanceMinor().orElse(null);
        if (!model.onState(state, now)) {
            return;
        }
        long current = model.balanceMinor().orElse(state.balanceMinor());
        // Rejected or out-of-order STATEs return above and produce no line. A balance set by
        // balance_abs becomes the baseline for the next STATE's delta without a pop-up of its own.
        if (previous != null && previous != current) {
            deltaAnimator.onDelta(current - previous, CompanionHudContracts.CURRENCY_SCALE, now);
        }
    }

    /**
     * The money and performance toggles and the update notice survive reset, while the
     * combat-stats toggle returns to on.
     */
    public void reset() {
        model.reset();
        deltaAnimator.reset();
        combatStatsLine = "";
        combatStatsAtMillis = -1L;
        combatStatsEnabled = true;
        lastDamageLine = "";
        lastDamageAtMillis = -1L;
        equipPanelText = "";
        slotOddsText = "";
    }

    public void onNoticeBytes(byte[] bytes) {
        NoticeS2C notice = NoticeS2C.decode(bytes);
        long now = System.currentTimeMillis();
        // Chat-sound notices are not handled here and change no state.
        if (ChatSoundCue.shouldPlay(notice)) {
            return;
        }
        // A balance_delta without deltaMinor falls through the remaining checks, matches none and
        // changes nothing.
        if ("balance_delta".equals(notice.noticeType()) && notice.deltaMinor().isPresent()) {
            // Delta pop-ups are derived from STATE balance changes instead.
            return;
        }
        // Toggle notices invert the current flag rather than set a value, so two identical notices
        // cancel out.
        if ("hud_money_toggle".equals(notice.noticeType())) {
            setMoneyEnabled(!moneyEnabled);
            return;
        }
        if ("hud_stats_toggle".equals(notice.noticeType())) {
            combatStatsEnabled = !combatStatsEnabled;
            return;
        }
        if ("combat_stats".equals(notice.noticeType())) {
            combatStatsLine = notice.message() == null ? "" : notice.message();
            combatStatsAtMillis = now;
            return;
        }
        if ("balance_abs".equals(notice.noticeType())) {
            applyBalanceAbs(notice.message(), now);
            return;
        }
        if ("damage_dealt".equals(notice.noticeType())) {
            lastDamageLine = notice.message() == null ? "" : notice.message();
            lastDamageAtMillis = now;
            return;
        }
        if ("equip_enchants".equals(notice.noticeType())) {
            equipPanelText = notice.message() == null ? "" : notice.message();
            return;
        }
        if ("slot_odds".equals(notice.noticeType())) {
            slotOddsText = notice.message() == null ? "" : notice.message();
            return;
        }
        if ("hud_perf_toggle".equals(notice.noticeType())) {
            setPerformanceDisplayEnabled(!performanceDisplayEnabled);
        }
    }

    public void tick() {
        long now = System.currentTimeMillis();
        model.tick(now);
        deltaAnimator.tick(now, CompanionHudContracts.CURRENCY_SCALE);
    }

    public HudRendererModel model() {
        return model;
    }

    public List<BalanceDeltaAnimator.Line> deltaLines() {
        return deltaAnimator.visibleLines(System.currentTimeMillis());
    }

    public boolean isMoneyEnabled() {
        return moneyEnabled;
    }

    /** True when a concrete balance amount (not '--' placeholder) is known. */
    public boolean hasMoneyAmount() {
        return model.balanceMinor().isPresent() && !"--".equals(model.balanceText());
    }

    /** Overlay/reconcile absolute balance (minor units) from notice.message. */
    private void applyBalanceAbs(String message, long nowMillis) {
        if (message == null || message.isBlank()) {
            return;
        }
        try {
            // Whitespace around the number is trimmed. Anything that does not parse as a long is
            // ignored and leaves the balance unchanged.
            long minor = Long.parseLong(message.trim());
            model.refreshBalance(minor, nowMillis);
        } catch (NumberFormatException ignored) {
        }
    }

    public void setMoneyEnabled(boolean moneyEnabled) {
        this.moneyEnabled = moneyEnabled;
    }

    public boolean isPerformanceDisplayEnabled() {
        return performanceDisplayEnabled;
    }

    public void setPerformanceDisplayEnabled(boolean performanceDisplayEnabled) {
        this.performanceDisplayEnabled = performanceDisplayEnabled;
    }

    public boolean isCombatStatsEnabled() {
        return combatStatsEnabled;
    }

    /** Live server-sent combat stats (hidden after 5s or when toggled off). */
    public String combatStatsLine(long nowMillis) {
        if (!combatStatsEnabled || combatStatsLine.isEmpty()) {
            return "";
        }
        // The line shows while at most 5000 ms have passed: received at 10,000, it is still shown
        // at 15,000 and gone at 15,001.
        if (combatStatsAtMillis < 0L || nowMillis - combatStatsAtMillis > 5_000L) {
            return "";
        }
        return combatStatsLine;
    }

    /** Brief damage popup text; empty when none was received or it is older than 1.5s. */
    public String lastDamagePopup(long nowMillis) {
        if (lastDamageLine.isEmpty() || lastDamageAtMillis < 0L) {
            return "";
        }
        // Same rule as the combat stats line, with a 1500 ms window.
        if (nowMillis - lastDamageAtMillis > CompanionHudContracts.DAMAGE_POP_MILLIS) {
            return "";
        }
        return lastDamageLine;
    }

    public List<String> slotOddsLines() {
        if (slotOddsText == null || slotOddsText.isEmpty()) {
            return List.of();
        }
        // The -1 limit keeps trailing empty lines, so a text of a followed by a newline gives two
        // entries, a and an empty string.
        return List.of(slotOddsText.split("\n", -1));
    }

    public List<String> equipPanelLines() {
        if (equipPanelText == null || equipPanelText.isEmpty()) {
            return List.of();
        }
        return List.of(equipPanelText.split("\n", -1));
    }

    public String clientUpdateNotice() {
        return clientUpdateNotice == null ? "" : clientUpdateNotice;
    }

    public void setClientUpdateNotice(String clientUpdateNotice) {
        this.clientUpdateNotice = clientUpdateNotice == null ? "" : clientUpdateNotice;
    }
}
