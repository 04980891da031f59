/*
 * Builds StateS2C HUD snapshots. Each snapshot is stamped with the next sequence number, the
 * current values from the tps and mspt suppliers, the currency id and both contract versions.
 * snapshot first looks up the player's balance through CurrencyService, while snapshotWithBalance
 * takes an amount already known. Both share one counter.
 */
package dev.fugu.companion.bridge;

import dev.fugu.api.currency.CurrencyService;
import dev.fugu.companion.protocol.StateS2C;
import dev.fugu.contracts.control.ControlContext;
import dev.fugu.contracts.ids.CurrencyId;
import dev.fugu.contracts.ids.PlayerId;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.DoubleSupplier;

public final class HudStatePublisher {
  private final CurrencyService currencyService;
  private final CurrencyId currencyId;
  private final int amountContractVersion;
  private final int displayMetadataVersion;
  private final DoubleSupplier tpsSupplier;
  private final DoubleSupplier msptSupplier;
  /**
   * One counter for every player, so sequence numbers rise across all snapshots; the first
   * snapshot gets 1.
   */
  private final AtomicLong sequence = new AtomicLong();

  public HudStatePublisher(
      CurrencyService currencyService,
      CurrencyId currencyId,
      int amountContractVersion,
      int displayMetadataVersion,
      DoubleSupplier tpsSupplier,
      DoubleSupplier msptSupplier) {
    this.currencyService = Objects.requireNonNull(currencyService, "currencyService");
    this.currencyId = Objects.requireNonNull(currencyId, "currencyId");
    if (amountContractVersion < 1 || displayMetadataVersion < 1) {
      throw new IllegalArgumentException("versions must be >= 1");
    }
    this.amountContractVersion = amountContractVersion;
    this.displayMetadataVersion = displayMetadataVersion;
    this.tpsSupplier = Objects.requireNonNull(tpsSupplier, "tpsSupplier");
    this.msptSupplier = Objects.requireNonNull(msptSupplier, "msptSupplier");
  }

  public StateS2C snapshot(PlayerId playerId, ControlContext controlContext) {
    CurrencyService.BalanceResult balance = currencyService.getBalance(
        new CurrencyService.BalanceRequest(playerId, currencyId, controlContext));
    // A missing balance is sent as 0 minor units, the same value as a real zero balance.
    long balanceMinor = balance.balance().map(m -> m.amountMinor()).orElse(0L);
    return snapshotWithBalance(balanceMinor);
  }

  public StateS2C snapshotWithBalance(long balanceMinor) {
    // Incremented atomically before the payload is built, so concurrent calls never share a
    // number.
    long seq = sequence.incrementAndGet();
    return new StateS2C(
        seq,
        tpsSupplier.getAsDouble(),
        msptSupplier.getAsDouble(),
        currencyId.value(),
        balanceMinor,
        amountContractVersion,
        displayMetadataVersion);
  }

  /**
   * The last issued number, or 0 before any snapshot.
   */
  public long currentSequence() {
    return sequence.get();
  }
}
