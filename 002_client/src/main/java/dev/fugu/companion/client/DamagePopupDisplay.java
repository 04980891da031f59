/*
 * Turns a damage wire string into popup text, scale and colour. The amount is the text before the
 * first pipe, and a |kill or |crit marker anywhere in the string changes the suffix. Kill also
 * selects the smaller KILL_SCALE and KILL_ARGB.
 */
package dev.fugu.companion.client;

/** Pure formatting for companion mod center popups (damage / kill feedback). */
public final class DamagePopupDisplay {

    public static final float KILL_SCALE = 0.72f;
    public static final float HIT_SCALE = 0.88f;
    public static final int KILL_ARGB = 0x8CFF6B6B;
    public static final int HIT_ARGB = 0xD9FFD24A;
    public static final int BELOW_CROSSHAIR_Y = 16;

    private DamagePopupDisplay() {
    }

    /** Wire format: amount[|suffix], e.g. {@code 12|kill}. */
    public static String format(String wire) {
        if (wire == null || wire.isBlank()) {
            return "";
        }
        boolean crit = wire.contains("|crit");
        boolean kill = isKill(wire);
        String amount = wire.split("\\|", 2)[0];
        if (amount.isBlank()) {
            return "";
        }
        // Kill wins over crit: 12|kill gives 12!, 12|crit gives 12 followed by a star, and a plain
        // 12 stays 12.
        if (kill) {
            return amount + "!";
        }
        if (crit) {
            return amount + " \u2726";
        }
        return amount;
    }

    public static boolean isKill(String wire) {
        return wire != null && wire.contains("|kill");
    }

    public static float hudScale(String wire) {
        return isKill(wire) ? KILL_SCALE : HIT_SCALE;
    }

    public static int hudArgb(String wire) {
        return isKill(wire) ? KILL_ARGB : HIT_ARGB;
    }
}
