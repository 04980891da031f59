/*
 * Computes every rectangle of the hub screen from the window size alone, in one pass in compute,
 * and returns them in an immutable Layout. compute clamps the size to at least 320×200, centres a
 * frame capped at 760×440, and stacks header, tab bar and search bar before splitting the
 * remaining body into list and inspector panes. Below 420 px of inner width both panes get the
 * same rectangle. Layout then derives per-frame geometry from these fields: card positions under
 * scroll, scroll limits, scrollbars, tab slots and the inspector's footer, input and content
 * strips for a given action count. distributeFooterButtonWidths is a separate helper that shrinks
 * a row of button widths to fit a budget.
 */
package dev.fugu.companion.fabric.hub;

/**
 * Resolution-aware rectangle arithmetic for the hub screen. The layout scales down with the screen;
 * below the width breakpoint it becomes a single pane shared by the list and the inspector.
 *
 * <p>Minecraft-free and immutable.</p>
 */
public final class HubLayoutMath {
    private HubLayoutMath() {}

    /**
     * Rects are half-open: the right and bottom edges lie outside, and a rect with zero or
     * negative size contains and intersects nothing.
     */
    public record Rect(int x, int y, int w, int h) {
        public int right() { return x + w; }
        public int bottom() { return y + h; }
        public boolean contains(double px, double py) {
            return w > 0 && h > 0 && px >= x && px < right() && py >= y && py < bottom();
        }
        public boolean intersects(Rect other) {
            if (other == null || w <= 0 || h <= 0 || other.w <= 0 || other.h <= 0) return false;
            return x < other.right() && right() > other.x && y < other.bottom() && bottom() > other.y;
        }
        /**
         * Unlike contains and intersects, this has no size check, so an empty rect inside the
         * bounds still counts as contained.
         */
        public boolean containedWithin(Rect outer) {
            return outer != null && x >= outer.x && y >= outer.y
                    && right() <= outer.right() && bottom() <= outer.bottom();
        }
    }

