/*
 * Draws a four-tab modal panel for one jukebox instance and turns clicks on it into requests. Each
 * frame reads the current client snapshot from JukeboxClientMod.state() and paints the active tab
 * with NotionDraw. Most controls are painted pills rather than widgets, so the click handlers
 * recompute the same geometry from px, py, pw, bodyY and bodyH and hit-test by coordinates; any
 * layout change must be made in both the render and the handle method of that tab. Library, album,
 * playback and nearby actions go out through JukeboxNetworking. EQ and headbang changes are
 * applied to local state first and then sent.
 */
package dev.fugu.companion.fabric.client.jukebox;

import dev.fugu.companion.fabric.jukebox.JukeboxClientState;
import dev.fugu.jukebox.core.model.Album;
import dev.fugu.jukebox.core.model.DefaultEqProfiles;
import dev.fugu.jukebox.core.model.EqBand;
import dev.fugu.jukebox.core.model.EqProfile;
import dev.fugu.jukebox.core.model.NotionPalette;
import dev.fugu.jukebox.core.model.PlayerEqState;
import dev.fugu.jukebox.core.model.PlayerJukeboxSettings;
import dev.fugu.jukebox.core.model.TrackMeta;
import dev.fugu.jukebox.core.policy.EqPolicy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Fugu Companion Jukebox 設定 GUI。
 *
 * tab indices:
 *   0 — 再生・ライブラリ (ingest form + playback controls + library list + cover refetch)
 *   1 — アルバム (album create / rename / delete / track editing)
 *   2 — イコライザー (own / others EQ profiles + band sliders)
 *   3 — 設定・周囲 (volumes + headbang toggle + backpack + nearby playing)
 */
public final class JukeboxSettingsScreen extends Screen {

    /**
     * The order fixes the tab indices used by activeTab, parseTab, the tab-strip drawing and its
     * hit test. The strip width is divided by this array's length, so adding a name narrows every
     * tab.
     */
    private static final String[] TAB_NAMES = {"再生・ライブラリ", "アルバム", "イコライザー", "設定・周囲"};
    /**
     * Column labels for bands 0 to 9. The footer also reads them as
     * BAND_LABELS[selectedBandIndex], so the length must match the ten bands indexed in
     * renderEqTab.
     */
    private static final String[] BAND_LABELS = {
            "32", "64", "125", "250", "500", "1k", "2k", "4k", "8k", "16k"
    };

    /**
     * Never null, because the constructor turns a null id into an empty string. Every playback,
     * ingest and backpack request carries this value.
     */
    private final String instanceId;
    /**
     * Only changes the role badge text and colors in the header; no control in this screen is
     * disabled by it.
     */
    private final boolean isOwner;
    /**
     * Index into TAB_NAMES, 0 to 3. It is set by parseTab at construction and afterwards only
     * through switchTab, so the widget rebuild and the library refresh happen together with it.
     */
    private int activeTab;

    /**
     * Panel rectangle computed in init from the window size. Every draw and hit-test method
     * derives its coordinates from these, so they are only valid after init has run.
     */
    private int px;
    private int py;
    private int pw;
    private int ph;
    /**
     * Top of the tab body, 52 pixels below the panel top to clear the title and tab strip. bodyH
     * is 60 less than the panel height.
     */
    private int bodyY;
    private int bodyH;

    // ── widgets ──
    private EditBox urlBox;
    /**
     * Index of the first library row shown. The wheel handler only bounds it from below;
     * renderLibraryTab clamps it to the track count every frame.
     */
    private int libraryScroll;

    /**
     * Present only while tab 1 is active. rebuildTabWidgets nulls it otherwise, which is why
     * createAlbum and renameSelectedAlbum check for null.
     */
    private EditBox albumNameBox;
    /**
     * Empty means no selection, and renderAlbumTab then picks the first album. An id that is no
     * longer in the snapshot leaves the right pane showing the selection prompt.
     */
    private String selectedAlbumId = "";
    /**
     * First visible rows of the left album list and of the right pane. The right offset is shared
     * by the track list and the add-track picker, and it is reset to 0 when another album is
     * chosen.
     */
    private int albumListScroll;
    private int albumTrackScroll;
    /**
     * When true, the right pane lists library tracks to add instead of the album's own tracks.
     * Toggling it rebuilds the widgets so the button label follows.
     */
    private boolean showingAddTrackPicker;

    // EQ tab
    private boolean editingOthersEq;
    /**
     * Selected band, 0 to 9, whose gain, Q and filter type the footer shows and edits. A click on
     * a band column sets it; the preamp column does not.
     */
    private int selectedBandIndex;
    /** -1 none, 0..9 bands, 10 preamp. */
    private int draggingBand = -1;
    /**
     * Index, in collectAllProfiles order, of the first chip drawn. Both the render and the
     * right-arrow click bound it to the list size minus one.
     */
    private int profileChipScroll;
    /**
     * Only exists on tab 2. Its text names a newly created profile or renames the active custom
     * one.
     */
    private EditBox profileNameBox;

    /**
     * -1 means none, 0 own volume, 1 others volume. A press on a bar sets it, mouseDragged uses
     * it, and mouseReleased clears it.
     */
    private int draggingVolumeSlider = -1;

    // 設定・周囲
    private int nearbyScroll;

    /**
     * initialTab accepts the names handled by parseTab, so an unknown or null name opens the
     * library tab.
     */
    public JukeboxSettingsScreen(String instanceId, boolean isOwner, String initialTab) {
        super(Component.literal("Fugu Jukebox"));
        this.instanceId = instanceId == null ? "" : instanceId;
        this.isOwner = isOwner;
        this.activeTab = parseTab(initialTab);
    }

    /** Maps a tab name (library, album, eq, settings, nearby) to its internal index. */
    public static int parseTab(String tab) {
        // Null maps to the library tab. Otherwise the name is trimmed and lowercased with the root
        // locale so matching does not depend on the user's locale; for example " EQ " becomes "eq"
        // and gives 2.
        if (tab == null) {
            return 0;
        }
        return switch (tab.trim().toLowerCase(Locale.ROOT)) {
            case "album", "albums" -> 1;
            case "eq", "equalizer" -> 2;
            case "settings", "nearby" -> 3;
            default -> 0; // library and unknown
        };
    }

    /**
     * Sizes the panel to the window minus a 10 pixel margin, clamped to 320..460 wide and 220..300
     * high, then centers it. Example: a 480 by 270 window gives pw 460, ph 250, px 10, py 10,
     * bodyY 62 and bodyH 190. Widgets are rebuilt from these values, and the library is requested
     * when the opening tab shows library data.
     */
    @Override
    protected void init() {
        super.init();
        this.pw = Math.min(460, Math.max(320, this.width - 20));
        this.ph = Math.min(300, Math.max(220, this.height - 20));
        this.px = (this.width - this.pw) / 2;
        this.py = (this.height - this.ph) / 2;
        this.bodyY = this.py + 52;
        this.bodyH = this.ph - 60;
        rebuildTabWidgets();
        if (this.activeTab == 0 || this.activeTab == 1) {
            JukeboxNetworking.sendRequestLibrary(JukeboxClientMod.state().library().page());
        }
    }

    /**
     * Ignores out-of-range and already-active indices, so clicking the current tab does not
     * rebuild the widgets and lose typed text. Both drag states are cleared so a drag begun on one
     * tab cannot keep editing from another. Tabs 0 and 1 re-request the current library page
     * because both draw from the library snapshot.
     */
    private void switchTab(int tab) {
        if (tab < 0 || tab >= TAB_NAMES.length || tab == this.activeTab) {
            return;
        }
        this.activeTab = tab;
        this.draggingBand = -1;
        this.draggingVolumeSlider = -1;
        rebuildTabWidgets();
        if (this.activeTab == 0 || this.activeTab == 1) {
            JukeboxNetworking.sendRequestLibrary(JukeboxClientMod.state().library().page());
        }
    }

