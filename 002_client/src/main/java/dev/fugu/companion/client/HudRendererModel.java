/*
 * Decides, from decoded STATE payloads, whether the balance and performance HUD is shown and what
 * text it carries. onState rejects payloads for another currency or contract version and drops
 * slightly out-of-order ones. Otherwise it stores sequence, receipt time, balance and formatted
 * texts, while refreshBalance sets a balance outside that sequence. tick hides the HUD once no
 * data has arrived for longer than staleAfterMillis; hiding keeps the last balance but clears the
 * performance text.
 */
package dev.fugu.companion.client;

import dev.fugu.companion.protocol.StateS2C;
import dev.fugu.contracts.money.MoneyFormatter;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Client-owned HUD state machine fed by decoded STATE payloads.
 *
 * <p>It has no Minecraft or plugin-runtime dependency.
 */
public final class HudRendererModel {
    static final long OUT_OF_ORDER_WINDOW = 32L;

    private final String expectedCurrencyId;
    private final int expectedAmountContractVersion;
    private final int expectedDisplayMetadataVersion;
    private final int currencyScale;
    private final long staleAfterMillis;

    private long lastSequence = -1L;
    private long lastReceivedAtMillis = -1L;
    /**
     * Long.MIN_VALUE means no balance yet, so balanceMinor reports empty for it.
     */
    private long lastBalanceMinor = Long.MIN_VALUE;
    private boolean hidden;

    private boolean performanceVisible = false;

    private String performanceText = "--";

    private String balanceText = "--";

    public HudRendererModel(String expectedCurrencyId, int expectedAmountContractVersion,
                            int expectedDisplayMetadataVersion, int currencyScale, long staleAfterMillis) {
        this.expectedCurrencyId = Objects.requireNonNull(expectedCurrencyId, "expectedCurrencyId");
        this.expectedAmountContractVersion = expectedAmountContractVersion;
        this.expectedDisplayMetadataVersion = expectedDisplayMetadataVersion;
        if (currencyScale < 0) {
            throw new IllegalArgumentException("currencyScale must be >= 0");
        }
        this.currencyScale = currencyScale;
        if (staleAfterMillis <= 0) {
            throw new IllegalArgumentException("staleAfterMillis must be positive");
        }
        this.staleAfterMillis = staleAfterMillis;
        // Starts hidden until the first accepted payload.
        this.hidden = true;
    }

    public boolean onState(StateS2C state, long nowMillis) {
        Objects.requireNonNull(state, "state");
        if (!expectedCurrencyId.equals(state.currencyId())
                || state.amountContractVersion() != expectedAmountContractVersion
                || state.displayMetadataVersion() != expectedDisplayMetadataVersion) {
            // A mismatch hides the HUD but keeps the last balance and sequence.
            hideStale();
            return false;
        }

        // Drop slightly out-of-order packets; a large backwards jump is taken as a sequence restart.
        if (lastSequence >= 0L && state.sequence() < lastSequence) {
            if (lastSequence - state.sequence() <= OUT_OF_ORDER_WINDOW) {
                // A dropped payload still runs the stale check, so it can hide the HUD but never
                // refreshes the receipt time.
                touchStaleCheck(nowMillis);
                return false;
            }
        }

        lastSequence = state.sequence();
        lastReceivedAtMillis = nowMillis;
        hidden = false;
        lastBalanceMinor = state.balanceMinor();
        // Negative tps or mspt hides the performance text. Otherwise it is formatted with one
        // decimal and a dot separator whatever the default locale.
        performanceVisible = state.tps() >= 0.0D && state.mspt() >= 0.0D;
        performanceText = performanceVisible
                ? String.format(Locale.ROOT, "%.1f TPS / %.1f ms", state.tps(), state.mspt()) : "--";
        balanceText = MoneyFormatter.formatMajorExact(state.balanceMinor(), currencyScale);
        return true;
    }

    /** Apply an absolute balance outside the STATE sequence. */
    public void refreshBalance(long balanceMinor, long nowMillis) {
        // Counts as fresh data for the stale check but leaves the sequence alone, so later STATEs
        // are still ordered against the last STATE.
        lastReceivedAtMillis = nowMillis;
        hidden = false;
        lastBalanceMinor = balanceMinor;
        balanceText = MoneyFormatter.formatMajorExact(balanceMinor, currencyScale);
    }

    public void reset() {
        lastSequence = -1L;
        lastReceivedAtMillis = -1L;
        lastBalanceMinor = Long.MIN_VALUE;
        hidden = true;
        performanceVisible = false;
        performanceText = "--";
        balanceText = "--";
    }

    public void tick(long nowMillis) {
        touchStaleCheck(nowMillis);
    }

    private void touchStaleCheck(long nowMillis) {
        // Hides if nothing was ever received or more than staleAfterMillis has passed: with 5000,
        // data at 1000 stays visible through 6000 and hides at 6001.
        if (lastReceivedAtMillis < 0L || nowMillis - lastReceivedAtMillis > staleAfterMillis) {
            hideStale();
        }
    }

    private void hideStale() {
        hidden = true;
        performanceVisible = false;
        performanceText = "--";
    }

    public boolean isHidden() {
        return hidden;
    }

    public String performanceText() {
        return performanceText;
    }

    public boolean isPerformanceVisible() {
        return performanceVisible;
    }

    /** Major-unit balance formatted at currencyScale. */
    public String balanceText() {
        return balanceText;
    }

    public Optional<Long> balanceMinor() {
        return lastBalanceMinor == Long.MIN_VALUE ? Optional.empty() : Optional.of(lastBalanceMinor);
    }

    public Optional<Long> lastSequence() {
        return lastSequence < 0L ? Optional.empty() : Optional.of(lastSequence);
    }
}
