/*
 * Draws the jukebox HUD each frame from one registered hook. It picks a single session to show,
 * asks HudLayoutCalculator where the card or mini-bar and the toast go (given the slot-odds
 * panel's measured size), then draws either the full card or the compact bar, plus any live toast.
 * The previous frame's nanosecond stamp is kept in a static field so the visualizer advances by
 * the real elapsed time. Bar heights live in one static array that carries over between frames, so
 * paused bars fade out instead of vanishing.
 */
package dev.fugu.companion.fabric.client.jukebox;

import dev.fugu.companion.client.HudLayoutCalculator;
import dev.fugu.companion.client.HudLayoutCalculator.Layout;
import dev.fugu.companion.client.HudLayoutCalculator.Rect;
import dev.fugu.companion.fabric.client.SlotOddsHudOverlay;
import dev.fugu.companion.fabric.client.SlotOddsHudOverlay.SlotPanel;
import dev.fugu.companion.fabric.client.jukebox.JukeboxAudioEngine.LivePosition;
import dev.fugu.companion.fabric.jukebox.JukeboxClientState;
import dev.fugu.companion.fabric.jukebox.JukeboxClientState.ClientJukeboxSession;
import dev.fugu.companion.fabric.jukebox.JukeboxClientState.SessionMode;
import dev.fugu.jukebox.core.dsp.ParametricEqProcessor;
import dev.fugu.jukebox.core.model.NotionPalette;
import dev.fugu.jukebox.core.model.TrackMeta;
import dev.fugu.jukebox.core.policy.EffectiveEq;
import dev.fugu.jukebox.core.policy.EqPolicy;
import dev.fugu.jukebox.core.viz.VisualizerLookaheadBuffer;

import java.util.Optional;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;

/**
 * Renders the jukebox HUD: the now-playing card (or compact mini-bar) and the
 * toast, placed by {@link HudLayoutCalculator} next to the slot-odds panel.
 */
public final class JukeboxNowPlayingHud {
    /**
     * Key under which register() adds the element to the HUD registry.
     */
    private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("fugu", "jukebox_now_playing");

    private static final int CARD_X = 8;
    /**
     * Fixed full-card size in GUI-scaled pixels; inner elements are placed relative to it, e.g.
     * the progress bar is CARD_W minus the text column offset minus an 8 px margin wide.
     */
    private static final int CARD_W = 194;
    private static final int CARD_H = 88;
    private static final int COVER_SIZE = 40;

    /**
     * A toast is drawn only while fewer than this many milliseconds have passed since it was
     * received; older toasts are skipped, not cleared.
     */
    private static final long TOAST_DURATION_MS = 4200L;

    /**
     * Sixteen bar heights shared across frames: sampleAt writes into it while playing, otherwise
     * it is scaled down in place, so values persist from frame to frame.
     */
    private static final float[] VIZ_SCRATCH = new float[16];

    /**
     * System.nanoTime of the previous frame; zero means no frame has run yet, which makes the
     * first delta fall back to one sixtieth of a second.
     */
    private static long lastFrameNanos;

    private JukeboxNowPlayingHud() {
    }

    // ---------------- Hook registration ----------------

    private static volatile boolean registered;

