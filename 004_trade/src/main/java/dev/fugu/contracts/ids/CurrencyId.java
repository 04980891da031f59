/*
 * Names a currency, such as the one the HUD balance is shown in.
 */
package dev.fugu.contracts.ids;

import java.util.Objects;

public record CurrencyId(String value) {
    public CurrencyId {
        Objects.requireNonNull(value, "value");
    }
}
