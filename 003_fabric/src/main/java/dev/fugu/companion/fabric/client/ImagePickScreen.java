/*
 * Shows a screen where the player picks one image file to send. The file can come from folder tabs
 * with a scrollable file list, from files dropped onto the window, or from the operating system's
 * file dialog. Folder discovery, directory listing, the OS dialog and file checks each run on a
 * daemon thread. Each hands its result back to the client thread through minecraft.execute, where
 * ticket counters throw away results that are stale. When a file passes inspect, onChosen fires
 * once and the screen closes. Any other close fires onCancel once, and the finished flag makes the
 * two exclusive.
 */
package dev.fugu.companion.fabric.client;

import dev.fugu.companion.fabric.media.ImageFolderList;
import dev.fugu.companion.fabric.media.UploadMessages;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ImagePickScreen extends Screen {
    private static final Logger LOG = LoggerFactory.getLogger("fugu-companion");
    private static final String HINT = "クリックで送信。2MB超は自動圧縮。画像をドロップしても送れます";
    private static final String LOADING = "読み込み中…";
    private static final String EMPTY = "このフォルダに画像がありません";
    private static final String MISSING = "フォルダがありません";
    private static final String BAD_TYPE = "png / jpg / gif / webp だけ送れます";
    private static final String UNREADABLE = "ファイルを読めません";
    private static final String OS_OPENING = "OSのファイル選択を開いています…";
    private static final String OS_CANCELLED = "OSのファイル選択をキャンセルしました";
    private static final String OS_BUSY = "OSのファイル選択が開いたままです";
    private static final String OS_FAILED = "OSのファイル選択を開けませんでした";
    private static final String TIMEOUT = "読み込みがタイムアウトしました";
    private static final String CUT_SHORT = "読み込みを打ち切りました";
    private static final String CAPPED = "新しい順に500件まで表示しています";
    private static final String CLOUD = "クラウド上だけのファイルは送れません";
    private static final String RENDER_FAIL = "一覧を描画できません";
    /**
     * tick compares elapsed time against this value. A listing that has not arrived after 3000 ms
     * is abandoned, and its ticket is invalidated.
     */
    private static final long LOAD_TIMEOUT_MS = 3000L;

    private final Path gameDirectory;
    private final Consumer<Path> onChosen;
    private final Runnable onCancel;
    private final Consumer<String> onProblem;
    /**
     * Tab buttons are kept in folder order so select can relabel them. The list is cleared on
     * every init, because rebuilding the widgets discards the old buttons.
     */
    private final List<Button> folderButtons = new ArrayList<>();

    private List<ImageFolderList.Folder> folders = List.of();
    private List<ImageFolderList.Entry> entries = List.of();
    private Button osButton;
    private Button autoDiscordButton;
    private int selected;
    private int scroll;
    /**
     * Holds a default until init computes the real top from the rows of tabs.
     */
    private int listTop = 48;
    /**
     * Each background task takes a new ticket value. Its result is applied only if the counter
     * still matches, so a newer load, a timeout or a newer dialog silently supersedes older work.
     */
    private int loadTicket;
    private int osTicket;
    private int pickTicket;
    private long osStartedAt;
    private long loadStartedAt;
    /**
     * init runs again on resize and on rebuildWidgets; this flag makes only the first run start
     * loading.
     */
    private boolean opened;
    private boolean loading;
    private boolean loadTimedOut;
    /**
     * True while pick's inspect thread is running. While it is set, row clicks, drops and further
     * picks are ignored.
     */
    private boolean checking;
    /**
     * Set once a file has been chosen or the screen has been closed. Every callback checks it, so
     * nothing is delivered afterward and each outer callback runs at most once.
     */
    private boolean finished;
    private boolean osBusy;
    private boolean osTimedOut;
    private boolean renderFailed;
    private String status = "";

    public ImagePickScreen(Path gameDirectory, Consumer<Path> onChosen, Runnable onCancel,
                           Consumer<String> onProblem) {
        super(Component.literal("送る画像を選ぶ"));
        // Null arguments are replaced with the current directory and no-op callbacks, so later
        // code never checks these fields for null.
        this.gameDirectory = gameDirectory == null ? Path.of(".") : gameDirectory;
        this.onChosen = onChosen == null ? (path -> {}) : onChosen;
        this.onCancel = onCancel == null ? () -> {} : onCancel;
        this.onProblem = onProblem == null ? (message -> {}) : onProblem;
    }

    @Override
    protected void init() {
        folderButtons.clear();
        int x = 8;
        int y = 22;
        // The column count is at least 1 even with no folders, which avoids dividing by zero, and
        // at most 4. Example: width 400 with 2 folders gives 384 / 2 = 192, clamped to 140.
        int columns = Math.min(4, Math.max(1, folders.size()));
        int tabW = Math.min(140, Math.max(72, (width - 16) / columns));
        for (int i = 0; i < folders.size(); i++) {
            // Starts a new row 22 px lower when the tab would cross the right margin. The x > 8
            // test always places the first tab of a row, even on a very narrow screen.
            if (x > 8 && x + tabW > width - 8) {
                x = 8;
                y += 22;
            }
            int index = i;
            Button button = Button.builder(tabLabel(i), b -> select(index))
                    .bounds(x, y, tabW - 4, 20).build();
            folderButtons.add(addRenderableWidget(button));
            x += tabW;
        }
        // The list starts 26 px below the last row of tabs, or at 40 when there are no tabs.
        listTop = folders.isEmpty() ? 40 : y + 26;

        int closeW = 54;
        int closeX = Math.max(8, width - closeW - 8);
        int barY = Math.max(0, height - 28);
        addRenderableWidget(Button.builder(Component.literal("閉じる"), b -> onClose())
                .bounds(closeX, barY, closeW, 20).build());
        // The Discord button width is clamped to 88–138, and the OS button gets what is left.
        // Example: width 320 gives closeX 258, discordW 138 and osAvailW 104, so the OS button is
        // 104 wide and discordX is 116.
        int discordW = Math.min(138, Math.max(88, closeX - 16));
        int osAvailW = closeX - 16 - discordW;
        int discordX;
        if (OsImageDialog.available() && osAvailW >= 96) {
            int osW = Math.min(168, osAvailW);
            osButton = addRenderableWidget(
                    Button.builder(Component.literal("OSのファイル選択を開く"), b -> openOs())
                            .bounds(8, barY, osW, 20).build());
            // Buttons are recreated on every init, so the disabled state is restored from osBusy
            // while a dialog is still open.
            osButton.active = !osBusy;
            discordX = 8 + osW + 4;
        } else {
            osButton = null;
            discordX = 8;
        }
        // The width is clamped so the button never reaches the close button, and it is never
        // narrower than 64.
        autoDiscordButton = addRenderableWidget(Button.builder(autoDiscordLabel(),
                b -> toggleAutoDiscord())
                .bounds(discordX, barY, Math.max(64, Math.min(discordW, closeX - discordX - 4)), 20)
                .build());

        if (!opened) {
            opened = true;
            beginLoad();
        }
    }

    @Override
    public void tick() {
        // Clearing loading re-enables row clicks. Bumping loadTicket makes the late listing be
        // ignored, and entries stay empty from the start of the load.
        if (loading && !loadTimedOut
                && System.currentTimeMillis() - loadStartedAt >= LOAD_TIMEOUT_MS) {
            loadTimedOut = true;
            loading = false;
            loadTicket++;
            status = TIMEOUT;
        }
        // The dialog is treated as abandoned after 120000 ms. Its thread is not interrupted; its
        // eventual answer is dropped by the ticket check. The button is re-enabled, and the
        // timeout also goes to onProblem.
        if (osBusy && !osTimedOut
                && System.currentTimeMillis() - osStartedAt >= UploadMessages.PICK_TIMEOUT_MS) {
            osTimedOut = true;
            osBusy = false;
            osTicket++;
            if (osButton != null) osButton.active = true;
            problem(UploadMessages.PICK_TIMEOUT);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        try {
            // scroll is clamped every frame because entries or the screen size may have changed
            // since scroll was last set.
            int max = maxScroll();
            if (scroll > max) scroll = max;
            graphics.centeredText(font, getTitle(), width / 2, 6, 0xFFFFFFFF);
            drawList(graphics, mouseX, mouseY);
            // The hint appears only when idle with no status. Any status, including LOADING, uses
            // the highlight color.
            String line = status.isEmpty() && !loading ? HINT : status;
            int color = status.isEmpty() && !loading ? 0xFFDDDDDD : 0xFFFFCCAA;
            int textWidth = Math.max(0, width - 16);
            graphics.text(font, trim(line, textWidth), 8, Math.max(0, height - 46), color);
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        } catch (Throwable t) {
            if (!renderFailed) {
                renderFailed = true;
                Throwable cause = t.getCause();
                LOG.warn("image list render failed: {} cause={}",
                        t.getClass().getSimpleName(),
                        cause == null ? "-" : cause.getClass().getSimpleName());
            }
            status = RENDER_FAIL;
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // Widgets get the click first, so pressing a button never also picks the row underneath.
        if (super.mouseClicked(event, doubled)) return true;
        // Only the left button picks a row, and only while no listing, inspection or completed
        // choice is in progress.
        if (event.button() != 0 || loading || checking || finished) return false;
        int index = rowAt(event.x(), event.y());
        if (index >= 0 && index < entries.size()) {
            pick(entries.get(index).path());
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // Vertical wheel movement is preferred. Horizontal movement is used only when the vertical
        // value is zero.
        double delta = vertical != 0.0 ? vertical : horizontal;
        int max = maxScroll();
        if (max == 0 || delta == 0.0) {
            return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
        }
        // Each notch moves three rows; a positive delta scrolls toward the top. The result is
        // clamped to 0..max.
        int step = delta > 0.0 ? -3 : 3;
        scroll = Math.max(0, Math.min(max, scroll + step));
        return true;
    }

    /**
     * Uses the first dropped path whose name passes isImageName and ignores the rest. BAD_TYPE is
     * reported only when none qualifies.
     */
    public void onFilesDrop(List<Path> files) {
        if (finished || checking || files == null || files.isEmpty()) return;
        Path image = null;
        for (Path path : files) {
            if (path != null && ImageFolderList.isImageName(fileName(path))) {
                image = path;
                break;
            }
        }
        if (image == null) {
            problem(BAD_TYPE);
            return;
        }
        pick(image);
    }

    @Override
    public void onClose() {
        // The finished guard runs onCancel at most once, and never after onChosen has fired.
        if (!finished) {
            finished = true;
            onCancel.run();
        }
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Moves the brackets to the chosen tab by relabeling every tab, then starts listing that
     * folder.
     */
    private void select(int index) {
        if (index < 0 || index >= folders.size() || finished) return;
        selected = index;
        for (int i = 0; i < folderButtons.size(); i++) {
            folderButtons.get(i).setMessage(tabLabel(i));
        }
        loadSelected();
    }

    private void beginLoad() {
        // Discovers the folders and lists the first one in a single task. Entries are cleared
        // right away, so the old list disappears while loading.
        int ticket = ++loadTicket;
        entries = List.of();
        scroll = 0;
        loading = true;
        loadTimedOut = false;
        loadStartedAt = System.currentTimeMillis();
        status = LOADING;
        Thread thread = new Thread(() -> {
            List<ImageFolderList.Folder> loaded;
            ImageFolderList.Listing listing;
            try {
                loaded = ImageFolderList.load(gameDirectory);
                // When no folders are found, an empty listing is built directly. showListing
                // reports the empty folder list before it looks at the listing.
                listing = loaded.isEmpty()
                        ? new ImageFolderList.Listing(List.of(), true)
                        : ImageFolderList.list(loaded.get(0).directory());
            } catch (Throwable t) {
                LOG.warn("image list failed: {}", t.getClass().getSimpleName());
                loaded = List.of();
                listing = new ImageFolderList.Listing(List.of(), false);
            }
            List<ImageFolderList.Folder> foldersResult = loaded;
            ImageFolderList.Listing listed = listing;
            // Applied on the client thread. rebuildWidgets re-runs init to create the tabs, but it
            // does not reload, because opened is already true.
            minecraft.execute(() -> {
                if (finished || ticket != loadTicket) return;
                folders = foldersResult;
                selected = 0;
                rebuildWidgets();
                showListing(listed);
            });
        }, "fugu-image-list");
        thread.setDaemon(true);
        thread.start();
    }

    private void loadSelected() {
        int ticket = ++loadTicket;
        // The folder is read on the client thread before the worker starts, so the worker never
        // touches folders.
        ImageFolderList.Folder folder = folders.get(selected);
        entries = List.of();
        scroll = 0;
        loading = true;
        loadTimedOut = false;
        loadStartedAt = System.currentTimeMillis();
        status = LOADING;
        Thread thread = new Thread(() -> {
            ImageFolderList.Listing listing;
            try {
                listing = ImageFolderList.list(folder.directory());
            } catch (Throwable t) {
                LOG.warn("image list failed: {}", t.getClass().getSimpleName());
                listing = new ImageFolderList.Listing(List.of(), false);
            }
            ImageFolderList.Listing listed = listing;
            minecraft.execute(() -> {
                if (finished || ticket != loadTicket) return;
                showListing(listed);
            });
        }, "fugu-image-list");
        thread.setDaemon(true);
        thread.start();
    }

    private void showListing(ImageFolderList.Listing listing) {
        entries = listing.entries();
        scroll = 0;
        loading = false;
        // Status precedence is: no folders, missing folder, empty and cut short, empty, capped,
        // and otherwise no status so the hint shows.
        if (folders.isEmpty()) {
            status = "表示できるフォルダがありません";
        } else if (listing.missing()) {
            status = MISSING;
        } else if (entries.isEmpty() && listing.truncated()) {
            status = CUT_SHORT;
        } else if (entries.isEmpty()) {
            status = EMPTY;
        } else if (listing.truncated()) {
            status = CAPPED;
        } else {
            status = "";
        }
    }

    private void openOs() {
        // Refuses while a dialog is already running. The dialog starts in the selected folder, or
        // with null when there are no folders.
        if (!OsImageDialog.available() || osBusy || finished) return;
        osBusy = true;
        osTimedOut = false;
        osStartedAt = System.currentTimeMillis();
        if (osButton != null) osButton.active = false;
        status = OS_OPENING;
        int ticket = ++osTicket;
        Path start = folders.isEmpty() ? null : folders.get(selected).directory();
        Thread thread = new Thread(() -> {
            OsImageDialog.Choice choice;
            try {
                choice = OsImageDialog.choose(start);
            } catch (Throwable t) {
                LOG.warn("os file dialog failed: {}", t.getClass().getSimpleName());
                choice = OsImageDialog.Choice.of(OsImageDialog.Status.FAILED);
            }
            OsImageDialog.Choice result = choice;
            minecraft.execute(() -> {
                if (finished || ticket != osTicket) return;
                osBusy = false;
                if (osButton != null) osButton.active = true;
                // OK passes the path to pick, which applies the same checks as a list click. The
                // other outcomes only set status text and do not call onProblem.
                switch (result.status()) {
                    case OK -> pick(result.path());
                    case BUSY -> status = OS_BUSY;
                    case UNAVAILABLE, FAILED -> {
                        LOG.warn("os file dialog unavailable");
                        status = OS_FAILED;
                    }
                    default -> status = OS_CANCELLED;
                }
            });
        }, "fugu-os-dialog");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The extension is checked on the calling thread, while the file system checks run on a
     * worker. checking blocks re-entry until the worker's result has been applied.
     */
    private void pick(Path path) {
        if (finished || checking || path == null) return;
        if (!ImageFolderList.isImageName(fileName(path))) {
            problem(BAD_TYPE);
            return;
        }
        checking = true;
        int ticket = ++pickTicket;
        Thread thread = new Thread(() -> {
            String message = inspect(path);
            minecraft.execute(() -> {
                if (finished || ticket != pickTicket) return;
                // checking is cleared before a problem is reported, so the player can immediately
                // try another file.
                checking = false;
                if (message != null) {
                    problem(message);
                    return;
                }
                // finished is set before closing, so even a later onClose cannot fire onCancel
                // after onChosen.
                finished = true;
                onChosen.accept(path);
                super.onClose();
            });
        }, "fugu-image-stat");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Returns null when the file is acceptable, or otherwise a message. The cloud check comes
     * first, and any IOException from the size read maps to UNREADABLE.
     */
    private static String inspect(Path path) {
        try {
            if (ImageFolderList.cloudOnlyFile(path)) return CLOUD;
            if (!Files.isRegularFile(path)) return UNREADABLE;
            return ImageFolderList.inputSizeProblem(Files.size(path));
        } catch (IOException ex) {
            return UNREADABLE;
        }
    }

    /**
     * Shows the message on screen and also forwards it to onProblem.
     */
    private void problem(String message) {
        status = message;
        onProblem.accept(message);
    }

    private void drawList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int bottom = listBottom();
        graphics.fill(8, listTop - 2, width - 8, bottom, 0xC0101010);
        graphics.text(font, "ファイル名", 12, listTop, 0xFFB0B0B0);
        // Column widths are measured from sample text so the size and date columns stay
        // right-aligned at fixed positions.
        int dateW = font.width("0000/00/00 00:00");
        int sizeW = font.width("000.0 MB");
        int right = width - 18;
        graphics.text(font, "更新日時", right - dateW, listTop, 0xFFB0B0B0);
        graphics.text(font, "サイズ", right - dateW - 8 - sizeW, listTop, 0xFFB0B0B0);

        int top = rowsTop();
        int rowH = rowHeight();
        int visible = visibleRows();
        int hover = rowAt(mouseX, mouseY);
        int clipLeft = 8;
        int clipRight = width - 8;
        boolean clipped = false;
        // Clipping is enabled only for a non-empty region. The finally block turns it off, even if
        // a row throws, so later drawing is not clipped.
        if (clipRight > clipLeft && bottom > top) {
            graphics.enableScissor(clipLeft, top, clipRight, bottom);
            clipped = true;
        }
        try {
            for (int i = 0; i < visible; i++) {
                int index = scroll + i;
                if (index >= entries.size()) break;
                ImageFolderList.Entry entry = entries.get(index);
                int rowY = top + i * rowH;
                // The hovered row is highlighted, and otherwise odd-indexed rows get a stripe.
                if (index == hover) {
                    graphics.fill(8, rowY, width - 14, rowY + rowH - 1, 0x805A5A8A);
                } else if ((index & 1) == 1) {
                    graphics.fill(8, rowY, width - 14, rowY + rowH - 1, 0x40202020);
                }
                // Red when inputSizeProblem reports a problem, amber when the file would need
                // compression, and near-white otherwise.
                boolean huge = ImageFolderList.inputSizeProblem(entry.size()) != null;
                boolean compress = ImageFolderList.needsCompression(entry.size());
                int color = huge ? 0xFFFF8080 : compress ? 0xFFFFCC66 : 0xFFF2F2F2;
                int nameMax = Math.max(8, right - dateW - 8 - sizeW - 16);
                graphics.text(font, trim(entry.name(), nameMax), 12, rowY + 1, color);
                graphics.text(font, ImageFolderList.formatSize(entry.size()),
                        right - dateW - 8 - sizeW, rowY + 1, color);
                graphics.text(font, ImageFolderList.formatDate(entry.modifiedMillis()),
                        right - dateW, rowY + 1, 0xFFCCCCCC);
            }
        } finally {
            if (clipped) graphics.disableScissor();
        }

        int max = maxScroll();
        if (max > 0 && visible > 0) {
            // The thumb height is proportional to visible/total, with a minimum of 8 px, and its
            // position scales with scroll/max. Example: 10 visible rows of 12 px and 40 entries
            // give trackH 120, thumbH 30 and travel 90, so scroll 15 of max 30 puts the thumb at
            // top+45.
            int trackH = Math.max(1, visible * rowH);
            int thumbH = Math.max(8, trackH * visible / Math.max(1, entries.size()));
            int travel = Math.max(1, trackH - thumbH);
            int thumbY = top + travel * scroll / max;
            graphics.fill(width - 12, top, width - 8, top + trackH, 0x80303030);
            graphics.fill(width - 12, thumbY, width - 8, thumbY + thumbH, 0xFFBBBBBB);
        }
    }

    /**
     * Maps a mouse position to an entry index, or -1 for the header, the margins, the scrollbar
     * strip and rows past the end.
     */
    private int rowAt(double mouseX, double mouseY) {
        int top = rowsTop();
        int bottom = listBottom();
        if (mouseY < top || mouseY >= bottom || mouseX < 8 || mouseX > width - 16) return -1;
        int rowH = rowHeight();
        if (rowH <= 0) return -1;
        int row = (int) ((mouseY - top) / rowH);
        if (row < 0 || row >= visibleRows()) return -1;
        int index = scroll + row;
        return index < entries.size() ? index : -1;
    }

    private int rowsTop() {
        return listTop + font.lineHeight + 3;
    }

    private int rowHeight() {
        return Math.max(1, font.lineHeight + 3);
    }

    private int listBottom() {
        // Leaves 50 px at the bottom for the status line and buttons, but never rises above the
        // header row.
        return Math.max(listTop + font.lineHeight + 4, height - 50);
    }

    private int visibleRows() {
        int rowH = rowHeight();
        // Becomes zero when the screen is too short for even one row.
        return Math.max(0, (listBottom() - rowsTop()) / rowH);
    }

    private int maxScroll() {
        return Math.max(0, entries.size() - visibleRows());
    }

    private Component tabLabel(int index) {
        String label = ImageFolderList.shortLabel(folders.get(index).label());
        if (index == selected) return Component.literal("[" + label + "]");
        return Component.literal(label);
    }

    /**
     * Cuts the text to fit within the width and appends an ellipsis. If there is not even room for
     * the ellipsis plus text, only the ellipsis is returned.
     */
    private String trim(String text, int maxWidth) {
        if (text == null || maxWidth <= 0) return "";
        if (font.width(text) <= maxWidth) return text;
        String ellipsis = "…";
        int limit = maxWidth - font.width(ellipsis);
        if (limit <= 0) return ellipsis;
        return font.plainSubstrByWidth(text, limit, false) + ellipsis;
    }

    private void toggleAutoDiscord() {
        // Reads the stored setting, saves its inverse, then relabels the button from the stored
        // value.
        boolean next = !FuguCompanionClient.autoDiscordSetting();
        FuguCompanionClient.saveAutoDiscordSetting(next);
        if (autoDiscordButton != null) autoDiscordButton.setMessage(autoDiscordLabel());
    }

    private static Component autoDiscordLabel() {
        return Component.literal("Discord 自動投稿: "
                + (FuguCompanionClient.autoDiscordSetting() ? "ON" : "OFF"));
    }

    /**
     * A path with no name element, such as a root, yields an empty string instead of null.
     */
    private static String fileName(Path path) {
        return path.getFileName() == null ? "" : path.getFileName().toString();
    }
}