    /**
     * Adds the element only on the first call; later calls return because of the registered flag.
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        HudElementRegistry.addLast(HUD_ID, JukeboxNowPlayingHud::extractRenderState);
    }

    /**
     * Per-frame hook; does nothing until a player and level exist, so no session lookup or layout
     * happens on menus.
     */
    private static void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.player == null || client.level == null) {
            return;
        }
        Font font = client.font;
        int sw = client.getWindow().getGuiScaledWidth();
        int sh = client.getWindow().getGuiScaledHeight();

        // Wall-clock millis drive toast age and the audio clock, while nanoTime gives the frame
        // delta, e.g. frames 16.7 ms apart give dtSec of about 0.0167.
        long nowMs = System.currentTimeMillis();
        long nowNanos = System.nanoTime();
        double dtSec = lastFrameNanos == 0
                ? 1.0 / 60.0
                : (nowNanos - lastFrameNanos) / 1_000_000_000.0;
        lastFrameNanos = nowNanos;

        JukeboxClientState state = JukeboxClientMod.state();
        ClientJukeboxSession primary = selectPrimarySession(client, state);
        JukeboxClientState.ToastMessage toast = state.lastToast();
        // A toast shows only if one exists, has non-blank text and is younger than
        // TOAST_DURATION_MS.
        boolean toastVisible = toast != null
                && !toast.message().isBlank()
                && nowMs - toast.receivedAtMs() < TOAST_DURATION_MS;

        // Only the slot-odds panel's measured size is needed here, for the layout.
        Optional<SlotPanel> slotPanel = SlotOddsHudOverlay.measureIfVisible(client);

        // Absent slot panel passes zero width and height, so the layout places the jukebox and
        // toast as if the panel were not there.
        Layout layout = HudLayoutCalculator.compute(
                sw, sh,
                primary != null,
                toastVisible,
                slotPanel.isPresent(),
                slotPanel.map(SlotPanel::width).orElse(0),
                slotPanel.map(SlotPanel::height).orElse(0));

        // Now-Playing card / Compact Mini-Bar
        if (primary != null) {
            Rect jb = layout.jukebox();
            // The layout decides between the compact bar, drawn in the layout's rectangle size,
            // and the full card, which uses the fixed CARD_W by CARD_H size at the layout's
            // origin.
            if (layout.jukeboxCompact()) {
                renderCompactMiniBar(g, font, primary, jb.x(), jb.y(), jb.width(), jb.height());
            } else {
                renderNowPlayingCard(g, font, state, primary, jb.x(), jb.y(), nowMs, dtSec);
            }
        }

        // Toast position comes from the layout.
        if (toastVisible) {
            Rect tRect = layout.toast();
            renderToast(g, font, toast, tRect.x(), tRect.y(), tRect.width(), tRect.height());
        }
    }

    // ---------------- Compact Mini-Bar Drawing ----------------

    private static void renderCompactMiniBar(
            GuiGraphicsExtractor g, Font font, ClientJukeboxSession session,
            int x, int y, int w, int h) {
        NotionDraw.drawCard(g, x, y, w, h, 6, NotionPalette.HUD_BG, NotionPalette.HAIRLINE);

        TrackMeta track = session.track();
        String title;
        String coverHash = "";

        // Vanilla discs show a prettified sound id, tracks show their title, anything else a
        // generic label; only the track branch sets a cover hash.
        if (session.mode() == SessionMode.VANILLA_DISC) {
            title = session.discSoundId().isBlank() ? "バニラレコード" : prettyDiscName(session.discSoundId());
        } else if (track != null) {
            title = track.title().isBlank() ? "無題のトラック" : track.title();
            coverHash = track.coverHash();
        } else {
            title = "再生中";
        }

        int coverSize = 16;
        int coverX = x + 4;
        // Centres the 16 px cover vertically but never closer than 1 px to the top, e.g. h=20
        // gives offset 2, while h=12 gives max(1, -2) = 1.
        int coverY = y + Math.max(1, (h - coverSize) / 2);
        Identifier coverTex = JukeboxClientMod.coverCache().getOrLoad(coverHash);
        NotionDraw.drawCover(g, font, coverTex, coverX, coverY, coverSize);

        int textX = coverX + coverSize + 6;
        // Width left after the cover and a 6 px right margin, with a 20 px floor so very narrow
        // bars still trim to something.
        int maxTextW = Math.max(20, w - (textX - x) - 6);

        // Paused sessions get a pause glyph prefix, which is trimmed together with the title.
        String statePrefix = session.paused() ? "⏸ " : "";
        int textY = y + Math.max(1, (h - font.lineHeight) / 2);
        g.text(font, NotionDraw.trim(font, statePrefix + title, maxTextW), textX, textY, NotionPalette.INK, false);
    }

    // ---------------- Drawing ----------------

    private static void renderNowPlayingCard(
            GuiGraphicsExtractor g, Font font, JukeboxClientState state, ClientJukeboxSession session,
            int x, int y, long nowMs, double dtSec) {
        NotionDraw.drawCard(g, x, y, CARD_W, CARD_H, 8, NotionPalette.HUD_BG, NotionPalette.HAIRLINE);

        // Ownership decides the badge style, the EQ stages used for the visualizer, the plot
        // height and whether the grab hint appears.
        boolean isOwn = JukeboxClientMod.audioEngine().isOwn(session);
        TrackMeta track = session.track();

        String title;
        String artist;
        long durationMs;
        String coverHash = "";

        if (session.mode() == SessionMode.VANILLA_DISC) {
            title = session.discSoundId().isBlank() ? "バニラレコード" : prettyDiscName(session.discSoundId());
            artist = "Minecraft Disc (EQ有効)";
            durationMs = 0L;
        } else if (track != null) {
            title = track.title().isBlank() ? "無題のトラック" : track.title();
            artist = track.artist().isBlank() ? "Unknown Artist" : track.artist();
            durationMs = track.durationMs();
            coverHash = track.coverHash();
        } else {
            title = "再生中";
            artist = "";
            durationMs = 0L;
        }

        // Cover.
        int coverX = x + 8;
        int coverY = y + 8;
        Identifier coverTex = JukeboxClientMod.coverCache().getOrLoad(coverHash);
        NotionDraw.drawCover(g, font, coverTex, coverX, coverY, COVER_SIZE);

        // Badge: top-right (drawn first so title trim can reserve space).
        String badgeText = isOwn ? "自分" : ("他: " + (session.ownerName().isBlank() ? "?" : session.ownerName()));
        // Text is trimmed to 64 px, then the pill is text width plus 8, capped at 72, e.g. 50 px
        // of text gives a 58 px pill.
        badgeText = NotionDraw.trim(font, badgeText, 64);
        int badgeW = Math.min(72, font.width(badgeText) + 8);
        // Right-aligns the badge 8 px inside the card edge; the title width below is derived from
        // this x.
        int badgeX = x + CARD_W - 8 - badgeW;
        int badgeY = y + 7;
        NotionDraw.drawPill(g, font, badgeX, badgeY, badgeW, 12,
                badgeText,
                isOwn ? NotionPalette.SKY_TINT : NotionPalette.CANVAS,
                isOwn ? NotionPalette.ACCENT_BLUE : NotionPalette.HAIRLINE,
                isOwn ? NotionPalette.ACCENT_BLUE : NotionPalette.GRAPHITE);

        // Title + artist (right of cover, left of badge).
        int textX = coverX + COVER_SIZE + 8;
        // The title stops 4 px before the badge, with a 24 px floor; the artist line has no badge
        // beside it and runs to the card's right margin.
        int titleMaxW = Math.max(24, badgeX - textX - 4);
        String statePrefix = session.paused() ? "⏸ " : "";
        g.text(font, NotionDraw.trim(font, statePrefix + title, titleMaxW), textX, y + 9, NotionPalette.INK, false);
        g.text(font, NotionDraw.trim(font, artist, CARD_W - (textX - x) - 8), textX, y + 21, NotionPalette.MUTED, false);

        // Progress bar. Position comes from the local audio clock.
        long audioClockMs = JukeboxClientMod.audioEngine().audioClockMs(session.sessionId(), nowMs);
        // Progress as a fraction of duration, e.g. 30000 of 120000 ms gives 0.25; vanilla discs
        // and sessions without a track have duration 0 and show an empty bar.
        float progress = durationMs > 0 ? (float) audioClockMs / durationMs : 0.0f;
        int progX = textX;
        int progY = y + 34;
        int progW = CARD_W - (textX - x) - 8;
        NotionDraw.drawProgressBar(g, progX, progY, progW, 3, progress, NotionPalette.HAIRLINE, NotionPalette.ACCENT_BLUE);

        // Time label below the bar.
        String timeText = durationMs > 0
                ? NotionDraw.formatDuration(audioClockMs) + " / " + NotionDraw.formatDuration(durationMs)
                : NotionDraw.formatDuration(audioClockMs);
        Matrix3x2fStack pose = g.pose();
        // Push and pop keep the scale confined to this label; translating before scaling keeps the
        // label's position in unscaled GUI pixels.
        pose.pushMatrix();
        // Draw the label at 75% scale.
        pose.translate(progX, y + 40);
        pose.scale(0.75f, 0.75f);
        g.text(font, timeText, 0, 0, NotionPalette.MUTED, false);
        pose.popMatrix();

        // Spectrum bars; own sessions get a taller plot.
        VisualizerLookaheadBuffer vizBuf = state.vizBuffer(session.sessionId());
        // The effective EQ from ownership, user settings and emitter EQ is reduced to a 16-point
        // curve that shapes the sampled spectrum.
        EffectiveEq effectiveEq = EqPolicy.resolveEffectiveStages(isOwn, state.settings().eq(), session.emitterEq());
        float[] eqCurve16 = ParametricEqProcessor.computeVisualResponse16(effectiveEq);
        // Sampling needs both a buffer and an unpaused session; otherwise the previous frame's
        // bars are reused and decayed.
        if (vizBuf != null && !session.paused()) {
            vizBuf.sampleAt(audioClockMs, dtSec, eqCurve16, VIZ_SCRATCH);
        } else {
            // Decay toward zero when paused or without a buffer.
            for (int i = 0; i < VIZ_SCRATCH.length; i++) {
                // Each frame multiplies by 0.85, so after 10 frames a bar is at about 0.2 of its
                // height.
                VIZ_SCRATCH[i] *= 0.85f;
            }
        }
        int vizX = x + 8;
        int vizY = y + 54;
        int vizW = CARD_W - 16;
        // Own sessions get a 26 px plot; others get 19 px, leaving room for the grab hint drawn at
        // y + 76.
        int vizH = isOwn ? 26 : 19;
        NotionDraw.drawVisualizerBars(g, vizX, vizY, vizW, vizH,
                VIZ_SCRATCH, 16,
                NotionPalette.ACCENT_BLUE, NotionPalette.ACCENT_BLUE_HOVER);

        // Grab hint for other players' sessions that aren't vanilla discs.
        if (!isOwn && session.mode() != SessionMode.VANILLA_DISC) {
            pose.pushMatrix();
            pose.translate(x + 8, y + 76);
            pose.scale(0.75f, 0.75f);
            g.text(font, "★ /jb grab または 設定「周囲」から1クリック取得", 0, 0, NotionPalette.ACCENT_BLUE, false);
            pose.popMatrix();
        }
    }

    private static void renderToast(
            GuiGraphicsExtractor g, Font font, JukeboxClientState.ToastMessage toast,
            int x, int y, int w, int h) {
        // Enforces a minimum toast size of 40 by 16 even if the layout gives less.
        int cardW = Math.max(40, w);
        int cardH = Math.max(16, h);
        // Levels are matched case-insensitively, with two spellings each; any other level gets the
        // default accent.
        int accent = switch (toast.level().toUpperCase()) {
            case "ERROR", "DANGER" -> NotionPalette.DANGER;
            case "WARN", "WARNING" -> NotionPalette.WARNING;
            case "SUCCESS", "OK" -> NotionPalette.SUCCESS;
            default -> NotionPalette.ACCENT_BLUE;
        };
        // Reserves 18 px of the width for the stripe and padding, with a 16 px floor.
        String msg = NotionDraw.trim(font, toast.message(), Math.max(16, cardW - 18));
        NotionDraw.drawCard(g, x, y, cardW, cardH, 6, NotionPalette.HUD_BG, accent);
        // Accent stripe on the left.
        g.fill(x + 3, y + 4, x + 5, y + cardH - 4, accent);
        g.text(font, msg, x + 10, y + (cardH - font.lineHeight) / 2, NotionPalette.INK, false);
    }

    // ---------------- Session selection ----------------

    /**
     * Choose which session to render. Only sessions in the listener's world and
     * within their range count; among them the lowest score wins, where the
     * score is the distance, lowered for own sessions and raised for paused ones.
     * Returns {@code null} if no session is applicable (e.g., another
     * dimension).
     */
    public static ClientJukeboxSession selectPrimarySession(Minecraft client, JukeboxClientState state) {
        if (client == null || client.player == null || client.level == null) {
            return null;
        }
        // Each session's world is compared with this dimension key through
        // JukeboxClientState.worldsMatch.
        String worldKey = client.level.dimension().identifier().toString();
        double px = client.player.getX();
        double py = client.player.getY();
        double pz = client.player.getZ();

        ClientJukeboxSession best = null;
        double bestScore = Double.MAX_VALUE;
        for (ClientJukeboxSession s : state.sessions()) {
            // Positions come from the audio engine, so a session is placed where its sound
            // currently plays.
            LivePosition pos = JukeboxClientMod.audioEngine().resolveSessionPosition(s);
            if (!JukeboxClientState.worldsMatch(pos.world(), worldKey)) {
                continue;
            }
            double dx = pos.x() - px;
            double dy = pos.y() - py;
            double dz = pos.z() - pz;
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            // A non-positive maxRange falls back to 48 blocks.
            double maxRange = s.maxRange() > 0 ? s.maxRange() : 48.0;
            if (dist > maxRange) {
                continue;
            }
            boolean own = JukeboxClientMod.audioEngine().isOwn(s);
            // For example, an own session 10 blocks away scores 6 and beats another player's
            // session at 7 blocks, while a paused own session at 10 blocks scores 14.
            double score = dist
                    - (own ? 4.0 : 0.0)
                    + (s.paused() ? 8.0 : 0.0);
            // Strict less-than, so on equal scores the session met first in iteration order is
            // kept.
            if (score < bestScore) {
                bestScore = score;
                best = s;
            }
        }
        return best;
    }

    // ---------------- Helpers ----------------

    private static String prettyDiscName(String discSoundId) {
        // Strips any namespace before the colon and a music_disc. prefix, e.g.
        // minecraft:music_disc.cat becomes "Disc: cat"; an id without either part is shown whole.
        String s = discSoundId;
        int colon = s.indexOf(':');
        if (colon >= 0) {
            s = s.substring(colon + 1);
        }
        if (s.startsWith("music_disc.")) {
            s = s.substring("music_disc.".length());
        }
        return "Disc: " + s;
    }
}