    /**
     * Removes every widget and nulls the three text boxes first, so action methods can tell by
     * null whether their tab is showing. Typed text is lost because new EditBox instances are
     * made. The close button is re-added each time since clearWidgets removes it too. Tab 3 gets
     * only the close button and is drawn and clicked entirely by hand.
     */
    private void rebuildTabWidgets() {
        clearWidgets();
        this.urlBox = null;
        this.albumNameBox = null;
        this.profileNameBox = null;

        // close
        addRenderableWidget(Button.builder(Component.literal("✕"), b -> onClose())
                .bounds(this.px + this.pw - 26, this.py + 7, 18, 16).build());

        if (this.activeTab == 0) {
            // input bar
            int boxW = this.pw - 146;
            // The box width leaves 146 pixels for the two buttons. Single add sits at boxW+14 (58
            // wide) and list add at boxW+76 (60 wide), with 4 pixel gaps and the same 10 pixel
            // right margin. For example, pw 460 gives a 314 pixel box.
            this.urlBox = new EditBox(this.font, this.px + 10, this.bodyY + 4, boxW, 18, Component.literal("URL"));
            this.urlBox.setMaxLength(1024);
            this.urlBox.setHint(Component.literal("YouTube / 音楽 URL を貼り付け…"));
            addRenderableWidget(this.urlBox);
            addRenderableWidget(Button.builder(Component.literal("単曲追加"), b -> submitIngest(false))
                    .bounds(this.px + 14 + boxW, this.bodyY + 4, 58, 18).build());
            addRenderableWidget(Button.builder(Component.literal("リスト追加"), b -> submitIngest(true))
                    .bounds(this.px + 76 + boxW, this.bodyY + 4, 60, 18).build());
            // playback strip
            int ctrlY = this.bodyY + 28;
            // Playback buttons send a control name with -1 as the numeric argument. Nothing in
            // this screen's local state changes on these clicks.
            addRenderableWidget(Button.builder(Component.literal("⏮"), b -> JukeboxNetworking.sendControl(this.instanceId, "PREV", -1L))
                    .bounds(this.px + 10, ctrlY, 24, 18).build());
            addRenderableWidget(Button.builder(Component.literal("⏯ 再生/一時停止"), b -> JukeboxNetworking.sendControl(this.instanceId, "PLAY_PAUSE", -1L))
                    .bounds(this.px + 38, ctrlY, 92, 18).build());
            addRenderableWidget(Button.builder(Component.literal("⏹ 停止"), b -> JukeboxNetworking.sendControl(this.instanceId, "STOP", -1L))
                    .bounds(this.px + 134, ctrlY, 46, 18).build());
            addRenderableWidget(Button.builder(Component.literal("⏭"), b -> JukeboxNetworking.sendControl(this.instanceId, "NEXT", -1L))
                    .bounds(this.px + 184, ctrlY, 24, 18).build());
            // Refresh re-requests the page the snapshot is already on rather than page 0, so the
            // list stays where the user paged to.
            addRenderableWidget(Button.builder(Component.literal("更新"),
                            b -> JukeboxNetworking.sendRequestLibrary(JukeboxClientMod.state().library().page()))
                    .bounds(this.px + this.pw - 48, ctrlY, 38, 18).build());
        } else if (this.activeTab == 1) {
            // Leaves 168 pixels for three buttons of 44, 44 and 48 with 4 pixel gaps, which keeps
            // the same 10 pixel right margin as tab 0.
            int boxW = this.pw - 168;
            this.albumNameBox = new EditBox(this.font, this.px + 10, this.bodyY + 4, boxW, 18, Component.literal("アルバム名"));
            this.albumNameBox.setMaxLength(64);
            this.albumNameBox.setHint(Component.literal("新しいアルバム名 / 改名…"));
            addRenderableWidget(this.albumNameBox);
            addRenderableWidget(Button.builder(Component.literal("作成"), b -> createAlbum())
                    .bounds(this.px + 14 + boxW, this.bodyY + 4, 44, 18).build());
            addRenderableWidget(Button.builder(Component.literal("改名"), b -> renameSelectedAlbum())
                    .bounds(this.px + 62 + boxW, this.bodyY + 4, 44, 18).build());
            // The label is chosen from the picker flag when the button is built, so the toggle
            // must rebuild the widgets for the label to flip.
            addRenderableWidget(Button.builder(Component.literal(this.showingAddTrackPicker ? "曲一覧へ" : "+ 曲追加"),
                            b -> {
                                this.showingAddTrackPicker = !this.showingAddTrackPicker;
                                rebuildTabWidgets();
                            })
                    .bounds(this.px + 110 + boxW, this.bodyY + 4, 48, 18).build());
        } else if (this.activeTab == 2) {
            // The name box and rename button sit at the right end of the profile chip row.
            // renderEqTab stops chips at pw minus 170 and puts its right arrow just before pw
            // minus 148, so they do not run under these widgets.
            int rowY = this.bodyY + 24;
            this.profileNameBox = new EditBox(this.font, this.px + this.pw - 148, rowY, 84, 16, Component.literal("名前"));
            this.profileNameBox.setMaxLength(40);
            this.profileNameBox.setHint(Component.literal("プロファイル名"));
            addRenderableWidget(this.profileNameBox);
            addRenderableWidget(Button.builder(Component.literal("改名"), b -> renameActiveEqProfile())
                    .bounds(this.px + this.pw - 60, rowY, 50, 16).build());
        }
    }

