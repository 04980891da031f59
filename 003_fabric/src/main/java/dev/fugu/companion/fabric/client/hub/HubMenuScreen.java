/*
 * Draws a two-pane hub menu (category tabs, entry list, inspector) from the snapshot in shared
 * client state, and turns clicks, wheel scrolls and keys into state changes and network requests.
 * Each frame, extractRenderState draws header, tab bar, list and inspector, and while drawing it
 * rebuilds the hit rectangles that mouseClicked tests afterwards, so input always matches the last
 * drawn frame. The inspector body is laid out twice per frame: once without drawing to measure its
 * height for scroll clamping, then for real. Selection, tab, search text and pins live in
 * HubMenuState from HubClientMod.state(); scroll offsets, click timing and text-box sync flags are
 * fields of the screen.
 */
package dev.fugu.companion.fabric.client.hub;

import dev.fugu.companion.fabric.hub.HubLayoutMath;
import dev.fugu.companion.fabric.hub.HubLayoutMath.Rect;
import dev.fugu.companion.fabric.hub.HubMenuModel.Category;
import dev.fugu.companion.fabric.hub.HubMenuModel.Dashboard;
import dev.fugu.companion.fabric.hub.HubMenuModel.Entry;
import dev.fugu.companion.fabric.hub.HubMenuModel.MenuSnapshot;
import dev.fugu.companion.fabric.hub.HubMenuModel.PanelAction;
import dev.fugu.companion.fabric.hub.HubMenuModel.PanelInput;
import dev.fugu.companion.fabric.hub.HubMenuModel.PanelMetric;
import dev.fugu.companion.fabric.hub.HubMenuModel.PanelRow;
import dev.fugu.companion.fabric.hub.HubMenuModel.PanelSection;
import dev.fugu.companion.fabric.hub.HubMenuModel.PanelView;
import dev.fugu.companion.fabric.hub.HubMenuState;
import dev.fugu.companion.fabric.hub.HubProtocolClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix3x2fStack;
import org.lwjgl.glfw.GLFW;

/**
 * HubMenuScreen — ふぐメニュー（2ペイン UI）。
 *
 * 背景タイル + カテゴリタブ + 左一覧 + 右インスペクター + フッター。
 * EditBox 検索 / 右クリックピン / ダブルクリック実行に対応。
 * 全クリック座標は HubLayoutMath の Rect 判定とスクロール値を描画と同一ソースで使う。
 */
public final class HubMenuScreen extends Screen {

    // ===== 郵便受けアイコンの PNG テクスチャ =====
    public static final Identifier MAILBOX_TEX = Identifier.fromNamespaceAndPath("fugu-companion",
            "textures/gui/hub/mailbox.png");
    /**
     * Chosen instead of MAILBOX_TEX whenever the dashboard's pending mailbox count is above zero,
     * both in the header button and on mailbox-state entry icons.
     */
    public static final Identifier MAILBOX_PENDING_TEX = Identifier.fromNamespaceAndPath("fugu-companion",
            "textures/gui/hub/mailbox_pending.png");

    // ===== パレット（ARGB） =====
    private static final int BACKDROP_DIM = 0x88000000;
    /**
     * Filled over the tiled background inside the frame's scissor, so the tiles still show
     * through, only darker.
     */
    private static final int SCRIM_ARGB = 0xAA0E1218;
    private static final int BORDER_DARK = 0xFF0A0C10;
    private static final int BORDER_OUTER = 0xFF6B7382;
    private static final int BORDER_INNER = 0xFF2B303A;
    private static final int GOLD = 0xFFE8B84B;
    private static final int GOLD_BRIGHT = 0xFFFFD86B;
    private static final int TEXT_PRIMARY = 0xFFF4F6FA;
    private static final int TEXT_MUTED = 0xFFAAB4C4;
    private static final int TEXT_DIM = 0xFF778294;
    private static final int CARD_BG = 0xCC181C24;
    private static final int CARD_HOVER = 0xCC222938;
    private static final int CARD_SELECTED = 0xDD22364D;
    private static final int CARD_ALERT = 0xCC36221B;
    private static final int BADGE_RED = 0xFFD93838;
    private static final int EXEC_GREEN = 0xFF2D6E49;
    private static final int EXEC_GREEN_BORDER = 0xFF55C484;

    // OP 専用のカテゴリ・項目は独自の赤系色で区別する（タブ・カードの縁／背景・バッジ）
    private static final int OP_TAB_BG_ACTIVE = 0xDD5A1B24;
    private static final int OP_TAB_BG_HOVER = 0xCC3E161D;
    private static final int OP_TAB_BG = 0xBB2B1117;
    private static final int OP_TAB_BORDER = 0xFFFF666B;
    private static final int OP_TAB_BORDER_DIM = 0xFFA63D43;
    private static final int OP_TAB_TEXT = 0xFFFFC2C5;
    private static final int OP_ACCENT_RED = 0xFFFF555B;
    private static final int OP_PILL_BG = 0xFF5A1B24;
    /**
     * Window for a manual double click when the event's own doubled flag is false: two left clicks
     * on the same card at 1000 ms and 1300 ms differ by 300, which is within 350 and counts; 1000
     * and 1400 do not.
     */
    private static final long DOUBLE_CLICK_MS = 350L;
    /**
     * Width of the "×" button to the right of the search box; the box gives up this width plus a 4
     * px gap.
     */
    private static final int CLEAR_BTN_W = 18;

    /**
     * Shared zero-size rectangle that every per-frame hit field is reset to when its button is not
     * drawn in the current frame.
     */
    private static final Rect EMPTY_RECT = new Rect(0, 0, 0, 0);

    // ===== 状態 =====
    private final List<ActionHitRect> footerActionRects = new ArrayList<>();
    /**
     * Clickable panel rows registered only in the drawing pass, each clipped to the inspector
     * content area; mouseClicked checks these before the footer buttons.
     */
    private final List<RowActionHitRect> rowActionRects = new ArrayList<>();
    /**
     * Computed from the screen size in init and, if still null, at the start of rendering; input
     * handlers do nothing useful while it is null.
     */
    private HubLayoutMath.Layout layout;
    private EditBox searchBox;
    private EditBox panelInputBox;
    /**
     * True while this class writes the search box itself, so the responder does not push the value
     * back into state or reset scroll and selection.
     */
    private boolean syncingSearchBox;
    /**
     * Same guard for the panel input box: programmatic writes must not mark the box as edited by
     * the user.
     */
    private boolean syncingPanelInput;
    /**
     * Set by the panel box responder on user typing and cleared on entry or tab change or after a
     * server value is written in; while set, a refresh carrying an unchanged server value keeps
     * the user's text.
     */
    private boolean panelInputDirtyByUser;
    /**
     * Set whenever a panel action is sent, so the next value sync overwrites the box with the
     * server's value even while the user is editing.
     */
    private boolean pendingPanelInputSync;
    /**
     * Which entry the panel box last showed; a change here means the box belongs to a new entry
     * and its value must be replaced.
     */
    private String lastPanelInputEntryId;
    /**
     * Server-side input value from the last sync; a different incoming value counts as a server
     * change and overwrites the box.
     */
    private String lastSyncedServerInputValue;
    /**
     * Pixel offset of the card list, kept within 0..layout.maxScroll(visible count) on every
     * render and wheel step.
     */
    private int gridScroll;
    private int inspectorScroll;
    /**
     * Body height measured in the last inspector render; mouseScrolled uses it between frames to
     * clamp inspector scrolling.
     */
    private int inspectorContentHeight;
    /**
     * Entry id and time of the previous left click on a card, for the manual double-click test.
     */
    private String lastClickEntryId;
    private long lastClickTimeMs;

    // ===== 毎フレーム再計算されるヒット領域 =====
    private Rect closeRect = EMPTY_RECT;
    private Rect vanillaRect = EMPTY_RECT;
    private Rect refreshRect = EMPTY_RECT;
    private Rect dayRect = EMPTY_RECT;
    private Rect mailboxRect = EMPTY_RECT;
    private Rect balanceRect = EMPTY_RECT;
    private Rect clearSearchRect = EMPTY_RECT;
    /**
     * Inspector hit areas, reset by clearInspectorHitRects every time the inspector is drawn and
     * whenever it is hidden, so a hidden pane's buttons never catch clicks.
     */
    private Rect inspBackRect = EMPTY_RECT;
    private Rect inspPinRect = EMPTY_RECT;
    private Rect inspRefreshRect = EMPTY_RECT;
    private Rect inspExecRect = EMPTY_RECT;

    /**
     * The literal becomes the screen title handed to Screen.
     */
    public HubMenuScreen() {
        super(Component.literal("ふぐメニュー"));
    }

    // ===== ライフサイクル =====

    @Override
    protected void init() {
        super.init();
        // Screen runs init on open and on every resize, so the layout is always recomputed for the
        // current size here.
        layout = HubLayoutMath.compute(this.width, this.height);
        // Removes widgets from an earlier init so a resize does not stack a second pair of edit
        // boxes.
        this.clearWidgets();

        Rect sb = layout.searchBar();
        // Example: a 200 px search bar gives 200 - 18 - 4 = 178 px for the box; the box never goes
        // below 40 px.
        int boxW = Math.max(40, sb.w() - CLEAR_BTN_W - 4);
        searchBox = new EditBox(this.font, sb.x(), sb.y(), boxW, sb.h(), Component.literal("検索"));
        searchBox.setMaxLength(80);
        searchBox.setHint(Component.literal("検索… ひらがな・英語・コマンドOK"));
        // Restoring the stored query is guarded so the responder does not treat it as typing and
        // reset scroll or selection.
        syncingSearchBox = true;
        try {
            searchBox.setValue(HubClientMod.state().searchQuery());
        } finally {
            syncingSearchBox = false;
        }
        // On real typing: write the query to state, jump both panes to the top, replace the
        // selection if the filter hid it, then fetch the panel for whatever is now selected.
        searchBox.setResponder(query -> {
            if (syncingSearchBox) return;
            HubClientMod.state().setSearchQuery(query);
            gridScroll = 0;
            inspectorScroll = 0;
            ensureValidSelection();
            maybeAutoInspectSelected();
        });
        addRenderableWidget(searchBox);
        // The clear button starts 4 px past the box; with the 200 px example it sits at offset 182
        // and ends exactly at the bar's right edge.
        clearSearchRect = new Rect(sb.x() + boxW + 4, sb.y(), CLEAR_BTN_W, sb.h());

        // Created hidden with provisional bounds; visibility, position and size are set each frame
        // by syncPanelInputBoxVisibilityAndBounds once a panel view with an input exists.
        Rect ir = layout.inspectorInputRect(true, 0);
        panelInputBox = new EditBox(this.font, ir.x(), ir.y(), Math.max(40, ir.w()), ir.h(), Component.literal("入力"));
        panelInputBox.setMaxLength(64);
        panelInputBox.visible = false;
        panelInputBox.active = false;
        panelInputBox.setEditable(false);
        // The responder only flags user edits; the text itself is read when an action is sent,
        // through currentPanelInput.
        panelInputBox.setResponder(value -> {
            if (syncingPanelInput) return;
            panelInputDirtyByUser = true;
        });
        addRenderableWidget(panelInputBox);

        // Selection is validated first so the auto-inspect and the input sync that follow work on
        // an entry that is actually visible.
        ensureValidSelection();
        maybeAutoInspectSelected();
        syncPanelInputBoxState(true);
    }

    /**
     * Called when a new snapshot arrives. It rewrites the search box only if it differs from
     * state, under the guard, resets both scrolls, revalidates the selection and inspects it if
     * needed. The input sync passes false, so visibility and bounds update but any text the user
     * typed is kept.
     */
    public void onSnapshotUpdated() {
        HubMenuState state = HubClientMod.state();
        if (searchBox != null && !searchBox.getValue().equals(state.searchQuery())) {
            syncingSearchBox = true;
            try {
                searchBox.setValue(state.searchQuery());
            } finally {
                syncingSearchBox = false;
            }
        }
        gridScroll = 0;
        inspectorScroll = 0;
        clampScroll();
        ensureValidSelection();
        maybeAutoInspectSelected();
        syncPanelInputBoxState(false);
    }

    public void onDashboardUpdated() {
        // ヘッダーは snapshot 内の dashboard をそのまま描くため追加処理は無し
    }

