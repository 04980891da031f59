/*
 * Formats amounts held in minor units (for example cents) as exact major-unit text, without
 * rounding or grouping: 12345 at scale 2 is "123.45".
 */
package dev.fugu.contracts.money;

import java.math.BigDecimal;

public final class MoneyFormatter {

    private MoneyFormatter() {
    }

    public static String formatMajorExact(long minor, int scale) {
        return BigDecimal.valueOf(minor, scale).toPlainString();
    }
}