    public record Layout(
            int screenWidth, int screenHeight, boolean twoPane,
            Rect frame, Rect header, Rect tabBar, Rect searchBar,
            Rect listPane, Rect inspectorPane, Rect inspectorHeader,
            Rect inspectorContent, Rect inspectorFooter,
            int columns, int cardWidth, int cardHeight,
            int cardGapX, int cardGapY, int scrollbarWidth
    ) {
        private static final int LIST_INNER_PAD = 4;
        private static final int INSPECTOR_GAP = 2;
        private static final int INSPECTOR_INPUT_HEIGHT = 20;

        /**
         * Rows round up: 5 items in 1 column with card height 35 and gap 4 give 5 × 35 + 4 × 4 =
         * 191.
         */
        public int contentHeight(int itemCount) {
            if (itemCount <= 0) return 0;
            int rows = (itemCount + columns - 1) / columns;
            return rows * cardHeight + Math.max(0, rows - 1) * cardGapY;
        }

        public int maxScroll(int itemCount) {
            // The 8 px is the list's inner padding on both sides. With 191 px of content in a 200
            // px pane, 191 − 192 is clamped to 0, so no scrolling.
            return Math.max(0, contentHeight(itemCount) - Math.max(1, listPane.h() - 8));
        }

        /**
         * Rects are not clipped to the list pane; scrolled-off cards get positions above or below
         * it, and callers must cull them.
         */
        public Rect cardRect(int index, int scrollY) {
            int col = index % columns;
            int row = index / columns;
            int cx = listPane.x() + LIST_INNER_PAD + col * (cardWidth + cardGapX);
            int cy = listPane.y() + LIST_INNER_PAD + row * (cardHeight + cardGapY) - scrollY;
            return new Rect(cx, cy, cardWidth, cardHeight);
        }

        public Rect scrollbarRect() {
            return new Rect(listPane.right() - scrollbarWidth - 2,
                    listPane.y() + 2, scrollbarWidth, Math.max(1, listPane.h() - 4));
        }

        /**
         * Uses the inspectorContent computed in compute, which does not follow the action count or
         * input box; the overload below does.
         */
        public Rect inspectorScrollbarRect() {
            return new Rect(inspectorContent.right() - scrollbarWidth - 2,
                    inspectorContent.y() + 2, scrollbarWidth, Math.max(1, inspectorContent.h() - 4));
        }

        /** Max scroll for an inspector with no input box and no actions. */
        public int inspectorMaxScroll(int contentHeight) {
            return inspectorMaxScroll(contentHeight, false, 0);
        }

        /** Reserve a footer strip at the pane bottom: one row (or two for >4 actions). */
        public Rect inspectorFooterRect(int actionCount) {
            // More than four actions reserve a taller two-row strip, and panes under 130 px tall
            // use the shorter heights.
            int footerH = actionCount > 4 ? (inspectorPane.h() < 130 ? 38 : 52)
                    : (inspectorPane.h() < 130 ? 26 : 32);
            // never swallow the top of the pane
            int maxAllowed = Math.max(16, inspectorPane.h() - inspectorHeader.h() - INSPECTOR_GAP * 2);
            int clampedH = Math.min(footerH, maxAllowed);
            return new Rect(inspectorPane.x(), inspectorPane.bottom() - clampedH,
                    inspectorPane.w(), clampedH);
        }

        /** Reserve a 20px input strip directly above the footer when the detail wants a comment field. */
        public Rect inspectorInputRect(boolean hasInput, int actionCount) {
            Rect footer = inspectorFooterRect(actionCount);
            // Without an input box this returns an empty rect at the footer's top, so callers can
            // use its y without a null check.
            if (!hasInput) return new Rect(inspectorPane.x(), footer.y(), 0, 0);
            int inputY = footer.y() - INSPECTOR_GAP - INSPECTOR_INPUT_HEIGHT;
            return new Rect(inspectorPane.x(), inputY, inspectorPane.w(), INSPECTOR_INPUT_HEIGHT);
        }

        /** The scrollable detail body, between the header and the reserved footer/input strips. */
        public Rect inspectorContentRect(boolean hasInput, int actionCount) {
            Rect footer = inspectorFooterRect(actionCount);
            int contentTop = inspectorHeader.bottom() + INSPECTOR_GAP;
            int contentBottomLimit = hasInput
                    ? inspectorInputRect(true, actionCount).y() - INSPECTOR_GAP
                    : footer.y() - INSPECTOR_GAP;
            // Height is at least 1 even if the reserved strips overlap the header, so callers
            // never get an empty content rect.
            int contentH = Math.max(1, contentBottomLimit - contentTop);
            return new Rect(inspectorPane.x(), contentTop, inspectorPane.w(), contentH);
        }

        /** Scrollbar pinned to the right edge of the inspector body. */
        public Rect inspectorScrollbarRect(boolean hasInput, int actionCount) {
            Rect content = inspectorContentRect(hasInput, actionCount);
            // Up to 2 px of top and bottom inset, reduced for tiny bodies: height 1 gives 0,
            // height 3 gives 1, height 5 or more gives 2.
            int padTop = Math.min(2, Math.max(0, (content.h() - 1) / 2));
            return new Rect(content.right() - scrollbarWidth - 2, content.y() + padTop,
                    scrollbarWidth, Math.max(1, content.h() - padTop * 2));
        }

        /** Accounts for a reserved bottom footer/input area so a long detail body can
         *  never scroll its own last lines under the action buttons. */
        public int inspectorMaxScroll(int contentHeight, boolean hasInput, int actionCount) {
            // Same rule as maxScroll, but measured against the content rect left after the footer
            // and input strips are reserved.
            if (contentHeight <= 0) return 0;
            Rect content = inspectorContentRect(hasInput, actionCount);
            return Math.max(0, contentHeight - Math.max(1, content.h() - 8));
        }

        /** Equal-width tab slots; leftover pixels go one each to the first tabs. */
        public Rect tabRect(int index, int tabCount) {
            // An out-of-range index or tab count gets a zero-width slot at the bar's left edge
            // instead of an exception.
            if (tabCount <= 0 || index < 0 || index >= tabCount) {
                return new Rect(tabBar.x(), tabBar.y(), 0, tabBar.h());
            }
            int gap = tabBar.w() < 360 ? 2 : 3;
            int totalGap = gap * Math.max(0, tabCount - 1);
            // Example: bar width 400, 5 tabs, gap 3: total gap 12, base width 388 / 5 = 77, extra
            // 388 − 385 = 3, so tabs 0–2 are 78 px wide and tabs 3–4 are 77 px.
            int baseW = Math.max(16, (tabBar.w() - totalGap) / tabCount);
            int extra = Math.max(0, tabBar.w() - totalGap - baseW * tabCount);
            int tx = tabBar.x();
            // Adds up the widths and gaps of the earlier tabs; in the example, tab 3 starts 3 ×
            // (78 + 3) = 243 px from the bar's left.
            for (int i = 0; i < index; i++) tx += baseW + (i < extra ? 1 : 0) + gap;
            int tw = baseW + (index < extra ? 1 : 0);
            // Clamp the slot to the tab bar's right edge.
            int rightClamp = Math.min(tabBar.right(), tx + tw);
            return new Rect(tx, tabBar.y(), Math.max(0, rightClamp - tx), tabBar.h());
        }
    }

