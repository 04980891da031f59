/*
 * The currency service a server plugin provides; the companion HUD reads balances through it.
 */
package dev.fugu.api.currency;

import dev.fugu.contracts.control.ControlContext;
import dev.fugu.contracts.ids.CurrencyId;
import dev.fugu.contracts.ids.PlayerId;

import java.util.Optional;

public interface CurrencyService {

    BalanceResult getBalance(BalanceRequest request);

    record BalanceRequest(PlayerId playerId, CurrencyId currencyId, ControlContext controlContext) {
    }

    /** Empty when the player has no account in that currency. */
    record BalanceResult(Optional<Balance> balance) {
    }

    record Balance(long amountMinor) {
    }
}
