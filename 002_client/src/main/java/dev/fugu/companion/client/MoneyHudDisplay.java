/*
 * Turns a decimal amount string into the HUD balance text: formatBalanceLine splits off the
 * fraction and passes the integer part to groupIntegerPart, which adds thousands commas and keeps
 * a leading minus sign.
 */
package dev.fugu.companion.client;

/**
 * Pure formatting helpers for the money HUD.
 */
public final class MoneyHudDisplay {

    private MoneyHudDisplay() {
    }

    /**
     * Formats an amount as "¥" followed by the integer part grouped with thousands commas, a '.', and the
     * given decimals ({@code 00} when none are given), e.g. "¥1,128.90". {@code --} yields "¥--".
     */
    public static String formatBalanceLine(String majorExact) {
        if ("--".equals(majorExact)) {
            return "\u00a5--";
        }
        // Limit 2 keeps any further dots inside the decimal part, and the decimals are copied as
        // given, never padded or rounded.
        String[] parts = majorExact.split("\\.", 2);
        String intPart = parts[0];
        String decPart = parts.length > 1 ? parts[1] : "00";
        String intGrouped = groupIntegerPart(intPart);
        return "\u00a5" + intGrouped + "." + decPart;
    }

    private static String groupIntegerPart(String intPart) {
        if (intPart.isEmpty() || intPart.equals("-")) {
            return intPart;
        }
        boolean neg = intPart.startsWith("-");
        String digits = neg ? intPart.substring(1) : intPart;
        StringBuilder sb = new StringBuilder();
        int len = digits.length();
        for (int i = 0; i < len; i++) {
            // A comma goes before each digit whose count of remaining digits is a multiple of
            // three: for "1234567" (len 7), i=1 and i=4 qualify, giving "1,234,567".
            if (i > 0 && (len - i) % 3 == 0) {
                sb.append(',');
            }
            sb.append(digits.charAt(i));
        }
        return neg ? "-" + sb : sb.toString();
    }
}
