/*
 * Draws image thumbnails in chat on top of invisible spacer lines, which carry a run_command click
 * naming a chat id. retain and rescan collect the live ids and queue automatic fetches, and tick
 * sends one "media show" command at a time, held as the single inflight job. onOffer takes the
 * server's answer: it schedules a background download and shrink on LOADER, or passes the data to
 * the preview viewer, while swallowStatus hides status lines caused by automatic requests. Results
 * return through PENDING and become textures in tick, kept in an LRU keyed by asset id. paint
 * groups visible spacer lines per id and draws the texture or a status text.
 */
package dev.fugu.companion.fabric.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.fugu.companion.client.media.MediaGatewayState;
import dev.fugu.companion.fabric.client.mixin.ChatMessagesAccessor;
import dev.fugu.companion.fabric.media.InlineThumbLayout;
import dev.fugu.companion.fabric.media.InlineThumbSettings;
import dev.fugu.companion.fabric.media.InlineThumbStatus;
import dev.fugu.companion.fabric.media.MediaLineRef;
import dev.fugu.companion.fabric.media.MediaOfferDecoder;
import dev.fugu.companion.fabric.media.MediaPreviewClient;
import dev.fugu.companion.fabric.media.PreviewDecode;
import dev.fugu.companion.fabric.media.ThumbLru;
import dev.fugu.companion.fabric.media.ThumbPixels;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** スペーサー群の上に重ねる埋め込みサムネ。ゲートウェイから取得した画像を表示サイズへ縮めて描く。 */
public final class InlineThumbs {
    private static final Logger LOG = LoggerFactory.getLogger("fugu-companion");
    /**
     * Capacity of the texture LRU, counted in assets; thumbs pushed out by put or retain are
     * released from the texture manager.
     */
    private static final int CACHE = 32;
    /**
     * At most this many automatic jobs wait at once: trimQueue drops the oldest before a new one
     * is appended. Viewer jobs are not counted.
     */
    private static final int MAX_AUTOS = 24;
    /**
     * A rate-limited automatic job is re-queued while attempts + 1 < 3, so one chat id gets at
     * most three sends (attempts 0, 1, 2).
     */
    private static final int MAX_ATTEMPTS = 3;
    /**
     * Size argument passed to fetchWithFallback for every thumbnail download.
     */
    private static final int THUMB_FETCH_EDGE = 512;
    /**
     * After an offer answers an automatic job, inflight is already null, so swallowStatus uses
     * this window to keep hiding that job's progress lines.
     */
    private static final long SWALLOW_MS = 2_000;
    /**
     * Alpha at or below this counts as invisible: such a line closes the current group, and such a
     * group is not drawn.
     */
    private static final float ALPHA_EPSILON = 1.0e-5f;
    /**
     * Single daemon thread, so downloads and decodes run one at a time in submission order and
     * never keep the JVM alive.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "fugu-media-thumb");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Show commands waiting to be sent. Viewer requests go to the front, automatic ones to the
     * back; tick sends the head.
     */
    private static final ArrayDeque<Job> QUEUE = new ArrayDeque<>();
    /**
     * State per chat id. An absent key means not yet requested, which is what lets retain,
     * drawGroup and forgetTextures enqueue the id.
     */
    private static final Map<String, Phase> PHASE = new HashMap<>();
    /**
     * Chat id to the asset id from its offer; lookup falls back to the chat id itself when it is a
     * UUID.
     */
    private static final Map<String, String> CHAT_TO_ASSET = new HashMap<>();
    /**
     * Rows reserved by spacerLines per chat id; schedule multiplies them by the line height to get
     * the fetch's maximum height.
     */
    private static final Map<String, Integer> RESERVED_ROWS = new HashMap<>();
    /**
     * Chat ids that still have a spacer in chat history, rebuilt by retain. Upload results for ids
     * outside this set are discarded.
     */
    private static final Set<String> LIVE = new HashSet<>();
    /**
     * Chat ids whose loader task was submitted but whose result uploadPending has not yet polled;
     * prevents a second submission for the same id.
     */
    private static final Set<String> FETCHING = new HashSet<>();
    private static final ThumbLru<Thumb> CACHE_LRU = new ThumbLru<>(CACHE);
    /**
     * Hand-off from the loader thread, which adds, to the client thread, which polls one entry per
     * tick.
     */
    private static final ConcurrentLinkedQueue<Decoded> PENDING = new ConcurrentLinkedQueue<>();

    private static volatile boolean enabled = true;
    /**
     * Row count used only when thumbHeightPx is not positive; see reservedRows.
     */
    private static volatile int heightLines;
    private static volatile int thumbWidthPx = InlineThumbSettings.DEFAULT_WIDTH_PX;
    private static volatile int thumbHeightPx = InlineThumbSettings.DEFAULT_HEIGHT_PX;
    private static boolean settingsLoaded;
    /**
     * True between beginExpand and endExpand; while set, swallowStatus hides nothing.
     */
    private static boolean expanding;
    /**
     * Makes drawGroup log a render failure only once for the life of the class.
     */
    private static boolean renderLogged;
    /**
     * Incremented by clear. Loader tasks and Decoded carry the value captured in schedule, and
     * results with an older value are thrown away.
     */
    private static int epoch;
    /**
     * Incremented when a scale change is seen; results from an older scale are fetched again
     * instead of being failed.
     */
    private static int scaleEpoch;
    private static boolean scaleSeen;
    private static int seenGui = 1;
    /**
     * Chat scale and line spacing are compared through doubleToLongBits, so any change in the
     * exact double value counts.
     */
    private static long seenChatBits = Double.doubleToLongBits(1.0d);
    private static long seenChatSpacingBits = Double.doubleToLongBits(0.0d);
    /**
     * Time of the last show command; maySendAuto uses it to pace automatic sends.
     */
    private static long lastSentAt;
    /**
     * Set 10 seconds ahead after a rate-limit status; both viewer and automatic sends wait for it.
     */
    private static long notBefore;
    private static long swallowUntil;
    /**
     * The one sent command awaiting its offer or terminal status; tick sends nothing else while
     * this is set.
     */
    private static Job inflight;