    public static Layout compute(int width, int height) {
        // Smaller windows are laid out as if 320×200, so the frame can be larger than the real
        // screen.
        int sw = Math.max(320, width);
        int sh = Math.max(200, height);

        // Margins shrink at small resolutions.
        int marginX = sw <= 360 ? 4 : Math.max(10, Math.min(24, sw / 24));
        int marginY = sh <= 240 ? 4 : Math.max(8, Math.min(16, sh / 20));
        int fw = Math.min(760, sw - marginX * 2);
        int fh = Math.min(440, sh - marginY * 2);
        int fx = (sw - fw) / 2;
        int fy = (sh - fh) / 2;
        Rect frame = new Rect(fx, fy, fw, fh);

        // Tight padding applies whenever either dimension is at or below its small threshold.
        int pad = sw > 360 && sh > 240 ? 8 : 4;
        int gap = fh < 240 ? 2 : 4;
        int ix = fx + pad;
        int iw = Math.max(1, fw - pad * 2);
        int headerH = fh < 240 ? 28 : 34;
        int tabH = fh < 240 ? 22 : 24;
        int searchH = fh < 240 ? 18 : 20;
        int curY = fy + pad;
        Rect header = new Rect(ix, curY, iw, headerH); curY += headerH + gap;
        Rect tabBar = new Rect(ix, curY, iw, tabH); curY += tabH + gap;
        Rect searchBar = new Rect(ix, curY, iw, searchH); curY += searchH + gap;
        int bodyY = curY;
        // At least 40 px even if the header strips already fill the frame, in which case the body
        // extends past the frame's bottom.
        int bodyH = Math.max(40, fy + fh - pad - bodyY);

        // Example: an inner width of 744 gives listW = round(305.04) = 305, clamped to 256,
        // leaving the inspector 744 − 256 − 8 = 480 px.
        boolean twoPane = iw >= 420;
        Rect listPane;
        Rect inspectorPane;
        if (twoPane) {
            int paneGap = 8;
            int listW = Math.max(176, Math.min(256, (int) Math.round(iw * 0.41)));
            listPane = new Rect(ix, bodyY, listW, bodyH);
            inspectorPane = new Rect(ix + listW + paneGap, bodyY, Math.max(120, iw - listW - paneGap), bodyH);
        } else {
            // Narrow layouts give the list and the inspector the same whole pane.
            listPane = new Rect(ix, bodyY, iw, bodyH);
            inspectorPane = new Rect(ix, bodyY, iw, bodyH);
        }

        // Inspector sub-layout: header strip on top, footer reserved at the bottom, content area
        // sandwiched inside, all spanning the pane's full width.
        int inspHeaderH = inspectorPane.h() < 130 ? 28 : 34;
        int inspFooterH = inspectorPane.h() < 130 ? 26 : 32;
        int inspGap = Layout.INSPECTOR_GAP;
        Rect inspectorHeader = new Rect(inspectorPane.x(), inspectorPane.y(), inspectorPane.w(), inspHeaderH);
        Rect inspectorFooter = new Rect(inspectorPane.x(), inspectorPane.bottom() - inspFooterH, inspectorPane.w(), inspFooterH);
        int inspContentY = inspectorHeader.bottom() + inspGap;
        int inspContentH = Math.max(1, inspectorFooter.y() - inspGap - inspContentY);
        Rect inspectorContent = new Rect(inspectorPane.x(), inspContentY, inspectorPane.w(), inspContentH);

        // One card per row.
        int columns = 1;
        int scrollbarW = 6;
        int cardGapX = 0;
        int cardGapY = 4;
        // Leaves room for the scrollbar, the 4 px inner padding on each side and 5 px of slack: a
        // 256 px list gives 256 − 6 − 8 − 5 = 237.
        int cardW = Math.max(20, listPane.w() - scrollbarW - Layout.LIST_INNER_PAD * 2 - 5);
        // Cards are 35 px tall (30 in bodies under 120 px), reduced to fit the body but never
        // below 24 px.
        int cardH = Math.min(Math.max(24, bodyH - Layout.LIST_INNER_PAD * 2), bodyH < 120 ? 30 : 35);
        return new Layout(sw, sh, twoPane, frame, header, tabBar, searchBar,
                listPane, inspectorPane, inspectorHeader, inspectorContent, inspectorFooter,
                columns, cardW, cardH, cardGapX, cardGapY, scrollbarW);
    }

