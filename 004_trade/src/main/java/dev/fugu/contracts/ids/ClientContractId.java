/*
 * Names the client contract a server accepts; the companion handshake compares it with the one
 * the client reports.
 */
package dev.fugu.contracts.ids;

import java.util.Objects;

public record ClientContractId(String value) {
    public ClientContractId {
        Objects.requireNonNull(value, "value");
    }
}