    /**
     * A fresh panel view starts at the top of the inspector; the value sync then decides, from the
     * dirty and pending flags, whether the server's input value replaces the box text.
     */
    public void onPanelViewUpdated() {
        inspectorScroll = 0;
        syncPanelInputBoxState(true);
    }

    /**
     * Clearing a non-empty box goes through the unguarded responder, which also resets scroll and
     * selection; an already empty box only needs the state cleared. Input flags are reset so the
     * new tab's panel value is loaded fresh.
     */
    private void selectTab(String tabId) {
        HubMenuState state = HubClientMod.state();
        state.setActiveTab(tabId);
        if (searchBox != null && !searchBox.getValue().isEmpty()) {
            searchBox.setValue(""); // responder が state も同期
        } else {
            state.setSearchQuery("");
        }
        gridScroll = 0;
        inspectorScroll = 0;
        panelInputDirtyByUser = false;
        pendingPanelInputSync = false;
        ensureValidSelection();
        maybeAutoInspectSelected();
        syncPanelInputBoxState(true);
    }

    // ===== テスト補助 =====

    public void selectTabForTest(String tabId) {
        selectTab(tabId);
    }

    /**
     * Follows the single-click path on a card without double-click detection and without opening
     * the narrow inspector.
     */
    public void selectEntryForTest(String entryId) {
        HubMenuState state = HubClientMod.state();
        state.setSelectedEntryId(entryId);
        inspectorScroll = 0;
        panelInputDirtyByUser = false;
        pendingPanelInputSync = false;
        maybeAutoInspectSelected();
        syncPanelInputBoxState(true);
    }

    /**
     * Bounds are resynced at once because showing or hiding the narrow inspector changes whether
     * the panel box is visible.
     */
    public void setNarrowInspectorOpenForTest(boolean open) {
        HubClientMod.state().setNarrowInspectorOpen(open);
        syncPanelInputBoxVisibilityAndBounds();
    }

    /**
     * Bounds are synced first so visibility is current; the unguarded setValue goes through the
     * responder and marks the box dirty, just like real typing.
     */
    public void setPanelInputForTest(String text) {
        syncPanelInputBoxVisibilityAndBounds();
        String normalized = text == null ? "" : text;
        if (panelInputBox != null) {
            panelInputBox.setValue(normalized);
        }
    }

    public String panelInputTextForTest() {
        return panelInputBox != null ? panelInputBox.getValue() : "";
    }

    /**
     * With a box, setValue triggers the responder; without one, the same steps the responder would
     * take are run here directly.
     */
    public void setSearchQueryForTest(String query) {
        String normalized = query == null ? "" : query;
        if (searchBox != null) {
            searchBox.setValue(normalized);
        } else {
            HubClientMod.state().setSearchQuery(normalized);
            gridScroll = 0;
            inspectorScroll = 0;
            ensureValidSelection();
            maybeAutoInspectSelected();
        }
    }

    public String searchBoxTextForTest() {
        return searchBox != null ? searchBox.getValue() : "";
    }

    /**
     * Only the lower bound is enforced; the next inspector render clamps against the measured
     * maximum.
     */
    public void scrollInspectorForTest(int scrollY) {
        inspectorScroll = Math.max(0, scrollY);
    }

    /**
     * Returns a freshly computed layout for the current size rather than the cached field.
     */
    public HubLayoutMath.Layout currentLayoutForTest() {
        return HubLayoutMath.compute(this.width, this.height);
    }

    // ===== 描画 =====

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // Guards against a render before init has set the layout.
        if (layout == null) {
            layout = HubLayoutMath.compute(this.width, this.height);
        }
        // The panel box is synced before widgets are drawn so super draws it with this frame's
        // visibility and bounds.
        syncPanelInputBoxVisibilityAndBounds();
        HubMenuState state = HubClientMod.state();
        MenuSnapshot snapshot = state.snapshot();
        g.fill(0, 0, this.width, this.height, BACKDROP_DIM);
        // The frame is drawn before the snapshot check so the loading message also appears inside
        // the framed background.
        drawTiledFrame(g, state.activeBackgroundKey());

        if (snapshot == null) {
            g.centeredText(this.font, Component.literal("メニューを読み込み中..."), this.width / 2, this.height / 2 - 4, TEXT_PRIMARY);
            // Widgets, including the search box, are still drawn while loading.
            super.extractRenderState(g, mouseX, mouseY, partialTick);
            return;
        }

        // The first non-null tooltip wins, in the order header, tabs, list, inspector; every
        // renderer still runs because each one rebuilds its own hit rectangles.
        String pendingTooltip = null;
        pendingTooltip = firstNonNull(pendingTooltip, renderHeader(g, snapshot.dashboard(), mouseX, mouseY));
        pendingTooltip = firstNonNull(pendingTooltip, renderTabBar(g, state, snapshot, mouseX, mouseY));
        renderSearchClearButton(g, state, mouseX, mouseY);
        // Two-pane shows both panes; in narrow mode the flag shows either the list or the
        // inspector, never both.
        if (layout.twoPane() || !state.isNarrowInspectorOpen()) {
            pendingTooltip = firstNonNull(pendingTooltip, renderListPane(g, state, snapshot, mouseX, mouseY));
        }
        if (layout.twoPane() || state.isNarrowInspectorOpen()) {
            pendingTooltip = firstNonNull(pendingTooltip, renderInspectorPane(g, state, snapshot, mouseX, mouseY));
        } else {
            // The hidden inspector's hit areas are dropped so clicks where it used to be do
            // nothing.
            clearInspectorHitRects();
        }