    /**
     * Draws back to front: dimming overlay, card, title, role badge, tab strip and divider, then
     * the active tab body. super runs last so text boxes and buttons sit on top of the painted
     * pills.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, this.width, this.height, 0x55000000);
        NotionDraw.drawCard(g, this.px, this.py, this.pw, this.ph, NotionPalette.CARD_RADIUS, NotionPalette.CANVAS, NotionPalette.HAIRLINE);
        g.text(this.font, "♪ Fugu Jukebox", this.px + 12, this.py + 10, NotionPalette.INK, false);
        // role pill
        String roleBadge = this.isOwner ? "所有者" : "ゲスト聴取";
        // The badge is its text width plus 10 pixels of padding. It is right-aligned 34 pixels
        // from the panel edge to stay left of the close button.
        int roleW = this.font.width(roleBadge) + 10;
        NotionDraw.drawPill(g, this.font, this.px + this.pw - 34 - roleW, this.py + 8, roleW, 14,
                roleBadge, this.isOwner ? NotionPalette.SKY_TINT : NotionPalette.CARD, NotionPalette.HAIRLINE,
                this.isOwner ? NotionPalette.ACCENT_BLUE : NotionPalette.MUTED);
        // tabs
        int tabW = (this.pw - 24 - 12) / TAB_NAMES.length;
        // Tabs share the width left after 12 pixel side margins and three 4 pixel gaps; with pw
        // 460 each is (460-36)/4 = 106 wide. mouseClicked uses the same formula.
        int tabY = this.py + 28;
        for (int i = 0; i < TAB_NAMES.length; i++) {
            int tx = this.px + 12 + i * (tabW + 4);
            boolean active = i == this.activeTab;
            NotionDraw.drawPill(g, this.font, tx, tabY, tabW, 18, TAB_NAMES[i],
                    active ? NotionPalette.SKY_TINT : NotionPalette.CARD,
                    active ? NotionPalette.ACCENT_BLUE : NotionPalette.HAIRLINE,
                    active ? NotionPalette.ACCENT_BLUE : NotionPalette.INK);
        }
        // One-pixel divider at py+49, just above the body, which starts at py+52.
        g.fill(this.px + 8, this.py + 49, this.px + this.pw - 8, this.py + 50, NotionPalette.HAIRLINE);

        switch (this.activeTab) {
            case 0 -> renderLibraryTab(g, mouseX, mouseY);
            case 1 -> renderAlbumTab(g, mouseX, mouseY);
            case 2 -> renderEqTab(g, mouseX, mouseY);
            case 3 -> renderSettingsNearbyTab(g, mouseX, mouseY);
            default -> { /* no-op */ }
        }
        super.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    // ── タブ 0: 再生・ライブラリ ──

    private void renderLibraryTab(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The status pill is hidden when there is no status or its state is IDLE or blank. Title
        // and message are appended only when not blank; for example, state X with title T and a
        // blank message shows "X: T".
        JukeboxClientState state = JukeboxClientMod.state();
        // ingest status strip (right of the playback strip)
        JukeboxClientState.IngestStatus st = state.ingestStatus();
        if (st != null && !"IDLE".equalsIgnoreCase(st.state()) && !st.state().isBlank()) {
            int stColor = switch (st.state().toUpperCase(Locale.ROOT)) {
                case "DONE" -> NotionPalette.SUCCESS;
                case "ERROR" -> NotionPalette.DANGER;
                default -> NotionPalette.ACCENT_BLUE;
            };
            String text = st.state() + (st.trackTitle().isBlank() ? "" : ": " + st.trackTitle())
                    + (st.message().isBlank() ? "" : " — " + st.message());
            // The pill starts at px+214, right of the stop button, and ends at pw minus 52. That
            // places it just left of the refresh button at pw minus 48.
            NotionDraw.drawPill(g, this.font, this.px + 214, this.bodyY + 28, this.pw - 266, 18,
                    text, NotionPalette.CARD, stColor, stColor);
        }

        int listX = this.px + 10;
        // The list starts below the input bar and playback strip and leaves 20 pixels under it for
        // the paging footer.
        int listY = this.bodyY + 52;
        int listW = this.pw - 20;
        int listH = this.bodyH - 72;
        NotionDraw.drawCard(g, listX, listY, listW, listH, 8, NotionPalette.CARD, NotionPalette.HAIRLINE);

        JukeboxClientState.LibrarySnapshot lib = state.library();
        List<TrackMeta> tracks = lib.tracks();
        int rowH = 30;
        // At least one row is always laid out; for example, listH 118 gives (118-8)/30 = 3 rows.
        // The scroll is clamped here every frame, which bounds the wheel handler from above: 10
        // tracks with 3 rows allow offsets 0 to 7.
        int visibleRows = Math.max(1, (listH - 8) / rowH);
        int maxScroll = Math.max(0, tracks.size() - visibleRows);
        this.libraryScroll = Math.max(0, Math.min(maxScroll, this.libraryScroll));

        if (tracks.isEmpty()) {
            g.centeredText(this.font, Component.literal("曲がありません。上のURL欄から追加してください"),
                    listX + listW / 2, listY + listH / 2 - 4, NotionPalette.MUTED);
        } else {
            // Rows are clipped to the card interior. The try/finally makes sure the scissor is
            // disabled even if drawing a row throws, so later drawing is not clipped.
            g.enableScissor(listX + 2, listY + 2, listX + listW - 2, listY + listH - 2);
            try {
                for (int i = 0; i < visibleRows; i++) {
                    // Screen row i shows track libraryScroll+i. handleLibraryClick inverts this
                    // with the same 30 pixel rows measured from listY+4.
                    int idx = this.libraryScroll + i;
                    if (idx >= tracks.size()) {
                        break;
                    }
                    TrackMeta t = tracks.get(idx);
                    int ry = listY + 4 + i * rowH;
                    // A hovered row is highlighted. Otherwise a separator is drawn above every row
                    // except the first.
                    boolean hover = mouseX >= listX + 4 && mouseX <= listX + listW - 4
                            && mouseY >= ry && mouseY < ry + rowH - 2;
                    if (hover) {
                        g.fill(listX + 4, ry, listX + listW - 4, ry + rowH - 2, NotionPalette.SKY_TINT);
                    } else if (i > 0) {
                        g.fill(listX + 8, ry - 1, listX + listW - 8, ry, NotionPalette.HAIRLINE);
                    }
                    // The cover texture is looked up through the shared cover cache by the track's
                    // cover hash on every frame.
                    Identifier cov = JukeboxClientMod.coverCache().getOrLoad(t.coverHash());
                    NotionDraw.drawCover(g, this.font, cov, listX + 8, ry + 3, 22);
                    // text is trimmed to leave room for the right-side action buttons.
                    int btnPlayX = listX + listW - 102;
                    // These positions match handleLibraryClick: play at listW-102 (42 wide) and
                    // cover refetch at listW-56 (48 wide). Text stops at the play button but is
                    // never narrower than 40; for example, listW 440 gives 440-102-38 = 300.
                    int btnCoverX = listX + listW - 56;
                    int textMaxW = Math.max(40, btnPlayX - (listX + 38));
                    g.text(this.font, NotionDraw.trim(this.font, t.title(), textMaxW),
                            listX + 36, ry + 4, NotionPalette.INK, false);
                    // A blank artist is shown as Unknown, followed by the formatted duration.
                    String sub = (t.artist().isBlank() ? "Unknown" : t.artist())
                            + " · " + NotionDraw.formatDuration(t.durationMs());
                    g.text(this.font, NotionDraw.trim(this.font, sub, textMaxW),
                            listX + 36, ry + 15, NotionPalette.MUTED, false);
                    NotionDraw.drawPill(g, this.font, btnPlayX, ry + 6, 42, 16, "▶ 再生",
                            NotionPalette.ACCENT_BLUE, NotionPalette.ACCENT_BLUE, 0xFFFFFFFF);
                    NotionDraw.drawPill(g, this.font, btnCoverX, ry + 6, 48, 16, "ジャケ再",
                            NotionPalette.CANVAS, NotionPalette.HAIRLINE, NotionPalette.INK);
                }
            } finally {
                g.disableScissor();
            }
        }

        // paging footer (drawn after the scissor so it is never clipped)
        int footY = listY + listH + 4;
        // page() is zero-based, as the prev/next checks in handleLibraryClick show, so it is
        // displayed plus one. The count is the number of tracks in this snapshot only.
        String pageLabel = "ページ " + (lib.page() + 1) + " / " + lib.totalPages()
                + "（" + tracks.size() + " 曲）";
        g.text(this.font, pageLabel, listX + 2, footY + 3, NotionPalette.MUTED, false);
        // Paging pills are drawn only when there is more than one page, and the click handler
        // applies the same condition.
        if (lib.totalPages() > 1) {
            NotionDraw.drawPill(g, this.font, listX + listW - 86, footY, 40, 14, "◀ 前",
                    NotionPalette.CARD, NotionPalette.HAIRLINE, NotionPalette.INK);
            NotionDraw.drawPill(g, this.font, listX + listW - 42, footY, 40, 14, "次 ▶",
                    NotionPalette.CARD, NotionPalette.HAIRLINE, NotionPalette.INK);
        }
    }

    // ── タブ 1: アルバム ──

    private void renderAlbumTab(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The selection is repaired here during render. A blank id takes the first album, so the
        // first frame after albums appear already has one selected.
        JukeboxClientState.LibrarySnapshot lib = JukeboxClientMod.state().library();
        List<Album> albums = lib.albums();
        // ensure a valid selection
        if (this.selectedAlbumId.isBlank() && !albums.isEmpty()) {
            this.selectedAlbumId = albums.get(0).albumId();
        }
        Album selected = null;
        for (Album a : albums) {
            if (a.albumId().equals(this.selectedAlbumId)) {
                selected = a;
                break;
            }
        }

        int paneY = this.bodyY + 28;
        int paneH = this.bodyH - 34;
        // The left pane takes 42% of the width left after the gaps; for example, pw 460 gives
        // leftW 434*42/100 = 182, rightX px+196 and rightW 254. handleAlbumClick and mouseScrolled
        // split at the same px+14+leftW.
        int leftW = (this.pw - 26) * 42 / 100;
        int rightX = this.px + 14 + leftW;
        int rightW = this.pw - 24 - leftW;

        NotionDraw.drawCard(g, this.px + 10, paneY, leftW, paneH, 8, NotionPalette.CARD, NotionPalette.HAIRLINE);
        NotionDraw.drawCard(g, rightX, paneY, rightW, paneH, 8, NotionPalette.CARD, NotionPalette.HAIRLINE);

        // album list (left)
        g.text(this.font, "アルバム一覧 (" + albums.size() + ")", this.px + 16, paneY + 6, NotionPalette.MUTED, false);
        int rowH = 24;
        // Album rows are 24 pixels high, starting 20 pixels below the pane top under the heading.
        // (paneH-22)/24 rows fit, and never fewer than one.
        int visAlbums = Math.max(1, (paneH - 22) / rowH);
        this.albumListScroll = Math.max(0, Math.min(Math.max(0, albums.size() - visAlbums), this.albumListScroll));
        for (int i = 0; i < visAlbums; i++) {
            int idx = this.albumListScroll + i;
            if (idx >= albums.size()) {
                break;
            }
            Album a = albums.get(idx);
            int ry = paneY + 20 + i * rowH;
            boolean isSel = a.albumId().equals(this.selectedAlbumId);
            if (isSel) {
                g.fill(this.px + 13, ry, this.px + 7 + leftW, ry + rowH - 2, NotionPalette.SKY_TINT);
            }
            // Name and track count are trimmed to leave 68 pixels for the play pill at leftW-48
            // and the delete pill at leftW-20.
            g.text(this.font, NotionDraw.trim(this.font, a.name() + " (" + a.trackIds().size() + ")", leftW - 68),
                    this.px + 16, ry + 6, isSel ? NotionPalette.ACCENT_BLUE : NotionPalette.INK, false);
            NotionDraw.drawPill(g, this.font, this.px + leftW - 48, ry + 3, 24, 15, "▶",
                    NotionPalette.ACCENT_BLUE, NotionPalette.ACCENT_BLUE, 0xFFFFFFFF);
            NotionDraw.drawPill(g, this.font, this.px + leftW - 20, ry + 3, 22, 15, "削除",
                    NotionPalette.CARD, NotionPalette.DANGER, NotionPalette.DANGER);
        }

        // Without a selected album the track pane shows only a prompt. The left list has already
        // been drawn by this point.
        if (selected == null) {
            g.centeredText(this.font, Component.literal("アルバムを選択または作成"),
                    rightX + rightW / 2, paneY + paneH / 2 - 4, NotionPalette.MUTED);
            return;
        }

        // track pane (right)
        Map<String, TrackMeta> byId = new LinkedHashMap<>();
        for (TrackMeta t : lib.tracks()) {
            byId.put(t.trackId(), t);
        }
        if (this.showingAddTrackPicker) {
            g.text(this.font, "「" + selected.name() + "」に追加する曲を選択",
                    rightX + 8, paneY + 6, NotionPalette.ACCENT_BLUE, false);
            List<TrackMeta> tracks = lib.tracks();
            // The picker and the track list both use 22 pixel rows and share albumTrackScroll,
            // which is clamped against whichever list is showing.
            int vis = Math.max(1, (paneH - 22) / 22);
            this.albumTrackScroll = Math.max(0, Math.min(Math.max(0, tracks.size() - vis), this.albumTrackScroll));
            for (int i = 0; i < vis; i++) {
                int idx = this.albumTrackScroll + i;
                if (idx >= tracks.size()) {
                    break;
                }
                TrackMeta t = tracks.get(idx);
                int ry = paneY + 20 + i * 22;
                // A picker row index maps directly into lib.tracks(), and handleAlbumClick uses
                // that same index to choose the track to add.
                g.text(this.font, NotionDraw.trim(this.font, t.title(), rightW - 56), rightX + 8, ry + 5, NotionPalette.INK, false);
                NotionDraw.drawPill(g, this.font, rightX + rightW - 44, ry + 2, 38, 15, "+ 追加",
                        NotionPalette.SKY_TINT, NotionPalette.ACCENT_BLUE, NotionPalette.ACCENT_BLUE);
            }
        } else {
            g.text(this.font, "収録曲: " + selected.name(), rightX + 8, paneY + 6, NotionPalette.MUTED, false);
            List<String> ids = selected.trackIds();
            int vis = Math.max(1, (paneH - 22) / 22);
            this.albumTrackScroll = Math.max(0, Math.min(Math.max(0, ids.size() - vis), this.albumTrackScroll));
            for (int i = 0; i < vis; i++) {
                int idx = this.albumTrackScroll + i;
                if (idx >= ids.size()) {
                    break;
                }
                String tid = ids.get(idx);
                TrackMeta t = byId.get(tid);
                // Numbers are 1-based positions within the album and do not change with scrolling.
                String label = (idx + 1) + ". " + (t == null ? tid : t.title());
                int ry = paneY + 20 + i * 22;
                g.text(this.font, NotionDraw.trim(this.font, label, rightW - 68), rightX + 8, ry + 5, NotionPalette.INK, false);
                // Up, down and remove pills sit 18 pixels apart at rightW-58, -40 and -22.
                // handleAlbumClick tests them from the rightmost pill leftwards using the same
                // offsets.
                NotionDraw.drawPill(g, this.font, rightX + rightW - 58, ry + 2, 16, 15, "▲",
                        NotionPalette.CANVAS, NotionPalette.HAIRLINE, NotionPalette.INK);
                NotionDraw.drawPill(g, this.font, rightX + rightW - 40, ry + 2, 16, 15, "▼",
                        NotionPalette.CANVAS, NotionPalette.HAIRLINE, NotionPalette.INK);
                NotionDraw.drawPill(g, this.font, rightX + rightW - 22, ry + 2, 16, 15, "✕",
                        NotionPalette.CARD, NotionPalette.DANGER, NotionPalette.DANGER);
            }
        }
    }

    // ── タブ 2: EQ ──

    private void renderEqTab(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // currentProfile is what the sliders show and what band edits start from. It is the own
        // active profile, or the result of resolveListenerEq while the others EQ is being edited.
        PlayerEqState eqState = JukeboxClientMod.state().settings().eq();
        EqProfile currentProfile = this.editingOthersEq
                ? EqPolicy.resolveListenerEq(eqState, false)
                : eqState.activeOwnProfile();

        // toggle row
        int topY = this.bodyY + 2;
        NotionDraw.drawPill(g, this.font, this.px + 10, topY, 96, 17, "自分の EQ",
                this.editingOthersEq ? NotionPalette.CARD : NotionPalette.SKY_TINT,
                this.editingOthersEq ? NotionPalette.HAIRLINE : NotionPalette.ACCENT_BLUE,
                this.editingOthersEq ? NotionPalette.INK : NotionPalette.ACCENT_BLUE);
        // The others title shows whether an override is on. The reset pill in the action row
        // appears only in that case too.
        String othersTitle = eqState.othersOverrideEnabled() ? "他人用 EQ (独自)" : "他人用 EQ (継承)";
        NotionDraw.drawPill(g, this.font, this.px + 110, topY, 114, 17, othersTitle,
                this.editingOthersEq ? NotionPalette.SKY_TINT : NotionPalette.CARD,
                this.editingOthersEq ? NotionPalette.ACCENT_BLUE : NotionPalette.HAIRLINE,
                this.editingOthersEq ? NotionPalette.ACCENT_BLUE : NotionPalette.INK);
        // The bypass pill mirrors eqState, and a click on it in handleEqClick sends the inverted
        // value.
        boolean bypass = eqState.bypassEmitterEq();
        NotionDraw.drawPill(g, this.font, this.px + this.pw - 150, topY, 140, 17,
                bypass ? "再生者 EQ バイパス: ON" : "再生者 EQ バイパス: OFF",
                bypass ? NotionPalette.SKY_TINT : NotionPalette.CARD,
                bypass ? NotionPalette.ACCENT_BLUE : NotionPalette.HAIRLINE,
                bypass ? NotionPalette.ACCENT_BLUE : NotionPalette.MUTED);

        // profile chips row (scrollable)
        int chipRowY = this.bodyY + 24;
        // Built-in profiles come first, then custom ones. The scroll is clamped so that at most
        // the last profile can become the first chip.
        List<EqProfile> allProfiles = collectAllProfiles(eqState);
        this.profileChipScroll = Math.max(0, Math.min(Math.max(0, allProfiles.size() - 1), this.profileChipScroll));
        NotionDraw.drawPill(g, this.font, this.px + 10, chipRowY, 14, 16, "◀",
                NotionPalette.CARD, NotionPalette.HAIRLINE, NotionPalette.INK);
        int maxChipRight = this.px + this.pw - 170;
        NotionDraw.drawPill(g, this.font, maxChipRight + 2, chipRowY, 14, 16, "▶",
                NotionPalette.CARD, NotionPalette.HAIRLINE, NotionPalette.INK);
        // Chips are laid out left to right from px+27. Each is its label width plus 10, capped at
        // 76, with 3 pixel gaps, and the loop stops at the first chip that would cross
        // maxChipRight. handleEqClick repeats this loop to find the clicked chip.
        int cx = this.px + 27;
        for (int i = this.profileChipScroll; i < allProfiles.size(); i++) {
            EqProfile p = allProfiles.get(i);
            // Only own-profile chips are highlighted; while the others EQ is being edited, no chip
            // is marked active.
            boolean active = !this.editingOthersEq && p.id().equals(eqState.activeProfileId());
            String label = p.name();
            int cw = Math.min(76, this.font.width(label) + 10);
            if (cx + cw > maxChipRight) {
                break;
            }
            NotionDraw.drawPill(g, this.font, cx, chipRowY, cw, 16, label,
                    active ? NotionPalette.ACCENT_BLUE : NotionPalette.CARD,
                    active ? NotionPalette.ACCENT_BLUE : NotionPalette.HAIRLINE,
                    active ? 0xFFFFFFFF : NotionPalette.INK);
            cx += cw + 3;
        }

        // action row
        int actY = this.bodyY + 44;
        NotionDraw.drawPill(g, this.font, this.px + 10, actY, 44, 15, "+ 新規",
                NotionPalette.CARD, NotionPalette.HAIRLINE, NotionPalette.INK);
        NotionDraw.drawPill(g, this.font, this.px + 58, actY, 44, 15, "複製",
                NotionPalette.CARD, NotionPalette.HAIRLINE, NotionPalette.INK);
        // Delete is colored as enabled only for a custom own profile, which is the same test
        // handleEqClick applies before deleting.
        boolean canDelete = !this.editingOthersEq && !currentProfile.builtIn();
        NotionDraw.drawPill(g, this.font, this.px + 106, actY, 44, 15, "削除",
                NotionPalette.CARD, canDelete ? NotionPalette.DANGER : NotionPalette.HAIRLINE,
                canDelete ? NotionPalette.DANGER : NotionPalette.MUTED);
        if (eqState.othersOverrideEnabled()) {
            NotionDraw.drawPill(g, this.font, this.px + 154, actY, 96, 15, "他人EQリセット",
                    NotionPalette.CARD, NotionPalette.WARNING, NotionPalette.WARNING);
        }
        // Hint text to the right of the action row. For others it tells whether an override is
        // applied; for own it tells whether the profile is built-in or names the custom one. Its
        // width is what remains from px+256 to 10 pixels before the right edge, at least 40.
        String cowBadge = this.editingOthersEq
                ? (eqState.othersOverrideEnabled() ? "他人独自適用中" : "編集で他人専用化")
                : (currentProfile.builtIn() ? "既定(編集で自動コピー)" : "カスタム: " + currentProfile.name());
        g.text(this.font, NotionDraw.trim(this.font, cowBadge, Math.max(40, this.px + this.pw - 10 - (this.px + 256))),
                this.px + 256, actY + 4, NotionPalette.MUTED, false);

        // EQ card
        int eqX = this.px + 10;
        int eqY = this.bodyY + 64;
        int eqW = this.pw - 20;
        // The EQ card leaves 32 pixels under it for the band footer.
        int eqH = this.bodyH - 96;
        NotionDraw.drawCard(g, eqX, eqY, eqW, eqH, 8, NotionPalette.CARD, NotionPalette.HAIRLINE);

        int sliderTop = eqY + 14;
        int sliderH = Math.max(36, eqH - 36);
        int zeroY = sliderTop + sliderH / 2;
        g.fill(eqX + 8, zeroY, eqX + eqW - 8, zeroY + 1, NotionPalette.HAIRLINE); // ±0dB line

        int colCount = 11; // preamp + 10 bands
        // Eleven equal columns with the preamp first; for example, eqW 440 gives (440-16)/11 = 38
        // pixels. handleEqClick divides by the same width to map a click to a column.
        int colW = (eqW - 16) / colCount;
        // preamp column (absolute dB, −6..+6)
        drawEqSliderColumn(g, eqX + 8, sliderTop, colW, sliderH, "PRE", currentProfile.preampDb(),
                -6.0, 6.0, false);
        for (int b = 0; b < 10; b++) {
            EqBand band = currentProfile.bands().get(b);
            drawEqSliderColumn(g, eqX + 8 + (b + 1) * colW, sliderTop, colW, sliderH,
                    BAND_LABELS[b], band.gainDb(), -12.0, 12.0, b == this.selectedBandIndex);
        }

        // footer: selected band details
        EqBand selBand = currentProfile.bands().get(Math.max(0, Math.min(9, this.selectedBandIndex)));
        int footY = eqY + eqH + 5;
        // Gain is shown with a sign and one decimal, Q with two. The root locale keeps the decimal
        // mark a dot.
        String info = "選択: " + BAND_LABELS[this.selectedBandIndex] + "Hz  "
                + String.format(Locale.ROOT, "%+.1fdB  Q=%.2f", selBand.gainDb(), selBand.q());
        g.text(this.font, info, eqX + 2, footY + 4, NotionPalette.INK, false);
        NotionDraw.drawPill(g, this.font, this.px + this.pw - 196, footY, 26, 16, "Q-",
                NotionPalette.CARD, NotionPalette.HAIRLINE, NotionPalette.INK);
        NotionDraw.drawPill(g, this.font, this.px + this.pw - 166, footY, 26, 16, "Q+",
                NotionPalette.CARD, NotionPalette.HAIRLINE, NotionPalette.INK);
        NotionDraw.drawPill(g, this.font, this.px + this.pw - 134, footY, 124, 16,
                "フィルタ: " + selBand.type().name(), NotionPalette.SKY_TINT,
                NotionPalette.ACCENT_BLUE, NotionPalette.ACCENT_BLUE);
    }

    /**
     * Maps valueDb linearly from minDb..maxDb onto the track, bottom to top, and fills between the
     * zero line and the knob so boosts extend upward and cuts downward. Example: 6 dB on a -12..12
     * band gives norm 0.75, so with sliderH 58 the knob sits 44 pixels up (43.5 rounded). The
     * midpoint is 0 dB only because both ranges used here are symmetric.
     */
    private void drawEqSliderColumn(GuiGraphicsExtractor g, int colX, int sliderTop, int colW, int sliderH,
                                    String label, double valueDb, double minDb, double maxDb, boolean selected) {
        int cx = colX + colW / 2;
        int zeroY = sliderTop + sliderH / 2;
        double norm = (valueDb - minDb) / (maxDb - minDb);
        int knobY = sliderTop + sliderH - (int) Math.round(norm * sliderH);
        // vertical track
        g.fill(cx - 1, sliderTop, cx + 1, sliderTop + sliderH, NotionPalette.HAIRLINE);
        // fill from zero line to knob
        int top = Math.min(zeroY, knobY);
        int bot = Math.max(zeroY, knobY);
        g.fill(cx - 2, top, cx + 2, bot + 1, selected ? NotionPalette.ACCENT_BLUE_HOVER : NotionPalette.ACCENT_BLUE);
        // knob
        g.fill(cx - 5, knobY - 3, cx + 5, knobY + 3, selected ? NotionPalette.ACCENT_BLUE : NotionPalette.INK);
        // value + label
        String dbStr = String.format(Locale.ROOT, "%+.0f", valueDb);
        matrixTinyText(g, dbStr, cx, sliderTop - 10, NotionPalette.MUTED);
        matrixTinyText(g, label, cx, sliderTop + sliderH + 5, selected ? NotionPalette.ACCENT_BLUE : NotionPalette.INK);
    }

    /**
     * Draws text at 75% size, centered on centerX. The translation happens before the scaling, so
     * the offset is in unscaled pixels: a 20 pixel string starts 20*0.75/2 = 7.5 pixels left of
     * centerX. push and pop restore the pose so later drawing is not scaled.
     */
    private void matrixTinyText(GuiGraphicsExtractor g, String text, int centerX, int y, int color) {
        Matrix3x2fStack pose = g.pose();
        pose.pushMatrix();
        float scale = 0.75F;
        pose.translate(centerX - this.font.width(text) * scale / 2F, y);
        pose.scale(scale, scale);
        g.text(this.font, text, 0, 0, color, false);
        pose.popMatrix();
    }

    // ── タブ 3: 設定・周囲 ──

    private void renderSettingsNearbyTab(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        // The volume bars read their values from JukeboxVolumeSync rather than from the settings
        // snapshot.
        JukeboxClientState state = JukeboxClientMod.state();
        PlayerJukeboxSettings settings = state.settings();
        int x = this.px + 10;
        int w = this.pw - 20;

        // volumes (synced both directions with the Minecraft audio settings)
        int volCardH = 72;
        // A card height of 72 holds the heading and two bars at bodyY+24 and +46.
        // handleSettingsNearbyClick hard-codes 72 for the toggle row, so changing volCardH needs
        // the same change there.
        NotionDraw.drawCard(g, x, this.bodyY + 4, w, volCardH, 8, NotionPalette.CARD, NotionPalette.HAIRLINE);
        g.text(this.font, "音量設定（Minecraft オーディオ設定と双方向同期）", x + 8, this.bodyY + 10, NotionPalette.MUTED, false);
        drawHorizontalVolumeBar(g, x + 8, this.bodyY + 24, w - 16, "自分のジュークボックス", JukeboxVolumeSync.ownVolume());
        drawHorizontalVolumeBar(g, x + 8, this.bodyY + 46, w - 16, "他人のジュークボックス", JukeboxVolumeSync.othersVolume());

        // toggles
        int toggleY = this.bodyY + volCardH + 10;
        // The toggle row sits 10 pixels under the volume card and splits the width into two halves
        // with an 8 pixel gap: headbang state on the left, backpack equip on the right.
        boolean hb = settings.mobHeadbangEnabled();
        NotionDraw.drawPill(g, this.font, x, toggleY, (w - 8) / 2, 18,
                hb ? "モブのヘドバン: ON" : "モブのヘドバン: OFF",
                hb ? NotionPalette.SKY_TINT : NotionPalette.CARD,
                hb ? NotionPalette.ACCENT_BLUE : NotionPalette.HAIRLINE,
                hb ? NotionPalette.ACCENT_BLUE : NotionPalette.MUTED);
        NotionDraw.drawPill(g, this.font, x + (w - 8) / 2 + 8, toggleY, (w - 8) / 2, 18,
                "背負いジュークボックス 装備/降ろす",
                NotionPalette.CARD, NotionPalette.HAIRLINE, NotionPalette.INK);

        // nearby playing list
        int nearY = toggleY + 24;
        // The nearby card fills the rest of the body down to 2 pixels above its bottom. Rows are
        // 26 pixels high, starting 20 pixels below the card top.
        int nearH = this.bodyY + this.bodyH - nearY - 2;
        NotionDraw.drawCard(g, x, nearY, w, nearH, 8, NotionPalette.CARD, NotionPalette.HAIRLINE);
        g.text(this.font, "周囲で再生中の曲（1クリック取得）", x + 8, nearY + 6, NotionPalette.MUTED, false);

        List<JukeboxClientState.NearbyPlayingEntry> nearby = state.nearbyPlaying();
        int rowH = 26;
        int vis = Math.max(1, (nearH - 22) / rowH);
        // The scroll is clamped before the empty check, so an empty list resets it to 0.
        this.nearbyScroll = Math.max(0, Math.min(Math.max(0, nearby.size() - vis), this.nearbyScroll));
        if (nearby.isEmpty()) {
            g.centeredText(this.font, Component.literal("周囲に他のプレイヤーが再生中の曲はありません"),
                    x + w / 2, nearY + nearH / 2, NotionPalette.MUTED);
            return;
        }
        for (int i = 0; i < vis; i++) {
            int idx = this.nearbyScroll + i;
            if (idx >= nearby.size()) {
                break;
            }
            JukeboxClientState.NearbyPlayingEntry e = nearby.get(idx);
            int ry = nearY + 20 + i * rowH;
            Identifier cov = JukeboxClientMod.coverCache().getOrLoad(e.coverHash());
            NotionDraw.drawCover(g, this.font, cov, x + 8, ry + 2, 20);
            // Grab buttons sit at w-154 (74 wide) and w-76 (70 wide), and the click handler tests
            // the right one first with the same offsets. Title and meta text stop at the left
            // button and are never narrower than 30.
            int btnGrabX = x + w - 154;
            int btnGrabPlayX = x + w - 76;
            int maxW = Math.max(30, btnGrabX - (x + 36));
            g.text(this.font, NotionDraw.trim(this.font, e.title(), maxW),
                    x + 34, ry + 3, NotionPalette.INK, false);
            // Distance is shown with one decimal and an m suffix; for example, 12.34 becomes
            // 12.3m.
            String meta = e.ownerName() + " · " + String.format(Locale.ROOT, "%.1fm", e.distance());
            g.text(this.font, NotionDraw.trim(this.font, meta, maxW), x + 34, ry + 13, NotionPalette.MUTED, false);
            NotionDraw.drawPill(g, this.font, btnGrabX, ry + 4, 74, 16, "ライブラリ取得",
                    NotionPalette.SKY_TINT, NotionPalette.ACCENT_BLUE, NotionPalette.ACCENT_BLUE);
            NotionDraw.drawPill(g, this.font, btnGrabPlayX, ry + 4, 70, 16, "取得して再生",
                    NotionPalette.ACCENT_BLUE, NotionPalette.ACCENT_BLUE, 0xFFFFFFFF);
        }
    }

    /**
     * The label shows the value clamped to 0..1 as a rounded percent, so 0.456 shows 46%. The bar
     * starts 150 pixels in to leave room for the label and is at least 60 wide. The knob uses the
     * clamped value while the progress bar receives the raw value. applyVolumeSliderAt inverts
     * this geometry.
     */
    private void drawHorizontalVolumeBar(GuiGraphicsExtractor g, int x, int y, int w, String label, double value) {
        int pct = (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 100.0);
        g.text(this.font, label + ": " + pct + "%", x, y + 3, NotionPalette.INK, false);
        int barX = x + 150;
        int barW = Math.max(60, w - 154);
        int barY = y + 6;
        NotionDraw.drawProgressBar(g, barX, barY, barW, 6, (float) value, NotionPalette.HAIRLINE, NotionPalette.ACCENT_BLUE);
        int knobX = barX + (int) Math.round(barW * Math.max(0.0, Math.min(1.0, value)));
        g.fill(knobX - 3, barY - 2, knobX + 3, barY + 8, NotionPalette.INK);
    }

    // ── input ──

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Widgets get the click first, so a hit on a text box or button is not also tested against
        // the painted controls. Only the left button, 0, reaches the custom handlers.
        if (super.mouseClicked(event, doubled)) {
            return true;
        }
        if (event.button() != 0) {
            return false;
        }
        double mx = event.x();
        double my = event.y();
        // tab strip
        int tabW = (this.pw - 24 - 12) / TAB_NAMES.length;
        int tabY = this.py + 28;
        // Uses the same tab geometry as extractRenderState. A click in a gap between tabs falls
        // through to the active tab's handler.
        if (my >= tabY && my <= tabY + 18) {
            for (int i = 0; i < TAB_NAMES.length; i++) {
                int tx = this.px + 12 + i * (tabW + 4);
                if (mx >= tx && mx <= tx + tabW) {
                    switchTab(i);
                    return true;
                }
            }
        }

        // Each handler returns true only when it acted, so an unhandled click returns false.
        return switch (this.activeTab) {
            case 0 -> handleLibraryClick(mx, my);
            case 1 -> handleAlbumClick(mx, my);
            case 2 -> handleEqClick(mx, my);
            case 3 -> handleSettingsNearbyClick(mx, my);
            default -> false;
        };
    }

    /**
     * While a band or preamp slider is held on tab 2, every drag event applies the vertical
     * position, and each one sends an EQ update. On tab 3 the horizontal position sets the dragged
     * volume. Any other drag goes to the widgets.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (this.activeTab == 2 && this.draggingBand >= 0) {
            applyEqSliderAt(this.draggingBand, event.y());
            return true;
        }
        if (this.activeTab == 3 && this.draggingVolumeSlider >= 0) {
            applyVolumeSliderAt(this.draggingVolumeSlider, event.x());
            return true;
        }
        return super.mouseDragged(event, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        // Any release ends an EQ drag. The volume flush runs only when a volume drag was active,
        // not on every release.
        this.draggingBand = -1;
        if (this.draggingVolumeSlider >= 0) {
            this.draggingVolumeSlider = -1;
            JukeboxVolumeSync.forceFlush(); // commit the dragged value immediately
        }
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolling up (positive vertical) moves one row towards the start. Only the lower bound
        // is applied here; the matching render method clamps the upper bound on the next frame.
        // Tab 2 passes the event on, since its chips scroll by arrows instead.
        int step = vertical > 0 ? -1 : 1;
        if (this.activeTab == 0) {
            this.libraryScroll = Math.max(0, this.libraryScroll + step);
            return true;
        }
        if (this.activeTab == 1) {
            // Uses the same left pane width as renderAlbumTab. The mouse x decides whether the
            // album list or the right pane scrolls.
            int leftW = (this.pw - 26) * 42 / 100;
            if (mouseX < this.px + 14 + leftW) {
                this.albumListScroll = Math.max(0, this.albumListScroll + step);
            } else {
                this.albumTrackScroll = Math.max(0, this.albumTrackScroll + step);
            }
            return true;
        }
        if (this.activeTab == 3) {
            this.nearbyScroll = Math.max(0, this.nearbyScroll + step);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    /**
     * Checks the paging footer first, then maps y to a row using the render's 30 pixel rows from
     * listY+4. Prev is taken only when the page is above 0, and next only when another page
     * exists, so clicks at either end do nothing.
     */
    private boolean handleLibraryClick(double mx, double my) {
        int listX = this.px + 10;
        int listY = this.bodyY + 52;
        int listW = this.pw - 20;
        int listH = this.bodyH - 72;
        JukeboxClientState.LibrarySnapshot lib = JukeboxClientMod.state().library();
        // paging
        int footY = listY + listH + 4;
        if (lib.totalPages() > 1 && my >= footY && my <= footY + 14) {
            if (mx >= listX + listW - 86 && mx <= listX + listW - 46 && lib.page() > 0) {
                JukeboxNetworking.sendRequestLibrary(lib.page() - 1);
                return true;
            }
            if (mx >= listX + listW - 42 && mx <= listX + listW - 2 && lib.page() + 1 < lib.totalPages()) {
                JukeboxNetworking.sendRequestLibrary(lib.page() + 1);
                return true;
            }
        }
        if (mx < listX || mx > listX + listW || my < listY + 4 || my > listY + listH - 4) {
            return false;
        }
        int rowH = 30;
        // Example: with listY+4 = 118, a click at y 185 gives (185-118)/30 = 2, so with
        // libraryScroll 5 it hits track 7. Rows past the track count return false.
        int idx = this.libraryScroll + (int) ((my - (listY + 4)) / rowH);
        if (idx < 0 || idx >= lib.tracks().size()) {
            return false;
        }
        TrackMeta track = lib.tracks().get(idx);
        int btnPlayX = listX + listW - 102;
        int btnCoverX = listX + listW - 56;
        // The refetch pill is tested before play because it sits to the right of the play pill.
        if (mx >= btnCoverX && mx <= btnCoverX + 48) {
            JukeboxNetworking.sendCoverRefetch(track.trackId());
            return true;
        }
        if (mx >= btnPlayX || mx >= listX + 4) {
            JukeboxNetworking.sendPlayTrack(this.instanceId, track.trackId());
            return true;
        }
        return false;
    }

    /**
     * In the left pane, a click picks an album by 24 pixel rows from paneY+20 and tests delete,
     * then play, from the right edge inward; any other spot selects the album. Right pane clicks
     * need a selected album and use 22 pixel rows. Album changes are sent as a map with an action
     * key plus its fields, and nothing local changes with them.
     */
    private boolean handleAlbumClick(double mx, double my) {
        JukeboxClientState.LibrarySnapshot lib = JukeboxClientMod.state().library();
        List<Album> albums = lib.albums();
        int paneY = this.bodyY + 28;
        int paneH = this.bodyH - 34;
        int leftW = (this.pw - 26) * 42 / 100;
        int rightX = this.px + 14 + leftW;
        int rightW = this.pw - 24 - leftW;

        // album list clicks (left pane)
        if (mx >= this.px + 10 && mx <= this.px + 10 + leftW && my >= paneY + 20 && my <= paneY + paneH) {
            int idx = this.albumListScroll + (int) ((my - (paneY + 20)) / 24.0);
            if (idx >= 0 && idx < albums.size()) {
                Album a = albums.get(idx);
                if (mx >= this.px + leftW - 20) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("action", "DELETE");
                    m.put("albumId", a.albumId());
                    JukeboxNetworking.sendAlbumMutate(m);
                    return true;
                }
                if (mx >= this.px + leftW - 48) {
                    JukeboxNetworking.sendPlayAlbum(this.instanceId, a.albumId());
                    return true;
                }
                // Choosing a different album restarts its track list at the top.
                this.selectedAlbumId = a.albumId();
                this.albumTrackScroll = 0;
                return true;
            }
            return false;
        }
        // track pane clicks (right pane)
        if (mx >= rightX && mx <= rightX + rightW && my >= paneY + 20 && my <= paneY + paneH && !this.selectedAlbumId.isBlank()) {
            // This is a row index into either the picker's library list or the album's track ids,
            // depending on which one the pane shows.
            int idx = this.albumTrackScroll + (int) ((my - (paneY + 20)) / 22.0);
            if (this.showingAddTrackPicker) {
                if (idx >= 0 && idx < lib.tracks().size()) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("action", "ADD_TRACK");
                    m.put("albumId", this.selectedAlbumId);
                    m.put("trackId", lib.tracks().get(idx).trackId());
                    JukeboxNetworking.sendAlbumMutate(m);
                    return true;
                }
            } else {
                Album sel = null;
                for (Album a : albums) {
                    if (a.albumId().equals(this.selectedAlbumId)) {
                        sel = a;
                        break;
                    }
                }
                // The album is looked up again by id, and the index must fall within its current
                // track list.
                if (sel != null && idx >= 0 && idx < sel.trackIds().size()) {
                    if (mx >= rightX + rightW - 22) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("action", "REMOVE_TRACK");
                        m.put("albumId", this.selectedAlbumId);
                        // Removal sends both the position and the id found there, so the entry is
                        // identified by index as well as by id.
                        m.put("index", idx);
                        m.put("trackId", sel.trackIds().get(idx));
                        JukeboxNetworking.sendAlbumMutate(m);
                        return true;
                    }
                    // Down moves the entry one place later and needs a following entry. The up
                    // check below it needs idx above 0 and a click left of the down pill.
                    if (mx >= rightX + rightW - 40 && idx + 1 < sel.trackIds().size()) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("action", "REORDER");
                        m.put("albumId", this.selectedAlbumId);
                        m.put("fromIndex", idx);
                        m.put("toIndex", idx + 1);
                        JukeboxNetworking.sendAlbumMutate(m);
                        return true;
                    }
                    if (mx >= rightX + rightW - 58 && mx < rightX + rightW - 40 && idx > 0) {
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("action", "REORDER");
                        m.put("albumId", this.selectedAlbumId);
                        m.put("fromIndex", idx);
                        m.put("toIndex", idx - 1);
                        JukeboxNetworking.sendAlbumMutate(m);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Works through the rows top to bottom with the same y bands as renderEqTab: mode toggles and
     * bypass, profile chips, profile actions, slider columns, then the footer. Each EQ change
     * builds the next PlayerEqState through EqPolicy and passes through applyAndSendEq.
     * editingOthersEq, profileChipScroll and selectedBandIndex stay local only.
     */
    private boolean handleEqClick(double mx, double my) {
        PlayerEqState eqState = JukeboxClientMod.state().settings().eq();
        // toggle row
        int topY = this.bodyY + 2;
        if (my >= topY && my <= topY + 17) {
            if (mx >= this.px + 10 && mx <= this.px + 106) {
                // Switching between own and others editing is local and sends nothing.
                this.editingOthersEq = false;
                return true;
            }
            if (mx >= this.px + 110 && mx <= this.px + 224) {
                this.editingOthersEq = true;
                return true;
            }
            if (mx >= this.px + this.pw - 150 && mx <= this.px + this.pw - 10) {
                boolean nextBypass = !eqState.bypassEmitterEq();
                applyAndSendEq(EqPolicy.setBypassEmitterEq(eqState, nextBypass), "SET_BYPASS",
                        Map.of("bypass", nextBypass));
                return true;
            }
        }
        // profile chips
        int chipRowY = this.bodyY + 24;
        if (my >= chipRowY && my <= chipRowY + 16) {
            List<EqProfile> allProfiles = collectAllProfiles(eqState);
            int maxChipRight = this.px + this.pw - 170;
            if (mx >= this.px + 10 && mx <= this.px + 24) {
                this.profileChipScroll = Math.max(0, this.profileChipScroll - 1);
                return true;
            }
            if (mx >= maxChipRight + 2 && mx <= maxChipRight + 16) {
                // Uses the same upper bound as the render clamp, so the last profile can be
                // scrolled into the first chip position.
                this.profileChipScroll = Math.min(Math.max(0, allProfiles.size() - 1), this.profileChipScroll + 1);
                return true;
            }
            int cx = this.px + 27;
            // Recomputes chip widths and stops at the same overflow point as renderEqTab, so only
            // visible chips can be hit.
            for (int i = this.profileChipScroll; i < allProfiles.size(); i++) {
                EqProfile p = allProfiles.get(i);
                int cw = Math.min(76, this.font.width(p.name()) + 10);
                if (cx + cw > maxChipRight) {
                    break;
                }
                if (mx >= cx && mx <= cx + cw) {
                    // The chip applies to whichever EQ is being edited: the others selection or
                    // the own active profile.
                    if (this.editingOthersEq) {
                        applyAndSendEq(EqPolicy.selectOthersProfile(eqState, p.id()), "SELECT_OTHERS",
                                Map.of("profileId", p.id()));
                    } else {
                        applyAndSendEq(EqPolicy.selectOwnProfile(eqState, p.id()), "SELECT_OWN",
                                Map.of("profileId", p.id()));
                    }
                    return true;
                }
                cx += cw + 3;
            }
        }
        // action row
        int actY = this.bodyY + 44;
        if (my >= actY && my <= actY + 15) {
            if (mx >= this.px + 10 && mx <= this.px + 54) {
                // New ids are custom_ plus the first 8 characters of a random UUID. The name comes
                // from the name box when it has text, otherwise Custom EQ, and the new profile is
                // based on the built-in flat profile.
                String newId = "custom_" + UUID.randomUUID().toString().substring(0, 8);
                String name = this.profileNameBox != null && !this.profileNameBox.getValue().isBlank()
                        ? this.profileNameBox.getValue().trim() : "Custom EQ";
                // New and duplicated profiles are own profiles, so the screen switches back to own
                // mode to show them.
                this.editingOthersEq = false;
                applyAndSendEq(EqPolicy.createCustomProfile(eqState, newId, name, DefaultEqProfiles.FLAT.id()),
                        "CREATE_PROFILE", Map.of("profileId", newId, "name", name, "baseProfileId", DefaultEqProfiles.FLAT.id()));
                return true;
            }
            if (mx >= this.px + 58 && mx <= this.px + 102) {
                String newId = "custom_" + UUID.randomUUID().toString().substring(0, 8);
                // Duplicate copies the own active profile even while the others EQ is showing.
                String srcId = eqState.activeProfileId();
                this.editingOthersEq = false;
                applyAndSendEq(EqPolicy.duplicateProfile(eqState, newId, srcId), "DUPLICATE_PROFILE",
                        Map.of("profileId", newId, "sourceId", srcId));
                return true;
            }
            // Delete requires own mode and a custom active profile, which is the same condition
            // that colors the pill.
            if (mx >= this.px + 106 && mx <= this.px + 150 && !this.editingOthersEq && !eqState.activeOwnProfile().builtIn()) {
                String delId = eqState.activeProfileId();
                applyAndSendEq(EqPolicy.deleteCustomProfile(eqState, delId), "DELETE_PROFILE", Map.of("profileId", delId));
                return true;
            }
            if (eqState.othersOverrideEnabled() && mx >= this.px + 154 && mx <= this.px + 250) {
                applyAndSendEq(EqPolicy.resetOthersOverride(eqState), "RESET_OTHERS", Map.of());
                return true;
            }
        }
        // band sliders + preamp column
        int eqX = this.px + 10;
        int eqY = this.bodyY + 64;
        int eqW = this.pw - 20;
        int eqH = this.bodyH - 96;
        // The column comes from x: with colW 38, a click 80 pixels right of eqX+8 is column 2,
        // band index 1. Column 0 is the preamp, dragged as index 10 without changing
        // selectedBandIndex; other columns select their band and start dragging it. The value is
        // applied immediately, so a click without a drag still sets the level.
        if (mx >= eqX + 8 && mx <= eqX + eqW - 8 && my >= eqY && my <= eqY + eqH) {
            int colW = (eqW - 16) / 11;
            int col = (int) ((mx - (eqX + 8)) / colW);
            if (col == 0) {
                this.draggingBand = 10;
                applyEqSliderAt(10, my);
                return true;
            }
            if (col >= 1 && col <= 10) {
                this.selectedBandIndex = col - 1;
                this.draggingBand = this.selectedBandIndex;
                applyEqSliderAt(this.selectedBandIndex, my);
                return true;
            }
        }
        // footer band details
        int footY = eqY + eqH + 5;
        if (my >= footY && my <= footY + 16) {
            // Footer buttons edit the selected band of the profile being edited. Q changes by 0.1
            // within 0.3 to 4.0, and gain and type are kept.
            EqProfile cur = this.editingOthersEq ? EqPolicy.resolveListenerEq(eqState, false) : eqState.activeOwnProfile();
            EqBand band = cur.bands().get(this.selectedBandIndex);
            if (mx >= this.px + this.pw - 196 && mx <= this.px + this.pw - 170) {
                mutateSelectedBand(eqState, band.gainDb(), Math.max(0.3, band.q() - 0.1), band.type());
                return true;
            }
            if (mx >= this.px + this.pw - 166 && mx <= this.px + this.pw - 140) {
                mutateSelectedBand(eqState, band.gainDb(), Math.min(4.0, band.q() + 0.1), band.type());
                return true;
            }
            if (mx >= this.px + this.pw - 134 && mx <= this.px + this.pw - 10) {
                // The filter type cycles low shelf, peaking, high shelf, then back to low shelf.
                // The switch expression covers every constant, so adding a FilterType requires a
                // case here.
                EqBand.FilterType nextType = switch (band.type()) {
                    case LOW_SHELF -> EqBand.FilterType.PEAKING;
                    case PEAKING -> EqBand.FilterType.HIGH_SHELF;
                    case HIGH_SHELF -> EqBand.FilterType.LOW_SHELF;
                };
                mutateSelectedBand(eqState, band.gainDb(), band.q(), nextType);
                return true;
            }
        }
        return false;
    }

    /**
     * Inverts the slider geometry of renderEqTab: norm is 1 at the top of the track and 0 at the
     * bottom, clamped, so dragging past either end pins the value. The preamp maps to -6..+6 and
     * bands to -12..+12, both rounded to half-dB steps. Example: a band at norm 0.6 gives -12+14.4
     * = 2.4 dB, which rounds to 2.5.
     */
    private void applyEqSliderAt(int sliderIndex, double mouseY) {
        int eqY = this.bodyY + 64;
        int eqH = this.bodyH - 96;
        int sliderTop = eqY + 14;
        int sliderH = Math.max(36, eqH - 36);
        double norm = Math.max(0.0, Math.min(1.0, ((sliderTop + sliderH) - mouseY) / sliderH));
        PlayerEqState eqState = JukeboxClientMod.state().settings().eq();
        if (sliderIndex == 10) {
            // Preamp example: a cursor a quarter of the way down the track gives norm 0.75, so
            // -6+9 = 3.0 dB.
            double rawDb = -6.0 + norm * 12.0;
            double stepped = Math.round(rawDb * 2) / 2.0; // 0.5 dB steps
            PlayerEqState next = this.editingOthersEq
                    ? EqPolicy.editOthersPreamp(eqState, stepped)
                    : EqPolicy.editOwnPreamp(eqState, stepped);
            applyAndSendEq(next, this.editingOthersEq ? "EDIT_OTHERS_PREAMP" : "EDIT_OWN_PREAMP",
                    Map.of("preampDb", stepped));
        } else if (sliderIndex >= 0 && sliderIndex < 10) {
            double rawDb = -12.0 + norm * 24.0;
            double stepped = Math.round(rawDb * 2) / 2.0; // 0.5 dB steps
            // A band edit keeps the band's Q and filter type and changes only the gain.
            // mutateSelectedBand edits selectedBandIndex, which equals sliderIndex here because a
            // band drag always starts by setting selectedBandIndex.
            EqProfile cur = this.editingOthersEq ? EqPolicy.resolveListenerEq(eqState, false) : eqState.activeOwnProfile();
            EqBand band = cur.bands().get(sliderIndex);
            mutateSelectedBand(eqState, stepped, band.q(), band.type());
        }
    }

    /**
     * Builds the next state for the selected band using the own or others edit from EqPolicy. It
     * sends all three band values, so the payload carries the full band and not just the changed
     * field.
     */
    private void mutateSelectedBand(PlayerEqState eqState, double gainDb, double q, EqBand.FilterType type) {
        PlayerEqState next = this.editingOthersEq
                ? EqPolicy.editOthersBand(eqState, this.selectedBandIndex, gainDb, q, type)
                : EqPolicy.editOwnBand(eqState, this.selectedBandIndex, gainDb, q, type);
        Map<String, Object> extra = new LinkedHashMap<>();
        extra.put("bandIndex", this.selectedBandIndex);
        extra.put("gainDb", gainDb);
        extra.put("q", q);
        extra.put("filterType", type.name());
        applyAndSendEq(next, this.editingOthersEq ? "EDIT_OTHERS_BAND" : "EDIT_OWN_BAND", extra);
    }

    /**
     * The order matters. The local state is replaced first, then the audio engine refreshes its
     * EQ, so the change is heard before any reply arrives. The payload carries the revision of the
     * new state.
     */
    private void applyAndSendEq(PlayerEqState next, String action, Map<String, Object> extra) {
        JukeboxClientMod.state().applyOptimisticEqState(next);
        JukeboxClientMod.audioEngine().refreshAllEq();
        JukeboxNetworking.sendEqUpdate(buildEqUpdatePayload(next, action, extra));
    }

    /** Builds the EQ update payload: action and revision, followed by the extra fields. */
    public static Map<String, Object> buildEqUpdatePayload(
            PlayerEqState next,
            String action,
            Map<String, Object> extra
    ) {
        // The LinkedHashMap keeps action and revision first in order. A null extra adds nothing,
        // and an extra entry named action or revision would replace that value while keeping its
        // place.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("action", action);
        payload.put("revision", next.revision());
        if (extra != null) {
            payload.putAll(extra);
        }
        return payload;
    }

    /**
     * Hit bands mirror renderSettingsNearbyTab. Each volume bar takes a 20 pixel tall band plus 6
     * extra pixels on each side, so its ends are easy to grab. A press starts a drag and applies
     * the value immediately.
     */
    private boolean handleSettingsNearbyClick(double mx, double my) {
        int x = this.px + 10;
        int w = this.pw - 20;
        // volume bars -> start dragging
        int barX = x + 8 + 150;
        // Matches drawHorizontalVolumeBar called with x+8 and w-16: the bar sits at x+158 with
        // width w-170 and a floor of 60.
        int barW = Math.max(60, w - 16 - 154);
        if (mx >= barX - 6 && mx <= barX + barW + 6) {
            if (my >= this.bodyY + 22 && my <= this.bodyY + 42) {
                this.draggingVolumeSlider = 0;
                applyVolumeSliderAt(0, mx);
                return true;
            }
            if (my >= this.bodyY + 44 && my <= this.bodyY + 64) {
                this.draggingVolumeSlider = 1;
                applyVolumeSliderAt(1, mx);
                return true;
            }
        }
        // toggles
        int toggleY = this.bodyY + 72 + 10;
        int halfW = (w - 8) / 2;
        if (my >= toggleY && my <= toggleY + 18) {
            if (mx >= x && mx <= x + halfW) {
                // Headbang is flipped locally first so the pill updates at once, and then the new
                // value is sent.
                boolean next = !JukeboxClientMod.state().settings().mobHeadbangEnabled();
                JukeboxClientMod.state().applyOptimisticHeadbang(next);
                JukeboxNetworking.sendHeadbangToggle(next);
                return true;
            }
            if (mx >= x + halfW + 8 && mx <= x + w) {
                // Backpack equip and unequip is only a control request; nothing local changes.
                JukeboxNetworking.sendControl(this.instanceId, "TOGGLE_BACKPACK", -1L);
                return true;
            }
        }
        // nearby playing
        int nearY = toggleY + 24;
        int nearH = this.bodyY + this.bodyH - nearY - 2;
        List<JukeboxClientState.NearbyPlayingEntry> nearby = JukeboxClientMod.state().nearbyPlaying();
        if (mx < x || mx > x + w || my < nearY + 20 || my > nearY + nearH) {
            return false;
        }
        // Rows are 26 pixels from nearY+20, as drawn. Clicks left of the grab buttons return
        // false.
        int idx = this.nearbyScroll + (int) ((my - (nearY + 20)) / 26.0);
        if (idx < 0 || idx >= nearby.size()) {
            return false;
        }
        JukeboxClientState.NearbyPlayingEntry e = nearby.get(idx);
        int btnGrabX = x + w - 154;
        int btnGrabPlayX = x + w - 76;
        // The right button is tested first: grab and play sends true, while the library grab sends
        // false.
        if (mx >= btnGrabPlayX) {
            JukeboxNetworking.sendGrabTrack(e.sessionId(), e.trackId(), true);
            return true;
        }
        if (mx >= btnGrabX) {
            JukeboxNetworking.sendGrabTrack(e.sessionId(), e.trackId(), false);
            return true;
        }
        return false;
    }

    /**
     * Converts x into 0..1 across the bar, clamped at both ends; for example, with barX 168 and
     * barW 270, a click at x 303 gives 0.5. A value of 0 for which sets own volume; any other
     * value sets others volume.
     */
    private void applyVolumeSliderAt(int which, double mouseX) {
        int x = this.px + 10;
        int w = this.pw - 20;
        int barX = x + 8 + 150;
        int barW = Math.max(60, w - 16 - 154);
        double val = Math.max(0.0, Math.min(1.0, (mouseX - barX) / barW));
        if (which == 0) {
            JukeboxVolumeSync.setOwnVolumeFromUi(val);
        } else {
            JukeboxVolumeSync.setOthersVolumeFromUi(val);
        }
    }

    // ── actions ──

    private void submitIngest(boolean playlist) {
        // Does nothing unless tab 0 is showing and the trimmed URL has text. The box is cleared
        // only after the request is sent. The playlist flag comes from which button was pressed.
        if (this.urlBox == null) {
            return;
        }
        String url = this.urlBox.getValue().trim();
        if (url.isBlank()) {
            return;
        }
        JukeboxNetworking.sendIngestUrl(url, playlist, this.instanceId);
        this.urlBox.setValue("");
    }

    /**
     * Sends CREATE with the trimmed name and clears the box. Blank names and a missing box
     * (another tab is showing) are ignored.
     */
    private void createAlbum() {
        if (this.albumNameBox == null) {
            return;
        }
        String name = this.albumNameBox.getValue().trim();
        if (name.isBlank()) {
            return;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("action", "CREATE");
        m.put("name", name);
        JukeboxNetworking.sendAlbumMutate(m);
        this.albumNameBox.setValue("");
    }

    /**
     * Also needs a selected album, which it renames to the trimmed box text.
     */
    private void renameSelectedAlbum() {
        if (this.albumNameBox == null || this.selectedAlbumId.isBlank()) {
            return;
        }
        String name = this.albumNameBox.getValue().trim();
        if (name.isBlank()) {
            return;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("action", "RENAME");
        m.put("albumId", this.selectedAlbumId);
        m.put("name", name);
        JukeboxNetworking.sendAlbumMutate(m);
        this.albumNameBox.setValue("");
    }

    /**
     * Only own custom profiles can be renamed. Others mode, blank text and a built-in active
     * profile all return without any change.
     */
    private void renameActiveEqProfile() {
        if (this.profileNameBox == null || this.editingOthersEq) {
            return;
        }
        String name = this.profileNameBox.getValue().trim();
        if (name.isBlank()) {
            return;
        }
        PlayerEqState eqState = JukeboxClientMod.state().settings().eq();
        EqProfile active = eqState.activeOwnProfile();
        if (active.builtIn()) {
            return;
        }
        applyAndSendEq(EqPolicy.renameCustomProfile(eqState, active.id(), name), "RENAME_PROFILE",
                Map.of("profileId", active.id(), "name", name));
        this.profileNameBox.setValue("");
    }

    /**
     * Returns a new list on each call, with built-ins from DefaultEqProfiles.ALL first and then
     * the custom map's values. Render and click therefore see the same order for the same state.
     */
    private static List<EqProfile> collectAllProfiles(PlayerEqState state) {
        List<EqProfile> list = new ArrayList<>(DefaultEqProfiles.ALL);
        list.addAll(state.customProfiles().values());
        return list;
    }

    /**
     * Runs when the screen closes, so a volume change still pending after a drag is committed
     * before the screen goes away.
     */
    @Override
    public void removed() {
        JukeboxVolumeSync.forceFlush(); // flush pending volume changes before closing
        super.removed();
    }

    /**
     * Returning false keeps the game running while the panel is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
