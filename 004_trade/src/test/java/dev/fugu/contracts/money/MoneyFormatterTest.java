/* Tests of exact minor-to-major formatting. */
package dev.fugu.contracts.money;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MoneyFormatterTest {

    @Test
    void formatsExactlyWithoutRoundingOrGrouping() {
        assertEquals("123.45", MoneyFormatter.formatMajorExact(12345, 2));
        assertEquals("-0.05", MoneyFormatter.formatMajorExact(-5, 2));
        assertEquals("1500", MoneyFormatter.formatMajorExact(1500, 0));
        assertEquals("1234567.00", MoneyFormatter.formatMajorExact(123456700, 2));
        assertEquals("0.001", MoneyFormatter.formatMajorExact(1, 3));
    }
}
