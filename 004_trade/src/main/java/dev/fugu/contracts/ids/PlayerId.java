/*
 * A player's identity, the game's player UUID.
 */
package dev.fugu.contracts.ids;

import java.util.Objects;
import java.util.UUID;

public record PlayerId(UUID value) {
    public PlayerId {
        Objects.requireNonNull(value, "value");
    }
}