    /**
     * Distribute horizontal space across a row of footer buttons so the row never overflows the
     * available width. Each button keeps its preferred width when they all fit; otherwise all are
     * shrunk proportionally to fill the available width.
     *
     * <p>Returns an array of the SAME length as {@code preferred}, identical ordering. Callers
     * then lay the buttons out in that order with consistent {@code gap} between them.</p>
     */
    public static int[] distributeFooterButtonWidths(int[] preferred, int availW, int gap) {
        // Null or empty input yields an empty array, so the same-length rule holds for an empty
        // row.
        if (preferred == null || preferred.length == 0) return new int[0];
        int count = preferred.length;
        int[] out = new int[count];
        int safeGap = Math.max(0, gap);
        // Budget is the width left after the gaps; if nothing is left, every width stays 0.
        int budget = Math.max(0, availW - safeGap * Math.max(0, count - 1));
        if (budget <= 0) return out;
        // Start from full preferred widths, shrink proportionally if the budget is tight.
        long totalDesired = 0;
        for (int i = 0; i < count; i++) {
            // Negative preferences count as 0 and keep width 0 through the scaling.
            int p = Math.max(0, preferred[i]);
            out[i] = p;
            totalDesired += p;
        }
        if (totalDesired <= budget) return out;
        // Scale down proportionally. Use long to avoid overflow.
        int allocated = 0;
        for (int i = 0; i < count; i++) {
            int p = out[i];
            // Each width scales by budget / total, rounded down: [50, 50, 50] with a budget of 100
            // gives 33 each, 99 allocated, 1 left over.
            int scaled = totalDesired > 0 ? (int) ((long) p * budget / totalDesired) : 0;
            out[i] = scaled;
            allocated += scaled;
        }
        // Distribute the remainder round-robin so buttons don't drift in width.
        int remainder = budget - allocated;
        int idx = 0;
        // Each floored share loses less than 1 px, so the remainder is below the count; the guard
        // bounds the loop to two passes, and zero-width buttons are skipped.
        int guard = count * 2;
        while (remainder > 0 && guard-- > 0) {
            // In the example above the leftover pixel goes to the first button, giving [34, 33,
            // 33].
            if (preferred[idx] > 0) {
                out[idx] += 1;
                remainder -= 1;
            }
            idx = (idx + 1) % count;
        }
        return out;
    }
}