        // Widgets are drawn after the panes so the edit boxes sit on top of the pane backgrounds.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // Blank tooltip strings are dropped so nothing empty pops up.
        if (pendingTooltip != null && !pendingTooltip.isBlank()) {
            g.setTooltipForNextFrame(this.font, Component.literal(pendingTooltip), mouseX, mouseY);
        }
    }

    /**
     * 背景タイルをフレーム矩形の原点から敷き、矩形にクリップする。
     * その上にスクリムと三重の枠線を描く。
     */
    private void drawTiledFrame(GuiGraphicsExtractor g, String bgKey) {
        // Tiles are 16×16 and start at the frame origin; the last row and column may overhang and
        // are cut by the scissor. Example: a 100 px wide frame gets tiles at offsets 0 to 96, and
        // the one at 96 is clipped at 100.
        Rect frame = layout.frame();
        Identifier bgTex = backgroundTexture(bgKey);
        g.enableScissor(frame.x(), frame.y(), frame.right(), frame.bottom());
        try {
            for (int ty = frame.y(); ty < frame.bottom(); ty += 16) {
                for (int tx = frame.x(); tx < frame.right(); tx += 16) {
                    g.blit(RenderPipelines.GUI_TEXTURED, bgTex, tx, ty, 0f, 0f, 16, 16, 16, 16, 16, 16);
                }
            }
            g.fill(frame.x(), frame.y(), frame.right(), frame.bottom(), SCRIM_ARGB);
        } finally {
            g.disableScissor();
        }
        // Three outlines at 2, 1 and 0 px outside the frame edge give a dark, light, dark border.
        drawRectOutline(g, frame.x() - 2, frame.y() - 2, frame.w() + 4, frame.h() + 4, BORDER_DARK);
        drawRectOutline(g, frame.x() - 1, frame.y() - 1, frame.w() + 2, frame.h() + 2, BORDER_OUTER);
        drawRectOutline(g, frame.x(), frame.y(), frame.w(), frame.h(), BORDER_INNER);
    }

    /**
     * Buttons are placed from the right edge leftwards (close, vanilla, refresh, day, mailbox,
     * balance), each left of the previous one plus a gap. The balance and title take whatever
     * width is left. Each button's rectangle is stored in a field for mouseClicked. Only one
     * button can be hovered, so at most one tooltip is set.
     */
    private String renderHeader(GuiGraphicsExtractor g, Dashboard dash, int mouseX, int mouseY) {
        Rect h = layout.header();
        g.fill(h.x(), h.y(), h.right(), h.bottom(), 0xCC12161E);
        drawRectOutline(g, h.x(), h.y(), h.w(), h.h(), 0xFF3E4656);
        g.fill(h.x(), h.bottom() - 1, h.right(), h.bottom(), GOLD);
        String tooltip = null;

        // Button height is the header height minus 6, clamped to 16..20: a 24 px header gives 18,
        // a 40 px header gives 20.
        int btnH = Math.min(20, Math.max(16, h.h() - 6));
        int btnY = h.y() + (h.h() - btnH) / 2;
        int rightCursor = h.right() - 4;
        int btnGap = h.w() < 360 ? 2 : 3;

        // 閉じる
        int closeW = h.w() < 360 ? 16 : 18;
        closeRect = new Rect(rightCursor - closeW, btnY, closeW, btnH);
        boolean closeHover = closeRect.contains(mouseX, mouseY);
        drawPillButton(g, closeRect, "✕", closeHover ? 0xFF5A2525 : 0xFF282D38, closeHover ? 0xFFFF7070 : 0xFF555E70, TEXT_PRIMARY);
        if (closeHover) {
            tooltip = "閉じる (ESC)";
        }
        rightCursor = closeRect.x() - btnGap;

        // バニラ表示（チェスト GUI フォールバック）
        String vanillaLabel = h.w() < 440 ? "バニラ" : "バニラ表示";
        int vanillaW = Math.max(32, this.font.width(vanillaLabel) + 8);
        vanillaRect = new Rect(rightCursor - vanillaW, btnY, vanillaW, btnH);
        boolean vanillaHover = vanillaRect.contains(mouseX, mouseY);
        drawPillButton(g, vanillaRect, vanillaLabel, vanillaHover ? 0xFF2D3545 : 0xFF1F2430, vanillaHover ? 0xFF8CA4C8 : 0xFF495264, TEXT_PRIMARY);
        if (vanillaHover) {
            tooltip = "従来のチェスト画面 (/menu chest) で開く";
        }
        rightCursor = vanillaRect.x() - btnGap;

        // 更新
        int refreshW = h.w() < 380 ? 24 : 30;
        refreshRect = new Rect(rightCursor - refreshW, btnY, refreshW, btnH);
        boolean refreshHover = refreshRect.contains(mouseX, mouseY);
        drawPillButton(g, refreshRect, "更新", refreshHover ? 0xFF2C3E57 : 0xFF1F2734, refreshHover ? GOLD : 0xFF4D586B, TEXT_PRIMARY);
        if (refreshHover) {
            tooltip = "最新情報に更新";
        }
        rightCursor = refreshRect.x() - btnGap;

        // 日数 / モブ強化率（クリックで難易度項目へ）。narrow では短縮表記
        String dayLabel = h.w() < 460
                ? ("D" + dash.serverDay() + " +" + dash.difficultyPercent() + "%")
                : ("Day " + dash.serverDay() + " (+" + dash.difficultyPercent() + "%)");
        // Day button width is label width plus 8, kept within 44..98.
        int dayW = Math.min(98, Math.max(44, this.font.width(dayLabel) + 8));
        dayRect = new Rect(rightCursor - dayW, btnY, dayW, btnH);
        boolean dayHover = dayRect.contains(mouseX, mouseY);
        drawPillButton(g, dayRect, dayLabel, dayHover ? 0xFF2A3647 : 0xFF1D2430, dayHover ? GOLD : 0xFF475163, 0xFF8CD3FF);
        if (dayHover) {
            tooltip = "稼働日 Day " + dash.serverDay() + " / モブ強化 +" + dash.difficultyPercent() + "%（クリックで確認）";
        }
        rightCursor = dayRect.x() - btnGap;

        // 郵便受け（アイコン＋未受取件数。0 件でも表示する）
        int pending = dash.mailboxPending();
        // Example: 0 shows "0", 5 shows "5件", 150 shows "99+件".
        String mailText = pending > 0
                ? (pending > 99 ? "99+件" : pending + "件")
                : "0";
        // 22 px covers the 3 px inset, the 16 px icon and the gap before the text, which starts at
        // iconX + 19.
        int mailW = 22 + this.font.width(mailText) + 4;
        mailboxRect = new Rect(rightCursor - mailW, btnY, mailW, btnH);
        boolean mailHover = mailboxRect.contains(mouseX, mouseY);
        int mailBg = pending > 0
                ? (mailHover ? 0xFF5A2A22 : 0xFF3E1F1A)
                : (mailHover ? 0xFF2A3647 : 0xFF1D2430);
        int mailBorder = pending > 0 ? 0xFFFF7A45 : (mailHover ? GOLD : 0xFF475163);
        drawPillFrame(g, mailboxRect, mailBg, mailBorder);
        int iconX = mailboxRect.x() + 3;
        int iconY = mailboxRect.y() + (mailboxRect.h() - 16) / 2;
        drawMailboxIcon(g, iconX, iconY, pending);
        g.text(this.font, mailText, iconX + 19, mailboxRect.y() + (mailboxRect.h() - this.font.lineHeight) / 2 + 1,
                pending > 0 ? 0xFFFFD1B3 : TEXT_MUTED, false);
        if (mailHover) {
            tooltip = pending > 0
                    ? ("未受取郵便 " + pending + " 件（クリックで郵便を開く）")
                    : "郵便受け（未受取 0 件 / クリックで確認）";
        }
        rightCursor = mailboxRect.x() - btnGap;

        // 残高（残り幅に収まるよう切り詰めて表示）
        String balLabel = dash.balanceText();
        // Width remaining for the balance, keeping 64 px free for the title, clamped to 40..110:
        // 200 px free gives 110, 20 px free still gives 40.
        int maxBalW = Math.max(40, Math.min(110, rightCursor - (h.x() + 64)));
        String clippedBal = trimText(balLabel, maxBalW - 8);
        int balW = Math.max(36, Math.min(maxBalW, this.font.width(clippedBal) + 8));
        balanceRect = new Rect(rightCursor - balW, btnY, balW, btnH);
        boolean balHover = balanceRect.contains(mouseX, mouseY);
        drawPillButton(g, balanceRect, clippedBal, balHover ? 0xFF3A321C : 0xFF231F16, balHover ? GOLD_BRIGHT : GOLD, GOLD_BRIGHT);
        if (balHover) {
            tooltip = "所持コイン: " + balLabel + "（クリックで残高詳細）";
        }
        rightCursor = balanceRect.x() - 6;

        // タイトル + メタ情報（残り幅に収める）
        int titleX = h.x() + 6;
        int titleAvail = Math.max(20, rightCursor - titleX);
        String titleStr = trimText("ふぐメニュー", titleAvail);
        // Headers at least 32 px tall put the title at the top with a meta line at y+18; shorter
        // ones centre a single title line.
        int titleY = h.h() >= 32 ? h.y() + 6 : h.y() + (h.h() - this.font.lineHeight) / 2;
        g.text(this.font, titleStr, titleX, titleY, GOLD_BRIGHT, true);
        // The online count and world name are shown only when the header is tall enough and the
        // title has more than 80 px.
        if (h.h() >= 32 && titleAvail > 80) {
            String meta = dash.onlineCount() + "人 · " + dash.worldName();
            g.text(this.font, trimText(meta, titleAvail), titleX, h.y() + 18, TEXT_MUTED, false);
        }
        return tooltip;
    }

    /**
     * Tab 0 is always the home tab; tab i for i ≥ 1 is category i-1. A tab whose rectangle has no
     * width is skipped, since the layout found no room for it.
     */
    private String renderTabBar(GuiGraphicsExtractor g, HubMenuState state, MenuSnapshot snapshot, int mouseX, int mouseY) {
        List<Category> categories = snapshot.categories();
        int tabCount = 1 + categories.size();
        String activeTab = state.activeTab();
        boolean searching = state.isSearching();
        String tooltip = null;
        for (int i = 0; i < tabCount; i++) {
            Rect tr = layout.tabRect(i, tabCount);
            if (tr.w() <= 0) continue;
            boolean isHome = (i == 0);
            Category cat = isHome ? null : categories.get(i - 1);
            String tabId = isHome ? "home" : cat.id();
            boolean opOnly = cat != null && cat.opOnly();
            // While a search is active no tab is highlighted.
            boolean active = !searching && tabId.equals(activeTab);
            boolean hover = tr.contains(mouseX, mouseY);

            // OP カテゴリは常に赤系（active 時は一段濃く）
            int bg = opOnly
                    ? (active ? OP_TAB_BG_ACTIVE : (hover ? OP_TAB_BG_HOVER : OP_TAB_BG))
                    : (active ? 0xDD27384F : (hover ? 0xCC1E2634 : 0xBB141820));
            int border = opOnly
                    ? (active || hover ? OP_TAB_BORDER : OP_TAB_BORDER_DIM)
                    : (active ? GOLD_BRIGHT : (hover ? 0xFF7B8CA6 : 0xFF394150));
            drawPillFrame(g, tr, bg, border);
            if (active) {
                // アクティブタブ下線。OP カテゴリは赤系の線
                g.fill(tr.x() + 1, tr.bottom() - 2, tr.right() - 1, tr.bottom(), opOnly ? OP_TAB_BORDER : GOLD_BRIGHT);
            }

            ItemStack iconStack = isHome ? new ItemStack(Items.NETHER_STAR) : resolveItemStack(cat.icon());
            String shortLabel = isHome ? "ホーム" : cat.shortTitle();
            String fullTip = isHome ? "ホーム — ピン留め・おすすめ項目" : (opOnly ? "【OP専用】" : "") + cat.title() + " — " + cat.description();
            int labelColor = opOnly ? OP_TAB_TEXT : (active ? GOLD_BRIGHT : TEXT_PRIMARY);

            int iconY = tr.y() + (tr.h() - 16) / 2;
            // Tabs 48 px or wider show icon and trimmed label; narrower ones show only the centred
            // icon.
            if (tr.w() >= 48) {
                int iconX = tr.x() + 3;
                g.item(iconStack, iconX, iconY);
                int labelX = iconX + 17;
                int labelW = Math.max(4, tr.right() - labelX - 2);
                g.text(this.font, trimText(shortLabel, labelW), labelX, tr.y() + (tr.h() - this.font.lineHeight) / 2 + 1, labelColor, false);
            } else {
                // 狭すぎる場合はアイコンのみ中央配置
                int iconX = tr.x() + Math.max(0, (tr.w() - 16) / 2);
                g.item(iconStack, iconX, iconY);
            }
            if (hover) {
                tooltip = fullTip;
            }
        }
        return tooltip;
    }

    /**
     * The button is always drawn, dimmed when the query is empty; mouseClicked likewise acts on it
     * only when there is a query.
     */
    private void renderSearchClearButton(GuiGraphicsExtractor g, HubMenuState state, int mouseX, int mouseY) {
        boolean hasQuery = !state.searchQuery().isEmpty();
        boolean hover = hasQuery && clearSearchRect.contains(mouseX, mouseY);
        int bg = hasQuery ? (hover ? 0xFF4D2929 : 0xFF2C2328) : 0xFF1A1E28;
        int border = hasQuery ? (hover ? 0xFFFF8888 : 0xFF6B4848) : 0xFF333947;
        int fg = hasQuery ? TEXT_PRIMARY : TEXT_DIM;
        drawPillButton(g, clearSearchRect, "×", bg, border, fg);
    }

    /**
     * gridScroll is clamped here every frame, so a shorter list or a resize pulls an out-of-range
     * offset back in.
     */
    private String renderListPane(GuiGraphicsExtractor g, HubMenuState state, MenuSnapshot snapshot, int mouseX, int mouseY) {
        Rect listPane = layout.listPane();
        g.fill(listPane.x(), listPane.y(), listPane.right(), listPane.bottom(), 0x880C1016);
        drawRectOutline(g, listPane.x(), listPane.y(), listPane.w(), listPane.h(), 0xFF2B3240);

        List<Entry> visible = state.visibleEntries();
        int maxScroll = layout.maxScroll(visible.size());
        gridScroll = Math.max(0, Math.min(maxScroll, gridScroll));

        // With nothing visible, a message is shown and no cards are drawn; full-width spaces in
        // the query become plain spaces and the ends are trimmed before quoting it.
        if (visible.isEmpty()) {
            String msg = !state.isSearching()
                    ? "表示できる項目がありません"
                    : "「" + state.searchQuery().replace('\u3000', ' ').trim() + "」に一致する項目がありません";
            g.centeredText(this.font, Component.literal(trimText(msg, Math.max(40, listPane.w() - 16))),
                    listPane.x() + listPane.w() / 2, listPane.y() + listPane.h() / 2 - 4, TEXT_MUTED);
            return null;
        }

        String selectedId = state.selectedEntry().map(Entry::id).orElse(null);
        int mailboxPending = snapshot.dashboard().mailboxPending();
        String tooltip = null;

        // The scissor is 1 px inside the pane so cards never draw over its outline.
        g.enableScissor(listPane.x() + 1, listPane.y() + 1, listPane.right() - 1, listPane.bottom() - 1);
        try {
            for (int i = 0; i < visible.size(); i++) {
                Rect card = layout.cardRect(i, gridScroll);
                // The same off-pane test is repeated in mouseClicked so clicks match what was
                // drawn.
                if (card.bottom() <= listPane.y() || card.y() >= listPane.bottom()) {
                    continue; // 完全に領域外のカードは描画しない
                }
                Entry entry = visible.get(i);
                boolean selected = entry.id().equals(selectedId);
                boolean promoted = state.isPromotedMailboxEntry(entry);
                // Hover also needs the pointer inside the pane, so the scissored-off part of a
                // partly visible card does not count.
                boolean hover = listPane.contains(mouseX, mouseY) && card.contains(mouseX, mouseY);
                boolean pinned = state.isPinned(entry.id());
                boolean opOnly = entry.opOnly();

                // OP 専用項目は赤系。選択中は金枠（OP 専用なら赤枠）で上書きする
                int bg = selected ? CARD_SELECTED
                        : (promoted ? CARD_ALERT
                        : (opOnly ? (hover ? 0xCC33181E : 0xCC241419) : (hover ? CARD_HOVER : CARD_BG)));
                int border = selected ? (opOnly ? OP_TAB_BORDER : GOLD_BRIGHT)
                        : (promoted ? 0xFFE68A2E
                        : (opOnly ? (hover ? OP_TAB_BORDER : 0xFF8C353B) : (hover ? 0xFF7B8CA6 : 0xFF3A4150)));
                drawPillFrame(g, card, bg, border);
                if (opOnly) {
                    g.fill(card.x() + 1, card.y() + 1, card.x() + 3, card.bottom() - 1, OP_ACCENT_RED);
                } else if (selected) {
                    g.fill(card.x() + 1, card.y() + 1, card.x() + 3, card.bottom() - 1, GOLD_BRIGHT);
                } else if (promoted) {
                    g.fill(card.x() + 1, card.y() + 1, card.x() + 3, card.bottom() - 1, 0xFFFF7A45);
                }

                // アイコン（郵便はテクスチャ、受取待ちなら赤バッジ）
                int iconX = card.x() + 6;
                int iconY = card.y() + Math.max(1, (card.h() - 16) / 2);
                drawEntryIcon(g, entry, iconX, iconY, mailboxPending);
                if (entry.isMailboxState() && mailboxPending > 0) {
                    drawRedBadge(g, iconX + 8, iconY - 1, mailboxPending);
                }

                // ピン（星）
                Rect starRect = starRectForCard(card);
                boolean starHover = hover && starRect.contains(mouseX, mouseY);
                g.text(this.font, pinned ? "★" : "☆", starRect.x() + 2, starRect.y() + 1,
                        pinned ? GOLD_BRIGHT : (starHover ? TEXT_PRIMARY : TEXT_DIM), false);

                // テキスト領域。バッジ幅を差し引いてタイトルとの重なりを避ける
                int textX = iconX + 20;
                // Badges are packed leftwards from the star, and badgeRight moves left past each
                // badge drawn.
                int badgeRight = starRect.x() - 3;
                // OP 専用バッジ（幅が足りなければ省略）
                if (opOnly) {
                    String opLabel = "OP専用";
                    int opW = this.font.width(opLabel) + 6;
                    // The OP badge appears only on cards at least 120 px wide that still leave 24
                    // px for the title.
                    if (card.w() >= 120 && (badgeRight - opW - textX) >= 24) {
                        Rect opRect = new Rect(badgeRight - opW, card.y() + 3, opW, 11);
                        drawPillButton(g, opRect, opLabel, OP_PILL_BG, OP_ACCENT_RED, OP_TAB_TEXT);
                        badgeRight = opRect.x() - 3;
                    }
                }
                // 表示モードバッジ（UI/GUI、狭ければ省略）
                String modeLabel = entry.inlineView() ? "UI" : "GUI";
                int modeW = this.font.width(modeLabel) + 6;
                // The mode badge needs a 140 px card and 36 px left for the title, so on narrow
                // cards it is the first badge to go.
                if (card.w() >= 140 && (badgeRight - modeW - textX) >= 36) {
                    Rect badgeRect = new Rect(badgeRight - modeW, card.y() + 3, modeW, 11);
                    if (entry.inlineView()) {
                        drawPillButton(g, badgeRect, modeLabel, 0xFF163840, 0xFF42B8C4, 0xFF9BF0FA);
                    } else {
                        drawPillButton(g, badgeRect, modeLabel, 0xFF382A14, 0xFFC48E3A, 0xFFFFD68A);
                    }
                    badgeRight = badgeRect.x() - 3;
                }
                // The title stops at the leftmost badge, while the summary line, which lies below
                // the badge row, may run to the star.
                int titleW = Math.max(12, badgeRight - textX);
                int subW = Math.max(12, starRect.x() - textX - 3);

                int titleY = card.y() + (card.h() >= 34 ? 5 : 3);
                g.text(this.font, trimText(entry.title(), titleW), textX, titleY, selected ? GOLD_BRIGHT : TEXT_PRIMARY, true);
                // Cards under 30 px tall show only the title.
                if (card.h() >= 30) {
                    int subY = titleY + this.font.lineHeight + 2;
                    g.text(this.font, trimText(entry.summary(), subW), textX, subY, promoted ? 0xFFFFC9A8 : TEXT_MUTED, false);
                }

                // ツールチップ（星の上なら星を優先）
                if (starHover) {
                    tooltip = pinned ? "ピン留めを外す" : "ホームにピン留めする";
                } else if (hover) {
                    String prefix = opOnly ? "【OP専用】" : "";
                    tooltip = entry.inlineView()
                            ? (prefix + entry.title() + " — クリックで右ペインに表示")
                            : (prefix + entry.title() + (entry.commandHint().isBlank() ? "" : " (" + entry.commandHint() + ")") + " — ダブルクリックで開く");
                }
            }
        } finally {
            g.disableScissor();
        }

        // 簡易スクロールバー
        if (maxScroll > 0) {
            Rect sb = layout.scrollbarRect();
            int contentH = Math.max(1, layout.contentHeight(visible.size()));
            int thumbH = Math.max(10, sb.h() * listPane.h() / contentH);
            int travel = Math.max(1, sb.h() - thumbH);
            int thumbY = sb.y() + travel * gridScroll / maxScroll;
            g.fill(sb.x(), sb.y(), sb.right(), sb.bottom(), 0x8020242E);
            g.fill(sb.x() + 1, thumbY, sb.right() - 1, thumbY + thumbH, GOLD);
        }

        return tooltip;
    }

    private String renderInspectorPane(GuiGraphicsExtractor g, HubMenuState state, MenuSnapshot snapshot, int mouseX, int mouseY) {
        // Hit areas are cleared before the three parts redraw them, so a part that draws no button
        // leaves no old rectangle behind.
        clearInspectorHitRects();
        Entry entry = state.selectedEntry().orElse(null);
        // A panel view belonging to some other entry is ignored, so a late reply for a previously
        // selected entry never shows under the current one.
        PanelView view = entry != null && entry.inlineView() && state.activePanelView() != null
                && state.activePanelView().entryId().equals(entry.id()) ? state.activePanelView() : null;
        boolean loading = entry != null && entry.inlineView() && state.isLoadingPanel(entry.id());
        String tooltip = null;
        tooltip = firstNonNull(tooltip, renderInspectorHeader(g, state, snapshot, entry, view, loading, mouseX, mouseY));
        tooltip = firstNonNull(tooltip, renderInspectorContent(g, snapshot, entry, view, loading, mouseX, mouseY));
        tooltip = firstNonNull(tooltip, renderInspectorFooter(g, entry, view, mouseX, mouseY));
        return tooltip;
    }

    private String renderInspectorHeader(GuiGraphicsExtractor g, HubMenuState state, MenuSnapshot snapshot,
                                         Entry entry, PanelView view, boolean loading, int mouseX, int mouseY) {
        Rect ih = layout.inspectorHeader();
        g.fill(ih.x(), ih.y(), ih.right(), ih.bottom(), 0xDD131822);
        drawRectOutline(g, ih.x(), ih.y(), ih.w(), ih.h(), 0xFF3E4656);
        // ヘッダー下の区切り線は OP 専用項目だけ赤
        g.fill(ih.x(), ih.bottom() - 1, ih.right(), ih.bottom(), entry != null && entry.opOnly() ? OP_ACCENT_RED : GOLD);
        String tooltip = null;

        int btnH = Math.min(20, Math.max(16, ih.h() - 6));
        int btnY = ih.y() + (ih.h() - btnH) / 2;
        int leftCursor = ih.x() + 5;
        int rightCursor = ih.right() - 5;

        // narrow では一覧へ戻るボタン
        if (!layout.twoPane()) {
            String backLabel = "← 一覧";
            int backW = Math.min(54, Math.max(40, this.font.width(backLabel) + 8));
            inspBackRect = new Rect(leftCursor, btnY, backW, btnH);
            boolean backHover = inspBackRect.contains(mouseX, mouseY);
            drawPillButton(g, inspBackRect, backLabel, backHover ? 0xFF2B394D : 0xFF1D2430, backHover ? GOLD : 0xFF4B566B, TEXT_PRIMARY);
            if (backHover) {
                tooltip = "項目一覧に戻る";
            }
            leftCursor = inspBackRect.right() + 5;
        }

        // With no selection only the prompt is drawn, and the pin, refresh and exec areas stay
        // empty.
        if (entry == null) {
            g.text(this.font, "項目を選択してください", leftCursor + 2, ih.y() + (ih.h() - this.font.lineHeight) / 2, TEXT_MUTED, false);
            return tooltip;
        }

        // 右側ボタン群（ピン／再読込／権限バッジ）: 右端からレイアウト
        int pinW = 18;
        inspPinRect = new Rect(rightCursor - pinW, btnY, pinW, btnH);
        boolean pinned = state.isPinned(entry.id());
        boolean pinHover = inspPinRect.contains(mouseX, mouseY);
        drawPillButton(g, inspPinRect, pinned ? "★" : "☆", pinHover ? 0xFF3E351D : 0xFF1E2430, pinned ? GOLD_BRIGHT : (pinHover ? GOLD : 0xFF4A5366), pinned ? GOLD_BRIGHT : TEXT_PRIMARY);
        if (pinHover) {
            tooltip = pinned ? "ホームのピン留めから外す" : "ホームにピン留めする";
        }
        rightCursor = inspPinRect.x() - 3;

        if (entry.inlineView()) {
            int refW = 28;
            inspRefreshRect = new Rect(rightCursor - refW, btnY, refW, btnH);
            boolean refHover = inspRefreshRect.contains(mouseX, mouseY);
            drawPillButton(g, inspRefreshRect, "更新", refHover ? 0xFF2C3E57 : 0xFF1E2634, refHover ? GOLD : 0xFF4D586B, TEXT_PRIMARY);
            if (refHover) {
                tooltip = "この項目を再読み込み";
            }
            rightCursor = inspRefreshRect.x() - 3;
        }

        // 権限バッジ
        if (entry.opOnly()) {
            String opBadge = "OP専用";
            int opW = this.font.width(opBadge) + 8;
            // The OP badge is dropped unless 60 px stay free for the icon and title.
            if ((rightCursor - leftCursor) >= opW + 60) {
                Rect opRect = new Rect(rightCursor - opW, btnY + 1, opW, btnH - 2);
                drawPillButton(g, opRect, opBadge, OP_PILL_BG, OP_ACCENT_RED, OP_TAB_TEXT);
                rightCursor = opRect.x() - 4;
            }
        }

        // ステータスバッジ（残り幅の範囲で短縮表示）
        if (entry.inlineView()) {
            // The status comes from the view; while loading without a view "読込中" is shown with the
            // info tone.
            String badgeText = view != null && !view.statusBadge().isBlank() ? view.statusBadge() : (loading ? "読込中" : "");
            if (!badgeText.isBlank()) {
                ToneStyle bs = toneStyle(view != null ? view.statusTone() : "info");
                // 80 px are kept for the title and the badge is capped at 96 and drawn only if at
                // least 32: 150 px free gives 70 and draws it, 100 px free gives 20 and skips it.
                int maxBadgeW = Math.max(0, Math.min(96, rightCursor - leftCursor - 80));
                if (maxBadgeW >= 32) {
                    String clippedBadge = trimText(badgeText, maxBadgeW - 8);
                    int badgeW = Math.min(maxBadgeW, this.font.width(clippedBadge) + 8);
                    Rect badgeRect = new Rect(rightCursor - badgeW, btnY + 1, badgeW, btnH - 2);
                    drawPillButton(g, badgeRect, clippedBadge, bs.bg, bs.border, bs.text);
                    rightCursor = badgeRect.x() - 4;
                }
            }
        }

        // アイコン + タイトル + サマリー（2行）
        int iconX = leftCursor;
        int iconY = ih.y() + (ih.h() - 16) / 2;
        int mailboxPending = snapshot.dashboard().mailboxPending();
        drawEntryIcon(g, entry, iconX, iconY, mailboxPending);
        if (entry.isMailboxState() && mailboxPending > 0) {
            drawRedBadge(g, iconX + 8, iconY - 1, mailboxPending);
        }

        int textX = iconX + 20;
        int textW = rightCursor - textX - 4;
        if (textW > 6) {
            // Non-blank view title and subtitle replace the entry's own title and summary.
            String title = view != null && !view.title().isBlank() ? view.title() : entry.title();
            String subtitle = view != null && !view.subtitle().isBlank() ? view.subtitle() : entry.summary();
            int titleY = ih.h() >= 32 ? ih.y() + 5 : ih.y() + (ih.h() - this.font.lineHeight) / 2;
            g.text(this.font, trimText(title, textW), textX, titleY, GOLD_BRIGHT, true);
            if (ih.h() >= 32 && !subtitle.isBlank()) {
                g.text(this.font, trimText(subtitle, textW), textX, ih.y() + 18, TEXT_MUTED, false);
            }
        }
        return tooltip;
    }

    private String renderInspectorContent(GuiGraphicsExtractor g, MenuSnapshot snapshot, Entry entry, PanelView view,
                                          boolean loading, int mouseX, int mouseY) {
        // The content rect shrinks for the input box and footer rows, and the same two arguments
        // go to the max-scroll and scrollbar calls so all three agree.
        boolean hasInput = hasActivePanelInput(entry, view);
        int actionCount = inlineActionCount(entry, view);
        Rect ic = layout.inspectorContentRect(hasInput, actionCount);
        g.fill(ic.x(), ic.y(), ic.right(), ic.bottom(), 0xC810141C);
        drawRectOutline(g, ic.x(), ic.y(), ic.w(), ic.h(), 0xFF2B3240);

        if (entry == null) {
            inspectorContentHeight = 0;
            inspectorScroll = 0;
            g.centeredText(this.font, Component.literal("左の一覧から項目を選択してください"), ic.x() + ic.w() / 2, ic.y() + ic.h() / 2 - 4, TEXT_MUTED);
            return null;
        }

        // コンテンツ高さを測定 → スクロール範囲確定 → 描画
        BodyRenderResult measured = renderOrMeasureInspectorBody(null, snapshot, entry, view, loading, ic, 0, mouseX, mouseY);
        inspectorContentHeight = measured.totalHeight();
        int maxScroll = layout.inspectorMaxScroll(inspectorContentHeight, hasInput, actionCount);
        inspectorScroll = Math.max(0, Math.min(maxScroll, inspectorScroll));

        String tooltip = null;
        g.enableScissor(ic.x() + 1, ic.y() + 1, ic.right() - 1, ic.bottom() - 1);
        try {
            BodyRenderResult rendered = renderOrMeasureInspectorBody(g, snapshot, entry, view, loading, ic, inspectorScroll, mouseX, mouseY);
            tooltip = rendered.tooltip();
        } finally {
            g.disableScissor();
        }

        // スクロールバー
        if (maxScroll > 0) {
            Rect sb = layout.inspectorScrollbarRect(hasInput, actionCount);
            int contentH = Math.max(1, inspectorContentHeight);
            int thumbH = Math.max(10, sb.h() * ic.h() / contentH);
            int travel = Math.max(1, sb.h() - thumbH);
            int thumbY = sb.y() + travel * inspectorScroll / maxScroll;
            g.fill(sb.x(), sb.y(), sb.right(), sb.bottom(), 0x8020242E);
            g.fill(sb.x() + 1, thumbY, sb.right() - 1, thumbY + thumbH, GOLD);
        }
        return tooltip;
    }

    /**
     * Total body height in pixels including padding, and the tooltip of the hovered row, if any.
     */
    private record BodyRenderResult(int totalHeight, String tooltip) {}

    /**
     * With a null graphics object nothing is drawn or registered and only the cursor advances, so
     * measuring and drawing run the same layout code and yield the same height.
     */
    private BodyRenderResult renderOrMeasureInspectorBody(GuiGraphicsExtractor g, MenuSnapshot snapshot, Entry entry,
                                                          PanelView view, boolean loading, Rect ic, int scrollY,
                                                          int mouseX, int mouseY) {
        int padX = 7;
        int padY = 6;
        // Width left after padding on both sides and room for the scrollbar plus 4 px; at least
        // 40.
        int innerW = Math.max(40, ic.w() - padX * 2 - layout.scrollbarWidth() - 4);
        int x = ic.x() + padX;
        int startY = ic.y() + padY;
        int y = startY - scrollY; // 仮想カーソル（スクロール量だけオフセット）
        String tooltip = null;

        if (!entry.inlineView()) {
            // ===== インライン非対応項目: 概要 + 実行案内 =====
            y = renderOrMeasureNonInlineOverview(g, snapshot, entry, x, y, innerW);
            // Height is the distance the cursor travelled plus bottom padding: startY 106, scrollY
            // 30 and a final y of 276 give 276 + 30 - 106 + 6 = 206.
            return new BodyRenderResult(Math.max(0, y + scrollY - startY + padY), null);
        }

        if (view == null) {
            // ローディング/未取得
            String msg = loading ? "サーバーから最新情報を取得中..." : "表示データを待機しています...";
            // Text is wrapped 16 px narrower than the box to allow for the accent strip and text
            // inset.
            List<String> lines = wrapText(msg, Math.max(24, innerW - 16));
            int boxH = Math.max(26, lines.size() * (this.font.lineHeight + 2) + 10);
            if (g != null) {
                drawPillFrame(g, new Rect(x, y, innerW, boxH), 0xCC16202C, 0xFF3A5270);
                g.fill(x + 1, y + 1, x + 4, y + boxH - 1, 0xFF58B8E8);
                int ty = y + 5;
                for (String line : lines) {
                    g.text(this.font, line, x + 9, ty, TEXT_PRIMARY, false);
                    ty += this.font.lineHeight + 2;
                }
            }
            y += boxH + 6;
            return new BodyRenderResult(Math.max(0, y + scrollY - startY + padY), null);
        }

        // notice
        if (!view.notice().isBlank()) {
            ToneStyle ts = toneStyle(view.noticeTone());
            List<String> lines = wrapText(view.notice(), Math.max(24, innerW - 14));
            int boxH = Math.max(20, lines.size() * (this.font.lineHeight + 2) + 8);
            if (g != null) {
                drawPillFrame(g, new Rect(x, y, innerW, boxH), ts.bg, ts.border);
                g.fill(x + 1, y + 1, x + 4, y + boxH - 1, ts.accent);
                int ty = y + 4;
                for (String line : lines) {
                    g.text(this.font, line, x + 8, ty, ts.text, false);
                    ty += this.font.lineHeight + 2;
                }
            }
            y += boxH + 6;
        }

        // metrics（最大4件を 1〜2 列カードで）
        int metricCount = Math.min(4, view.metrics().size());
        if (metricCount > 0) {
            int cols = innerW >= 180 ? 2 : 1;
            int gapX = 6;
            int gapY = 5;
            int cardW = cols == 2 ? (innerW - gapX) / 2 : innerW;
            int cardH = 29;
            for (int i = 0; i < metricCount; i++) {
                PanelMetric metric = view.metrics().get(i);
                int col = i % cols;
                int row = i / cols;
                int cx = x + col * (cardW + gapX);
                int cy = y + row * (cardH + gapY);
                if (g != null) {
                    ToneStyle ts = toneStyle(metric.tone());
                    drawPillFrame(g, new Rect(cx, cy, cardW, cardH), 0xCC181E2A, 0xFF2F384A);
                    g.fill(cx + 1, cy + 1, cx + 4, cy + cardH - 1, ts.accent);
                    int availTextW = Math.max(12, cardW - 12);
                    g.text(this.font, trimText(metric.label(), availTextW), cx + 7, cy + 4, TEXT_MUTED, false);
                    int valColor = "info".equals(metric.tone()) ? TEXT_PRIMARY : ts.text;
                    g.text(this.font, trimText(metric.value(), availTextW), cx + 7, cy + 16, valColor, true);
                }
            }
            int metricRows = (metricCount + cols - 1) / cols;
            y += metricRows * cardH + Math.max(0, metricRows - 1) * gapY + 7;
        }

        // sections + rows
        for (PanelSection section : view.sections()) {
            if (g != null) {
                g.text(this.font, trimText(section.heading(), innerW), x, y, GOLD, true);
                g.fill(x, y + this.font.lineHeight + 2, x + innerW, y + this.font.lineHeight + 3, 0xFF394254);
            }
            // The heading takes one line plus 5 px, which includes the underline drawn 2 px below
            // the text.
            y += this.font.lineHeight + 5;

            List<PanelRow> rows = section.rows();
            // An empty section still gets a placeholder line so its heading is not left alone.
            if (rows.isEmpty()) {
                if (g != null) {
                    g.text(this.font, "項目はありません", x + 6, y + 2, TEXT_DIM, false);
                }
                y += this.font.lineHeight + 6;
                continue;
            }
            // The same bounds as the scissor, used to clip row hit areas.
            int clipX = ic.x() + 1;
            int clipY = ic.y() + 1;
            int clipR = ic.right() - 1;
            int clipB = ic.bottom() - 1;
            for (int r = 0; r < rows.size(); r++) {
                PanelRow row = rows.get(r);
                boolean clickable = row.hasAction();
                // Clickable rows keep room on the right for the arrow plus 8 px.
                int arrowReserve = clickable ? this.font.width("▶") + 8 : 0;
                List<String> subLines = row.subtext().isBlank() ? List.of()
                        : wrapText(row.subtext(), Math.max(20, innerW - 18 - arrowReserve));
                // Row height = 4 + one line + (if any subtext: 2 + lines × (lineHeight + 1)) + 4;
                // with lineHeight 9 and two subtext lines that is 4 + 9 + 2 + 20 + 4 = 39.
                int rowH = 4 + this.font.lineHeight + (subLines.isEmpty() ? 0 : 2 + subLines.size() * (this.font.lineHeight + 1)) + 4;
                if (g != null) {
                    // The hit area is the row cut to the visible content area, so a partly
                    // scrolled-out row is clickable only where it can be seen; a fully hidden row
                    // gets an empty area and is not registered.
                    int hitX = Math.max(clipX, x);
                    int hitY = Math.max(clipY, y);
                    int hitR = Math.min(clipR, x + innerW);
                    int hitB = Math.min(clipB, y + rowH);
                    Rect hitRect = (hitR > hitX && hitB > hitY)
                            ? new Rect(hitX, hitY, hitR - hitX, hitB - hitY)
                            : EMPTY_RECT;
                    boolean rowHover = clickable && hitRect.w() > 0 && hitRect.contains(mouseX, mouseY);
                    if (clickable && hitRect.w() > 0) {
                        rowActionRects.add(new RowActionHitRect(hitRect, row.actionId()));
                    }
                    ToneStyle rowTs = toneStyle(row.tone());
                    // Any tone other than "info" gets a coloured edge bar and tinted value text.
                    boolean highlighted = !"info".equals(row.tone());
                    int rowBg = rowHover
                            ? 0x8824364B
                            : (highlighted ? (r % 2 == 0 ? 0x661B2635 : 0x55182230)
                                : (clickable ? (r % 2 == 0 ? 0x701A2331 : 0x55141B27) : (r % 2 == 0 ? 0x66171D28 : 0x3311161F)));
                    g.fill(x, y, x + innerW, y + rowH, rowBg);
                    if (clickable) {
                        drawRectOutline(g, x, y, innerW, rowH, rowHover ? GOLD_BRIGHT : 0xFF3E5068);
                    }
                    if (highlighted) {
                        g.fill(x, y, x + 2, y + rowH, rowTs.accent);
                    }
                    g.fill(x + 4, y + 6, x + 8, y + 10, rowTs.accent);

                    // The value gets at most 48% of the width without the arrow, at least 32 px,
                    // but never more than it needs: with innerW 200 and no arrow the cap is 96.
                    int maxValW = Math.min(this.font.width(row.value()), Math.max(32, (int) ((innerW - arrowReserve) * 0.48)));
                    String valStr = trimText(row.value(), maxValW);
                    int valW = this.font.width(valStr);
                    // The label gets what remains after the value, the 18 px of inset and marker,
                    // and the arrow.
                    int labelW = Math.max(20, innerW - 18 - valW - arrowReserve);
                    String labelStr = trimText(row.label(), labelW);
                    g.text(this.font, labelStr, x + 12, y + 4, rowHover ? GOLD_BRIGHT : TEXT_PRIMARY, false);
                    int valColor = highlighted ? rowTs.text : TEXT_PRIMARY;
                    g.text(this.font, valStr, x + innerW - 4 - arrowReserve - valW, y + 4, valColor, true);
                    if (clickable) {
                        g.text(this.font, "▶", x + innerW - 4 - this.font.width("▶"), y + 4, rowHover ? GOLD_BRIGHT : TEXT_MUTED, false);
                    }
                    // Only the first hovered row's tooltip is kept.
                    if (rowHover && tooltip == null) {
                        tooltip = row.label() + " — クリックで選択";
                    }
                    int sy = y + 4 + this.font.lineHeight + 2;
                    for (String subLine : subLines) {
                        g.text(this.font, subLine, x + 12, sy, TEXT_MUTED, false);
                        sy += this.font.lineHeight + 1;
                    }
                }
                // Rows are separated by 1 px, and each section ends with 6 px more.
                y += rowH + 1;
            }
            y += 6;
        }
        return new BodyRenderResult(Math.max(0, y + scrollY - startY + padY), tooltip);
    }

    /**
     * Falls back to the raw category id as the breadcrumb label when no category in the snapshot
     * has that id.
     */
    private int renderOrMeasureNonInlineOverview(GuiGraphicsExtractor g, MenuSnapshot snapshot,
                                                 Entry entry, int x, int y, int innerW) {
        // パンくずピル群
        String catTitle = entry.category();
        for (Category cat : snapshot.categories()) {
            if (cat.id().equals(entry.category())) {
                catTitle = cat.title();
                break;
            }
        }
        String hint = entry.commandHint();
        int pillRowH = 16;
        // The pill row always takes 16 px whether drawn or measured, so both passes give the same
        // height.
        if (g != null) {
            int px = x;
            int avail = innerW;
            // Pills go left to right: OP badge, category, command hint. Each needs a minimum free
            // width and is capped at what is free, so on narrow panes later pills disappear first.
            if (entry.opOnly() && avail >= 32) {
                // 権限要件は概要の最初に示す
                String opText = "OP専用";
                int opW = Math.min(avail, this.font.width(opText) + 10);
                drawPillButton(g, new Rect(px, y, opW, pillRowH), opText, OP_PILL_BG, OP_ACCENT_RED, OP_TAB_TEXT);
                px += opW + 5;
                avail = innerW - (px - x);
            }
            if (avail >= 24) {
                int catW = Math.min(avail, this.font.width(catTitle) + 10);
                drawPillButton(g, new Rect(px, y, catW, pillRowH), catTitle, 0xFF1F2736, 0xFF47546B, GOLD);
                px += catW + 5;
                avail = innerW - (px - x);
            }
            if (!hint.isBlank() && avail >= 36) {
                int hintW = Math.min(avail, this.font.width(hint) + 10);
                drawPillButton(g, new Rect(px, y, hintW, pillRowH), hint, 0xFF17222B, 0xFF3E6882, 0xFF8CD3FF);
            }
        }
        y += pillRowH + 7;

        // The detail text is shown when present, otherwise the summary.
        String detailText = entry.detail().isBlank() ? entry.summary() : entry.detail();
        List<String> lines = wrapText(detailText, Math.max(24, innerW - 14));
        int cardH = Math.max(32, lines.size() * (this.font.lineHeight + 3) + 12);
        if (g != null) {
            drawPillFrame(g, new Rect(x, y, innerW, cardH), 0xCC171D28, 0xFF354052);
            int ty = y + 6;
            for (String line : lines) {
                g.text(this.font, line, x + 7, ty, TEXT_PRIMARY, false);
                ty += this.font.lineHeight + 3;
            }
        }
        y += cardH + 7;

        // The wording follows keepOpen, just like the footer button label, since executeEntry
        // closes the screen only when keepOpen is false.
        String guide = entry.keepOpen()
                ? "下のボタンから実行します（この画面は閉じません）"
                : "下のボタンから専用画面を開きます";
        List<String> guideLines = wrapText(guide, Math.max(24, innerW - 14));
        int guideH = Math.max(22, guideLines.size() * (this.font.lineHeight + 2) + 8);
        if (g != null) {
            ToneStyle ts = toneStyle("info");
            drawPillFrame(g, new Rect(x, y, innerW, guideH), ts.bg, ts.border);
            g.fill(x + 1, y + 1, x + 4, y + guideH - 1, ts.accent);
            int gy = y + 4;
            for (String line : guideLines) {
                g.text(this.font, line, x + 8, gy, ts.text, false);
                gy += this.font.lineHeight + 2;
            }
        }
        y += guideH + 4;
        return y;
    }

    /**
     * Footer height comes from the layout and depends on the inline action count, so it grows when
     * a second row of buttons is needed.
     */
    private String renderInspectorFooter(GuiGraphicsExtractor g, Entry entry, PanelView view, int mouseX, int mouseY) {
        int actionCount = inlineActionCount(entry, view);
        Rect ifoot = layout.inspectorFooterRect(actionCount);
        g.fill(ifoot.x(), ifoot.y(), ifoot.right(), ifoot.bottom(), 0xDD131822);
        drawRectOutline(g, ifoot.x(), ifoot.y(), ifoot.w(), ifoot.h(), 0xFF3E4656);
        if (entry == null) {
            return null;
        }
        if (!entry.inlineView()) {
            // The exec button is 16..22 px tall and right-aligned, with width max(88, label + 24)
            // but no more than the footer minus 12.
            int btnH = Math.min(22, Math.max(16, ifoot.h() - 8));
            int btnY = ifoot.y() + (ifoot.h() - btnH) / 2;
            String label = entry.keepOpen() ? "実行" : "画面を開く";
            int btnW = Math.min(ifoot.w() - 12, Math.max(88, this.font.width(label) + 24));
            inspExecRect = new Rect(ifoot.right() - 6 - btnW, btnY, btnW, btnH);
            boolean hover = inspExecRect.contains(mouseX, mouseY);
            drawPillButton(g, inspExecRect, label, hover ? 0xFF37895A : EXEC_GREEN, hover ? 0xFF83F2B0 : EXEC_GREEN_BORDER, 0xFFFFFFFF);
            return hover ? (entry.keepOpen() ? "画面を閉じずに実行" : "専用画面を開いてメニューを閉じる") : null;
        }

        // 行内アクション
        if (view == null || view.actions().isEmpty()) {
            g.text(this.font, "右上の [更新] で最新状態を取得できます", ifoot.x() + 8, ifoot.y() + (ifoot.h() - this.font.lineHeight) / 2 + 1, TEXT_MUTED, false);
            return null;
        }
        List<PanelAction> actions = view.actions();
        // At most eight actions are drawn: up to four in one centred-height row, otherwise the
        // first four on top and the rest below, so six actions become rows of four and two.
        int count = Math.min(8, actions.size());
        if (count <= 4) {
            int btnH = Math.min(22, Math.max(16, ifoot.h() - 8));
            int btnY = ifoot.y() + (ifoot.h() - btnH) / 2;
            return renderFooterActionRow(g, ifoot, actions.subList(0, count), btnY, btnH, mouseX, mouseY);
        }
        // 5件以上は2行で描く（最大8件）
        int padY = ifoot.h() >= 48 ? 4 : 3;
        int rowGap = ifoot.h() >= 48 ? 4 : 2;
        // Two rows share the footer height: a 48 px footer with 4 px padding and gap gives (48 - 8
        // - 4) / 2 = 18 px buttons; a 40 px one with 3 and 2 gives 16; never below 14.
        int btnH = Math.max(14, (ifoot.h() - padY * 2 - rowGap) / 2);
        int topY = ifoot.y() + padY;
        int bottomY = topY + btnH + rowGap;
        String tip1 = renderFooterActionRow(g, ifoot, actions.subList(0, 4), topY, btnH, mouseX, mouseY);
        String tip2 = renderFooterActionRow(g, ifoot, actions.subList(4, count), bottomY, btnH, mouseX, mouseY);
        return firstNonNull(tip1, tip2);
    }

    /**
     * Preferred widths are label + 14, with a minimum of 104 for a lone button and 28 otherwise.
     * HubLayoutMath shares out the available width, then each button is cut to the space left
     * before the right padding. Every drawn button is registered, disabled ones too, and the click
     * handler checks enabled.
     */
    private String renderFooterActionRow(GuiGraphicsExtractor g, Rect ifoot, List<PanelAction> rowActions,
                                         int rowY, int btnH, int mouseX, int mouseY) {
        int count = rowActions.size();
        if (count == 0) {
            return null;
        }
        int gap = 4;
        int padX = 6;
        int availW = Math.max(0, ifoot.w() - padX * 2);
        int[] preferred = new int[count];
        for (int i = 0; i < count; i++) {
            int minW = count == 1 ? 104 : 28;
            preferred[i] = Math.max(minW, this.font.width(rowActions.get(i).label()) + 14);
        }
        int[] widths = HubLayoutMath.distributeFooterButtonWidths(preferred, availW, gap);
        String tooltip = null;
        int cursorX = ifoot.x() + padX;
        int limitRight = ifoot.right() - padX;
        for (int i = 0; i < count; i++) {
            int maxAvail = limitRight - cursorX;
            if (maxAvail <= 0) {
                break;
            }
            int w = Math.min(widths[i], maxAvail);
            if (w <= 0) {
                continue;
            }
            PanelAction action = rowActions.get(i);
            Rect rect = new Rect(cursorX, rowY, w, btnH);
            footerActionRects.add(new ActionHitRect(rect, action));
            // Disabled buttons never show hover colours or a tooltip.
            boolean hover = action.enabled() && rect.contains(mouseX, mouseY);
            drawActionButton(g, rect, action, hover);
            if (hover) {
                tooltip = action.label();
            }
            cursorX = rect.right() + gap;
        }
        return tooltip;
    }

    private void drawActionButton(GuiGraphicsExtractor g, Rect rect, PanelAction action, boolean hover) {
        if (!action.enabled()) {
            drawPillButton(g, rect, action.label(), 0xFF1A1E26, 0xFF323844, TEXT_DIM);
            return;
        }
        switch (action.style()) {
            case "primary" -> drawPillButton(g, rect, action.label(), hover ? 0xFF2F855D : 0xFF236647, hover ? 0xFF7AF0B4 : 0xFF52CC8E, 0xFFFFFFFF);
            case "danger" -> drawPillButton(g, rect, action.label(), hover ? 0xFF8C3136 : 0xFF6B2428, hover ? 0xFFFF888C : 0xFFE06066, 0xFFFFFFFF);
            default -> drawPillButton(g, rect, action.label(), hover ? 0xFF2E3A4D : 0xFF212936, hover ? GOLD : 0xFF5A6880, TEXT_PRIMARY);
        }
    }

    /**
     * Resets every inspector hit area and both action lists; called at the start of each inspector
     * render and whenever the inspector is hidden.
     */
    private void clearInspectorHitRects() {
        inspBackRect = EMPTY_RECT;
        inspPinRect = EMPTY_RECT;
        inspRefreshRect = EMPTY_RECT;
        inspExecRect = EMPTY_RECT;
        footerActionRects.clear();
        rowActionRects.clear();
    }

    // ===== 入力 =====

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        double mx = event.x();
        double my = event.y();
        // Boxes not under the pointer lose focus first, so clicking elsewhere ends typing.
        if (searchBox != null && !searchBox.isMouseOver(mx, my)) {
            searchBox.setFocused(false);
        }
        if (panelInputBox != null && !panelInputBox.isMouseOver(mx, my)) {
            panelInputBox.setFocused(false);
        }
        // Widgets get the click first; when one takes it, focus is set to the box that was clicked
        // and taken from the other, so only one box is ever focused.
        if (super.mouseClicked(event, doubled)) {
            if (panelInputBox != null && panelInputBox.visible && panelInputBox.isMouseOver(mx, my)) {
                if (searchBox != null) {
                    searchBox.setFocused(false);
                }
                this.setFocused(panelInputBox);
            } else if (searchBox != null && searchBox.isMouseOver(mx, my)) {
                if (panelInputBox != null) {
                    panelInputBox.setFocused(false);
                }
                this.setFocused(searchBox);
            }
            return true;
        }
        // Without a layout or snapshot no hit areas have been drawn, so the click is left
        // unhandled.
        if (layout == null) {
            return false;
        }

        HubMenuState state = HubClientMod.state();
        MenuSnapshot snapshot = state.snapshot();
        if (snapshot == null) {
            return false;
        }

        int button = event.button();
        // Header, clear button, tabs and inspector respond only to the left button; other buttons
        // go straight to the card grid below.
        if (button == 0) {
            // ヘッダーボタン群
            if (closeRect.contains(mx, my)) {
                onClose();
                return true;
            }
            if (vanillaRect.contains(mx, my)) {
                openVanillaChestFallback();
                return true;
            }
            if (refreshRect.contains(mx, my)) {
                HubNetworking.sendRefreshRequest();
                return true;
            }
            if (dayRect.contains(mx, my)) {
                // Day／モブ強化の説明項目をインスペクターで開く
                openEntryInInspector("adventure", "difficulty");
                return true;
            }
            if (mailboxRect.contains(mx, my)) {
                // 未受取があれば受取項目、無ければ郵便項目をインスペクターで開く
                String targetId = state.hasPendingMailbox() ? "fugu_claim" : "fugu_mailbox";
                if (state.findEntry(targetId).isEmpty()) {
                    targetId = "fugu_claim";
                }
                openEntryInInspector("rewards", targetId);
                return true;
            }
            if (balanceRect.contains(mx, my)) {
                // 残高詳細をインスペクターで開く
                openEntryInInspector("economy", "fugu_balance");
                return true;
            }
            // Matches the dimmed drawing: with an empty query the clear button does nothing and
            // the click falls through.
            if (!state.searchQuery().isEmpty() && clearSearchRect.contains(mx, my)) {
                if (searchBox != null) {
                    searchBox.setValue(""); // responder が state を同期
                } else {
                    state.setSearchQuery("");
                }
                gridScroll = 0;
                inspectorScroll = 0;
                ensureValidSelection();
                maybeAutoInspectSelected();
                return true;
            }

            // カテゴリタブ
            List<Category> categories = snapshot.categories();
            int tabCount = 1 + categories.size();
            // Uses the same tabRect calls as the tab bar renderer, so the index clicked is the tab
            // drawn there.
            if (layout.tabBar().contains(mx, my)) {
                for (int i = 0; i < tabCount; i++) {
                    Rect tr = layout.tabRect(i, tabCount);
                    if (tr.contains(mx, my)) {
                        String tabId = i == 0 ? "home" : categories.get(i - 1).id();
                        selectTab(tabId);
                        return true;
                    }
                }
            }

            // インスペクター内ボタン群（インスペクター表示中のみ）
            if (layout.twoPane() || state.isNarrowInspectorOpen()) {
                if (!layout.twoPane() && inspBackRect.contains(mx, my)) {
                    state.setNarrowInspectorOpen(false);
                    syncPanelInputBoxVisibilityAndBounds();
                    return true;
                }
                Optional<Entry> selectedOpt = state.selectedEntry();
                if (selectedOpt.isPresent()) {
                    Entry selected = selectedOpt.get();
                    if (inspPinRect.contains(mx, my)) {
                        HubClientMod.togglePinAndSave(selected.id());
                        return true;
                    }
                    if (selected.inlineView() && inspRefreshRect.contains(mx, my)) {
                        requestInspect(selected);
                        return true;
                    }
                    if (!selected.inlineView() && inspExecRect.contains(mx, my)) {
                        executeEntry(selected);
                        return true;
                    }
                    // 行内アクション（インライン表示のみ）
                    if (selected.inlineView()) {
                        // Row actions come before footer buttons. Both mark the panel as loading,
                        // send the current input text, and set pendingPanelInputSync so the
                        // reply's input value replaces the box.
                        for (RowActionHitRect hit : rowActionRects) {
                            if (hit.rect().contains(mx, my)) {
                                pendingPanelInputSync = true;
                                state.markPanelLoading(selected.id());
                                HubNetworking.sendPanelAction(selected.id(), hit.actionId(), currentPanelInput());
                                return true;
                            }
                        }
                        for (ActionHitRect hit : footerActionRects) {
                            if (hit.rect().contains(mx, my) && hit.action().enabled()) {
                                pendingPanelInputSync = true;
                                state.markPanelLoading(selected.id());
                                HubNetworking.sendPanelAction(selected.id(), hit.action().id(), currentPanelInput());
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // グリッドカード（一覧が表示されている時のみ）
        if (layout.twoPane() || !state.isNarrowInspectorOpen()) {
            Rect listPane = layout.listPane();
            if (listPane.contains(mx, my)) {
                List<Entry> visible = state.visibleEntries();
                for (int i = 0; i < visible.size(); i++) {
                    Rect card = layout.cardRect(i, gridScroll);
                    if (card.bottom() <= listPane.y() || card.y() >= listPane.bottom()) {
                        continue;
                    }
                    if (!card.contains(mx, my)) {
                        continue;
                    }
                    Entry entry = visible.get(i);
                    // A right click anywhere on a card toggles its pin.
                    if (button == 1) {
                        HubClientMod.togglePinAndSave(entry.id());
                        return true;
                    }
                    if (button == 0) {
                        // 星クリックはピン留め（ダブルクリック判定に入れない）
                        Rect starRect = starRectForCard(card);
                        if (starRect.contains(mx, my)) {
                            HubClientMod.togglePinAndSave(entry.id());
                            return true;
                        }
                        // A double click is a second click on the same entry, flagged doubled by
                        // the platform or within DOUBLE_CLICK_MS.
                        long now = System.currentTimeMillis();
                        boolean isDouble = entry.id().equals(lastClickEntryId)
                                && (doubled || (now - lastClickTimeMs) <= DOUBLE_CLICK_MS);
                        state.setSelectedEntryId(entry.id());
                        inspectorScroll = 0;
                        panelInputDirtyByUser = false;
                        pendingPanelInputSync = false;
                        if (!layout.twoPane()) {
                            state.setNarrowInspectorOpen(true);
                        }
                        lastClickEntryId = entry.id();
                        lastClickTimeMs = now;
                        // Inline entries are inspected on every click and never executed here;
                        // other entries run only on a double click.
                        if (entry.inlineView()) {
                            requestInspect(entry);
                        } else if (isDouble) {
                            executeEntry(entry);
                        }
                        syncPanelInputBoxState(true);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Each wheel notch moves 18 px, and a positive vertical delta scrolls up. The list takes the
     * wheel when it is shown and under the pointer; otherwise the inspector does, clamped with the
     * height measured in the last frame.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (layout == null) {
            return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        }
        HubMenuState state = HubClientMod.state();
        int step = vertical > 0 ? -18 : vertical < 0 ? 18 : 0;
        if ((layout.twoPane() || !state.isNarrowInspectorOpen()) && layout.listPane().contains(mouseX, mouseY)) {
            int maxScroll = layout.maxScroll(state.visibleEntries().size());
            gridScroll = Math.max(0, Math.min(maxScroll, gridScroll + step));
            return true;
        }
        if ((layout.twoPane() || state.isNarrowInspectorOpen()) && layout.inspectorPane().contains(mouseX, mouseY)) {
            Entry entry = state.selectedEntry().orElse(null);
            PanelView view = matchingPanelView(state, entry);
            boolean hasInput = hasActivePanelInput(entry, view);
            int actionCount = inlineActionCount(entry, view);
            int maxScroll = layout.inspectorMaxScroll(inspectorContentHeight, hasInput, actionCount);
            inspectorScroll = Math.max(0, Math.min(maxScroll, inspectorScroll + step));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Key handling order: focused panel box, then focused search box, then the unfocused screen.
     * Enter in the panel box sends the primary or first enabled action with the typed text; Enter
     * elsewhere opens the selected entry. Escape always goes to super.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        int key = event.key();
        if (panelInputBox != null && panelInputBox.visible && panelInputBox.isFocused()) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                return super.keyPressed(event);
            }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                HubMenuState state = HubClientMod.state();
                Entry entry = state.selectedEntry().orElse(null);
                PanelView view = matchingPanelView(state, entry);
                PanelAction action = findPrimaryOrFirstEnabledAction(view);
                if (entry != null && action != null) {
                    pendingPanelInputSync = true;
                    state.markPanelLoading(entry.id());
                    HubNetworking.sendPanelAction(entry.id(), action.id(), currentPanelInput());
                }
                return true;
            }
            // Other keys go to the box and are always consumed, so they never reach the screen's
            // own key handling while typing.
            super.keyPressed(event);
            return true;
        }
        if (searchBox != null && searchBox.isFocused()) {
            if (key == GLFW.GLFW_KEY_ESCAPE) {
                return super.keyPressed(event); // 閉じる
            }
            if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
                Optional<Entry> selected = HubClientMod.state().selectedEntry();
                if (selected.isPresent()) {
                    Entry entry = selected.get();
                    if (entry.inlineView()) {
                        if (layout != null && !layout.twoPane()) {
                            HubClientMod.state().setNarrowInspectorOpen(true);
                        }
                        requestInspect(entry);
                    } else {
                        executeEntry(entry);
                    }
                }
                return true;
            }
            super.keyPressed(event);
            return true; // 検索ボックスがフォーカス中は他キーを遮断
        }
        // Enter without a focused box behaves like Enter in the search box.
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            Optional<Entry> selected = HubClientMod.state().selectedEntry();
            if (selected.isPresent()) {
                Entry entry = selected.get();
                if (entry.inlineView()) {
                    if (layout != null && !layout.twoPane()) {
                        HubClientMod.state().setNarrowInspectorOpen(true);
                    }
                    requestInspect(entry);
                } else {
                    executeEntry(entry);
                }
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false; // ゲームを止めない
    }

    // ===== ヘルパー =====

    private void openEntryInInspector(String tabId, String entryId) {
        // Opens an entry from a header button: clears the search under the guard (no responder),
        // clears the state query, switches tab, then selects the entry, or the first visible one
        // if it is not found. In narrow mode the inspector is opened, and inline entries are
        // inspected.
        HubMenuState state = HubClientMod.state();
        if (searchBox != null && !searchBox.getValue().isEmpty()) {
            syncingSearchBox = true;
            try {
                searchBox.setValue("");
            } finally {
                syncingSearchBox = false;
            }
        }
        state.setSearchQuery("");
        state.setActiveTab(tabId);
        if (state.findEntry(entryId).isPresent()) {
            state.setSelectedEntryId(entryId);
        } else {
            ensureValidSelection();
        }
        gridScroll = 0;
        inspectorScroll = 0;
        if (layout != null && !layout.twoPane()) {
            state.setNarrowInspectorOpen(true);
        }
        Optional<Entry> selected = state.selectedEntry();
        if (selected.isPresent() && selected.get().inlineView()) {
            requestInspect(selected.get());
        }
    }

    /**
     * Requests a panel only for a selected inline entry whose view is not already held and is not
     * already loading, so repeated calls from init, snapshots and searches send at most one
     * request.
     */
    private void maybeAutoInspectSelected() {
        HubMenuState state = HubClientMod.state();
        Optional<Entry> opt = state.selectedEntry();
        if (opt.isEmpty()) {
            return;
        }
        Entry entry = opt.get();
        if (!entry.inlineView()) {
            return;
        }
        PanelView view = state.activePanelView();
        if (view != null && view.entryId().equals(entry.id())) {
            return;
        }
        if (state.isLoadingPanel(entry.id())) {
            return;
        }
        requestInspect(entry);
    }

    /**
     * Marks the entry as loading before sending, so the inspector shows the loading state and
     * maybeAutoInspectSelected does not send a second request.
     */
    private void requestInspect(Entry entry) {
        if (entry != null && entry.inlineView()) {
            HubClientMod.state().markPanelLoading(entry.id());
            HubNetworking.sendInspect(entry.id());
        }
    }

    /**
     * Sends the execute request, then closes the screen unless the entry has keepOpen.
     */
    private void executeEntry(Entry entry) {
        if (entry == null) {
            return;
        }
        HubNetworking.sendExecute(entry.id());
        if (!entry.keepOpen()) {
            onClose();
        }
    }

    // /menu chest でチェスト版メニューを開き、この画面を閉じる
    private void openVanillaChestFallback() {
        // The screen is closed even when there is no player connection to send the command
        // through.
        if (minecraft != null && minecraft.player != null && minecraft.player.connection != null) {
            minecraft.player.connection.sendCommand("menu chest");
        }
        onClose();
    }

    /**
     * Keeps the current selection if it is among the visible entries, otherwise selects the first
     * visible one, and clears it when nothing is visible.
     */
    private void ensureValidSelection() {
        HubMenuState state = HubClientMod.state();
        List<Entry> visible = state.visibleEntries();
        if (visible.isEmpty()) {
            state.setSelectedEntryId(null);
            return;
        }
        String current = state.selectedEntryId();
        if (current != null) {
            for (Entry e : visible) {
                if (e.id().equals(current)) {
                    return;
                }
            }
        }
        state.setSelectedEntryId(visible.get(0).id());
    }

    /**
     * Clamps the list offset to the current entry count; does nothing before a layout exists.
     */
    private void clampScroll() {
        if (layout == null) {
            return;
        }
        int maxScroll = layout.maxScroll(HubClientMod.state().visibleEntries().size());
        gridScroll = Math.max(0, Math.min(maxScroll, gridScroll));
    }

    /**
     * Mailbox-state entries use the mailbox texture; all others use the item named by their icon
     * id.
     */
    private void drawEntryIcon(GuiGraphicsExtractor g, Entry entry, int x, int y, int mailboxPending) {
        if (entry.isMailboxState()) {
            drawMailboxIcon(g, x, y, mailboxPending);
        } else {
            g.item(resolveItemStack(entry.icon()), x, y);
        }
    }

    // 郵便受けアイコン。未受取があれば pending 用テクスチャを使う
    private static void drawMailboxIcon(GuiGraphicsExtractor g, int x, int y, int mailboxPending) {
        // Draws the full 16×16 texture at the given point.
        Identifier tex = mailboxPending > 0 ? MAILBOX_PENDING_TEX : MAILBOX_TEX;
        g.blit(RenderPipelines.GUI_TEXTURED, tex, x, y, 0f, 0f, 16, 16, 16, 16, 16, 16);
    }

    // アイコン右上の赤バッジ。件数を scale 0.7 で描く
    private void drawRedBadge(GuiGraphicsExtractor g, int x, int y, int count) {
        // Zero or negative counts draw nothing. Width is the text width scaled by 0.7, rounded,
        // plus 3, at least 8: a 12 px label gives round(8.4) + 3 = 11.
        if (count <= 0) {
            return;
        }
        String label = count > 99 ? "99+" : String.valueOf(count);
        int bw = Math.max(8, Math.round(this.font.width(label) * 0.7f) + 3);
        int bh = 8;
        g.fill(x, y, x + bw, y + bh, BADGE_RED);
        Matrix3x2fStack pose = g.pose();
        // The translate and scale are pushed and popped so the shrunken text does not affect
        // anything drawn later.
        pose.pushMatrix();
        pose.translate(x + 1.5f, y + 1.0f);
        pose.scale(0.7f, 0.7f);
        g.text(this.font, label, 0, 0, 0xFFFFFFFF, false);
        pose.popMatrix();
    }

    /**
     * Per-screen cache from icon id to stack, so registry lookups happen once per id; ids that
     * fail to resolve are cached as paper too.
     */
    private final Map<String, ItemStack> itemCache = new HashMap<>();

    /**
     * Null or blank ids return a new paper stack without touching the cache.
     */
    private ItemStack resolveItemStack(String iconId) {
        if (iconId == null || iconId.isBlank()) {
            return new ItemStack(Items.PAPER);
        }
        return itemCache.computeIfAbsent(iconId, key -> {
            Identifier id = Identifier.tryParse(key);
            // Unknown ids and ids resolving to air both fall back to paper, so an icon is always
            // drawn.
            if (id != null && BuiltInRegistries.ITEM.containsKey(id)) {
                Item item = BuiltInRegistries.ITEM.getValue(id);
                if (item != Items.AIR) {
                    return new ItemStack(item);
                }
            }
            return new ItemStack(Items.PAPER);
        });
    }

    // 背景は vanilla の進捗画面背景 5 種を再利用。それ以外のキーは adventure にフォールバック
    private static Identifier backgroundTexture(String bgKey) {
        // A null key is matched as an empty string and so also falls back to adventure.
        String normalized = switch (bgKey == null ? "" : bgKey) {
            case "stone", "husbandry", "adventure", "nether", "end" -> bgKey;
            default -> "adventure";
        };
        return Identifier.fromNamespaceAndPath("minecraft",
                "textures/gui/advancements/backgrounds/" + normalized + ".png");
    }

    /**
     * Maps a tone name to accent, background, border and text colours; null or unknown tones use
     * the "info" style.
     */
    private static ToneStyle toneStyle(String tone) {
        return switch (tone == null ? "" : tone) {
            case "warn" -> new ToneStyle(0xFFF2A93B, 0xCC2E2212, 0xFFD18A28, 0xFFFFDF9E);
            case "ok" -> new ToneStyle(0xFF4CD98B, 0xCC132B1F, 0xFF39A86A, 0xFFB8F7D0);
            case "danger" -> new ToneStyle(0xFFE85252, 0xCC331518, 0xFFC73A3A, 0xFFFFB8B8);
            default -> new ToneStyle(0xFF58B8E8, 0xCC152230, 0xFF3C7DA3, 0xFFB5E5FF);
        };
    }

    /**
     * A 12×12 box 2 px in from the card's top-right corner; used for both the star glyph and star
     * clicks.
     */
    private static Rect starRectForCard(Rect card) {
        return new Rect(card.right() - 14, card.y() + 2, 12, 12);
    }

    /**
     * The label is trimmed to the width minus 6 and centred, but starts at least 2 px in, so text
     * that fits poorly stays left-aligned inside the pill.
     */
    private void drawPillButton(GuiGraphicsExtractor g, Rect rect, String label, int fillArgb, int borderArgb, int textArgb) {
        drawPillFrame(g, rect, fillArgb, borderArgb);
        String clipped = trimText(label, Math.max(0, rect.w() - 6));
        int tx = rect.x() + Math.max(2, (rect.w() - this.font.width(clipped)) / 2);
        int ty = rect.y() + Math.max(1, (rect.h() - this.font.lineHeight) / 2 + 1);
        g.text(this.font, clipped, tx, ty, textArgb, false);
    }

    /**
     * Fills the rectangle, then draws a 1 px border over its edge.
     */
    private static void drawPillFrame(GuiGraphicsExtractor g, Rect rect, int fillArgb, int borderArgb) {
        g.fill(rect.x(), rect.y(), rect.right(), rect.bottom(), fillArgb);
        drawRectOutline(g, rect.x(), rect.y(), rect.w(), rect.h(), borderArgb);
    }

    /**
     * Empty or negative sizes draw nothing; otherwise four 1 px strips lie inside the given
     * rectangle.
     */
    private static void drawRectOutline(GuiGraphicsExtractor g, int x, int y, int w, int h, int argb) {
        if (w <= 0 || h <= 0) {
            return;
        }
        g.fill(x, y, x + w, y + 1, argb);
        g.fill(x, y + h - 1, x + w, y + h, argb);
        g.fill(x, y, x + 1, y + h, argb);
        g.fill(x + w - 1, y, x + w, y + h, argb);
    }

    /**
     * Returns the text whole when it fits; otherwise it cuts the text to the width minus the
     * ellipsis and appends the ellipsis. When not even the ellipsis fits, the ellipsis alone is
     * returned; null, empty or non-positive widths give an empty string.
     */
    private String trimText(String text, int maxWidth) {
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            return "";
        }
        if (this.font.width(text) <= maxWidth) {
            return text;
        }
        String ellipsis = "…";
        int limit = maxWidth - this.font.width(ellipsis);
        if (limit <= 0) {
            return ellipsis;
        }
        String clipped = this.font.plainSubstrByWidth(text, limit, false);
        return clipped + ellipsis;
    }

    /**
     * Splits on \n or \r\n, keeping empty paragraphs (the -1 limit keeps trailing ones) as blank
     * lines, then breaks each paragraph greedily by pixel width. If not even one character fits, a
     * single character is taken anyway so the loop always makes progress.
     */
    private List<String> wrapText(String text, int maxWidth) {
        if (text == null || text.isEmpty() || maxWidth <= 0) {
            return List.of();
        }
        List<String> lines = new ArrayList<>();
        String[] paragraphs = text.split("\\r?\\n", -1);
        for (String paragraph : paragraphs) {
            if (paragraph.isEmpty()) {
                lines.add("");
                continue;
            }
            String remaining = paragraph;
            while (!remaining.isEmpty()) {
                if (this.font.width(remaining) <= maxWidth) {
                    lines.add(remaining);
                    break;
                }
                String slice = this.font.plainSubstrByWidth(remaining, maxWidth, false);
                if (slice.isEmpty()) {
                    slice = remaining.substring(0, 1);
                }
                lines.add(slice);
                remaining = remaining.substring(slice.length());
            }
        }
        return lines;
    }

    /**
     * The box is shown only when a snapshot exists, the inspector is visible, and the selected
     * inline entry's own view has an input. When hidden, it loses focus and stops being the
     * screen's focused widget, so keys never reach an invisible box.
     */
    private void syncPanelInputBoxVisibilityAndBounds() {
        if (panelInputBox == null || layout == null) {
            return;
        }
        HubMenuState state = HubClientMod.state();
        boolean inspectorVisible = state.snapshot() != null && (layout.twoPane() || state.isNarrowInspectorOpen());
        Entry entry = state.selectedEntry().orElse(null);
        PanelView view = matchingPanelView(state, entry);
        boolean showInput = inspectorVisible && hasActivePanelInput(entry, view);
        panelInputBox.visible = showInput;
        panelInputBox.active = showInput;
        panelInputBox.setEditable(showInput);
        if (showInput) {
            Rect ir = layout.inspectorInputRect(true, inlineActionCount(entry, view));
            panelInputBox.setX(ir.x());
            panelInputBox.setY(ir.y());
            panelInputBox.setWidth(Math.max(20, ir.w()));
            panelInputBox.setHeight(ir.h());
        } else {
            panelInputBox.setFocused(false);
            if (this.getFocused() == panelInputBox) {
                this.setFocused(null);
            }
        }
    }

    /**
     * Always syncs visibility and bounds; copies the server value only when asked to. Without an
     * input it only tracks which entry is shown, resetting the flags when that entry changes.
     */
    private void syncPanelInputBoxState(boolean syncValue) {
        syncPanelInputBoxVisibilityAndBounds();
        if (panelInputBox == null) {
            return;
        }
        if (!syncValue) {
            return;
        }
        HubMenuState state = HubClientMod.state();
        Entry entry = state.selectedEntry().orElse(null);
        PanelView view = matchingPanelView(state, entry);
        if (view == null || view.input() == null) {
            String entryId = entry == null ? null : entry.id();
            if (!Objects.equals(entryId, lastPanelInputEntryId)) {
                lastPanelInputEntryId = entryId;
                lastSyncedServerInputValue = null;
                panelInputDirtyByUser = false;
                pendingPanelInputSync = false;
            }
            return;
        }
        PanelInput input = view.input();
        boolean sameEntry = Objects.equals(view.entryId(), lastPanelInputEntryId);
        panelInputBox.setMaxLength(input.maxLength());
        panelInputBox.setHint(Component.literal(input.placeholder()));
        boolean serverChangedValue = !Objects.equals(input.value(), lastSyncedServerInputValue);
        boolean userEditing = panelInputBox.isFocused() || panelInputDirtyByUser;
        // The server value replaces the box on a new entry, when the user is not editing, when the
        // server's value changed, or after an action was sent. Example: the user typed "abc" and a
        // refresh returns the same value as before, so "abc" stays; a different value replaces it.
        if (!sameEntry || !userEditing || serverChangedValue || pendingPanelInputSync) {
            syncingPanelInput = true;
            try {
                // Cut by code points rather than chars so a surrogate pair at the limit is never
                // split.
                panelInputBox.setValue(clampByCodePoints(input.value(), input.maxLength()));
            } finally {
                syncingPanelInput = false;
            }
            panelInputDirtyByUser = false;
            pendingPanelInputSync = false;
        }
        // Recorded on every sync, whether or not the box was overwritten, so the next comparison
        // is against the latest server value.
        lastPanelInputEntryId = view.entryId();
        lastSyncedServerInputValue = input.value();
    }

    /**
     * Empty when the box is hidden; otherwise the box text passed through the protocol sanitizer.
     */
    private String currentPanelInput() {
        if (panelInputBox == null || !panelInputBox.visible) {
            return "";
        }
        return HubProtocolClient.sanitizePanelInput(panelInputBox.getValue());
    }

    /**
     * Returns the active panel view only when it belongs to this inline entry, else null.
     */
    private static PanelView matchingPanelView(HubMenuState state, Entry entry) {
        if (state == null || entry == null || !entry.inlineView()) {
            return null;
        }
        PanelView view = state.activePanelView();
        return view != null && view.entryId().equals(entry.id()) ? view : null;
    }

    /**
     * True only for a selected inline entry whose matching view declares an input.
     */
    private static boolean hasActivePanelInput(Entry entry, PanelView view) {
        return entry != null && entry.inlineView() && view != null && view.input() != null;
    }

    /**
     * Counts every action in the view, beyond the eight the footer draws; non-inline entries or
     * missing views give 0.
     */
    private static int inlineActionCount(Entry entry, PanelView view) {
        return entry != null && entry.inlineView() && view != null ? view.actions().size() : 0;
    }

    /**
     * The first enabled action styled "primary" wins; without one, the first enabled action; null
     * when nothing is enabled.
     */
    private static PanelAction findPrimaryOrFirstEnabledAction(PanelView view) {
        if (view == null || view.actions().isEmpty()) {
            return null;
        }
        PanelAction firstEnabled = null;
        for (PanelAction action : view.actions()) {
            if (!action.enabled()) {
                continue;
            }
            if ("primary".equals(action.style())) {
                return action;
            }
            if (firstEnabled == null) {
                firstEnabled = action;
            }
        }
        return firstEnabled;
    }

    /**
     * Example: "a😀b" with a limit of 2 gives "a😀", since the emoji is one code point but two
     * chars.
     */
    private static String clampByCodePoints(String raw, int maxCodePoints) {
        if (raw == null || raw.isEmpty() || maxCodePoints <= 0) {
            return "";
        }
        if (raw.codePointCount(0, raw.length()) <= maxCodePoints) {
            return raw;
        }
        int end = raw.offsetByCodePoints(0, maxCodePoints);
        return raw.substring(0, end);
    }

    /**
     * Keeps the earlier tooltip, so earlier renderers take priority.
     */
    private static String firstNonNull(String first, String second) {
        return first != null ? first : second;
    }

    // ===== 内部レコード =====

    private record ToneStyle(int accent, int bg, int border, int text) {
    }

    /**
     * Keeps the whole action so a click can check enabled and read its id.
     */
    private record ActionHitRect(Rect rect, PanelAction action) {
    }

    /**
     * Rows need only the action id to send.
     */
    private record RowActionHitRect(Rect rect, String actionId) {
    }
}