    /**
     * LOADING means queued, inflight or fetching; READY means a texture is expected in the cache;
     * FAILED stays until the id leaves chat or clear runs.
     */
    private enum Phase {
        LOADING, READY, FAILED
    }

    /**
     * openViewer routes the offer to the viewer. dropped is set when an automatic job's id left
     * chat, so its offer is ignored. attempts counts rate-limit retries. sentAt stays 0 until
     * sent, and the timeout only applies once it is set.
     */
    private static final class Job {
        final String chatId;
        boolean openViewer;
        boolean dropped;
        int attempts;
        long sentAt;

        Job(String chatId, boolean openViewer) {
            this.chatId = chatId;
            this.openViewer = openViewer;
        }
    }

    /**
     * Registered texture id plus the size of the uploaded image, which drawGroup uses both as the
     * source region and as the texture size when blitting.
     */
    private static final class Thumb {
        final Identifier id;
        final int width;
        final int height;

        Thumb(Identifier id, int width, int height) {
            this.id = id;
            this.width = width;
            this.height = height;
        }
    }

    /**
     * Result passed from the loader thread to the client thread; image is null whenever ok is
     * false, and both epochs are the values captured by schedule.
     */
    private static final class Decoded {
        final int epoch;
        final int scaleEpoch;
        final String chatId;
        final String assetId;
        final NativeImage image;
        final boolean ok;

        Decoded(int epoch, int scaleEpoch, String chatId, String assetId, NativeImage image, boolean ok) {
            this.epoch = epoch;
            this.scaleEpoch = scaleEpoch;
            this.chatId = chatId;
            this.assetId = assetId;
            this.image = image;
            this.ok = ok;
        }
    }

    private InlineThumbs() {
    }

    /** リソース再読込のたびにテクスチャ台帳を捨てて再取得させる。 */
    public static void register() {
        // On every client resource reload, forgetTextures drops all thumbnail textures and
        // re-queues the live rows, since the texture manager may no longer hold them.
        ResourceLoader.get(PackType.CLIENT_RESOURCES)
                .registerReloadListener(Identifier.fromNamespaceAndPath("fugu", "chat_thumbs"),
                        (ResourceManagerReloadListener) manager -> forgetTextures(Minecraft.getInstance()));
    }

    public static boolean enabled() {
        return enabled;
    }

    public static boolean expanding() {
        return expanding;
    }

    /** 展開描画中はステータス行を隠さない。 */
    public static void beginExpand() {
        expanding = true;
    }

    public static void endExpand() {
        expanding = false;
    }

    public static void ensure(Minecraft client) {
        // Settings are read lazily once; later changes need an explicit reload.
        if (!settingsLoaded) {
            reload(client);
        }
    }

