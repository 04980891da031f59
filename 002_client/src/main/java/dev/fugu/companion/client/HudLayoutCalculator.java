/*
 * Places the jukebox card, toast and slot odds panel so they do not overlap, using one of two
 * arrangements. With slot odds shown, the jukebox takes its compact height pinned at the top-left
 * and the panel is centred vertically in the left band. The toast then goes between them, below
 * the panel or to its right, whichever fits first. Otherwise the full card is centred vertically
 * and the toast tries below, above, then beside it, finally collapsing both into a compact centred
 * stack. Hidden plates get zero-size rects, which overlaps treats as never overlapping.
 */
package dev.fugu.companion.client;

/**
 * Pure non-overlapping HUD geometry for jukebox, toast and slot odds.
 * Coordinates are top-left in scaled GUI pixels.
 */
public final class HudLayoutCalculator {

    public static final int CARD_X = 8;
    public static final int CARD_W = 194;
    public static final int NORMAL_CARD_H = 88;
    public static final int COMPACT_CARD_H = 22;
    public static final int TOAST_H = 20;
    public static final int GAP = 6;
    public static final int MIN_SLOT_Y = 36;
    public static final int SLOT_X = CARD_X - 2;

    private static final int EDGE_MARGIN = 4;

    private HudLayoutCalculator() {
    }

    public record Rect(int x, int y, int width, int height) {

        public boolean isEmpty() {
            return width <= 0 || height <= 0;
        }

        public int right() {
            return x + width;
        }

        public int bottom() {
            return y + height;
        }

        public boolean overlaps(Rect other) {
            if (other == null || isEmpty() || other.isEmpty()) {
                return false;
            }
            // Edges are half-open, so rects that only touch, like one ending at y 30 and one
            // starting at 30, do not overlap.
            return x < other.right()
                    && right() > other.x
                    && y < other.bottom()
                    && bottom() > other.y;
        }
    }

    public record Layout(Rect jukebox, boolean jukeboxCompact, Rect toast, Rect slotOdds) {
    }

    /**
     * Compute disjoint rects for the three overlay plates.
     *
     * @param screenWidth     scaled GUI width
     * @param screenHeight    scaled GUI height
     * @param jukeboxVisible  jukebox card should reserve space
     * @param toastVisible    live toast card should reserve space
     * @param slotOddsVisible slot odds panel should be placed in the left band
     * @param slotPanelWidth  measured slot panel width (ignored when {@code !slotOddsVisible})
     * @param slotPanelHeight measured slot panel height (ignored when {@code !slotOddsVisible})
     */
    public static Layout compute(
            int screenWidth,
            int screenHeight,
            boolean jukeboxVisible,
            boolean toastVisible,
            boolean slotOddsVisible,
            int slotPanelWidth,
            int slotPanelHeight) {
        int sw = Math.max(1, screenWidth);
        int sh = Math.max(1, screenHeight);
        // Card width is 194 on wide screens and shrinks to the screen width less both margins, but
        // never below 64; at width 200 it is 184.
        int jbW = Math.min(CARD_W, Math.max(64, sw - CARD_X * 2));

        if (slotOddsVisible) {
            int slotW = Math.max(1, slotPanelWidth);
            int slotH = Math.max(1, slotPanelHeight);
            // Centred, but never above y 36: at height 240 a 100-tall panel starts at 70.
            int slotY = Math.max(MIN_SLOT_Y, (sh - slotH) / 2);
            Rect slotOdds = new Rect(SLOT_X, slotY, slotW, slotH);
            Rect jukebox = jukeboxVisible
                    ? new Rect(CARD_X, CARD_X, jbW, COMPACT_CARD_H)
                    : new Rect(CARD_X, CARD_X, 0, 0);
            Rect toast;
            if (!toastVisible) {
                toast = new Rect(CARD_X, CARD_X, 0, 0);
            } else if (!jukeboxVisible) {
                toast = new Rect(CARD_X, CARD_X, jbW, TOAST_H);
            } else if (slotY >= jukebox.bottom() + EDGE_MARGIN + TOAST_H + 2) {
                toast = new Rect(CARD_X, jukebox.bottom() + EDGE_MARGIN, jbW, TOAST_H);
            } else {
                if (slotOdds.bottom() + GAP + TOAST_H <= sh - EDGE_MARGIN) {
                    toast = new Rect(CARD_X, slotOdds.bottom() + GAP, jbW, TOAST_H);
                } else {
                    // The last resort places the toast right of the panel at the top of the slot
                    // band, between 40 and 194 wide.
                    int tx = Math.max(CARD_X, slotOdds.right() + GAP);
                    int tw = Math.min(CARD_W, Math.max(40, sw - tx - CARD_X));
                    toast = new Rect(tx, MIN_SLOT_Y, tw, TOAST_H);
                }
            }
            return new Layout(jukebox, true, toast, slotOdds);
        }

        Rect slotOdds = new Rect(SLOT_X, 0, 0, 0);
        // At height 240 the card starts at 76, so its bottom is 164 and a toast below it goes at
        // 170.
        int cardY = Math.max(CARD_X, sh / 2 - NORMAL_CARD_H / 2);
        boolean compact = false;
        Rect jukebox;
        if (jukeboxVisible) {
            jukebox = new Rect(CARD_X, cardY, jbW, NORMAL_CARD_H);
        } else {
            jukebox = new Rect(CARD_X, cardY, 0, 0);
        }

        Rect toast;
        if (!toastVisible) {
            toast = new Rect(CARD_X, cardY, 0, 0);
        } else if (jukeboxVisible) {
            int belowY = jukebox.bottom() + GAP;
            int rightX = CARD_X + jbW + GAP;
            if (belowY + TOAST_H <= sh - EDGE_MARGIN) {
                toast = new Rect(CARD_X, belowY, jbW, TOAST_H);
            } else if (cardY - GAP - TOAST_H >= CARD_X) {
                toast = new Rect(CARD_X, cardY - GAP - TOAST_H, jbW, TOAST_H);
            } else if (rightX + 40 <= sw - CARD_X) {
                int tw = Math.min(CARD_W, sw - rightX - CARD_X);
                toast = new Rect(rightX, cardY, tw, TOAST_H);
            } else {
                // When no position fits, the card switches to compact height and card and toast
                // are centred as one 48-pixel stack. For example, width 200 and height 100 fail
                // every earlier check and put the jukebox at 26.
                compact = true;
                int stackH = COMPACT_CARD_H + GAP + TOAST_H;
                int compactY = Math.max(CARD_X, (sh - stackH) / 2);
                jukebox = new Rect(CARD_X, compactY, jbW, COMPACT_CARD_H);
                toast = new Rect(CARD_X, jukebox.bottom() + GAP, jbW, TOAST_H);
            }
        } else {
            toast = new Rect(CARD_X, Math.max(CARD_X, sh / 2 - TOAST_H / 2), jbW, TOAST_H);
        }

        return new Layout(jukebox, compact, toast, slotOdds);
    }
}
