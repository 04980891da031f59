/* Tests of HUD state snapshots: the balance lookup, the shared sequence and an empty balance. */
package dev.fugu.companion.bridge;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.api.currency.CurrencyService;
import dev.fugu.companion.protocol.StateS2C;
import dev.fugu.contracts.control.ControlContext;
import dev.fugu.contracts.ids.CurrencyId;
import dev.fugu.contracts.ids.PlayerId;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class HudStatePublisherTest {
  @Test
  void snapshotsLookUpTheBalanceAndShareOneRisingSequence() {
    PlayerId rich = new PlayerId(UUID.randomUUID());
    List<CurrencyService.BalanceRequest> requests = new ArrayList<>();
    // The currency lookup records each request and returns 12345 minor units for the rich player
    // and no balance for anyone else.
    CurrencyService currency = request -> {
      requests.add(request);
      return new CurrencyService.BalanceResult(request.playerId().equals(rich)
          ? Optional.of(new CurrencyService.Balance(12345L)) : Optional.empty());
    };
    CurrencyId coin = new CurrencyId(CompanionHudContracts.CURRENCY_ID);
    // The two suppliers feed the two double fields of each snapshot (19.8 and 12.5 below).
    HudStatePublisher hud = new HudStatePublisher(currency, coin, 1, 2, () -> 19.8, () -> 12.5);
    ControlContext ctx = new ControlContext("req-1");

    // The sequence starts at 0 and each snapshot takes the next number: 1 for the rich player, 2
    // for the unknown one, 3 for the explicit balance.
    assertEquals(0L, hud.currentSequence());
    StateS2C first = StateS2C.decode(hud.snapshot(rich, ctx).encode());
    assertEquals(new StateS2C(1L, 19.8, 12.5, "fugu_coin", 12345L, 1, 2), first);
    assertEquals(new CurrencyService.BalanceRequest(rich, coin, ctx), requests.getFirst());
    // A missing balance becomes 0 rather than failing.
    assertEquals(0L, hud.snapshot(new PlayerId(UUID.randomUUID()), ctx).balanceMinor());
    assertEquals(3L, hud.snapshotWithBalance(-5L).sequence());
    // currentSequence reports the last number handed out, not the next one.
    assertEquals(3L, hud.currentSequence());
  }
}