    /** media.properties からサムネ設定を読み、未記載のキーを追記する。 */
    public static void reload(Minecraft client) {
        // Defaults are restored first, so a missing client, a missing file or a failed read leaves
        // thumbnails on at 200x72 GUI px.
        settingsLoaded = true;
        enabled = true;
        thumbWidthPx = InlineThumbSettings.DEFAULT_WIDTH_PX;
        thumbHeightPx = InlineThumbSettings.DEFAULT_HEIGHT_PX;
        heightLines = 0;
        if (client == null || client.gameDirectory == null) {
            return;
        }
        Path cfg = client.gameDirectory.toPath()
                .resolve("config").resolve("fugu-companion").resolve("media.properties");
        if (!Files.isRegularFile(cfg)) {
            LOG.info("inline thumbnails on ({}x{} GUI px, no media.properties yet)",
                    thumbWidthPx, thumbHeightPx);
            return;
        }
        try {
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(cfg)) {
                properties.load(in);
            }
            enabled = InlineThumbSettings.enabled(properties);
            InlineThumbSettings.Sizing sizing = InlineThumbSettings.sizing(properties);
            thumbWidthPx = sizing.widthPx();
            thumbHeightPx = sizing.heightPx();
            heightLines = sizing.heightLines();
            // Only keys that are absent are appended; existing values are never rewritten. Each
            // block starts with a line separator, so it begins on a new line even when the file
            // lacks a trailing newline.
            StringBuilder extra = new StringBuilder();
            if (properties.getProperty(InlineThumbSettings.KEY) == null) {
                extra.append(System.lineSeparator()).append(InlineThumbSettings.KEY).append('=')
                        .append(true).append(System.lineSeparator());
            }
            if (properties.getProperty(InlineThumbSettings.WIDTH_PX_KEY) == null) {
                extra.append(System.lineSeparator())
                        .append("# inlineThumbWidthPx / inlineThumbHeightPx はサムネの最大枠（GUI 単位。GUI スケールを掛ける前の px）")
                        .append(System.lineSeparator())
                        .append(InlineThumbSettings.WIDTH_PX_KEY).append('=')
                        .append(InlineThumbSettings.DEFAULT_WIDTH_PX).append(System.lineSeparator());
            }
            // The default pixel height is appended only when the legacy line count is absent,
            // blank or "4". A custom inlineThumbHeightLines value is therefore not joined by an
            // inlineThumbHeightPx key.
            String legacy = properties.getProperty(InlineThumbSettings.HEIGHT_KEY);
            if (properties.getProperty(InlineThumbSettings.HEIGHT_PX_KEY) == null
                    && (legacy == null || legacy.isBlank() || "4".equals(legacy.trim()))) {
                extra.append(System.lineSeparator()).append(InlineThumbSettings.HEIGHT_PX_KEY).append('=')
                        .append(InlineThumbSettings.DEFAULT_HEIGHT_PX).append(System.lineSeparator());
            }
            if (extra.length() > 0) {
                Files.writeString(cfg, extra.toString(), StandardCharsets.UTF_8, StandardOpenOption.APPEND);
            }
            if (sizing.useHeightPx()) {
                LOG.info("inline thumbnails {} ({}x{} GUI px)", enabled ? "on" : "off", thumbWidthPx, thumbHeightPx);
            } else {
                LOG.info("inline thumbnails {} ({} GUI px wide, {} lines)", enabled ? "on" : "off", thumbWidthPx, heightLines);
            }
        } catch (Exception ex) {
            // Values assigned before the exception stay in effect; a failure while reading keeps
            // the defaults set above.
            LOG.warn("inline thumb settings failed: {}", ex.getClass().getSimpleName());
        }
    }

    /** 毎 tick: 設定読込→倍率追従→アップロード→タイムアウト処理→次の取得要求の送信。 */
    public static void tick(Minecraft client) {
        // Order matters: results are uploaded before the timeout check, so an image finished this
        // tick is not marked failed, and sending comes last.
        if (client == null) {
            return;
        }
        ensure(client);
        followScale(client);
        uploadPending(client);
        if (!enabled) {
            // While disabled, waiting automatic jobs are removed every tick; viewer jobs still go
            // out.
            dropQueuedAutos();
        }
        // A sent job with no answer after 30 seconds is cleared. A viewer job tells the player; a
        // live automatic job becomes FAILED so it is not retried on its own.
        if (inflight != null && inflight.sentAt > 0
                && System.currentTimeMillis() - inflight.sentAt >= 30_000) {
            Job timedOut = inflight;
            inflight = null;
            if (timedOut.openViewer) {
                tell(client, "画像を表示できません");
            } else if (!timedOut.dropped) {
                PHASE.put(timedOut.chatId, Phase.FAILED);
            }
        }
        // Only one command may be outstanding, and nothing is sent without a player and a
        // connection.
        if (inflight != null || client.player == null || client.getConnection() == null) {
            return;
        }
        Job next = QUEUE.peek();
        if (next == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Viewer jobs wait only for the rate-limit pause; automatic jobs must also pass
        // maySendAuto with the last send time.
        if (next.openViewer) {
            if (now < notBefore) {
                return;
            }
        } else if (!InlineThumbLayout.maySendAuto(now, lastSentAt, notBefore)) {
            return;
        }
        // The job is polled before sending and put back at the head if sending throws, so the next
        // tick retries it. inflight and lastSentAt are set only after a successful send.
        QUEUE.poll();
        try {
            client.getConnection().sendCommand("media show " + next.chatId);
            next.sentAt = now;
            inflight = next;
            lastSentAt = now;
        } catch (Throwable t) {
            QUEUE.addFirst(next);
            logFail("thumb show", t);
        }
    }

    /** プレビュー offer 受信。自動取得ならサムネ取得を予約し、視聴要求ならビューアへ渡す。 */
    public static void onOffer(Minecraft client, byte[] data) {
        // Every offer is taken as the answer to the inflight job. With none inflight, open is true
        // and chatId null, so the offer goes to the viewer and no thumbnail is scheduled.
        Job job = inflight;
        inflight = null;
        boolean open = job == null || job.openViewer;
        boolean dropped = job != null && job.dropped;
        String chatId = job == null ? null : job.chatId;
        if (job != null && !job.openViewer) {
            // Progress lines for this job may arrive after inflight is cleared here, so the
            // swallow window is extended.
            swallowUntil = System.currentTimeMillis() + SWALLOW_MS;
        }
        if (dropped || client == null) {
            return;
        }
        // A thumbnail is scheduled only for a chat id still in chat. A viewer job for a live id
        // both schedules the thumbnail and opens the viewer. A decode failure marks the id FAILED.
        if (enabled && chatId != null && LIVE.contains(chatId)) {
            try {
                MediaOfferDecoder.Offer offer = MediaOfferDecoder.decode(data);
                schedule(client, chatId, offer);
            } catch (RuntimeException ex) {
                PHASE.put(chatId, Phase.FAILED);
                logFail("thumb offer", ex);
            }
        } else if (!enabled && chatId != null) {
            // As for the automatic jobs dropped while disabled, the id is requested again once
            // thumbnails are back on.
            PHASE.remove(chatId);
        }
        if (!open) {
            return;
        }
        try {
            MediaPreviewController.onFrame(client, data);
        } catch (Throwable t) {
            logFail("thumb viewer", t);
        }
    }

    /** スペーサーのクリックを視聴要求に昇格する。送信済みの同 id があればそれを視聴扱いにする。true ならクリック本来の送信を止める。 */
    public static boolean interceptClick(Style style, boolean insertion) {
        // Returning true stops the click's own command. Example: if X is the inflight automatic
        // job, clicking X promotes it and returns true. With nothing inflight, the click's own
        // command becomes the send and false is returned. If another id is inflight, X is queued
        // at the front and true is returned.
        if (insertion || !enabled || style == null) {
            return false;
        }
        String id = MediaLineRef.commandTarget(clickCommand(style));
        if (id == null) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        if (client.player == null || client.getConnection() == null) {
            return false;
        }
        // Clears the swallow window so the status lines for this viewer request stay visible.
        swallowUntil = 0L;
        if (inflight != null && id.equals(inflight.chatId)) {
            inflight.openViewer = true;
            inflight.dropped = false;
            return true;
        }
        // Removes every queued job for this id, automatic or viewer, so the id is not sent twice.
        removeQueued(id);
        if (inflight == null) {
            Job job = new Job(id, true);
            // sentAt is stamped here because the click's own command performs the send, which lets
            // the 30-second timeout in tick cover it.
            job.sentAt = System.currentTimeMillis();
            inflight = job;
            lastSentAt = job.sentAt;
            return false;
        }
        QUEUE.addFirst(new Job(id, true));
        return true;
    }

    /** 自動取得に伴うステータス行を隠す。レート制限なら再試行を積み、それ以外の終了は失敗にする。視聴要求の結果は隠さない。 */
    public static boolean swallowStatus(Component content) {
        // Returns true to hide the line. Progress lines are hidden only for automatic requests. A
        // terminal line ends the inflight job, and one for a viewer job is always shown.
        if (content == null || expanding) {
            return false;
        }
        InlineThumbStatus.Kind kind = InlineThumbStatus.classify(content.getString());
        if (kind == InlineThumbStatus.Kind.NONE) {
            return false;
        }
        // An automatic job is inflight, or none is and an offer answered one within SWALLOW_MS.
        // When the job is already cleared, only PROGRESS lines in that window are hidden.
        boolean auto = inflight != null ? !inflight.openViewer : System.currentTimeMillis() < swallowUntil;
        if (kind == InlineThumbStatus.Kind.PROGRESS) {
            return auto;
        }
        Job job = inflight;
        if (job != null && job.openViewer) {
            inflight = null;
            return false;
        }
        if (auto && job != null) {
            inflight = null;
            // Rate limit with attempts 0 re-queues at the head with attempts 1 and pauses sends
            // for 10 seconds. Attempts 2 gives 3 < 3, false, so the id becomes FAILED instead. A
            // dropped job is neither retried nor marked.
            if (kind == InlineThumbStatus.Kind.RATE && job.attempts + 1 < MAX_ATTEMPTS && !job.dropped) {
                Job again = new Job(job.chatId, false);
                again.attempts = job.attempts + 1;
                QUEUE.addFirst(again);
                notBefore = System.currentTimeMillis() + 10_000;
                PHASE.put(job.chatId, Phase.LOADING);
            } else if (!job.dropped) {
                PHASE.put(job.chatId, Phase.FAILED);
            }
            return true;
        }
        return false;
    }

    /** 不可視スペーサー行か。 */
    public static boolean isSpacer(Component content) {
        // A spacer is text made only of spaces whose own or nested style runs a command that names
        // an id.
        return content != null && MediaLineRef.spacesOnly(content.getString())
                && commandId(content, 0) != null;
    }

    /** スペーサーが指す識別子（UUID または msg）。 */
    public static String idOf(Component content) {
        if (content == null) {
            return null;
        }
        String command = commandId(content, 0);
        // The click command's target wins; plain text is parsed only when there is none.
        return command != null ? command : MediaLineRef.fromPlain(content.getString());
    }

    /** スペーサーへ付ける click コマンド。元のコマンドが同じ id を指せばそれを使い、なければ `media show <id>` にする。 */
    public static String commandString(Component content, String id) {
        // Reuses the message's own click command when it targets the same id, so clicking the
        // spacer behaves like clicking the original message.
        String original = firstCommand(content, 0);
        if (original != null && id.equals(MediaLineRef.commandTarget(original))) {
            return original;
        }
        return "media show " + id;
    }

    /** サムネ用の領域を確保する不可視スペーサー行を作る。 */
    public static List<Component> spacerLines(Font font, int innerWidth, int lineHeight, String command) {
        // Width comes from InlineThumbLayout and the measured space width (4 if unknown), capped
        // at 180 spaces. It then shrinks one space at a time until the text fits innerWidth - 4;
        // for example, innerWidth 100 gives a limit of 96.
        int target = InlineThumbLayout.maxWidth(innerWidth, thumbWidthPx);
        int spaceWidth = 4;
        if (font != null) {
            int measured = font.width(" ");
            if (measured > 0) {
                spaceWidth = measured;
            }
        }
        int count = Math.min(180, InlineThumbLayout.spaceCount(spaceWidth, target));
        String text = " ".repeat(count);
        if (font != null) {
            int limit = Math.max(1, innerWidth - 4);
            while (count > 1 && font.width(text) > limit) {
                count--;
                text = " ".repeat(count);
            }
        }
        Style style = Style.EMPTY.withClickEvent(new ClickEvent.RunCommand(command));
        // Every row shares the same text and click, so any row of the block sends the same
        // request, and paint treats the rows as one group.
        int rows = reservedRows(lineHeight);
        // 取得時の縦サイズ計算用に行数を覚える。
        String chatId = MediaLineRef.commandTarget(command);
        if (chatId != null) {
            RESERVED_ROWS.put(chatId, rows);
        }
        List<Component> lines = new ArrayList<>(rows);
        for (int i = 0; i < rows; i++) {
            lines.add(Component.literal(text).withStyle(style));
        }
        return lines;
    }

    /** 全メッセージからスペーサーの id を集め、生存集合・待ち行列・台帳・キャッシュを絞り込み、未取得分を自動取得へ積む。 */
    public static void retain(List<GuiMessage> messages) {
        // Only spacer messages contribute ids; everything derived below is pruned to this set.
        Set<String> spaced = new HashSet<>();
        if (messages != null) {
            for (GuiMessage message : messages) {
                if (message == null || message.content() == null || !isSpacer(message.content())) {
                    continue;
                }
                String id = idOf(message.content());
                if (id != null) {
                    spaced.add(id);
                }
            }
        }
        LIVE.clear();
        LIVE.addAll(spaced);
        // Queued automatic jobs for vanished ids are removed; viewer jobs stay even if their id
        // left chat.
        QUEUE.removeIf(job -> !job.openViewer && !spaced.contains(job.chatId));
        if (inflight != null && !inflight.openViewer && !spaced.contains(inflight.chatId)) {
            // The inflight automatic job is only marked dropped, not cleared, so its offer or
            // status is still consumed and not treated as a viewer request.
            inflight.dropped = true;
        }
        PHASE.keySet().removeIf(key -> !spaced.contains(key));
        CHAT_TO_ASSET.keySet().removeIf(key -> !spaced.contains(key));
        RESERVED_ROWS.keySet().removeIf(key -> !spaced.contains(key));
        if (enabled) {
            for (String id : spaced) {
                // A READY id whose texture was evicted from the LRU is reset, and with other
                // unrequested ids it is queued again.
                if (PHASE.get(id) == Phase.READY && !hasTexture(id)) {
                    PHASE.remove(id);
                }
                if (!PHASE.containsKey(id)) {
                    enqueueAuto(id);
                }
            }
        }
        // Assets to keep are the mapped assets of live ids plus live ids that are UUIDs;
        // everything else the LRU removes is released from the texture manager.
        Set<String> assets = new HashSet<>();
        for (String id : spaced) {
            String mapped = CHAT_TO_ASSET.get(id);
            if (mapped != null) {
                assets.add(mapped);
            }
            if (MediaLineRef.isUuid(id)) {
                assets.add(id);
            }
        }
        releaseAll(Minecraft.getInstance(), CACHE_LRU.retain(assets));
    }

    /** 表示中のスペーサー行を id ごとにまとめ、サムネまたは状態文言を描く。 */
    public static void paint(GuiGraphicsExtractor graphics, Font font, List<GuiMessage.Line> trimmed,
            int scroll, int linesPerPage, int lineHeight, int innerWidth, int guiHeight,
            double scale, int ticks, boolean fullyVisible) {
        // Lines are walked from the topmost visible one (i = window - 1) down to the newest (i =
        // 0). Consecutive lines with the same spacer id form one group, spanning the first line's
        // top to the last line's bottom. A null line, non-spacer, invisible line or new id draws
        // and closes the current group.
        if (graphics == null || font == null || trimmed == null || trimmed.isEmpty()
                || lineHeight <= 0 || linesPerPage <= 0 || scale <= 0.0d) {
            return;
        }
        int safeScroll = Math.max(0, scroll);
        // A negative scroll counts as 0; window is the number of lines actually on screen.
        int window = Math.min(trimmed.size() - safeScroll, linesPerPage);
        if (window <= 0) {
            return;
        }
        // チャットのスケール適用後の座標での下端。
        int chatBottom = Mth.floor((float) (guiHeight - 40) / (float) scale);
        String groupId = null;
        int top = 0;
        int bottom = 0;
        float groupAlpha = 1.0f;
        for (int i = window - 1; i >= 0; i--) {
            GuiMessage.Line line = trimmed.get(i + safeScroll);
            if (line == null || line.parent() == null) {
                drawGroup(graphics, font, groupId, top, bottom, groupAlpha, innerWidth);
                groupId = null;
                continue;
            }
            float lineAlpha = InlineThumbLayout.lineAlpha(ticks, line.addedTime(), fullyVisible);
            String id = spacerId(line.parent().content());
            if (id == null || lineAlpha <= ALPHA_EPSILON) {
                drawGroup(graphics, font, groupId, top, bottom, groupAlpha, innerWidth);
                groupId = null;
                continue;
            }
            // Example: guiHeight 240 at scale 1 gives chatBottom 200; with lineHeight 9 the line
            // at i = 2 spans 173 to 182.
            int lineBottom = chatBottom - i * lineHeight;
            int lineTop = lineBottom - lineHeight;
            if (groupId != null && !groupId.equals(id)) {
                drawGroup(graphics, font, groupId, top, bottom, groupAlpha, innerWidth);
                groupId = null;
            }
            if (groupId == null) {
                groupId = id;
                top = lineTop;
                bottom = lineBottom;
                groupAlpha = lineAlpha;
            } else {
                bottom = lineBottom;
                // A group is drawn with the faintest alpha among its lines, so it fades with its
                // oldest row.
                groupAlpha = Math.min(groupAlpha, lineAlpha);
            }
        }
        drawGroup(graphics, font, groupId, top, bottom, groupAlpha, innerWidth);
    }

    /** 全テクスチャを解放し、失敗・取得中以外の生存行を再取得に回す。 */
    public static void forgetTextures(Minecraft client) {
        // Textures are released even when disabled; only the re-queueing depends on the setting.
        releaseAll(client, CACHE_LRU.retain(Set.of()));
        if (!enabled) {
            return;
        }
        for (String id : new ArrayList<>(LIVE)) {
            // FAILED ids, ids still fetching and the inflight id are skipped, so nothing is
            // requested twice and failures are not retried.
            if (PHASE.get(id) != Phase.FAILED && !FETCHING.contains(id)
                    && (inflight == null || !id.equals(inflight.chatId))) {
                PHASE.remove(id);
                enqueueAuto(id);
            }
        }
    }

    /** 世代を進めて飛行中の完了を捨て、待ち行列と全台帳を空にする。 */
    public static void clear(Minecraft client) {
        // Raising the epoch makes loader results still in progress discarded in uploadPending.
        // drainPending closes those already queued.
        epoch++;
        QUEUE.clear();
        inflight = null;
        PHASE.clear();
        LIVE.clear();
        CHAT_TO_ASSET.clear();
        RESERVED_ROWS.clear();
        FETCHING.clear();
        swallowUntil = 0L;
        releaseAll(client, CACHE_LRU.retain(Set.of()));
        drainPending();
    }

    /** チャットの全メッセージから生存集合を再計算する。 */
    public static void rescan(Minecraft client) {
        if (client == null || client.gui == null || client.gui.hud == null) {
            return;
        }
        ChatComponent chat = client.gui.hud.getChat();
        if (chat == null) {
            return;
        }
        // Reads every stored chat message through the accessor, not just the visible lines.
        retain(((ChatMessagesAccessor) chat).fugu$allMessages());
    }

    public static void logFail(String what, Throwable error) {
        LOG.warn("{} failed: {}", what, error == null ? "-" : error.getClass().getSimpleName());
    }

    /** 1 メッセージ分のスペーサー群の領域にサムネか状態文言を描く。 */
    private static void drawGroup(GuiGraphicsExtractor graphics, Font font, String chatId,
            int top, int bottom, float alpha, int innerWidth) {
        // Draws the thumbnail if cached. Otherwise it shows a failure text for FAILED, and a
        // loading text once a fetch is queued, inflight or running. Anything thrown while drawing
        // is caught here so chat rendering continues.
        if (chatId == null || bottom <= top || alpha <= ALPHA_EPSILON) {
            return;
        }
        try {
            Thumb thumb = lookup(chatId);
            Phase phase = PHASE.get(chatId);
            // READY without a cached texture means it was evicted; resetting the phase lets the
            // branch below enqueue it again in this same call.
            if (thumb == null && phase == Phase.READY) {
                PHASE.remove(chatId);
                phase = null;
            }
            if (thumb != null) {
                int maxW = InlineThumbLayout.maxWidth(innerWidth, thumbWidthPx);
                int maxH = bottom - top;
                InlineThumbLayout.Box box = InlineThumbLayout.fit(thumb.width, thumb.height, maxW, maxH);
                applyFilter(thumb, box.width(), box.height());
                // The whole texture (0, 0, width, height) is scaled into the fitted box at the
                // left edge of the group's top.
                graphics.blit(RenderPipelines.GUI_TEXTURED, thumb.id, 0, top, 0, 0,
                        box.width(), box.height(), thumb.width, thumb.height,
                        thumb.width, thumb.height, ARGB.white(alpha));
            } else if (phase == Phase.FAILED) {
                graphics.text(font, "画像を表示できません", 0, textY(top, bottom),
                        ARGB.color(alpha, 0xFFFFCCAA));
            } else if (phase != Phase.LOADING && enabled) {
                // Enqueueing may do nothing, for example when disabled, so the loading text is
                // drawn only if the id really became LOADING or is fetching.
                enqueueAuto(chatId);
                if (PHASE.get(chatId) == Phase.LOADING || FETCHING.contains(chatId)) {
                    graphics.text(font, "読み込み中…", 0, textY(top, bottom),
                            ARGB.color(alpha, 0xFFDDDDDD));
                }
            } else if (phase == Phase.LOADING || FETCHING.contains(chatId)) {
                graphics.text(font, "読み込み中…", 0, textY(top, bottom),
                        ARGB.color(alpha, 0xFFDDDDDD));
            }
        } catch (Throwable t) {
            // 描画の失敗はここで止め、ログは一度だけ出す。
            if (!renderLogged) {
                renderLogged = true;
                logFail("thumb render", t);
            }
        }
    }

    private static int textY(int top, int bottom) {
        // Centers a 9-pixel text row in the group. Example: top 100, bottom 136 gives 100 + (36 -
        // 9) / 2 = 113; a group shorter than 9 puts the text at top.
        int height = InlineThumbLayout.FONT_PX;
        int maxH = bottom - top;
        return top + Math.max(0, (maxH - height) / 2);
    }

    /** チャット id から asset を引いて texture を参照する。UUID はそのまま asset キー候補。 */
    private static Thumb lookup(String chatId) {
        // Chat ids mapped by an offer use that asset; unmapped UUID ids are tried directly as
        // asset keys.
        String asset = CHAT_TO_ASSET.get(chatId);
        if (asset == null && MediaLineRef.isUuid(chatId)) {
            asset = chatId;
        }
        return asset == null ? null : CACHE_LRU.get(asset);
    }

    private static boolean hasTexture(String chatId) {
        String asset = CHAT_TO_ASSET.get(chatId);
        if (asset == null && MediaLineRef.isUuid(chatId)) {
            asset = chatId;
        }
        return asset != null && CACHE_LRU.contains(asset);
    }

    /** 未取得なら自動取得を待ち行列の末尾へ積む。失敗・取得済み・取得中・設定 off は積まない。 */
    private static void enqueueAuto(String id) {
        // Ids that already failed, are ready or are fetching are never queued. An id already
        // inflight or queued is only marked LOADING, which keeps it to one job.
        if (!enabled || id == null) {
            return;
        }
        Phase phase = PHASE.get(id);
        if (phase == Phase.FAILED || phase == Phase.READY || FETCHING.contains(id)) {
            return;
        }
        if (inflight != null && id.equals(inflight.chatId)) {
            PHASE.put(id, Phase.LOADING);
            return;
        }
        for (Job job : QUEUE) {
            if (id.equals(job.chatId)) {
                PHASE.put(id, Phase.LOADING);
                return;
            }
        }
        trimQueue();
        QUEUE.addLast(new Job(id, false));
        PHASE.put(id, Phase.LOADING);
    }

    /** 待ち自動を MAX_AUTOS 未満に抑え、古いものから捨てる。視聴要求は触らない。 */
    private static void trimQueue() {
        // Example: with 24 automatic jobs queued, the oldest one is removed, leaving 23, and the
        // caller's append brings it back to 24. A removed id loses its phase, so a later retain or
        // draw can queue it again.
        int autos = 0;
        for (Job job : QUEUE) {
            if (!job.openViewer) {
                autos++;
            }
        }
        if (autos < MAX_AUTOS) {
            return;
        }
        Iterator<Job> iterator = QUEUE.iterator();
        while (iterator.hasNext() && autos >= MAX_AUTOS) {
            Job job = iterator.next();
            if (!job.openViewer) {
                iterator.remove();
                PHASE.remove(job.chatId);
                autos--;
            }
        }
    }

    /** 設定 off 時は待ち自動だけ殺す。視聴要求は触らない。 */
    private static void dropQueuedAutos() {
        Iterator<Job> iterator = QUEUE.iterator();
        while (iterator.hasNext()) {
            Job job = iterator.next();
            if (!job.openViewer) {
                iterator.remove();
                PHASE.remove(job.chatId);
            }
        }
    }

    /** 同 id の待ちを全て外す。 */
    private static void removeQueued(String id) {
        QUEUE.removeIf(job -> id.equals(job.chatId));
    }

    /** 検査を通った offer の画像を背景スレッドで取得・縮小し、結果を PENDING へ積む。 */
    private static void schedule(Minecraft client, String chatId, MediaOfferDecoder.Offer offer) {
        // A missing offer or a rejected asset id or gateway marks the id FAILED with no download.
        if (offer == null || client == null) {
            PHASE.put(chatId, Phase.FAILED);
            return;
        }
        if (MediaPreviewClient.rejectAssetId(offer.assetId()) != null
                || MediaPreviewClient.rejectGateway(offer.gatewayUrl()) != null) {
            PHASE.put(chatId, Phase.FAILED);
            return;
        }
        String asset = offer.assetId();
        CHAT_TO_ASSET.put(chatId, asset);
        // Another chat id may already have loaded the same asset; then the id becomes READY
        // without fetching.
        if (hasTexture(chatId)) {
            PHASE.put(chatId, Phase.READY);
            return;
        }
        if (!FETCHING.add(chatId)) {
            return;
        }
        PHASE.put(chatId, Phase.LOADING);
        int captured = epoch;
        int capturedScale = scaleEpoch;
        // Maximum size: width at most 320, height is line height times reserved rows. Example:
        // lineHeight 9 and 8 rows give maxH 72. Rows fall back to the current setting when
        // spacerLines never recorded this id.
        int maxW = Math.min(InlineThumbLayout.MAX_WIDTH, thumbWidthPx);
        int lineHeight = InlineThumbLayout.lineHeight(chatSpacing(client));
        int rows = RESERVED_ROWS.getOrDefault(chatId, reservedRows(lineHeight));
        int maxH = lineHeight * Math.max(1, rows);
        double pixels = pixelsPerUnit(client);
        List<String> ordered = MediaGatewayState.fetchOrder(offer.gatewayUrl());
        // 順序が空なら offer の gateway だけで取得する。
        List<String> gateways = ordered.isEmpty() ? List.of(offer.gatewayUrl()) : ordered;
        LOG.info("media thumb fetch gateway={}", gateways.get(0));
        String token = offer.readToken();
        // Every path inside the task adds a Decoded, so uploadPending always removes the id from
        // FETCHING. An epoch changed by clear skips the download entirely.
        LOADER.execute(() -> {
            NativeImage image = null;
            try {
                if (captured != epoch) {
                    PENDING.add(new Decoded(captured, capturedScale, chatId, asset, null, false));
                    return;
                }
                MediaPreviewClient.Fetch fetch = MediaPreviewClient.fetchWithFallback(
                        gateways, asset, token, 3000, 20000, false, THUMB_FETCH_EDGE,
                        next -> LOG.info("media thumb fetch fallback next={}", next));
                PreviewDecode.Plan plan = PreviewDecode.from(fetch);
                if (!plan.ok() || plan.pngs().isEmpty()) {
                    PENDING.add(new Decoded(captured, capturedScale, chatId, asset, null, false));
                    return;
                }
                image = NativeImage.read(plan.pngs().get(0));
                // shrink may return the same object; the original is closed only when a new image
                // replaced it.
                NativeImage small = shrink(image, maxW, maxH, pixels);
                if (small != image) {
                    image.close();
                }
                PENDING.add(new Decoded(captured, capturedScale, chatId, asset, small, true));
            } catch (Throwable t) {
                if (image != null && !image.isClosed()) {
                    image.close();
                }
                PENDING.add(new Decoded(captured, capturedScale, chatId, asset, null, false));
                logFail("thumb decode", t);
            }
        });
    }

    /** 表示枠と画素密度に合わせたテクスチャ寸法へ縮める。同寸ならそのまま返す。 */
    private static NativeImage shrink(NativeImage image, int maxW, int maxH, double pixelsPerUnit) {
        // First fits the source into the display box, then asks textureSize how many texture
        // pixels that box needs at the current pixel density. An unchanged size returns the input
        // image itself.
        int srcW = Math.max(1, image.getWidth());
        int srcH = Math.max(1, image.getHeight());
        InlineThumbLayout.Box display = InlineThumbLayout.fit(srcW, srcH, maxW, maxH);
        InlineThumbLayout.Box box = InlineThumbLayout.textureSize(srcW, srcH, display.width(), display.height(), pixelsPerUnit);
        if (box.width() == srcW && box.height() == srcH) {
            return image;
        }
        int[] src = image.getPixels();
        // Falls back to reading pixel by pixel when getPixels gives no array or one shorter than
        // width times height.
        if (src == null || (long) srcW * (long) srcH > src.length) {
            src = new int[srcW * srcH];
            for (int y = 0; y < srcH; y++) {
                for (int x = 0; x < srcW; x++) {
                    src[y * srcW + x] = image.getPixel(x, y);
                }
            }
        }
        int[] scaled = ThumbPixels.scale(src, srcW, srcH, box.width(), box.height());
        if (scaled == null) {
            throw new IllegalStateException("scale");
        }
        NativeImage out = new NativeImage(box.width(), box.height(), false);
        // If filling the new image throws, it is closed here; on success ownership passes to the
        // caller.
        boolean handedOff = false;
        try {
            for (int y = 0; y < box.height(); y++) {
                for (int x = 0; x < box.width(); x++) {
                    out.setPixel(x, y, scaled[y * box.width() + x]);
                }
            }
            handedOff = true;
            return out;
        } finally {
            if (!handedOff) {
                out.close();
            }
        }
    }

    private static void uploadPending(Minecraft client) {
        // One result per tick. FETCHING is cleared first so the id can be fetched again whatever
        // the outcome.
        Decoded decoded = PENDING.poll();
        if (decoded == null) {
            return;
        }
        FETCHING.remove(decoded.chatId);
        if (decoded.epoch != epoch || decoded.scaleEpoch != scaleEpoch) {
            // 世代不一致の結果はテクスチャ化せず捨てる。
            closeImage(decoded.image);
            // Only a scale change, with an unchanged epoch, triggers a refetch for an id still in
            // chat; results from before clear are just dropped.
            if (decoded.epoch == epoch && decoded.chatId != null && LIVE.contains(decoded.chatId)) {
                // 倍率変更だけなら取得し直す。
                PHASE.remove(decoded.chatId);
                enqueueAuto(decoded.chatId);
            }
            return;
        }
        if (!decoded.ok || decoded.image == null) {
            closeImage(decoded.image);
            if (decoded.chatId != null && LIVE.contains(decoded.chatId)) {
                PHASE.put(decoded.chatId, Phase.FAILED);
            }
            return;
        }
        if (!LIVE.contains(decoded.chatId)) {
            closeImage(decoded.image);
            return;
        }
        try {
            int width = Math.max(1, decoded.image.getWidth());
            int height = Math.max(1, decoded.image.getHeight());
            // Texture path is the asset id lower-cased with hyphens removed, so one asset always
            // maps to the same identifier.
            String path = "thumb/" + decoded.assetId.toLowerCase(Locale.ROOT).replace("-", "");
            Identifier id = Identifier.fromNamespaceAndPath("fugu", path);
            // 同じ asset の古いテクスチャは先に解放する。
            Thumb previous = CACHE_LRU.remove(decoded.assetId);
            releaseOne(client, previous);
            ThumbTexture texture = new ThumbTexture(decoded.image);
            // If registration throws, the texture is closed here; once registered, the texture
            // manager owns it.
            boolean handedToManager = false;
            try {
                client.getTextureManager().register(id, texture);
                handedToManager = true;
            } finally {
                if (!handedToManager) {
                    texture.close();
                }
            }
            // Adding may evict least recently used thumbs, whose textures are released at once.
            List<Thumb> evicted = CACHE_LRU.put(decoded.assetId, new Thumb(id, width, height));
            releaseAll(client, evicted);
            CHAT_TO_ASSET.put(decoded.chatId, decoded.assetId);
            if (LIVE.contains(decoded.chatId)) {
                PHASE.put(decoded.chatId, Phase.READY);
            }
        } catch (Throwable t) {
            closeImage(decoded.image);
            if (LIVE.contains(decoded.chatId)) {
                PHASE.put(decoded.chatId, Phase.FAILED);
            }
            logFail("thumb upload", t);
        }
    }

    private static void drainPending() {
        Decoded decoded;
        while ((decoded = PENDING.poll()) != null) {
            closeImage(decoded.image);
        }
    }

    private static void closeImage(NativeImage image) {
        if (image != null && !image.isClosed()) {
            image.close();
        }
    }

    private static void releaseAll(Minecraft client, List<Thumb> thumbs) {
        if (thumbs == null) {
            return;
        }
        for (Thumb thumb : thumbs) {
            releaseOne(client, thumb);
        }
    }

    /** GUI スケール・チャット倍率・行間の変化を検出し、テクスチャを作り直させる。 */
    private static void followScale(Minecraft client) {
        // Settings that cannot be read skip this tick rather than count as a change.
        int gui;
        double chat;
        double spacing;
        try {
            if (client.getWindow() == null) {
                return;
            }
            gui = client.getWindow().getGuiScale();
            chat = chatScale(client);
            spacing = chatSpacing(client);
        } catch (Throwable t) {
            return;
        }
        int guiKey = Math.max(1, gui);
        long chatKey = Double.doubleToLongBits(chat);
        long spacingKey = Double.doubleToLongBits(spacing);
        // The first successful reading only records the values, so startup does not discard
        // textures.
        if (!scaleSeen) {
            scaleSeen = true;
            seenGui = guiKey;
            seenChatBits = chatKey;
            seenChatSpacingBits = spacingKey;
            return;
        }
        if (seenGui == guiKey && seenChatBits == chatKey && seenChatSpacingBits == spacingKey) {
            return;
        }
        seenGui = guiKey;
        seenChatBits = chatKey;
        seenChatSpacingBits = spacingKey;
        // Example: GUI scale 2 to 3. scaleEpoch moves on so running downloads are refetched at the
        // new density, and forgetTextures re-queues all live thumbnails.
        scaleEpoch++;
        try {
            forgetTextures(client);
        } catch (Throwable t) {
            logFail("thumb scale", t);
        }
    }

    private static int reservedRows(int lineHeight) {
        // A positive pixel height wins; otherwise the legacy line count is clamped by
        // InlineThumbSettings.
        if (thumbHeightPx > 0) {
            return InlineThumbLayout.rowsForHeight(thumbHeightPx, lineHeight);
        }
        return InlineThumbSettings.clampLines(heightLines);
    }

    /** 表示寸法とテクスチャ寸法から線形補間の要否を決めて反映する。 */
    private static void applyFilter(Thumb thumb, int displayWidth, int displayHeight) {
        // Runs on every draw, because the displayed size changes with chat width and scale. Any
        // failure leaves the texture's current filter.
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || client.getTextureManager() == null) {
                return;
            }
            if (client.getTextureManager().getTexture(thumb.id) instanceof ThumbTexture texture) {
                texture.filter(InlineThumbLayout.needsLinear(thumb.width, thumb.height, displayWidth, displayHeight, pixelsPerUnit(client)));
            }
        } catch (Throwable ignored) {
        }
    }

    /** GUI スケールとチャット倍率から UI 単位あたりの画素密度を求める。 */
    private static double pixelsPerUnit(Minecraft client) {
        // GUI scale falls back to 1 when the window is missing or throws.
        int gui = 1;
        try {
            if (client != null && client.getWindow() != null) {
                gui = client.getWindow().getGuiScale();
            }
        } catch (Throwable ignored) {
            gui = 1;
        }
        return InlineThumbLayout.pixelsPerUnit(gui, chatScale(client));
    }

    private static double chatScale(Minecraft client) {
        return optionDouble(client, true);
    }

    private static double chatSpacing(Minecraft client) {
        return optionDouble(client, false);
    }

    private static double optionDouble(Minecraft client, boolean scale) {
        // Non-finite or non-positive values, missing options and exceptions fall back to 1.0 for
        // scale and 0.0 for spacing; a real spacing of 0 also ends at the 0.0 fallback.
        try {
            if (client == null || client.options == null) {
                return scale ? 1.0d : 0.0d;
            }
            Object value = scale
                    ? (Double) client.options.chatScale().get()
                    : (Double) client.options.chatLineSpacing().get();
            if (value instanceof Number number) {
                double parsed = number.doubleValue();
                if (Double.isFinite(parsed) && parsed > 0.0d) {
                    return parsed;
                }
            }
        } catch (Throwable ignored) {
            // 取得できなければ標準値を使う。
        }
        return scale ? 1.0d : 0.0d;
    }

    private static void releaseOne(Minecraft client, Thumb thumb) {
        if (thumb == null || client == null) {
            return;
        }
        try {
            client.getTextureManager().release(thumb.id);
        } catch (Throwable t) {
            logFail("thumb release", t);
        }
    }

    private static String spacerId(Component content) {
        if (!isSpacer(content)) {
            return null;
        }
        return idOf(content);
    }

    /** 子要素を深さ 8 まで辿り、最初の run_command が指す id を取る。 */
    private static String commandId(Component component, int depth) {
        // Returns the target of the first run_command found depth-first, or null when there is
        // none or it names no id.
        String raw = firstCommand(component, depth);
        return raw == null ? null : MediaLineRef.commandTarget(raw);
    }

    private static String firstCommand(Component component, int depth) {
        // Checks the component's own style first, then its siblings in order; levels 0 through 8
        // are searched, and deeper nesting is ignored.
        if (component == null || depth > 8) {
            return null;
        }
        String here = clickCommand(component.getStyle());
        if (here != null) {
            return here;
        }
        List<Component> siblings = component.getSiblings();
        if (siblings == null) {
            return null;
        }
        for (Component sibling : siblings) {
            String nested = firstCommand(sibling, depth + 1);
            if (nested != null) {
                return nested;
            }
        }
        return null;
    }

    private static String clickCommand(Style style) {
        if (style == null) {
            return null;
        }
        ClickEvent event = style.getClickEvent();
        // Only run_command clicks count; other click actions give null.
        return event instanceof ClickEvent.RunCommand run ? run.command() : null;
    }

    private static void tell(Minecraft client, String message) {
        // Shows a local system message with the "[fugu]" prefix; nothing is sent without a player
        // or for blank text.
        if (client.player != null && message != null && !message.isBlank()) {
            client.player.sendSystemMessage(Component.literal("[fugu] " + message));
        }
    }
}
