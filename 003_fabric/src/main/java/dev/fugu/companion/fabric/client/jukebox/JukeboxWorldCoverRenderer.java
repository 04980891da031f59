/*
 * Each frame, once register has hooked the level-render collect-submits event, walks the client
 * jukebox sessions and skips vanilla-disc ones and those in another dimension. For each remaining
 * session it works out a camera-relative spot above the jukebox or the player and submits a
 * spinning textured cover quad. Within a closer range it also submits a title/artist label that
 * faces the camera. Spin and bob come from wall-clock time, so every cover moves in step, and both
 * stay at zero when reduce motion is on. Each submission pushes and pops the pose stack, so one
 * session's transforms never carry over to the next.
 */
package dev.fugu.companion.fabric.client.jukebox;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.fugu.companion.fabric.client.FovClientSettings;
import dev.fugu.companion.fabric.jukebox.JukeboxClientState;
import dev.fugu.jukebox.core.model.NotionPalette;
import dev.fugu.jukebox.core.model.TrackMeta;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * Renders a rotating cover quad, plus a title/artist billboard when close enough, above
 * each non-vanilla jukebox session in the player's world. The quad is submitted as custom
 * geometry through the SubmitNodeCollector and is double-sided (front+back).
 */
public final class JukeboxWorldCoverRenderer {

    /**
     * Half the quad's edge in block units, so the cover is 0.62 blocks wide; the label position
     * also adds it to reach the cover's top edge.
     */
    private static final float COVER_HALF_SIZE = 0.31F;
    private static final double PLACED_Y_OFFSET = 1.35;  // above jukebox top face
    private static final double BACKPACK_Y_OFFSET = 2.35; // above player head
    /**
     * Compared against the squared camera distance, so no square root is needed: covers are culled
     * beyond 48 blocks and labels beyond 24.
     */
    private static final double COVER_MAX_DIST_SQ = 48.0 * 48.0;
    private static final double TEXT_MAX_DIST_SQ = 24.0 * 24.0;

    /**
     * Set by the first register call so that later calls return before adding a second listener.
     */
    private static volatile boolean registered;

    private JukeboxWorldCoverRenderer() {}

    public static void register() {
        if (registered) return;
        registered = true;
        LevelRenderEvents.COLLECT_SUBMITS.register(JukeboxWorldCoverRenderer::onCollectSubmits);
    }

    /**
     * Returns early, drawing nothing, when there is no level, no session, no camera position, or
     * no pose stack or collector.
     */
    private static void onCollectSubmits(LevelRenderContext context) {
        Minecraft client = Minecraft.getInstance();
        if (client == null || client.level == null) return;
        JukeboxClientState state = JukeboxClientMod.state();
        if (state.sessions().isEmpty()) return;

        var cameraState = context.levelState().cameraRenderState;
        if (cameraState == null || cameraState.pos == null) return;

        var poseStack = context.poseStack();
        var collector = context.submitNodeCollector();
        if (poseStack == null || collector == null) return;

        String clientWorld = client.level.dimension().identifier().toString();
        Vec3 camPos = cameraState.pos;

        long nowMs = System.currentTimeMillis();
        boolean reduceMotion = FovClientSettings.reduceMotion();
        // One full turn every 10 s; for example, 2,500 ms into the cycle gives 0.25 of 2π, which
        // is π/2.
        float spinAngleRad = reduceMotion ? 0F
            : (float) ((nowMs % 10_000L) / 10_000.0 * (Math.PI * 2));
        // Sine bob with a 3 s period and 0.045-block amplitude; 750 ms into the cycle gives
        // sin(π/2), so the cover sits 0.045 higher.
        float bobY = reduceMotion ? 0F
            : (float) (Math.sin((nowMs % 3_000L) / 3_000.0 * Math.PI * 2) * 0.045);

        for (JukeboxClientState.ClientJukeboxSession session : state.sessions()) {
            if (session.mode() == JukeboxClientState.SessionMode.VANILLA_DISC) {
                continue;
            }
            // Resolved on every frame, so a session that moves is followed; its world is then
            // matched against the client's dimension identifier string.
            JukeboxAudioEngine.LivePosition live =
                JukeboxClientMod.audioEngine().resolveSessionPosition(session);
            if (!JukeboxClientState.worldsMatch(live.world(), clientWorld)) continue;

            double wx = live.x();
            double wy = live.y();
            double wz = live.z();
            double coverWorldY;
            if (session.mode() == JukeboxClientState.SessionMode.BACKPACK) {
                coverWorldY = wy + BACKPACK_Y_OFFSET + bobY;
            } else {
                // Whole-number coordinates are block corners; move to the block center.
                if (Math.abs(wx - Math.rint(wx)) < 1.0e-6) wx += 0.5;
                if (Math.abs(wz - Math.rint(wz)) < 1.0e-6) wz += 0.5;
                coverWorldY = wy + PLACED_Y_OFFSET + bobY;
            }

            // These offsets from the camera are what both draw calls translate by.
            double dx = wx - camPos.x;
            double dy = coverWorldY - camPos.y;
            double dz = wz - camPos.z;
            double distSq = dx * dx + dy * dy + dz * dz;
            if (distSq > COVER_MAX_DIST_SQ) continue;

            TrackMeta track = session.track();
            // A missing track is looked up with an empty hash; if the cache gives no texture, the
            // quad is skipped, but a label can still be drawn when the track has a title.
            String coverHash = track == null ? "" : track.coverHash();
            Identifier tex = JukeboxClientMod.coverCache().getOrLoad(coverHash);

            if (tex != null) {
                renderRotatingCoverQuad(poseStack, collector, dx, dy, dz, spinAngleRad, tex);
            }

            // The label sits 0.24 above the cover's top edge, that is, dy plus 0.55.
            if (distSq <= TEXT_MAX_DIST_SQ && track != null && !track.title().isBlank()) {
                renderTitleBillboard(client.font, poseStack, collector, cameraState,
                    dx, dy + COVER_HALF_SIZE + 0.24, dz,
                    track.title(), track.artist());
            }
        }
    }

    /**
     * Draw a Y-axis-spinning quad translated by (dx, dy, dz) relative to the camera.
     * The translation and rotation are pushed onto the pose stack and popped again after
     * the geometry is submitted.
     */
    private static void renderRotatingCoverQuad(
        PoseStack poseStack, SubmitNodeCollector collector,
        double dx, double dy, double dz, float spinAngleRad, Identifier texture
    ) {
        // Pushing first lets popPose undo both the translation and the spin.
        poseStack.pushPose();
        poseStack.translate(dx, dy, dz);
        poseStack.mulPose(new Quaternionf().rotationY(spinAngleRad));

        // The quad uses the translucent entity render type bound to the cover texture, and the
        // lambda writes the vertices through the given pose.
        collector.submitCustomGeometry(
            poseStack,
            RenderTypes.entityTranslucent(texture),
            (pose, buffer) -> emitDoubleSidedQuad(pose, buffer, COVER_HALF_SIZE)
        );

        poseStack.popPose();
    }

    /**
     * Emits a double-sided quad: 4 vertices facing +Z (visible from front) and another
     * 4 vertices facing -Z (visible from back), so the cover is visible from any angle.
     */
    private static void emitDoubleSidedQuad(PoseStack.Pose pose, VertexConsumer buffer, float s) {
        // Opaque white vertex color, so the texture's own colors show unchanged.
        int color = 0xFFFFFFFF;
        int light = 0x00F000F0;
        int overlay = OverlayTexture.NO_OVERLAY;
        float depth = 0.002F; // tiny offset so backside doesn't z-fight with the front

        // FRONT face (+Z surface)
        buffer.addVertex(pose, -s, +s, +depth).setColor(color).setUv(0F, 0F).setOverlay(overlay).setLight(light).setNormal(pose, 0F, 0F, 1F);
        buffer.addVertex(pose, -s, -s, +depth).setColor(color).setUv(0F, 1F).setOverlay(overlay).setLight(light).setNormal(pose, 0F, 0F, 1F);
        buffer.addVertex(pose, +s, -s, +depth).setColor(color).setUv(1F, 1F).setOverlay(overlay).setLight(light).setNormal(pose, 0F, 0F, 1F);
        buffer.addVertex(pose, +s, +s, +depth).setColor(color).setUv(1F, 0F).setOverlay(overlay).setLight(light).setNormal(pose, 0F, 0F, 1F);

        // BACK face (-Z surface) — same verts, reversed winding, neg depth
        buffer.addVertex(pose, +s, +s, -depth).setColor(color).setUv(0F, 0F).setOverlay(overlay).setLight(light).setNormal(pose, 0F, 0F, -1F);
        // Unlike the front, the back face pairs U 0 with +x and U 1 with -x, so the image reads
        // left to right rather than mirrored when seen from behind.
        buffer.addVertex(pose, +s, -s, -depth).setColor(color).setUv(0F, 1F).setOverlay(overlay).setLight(light).setNormal(pose, 0F, 0F, -1F);
        buffer.addVertex(pose, -s, -s, -depth).setColor(color).setUv(1F, 1F).setOverlay(overlay).setLight(light).setNormal(pose, 0F, 0F, -1F);
        buffer.addVertex(pose, -s, +s, -depth).setColor(color).setUv(1F, 0F).setOverlay(overlay).setLight(light).setNormal(pose, 0F, 0F, -1F);
    }

    private static void renderTitleBillboard(
        Font font,
        PoseStack poseStack,
        SubmitNodeCollector collector,
        CameraRenderState cameraState,
        double dx, double dy, double dz,
        String title, String artist
    ) {
        // No label is drawn without a font or a camera orientation.
        if (font == null || cameraState.orientation == null) return;

        // Width caps are in unscaled font units; an artist of null is shown as nothing.
        String shownTitle = NotionDraw.trim(font, title, 160);
        String shownArtist = artist == null ? "" : NotionDraw.trim(font, artist, 140);

        poseStack.pushPose();
        poseStack.translate(dx, dy, dz);
        // Taking the camera orientation keeps the text facing the viewer; the negative Y scale
        // flips the text's downward Y axis to point up, and 0.018 turns 160 font units into about
        // 2.9 blocks.
        poseStack.mulPose(cameraState.orientation);
        float textScale = 0.018F;
        poseStack.scale(textScale, -textScale, textScale);

        // Centered on the anchor, so a title 100 units wide starts at -50.
        float titleX = -font.width(shownTitle) / 2F;
        // With an artist line, the title moves up to -10 and the artist is drawn at 1; with none,
        // the title sits at 0.
        float titleY = shownArtist.isBlank() ? 0F : -10F;
        collector.submitText(
            poseStack, titleX, titleY,
            Component.literal(shownTitle).getVisualOrderText(),
            false,
            Font.DisplayMode.NORMAL,
            0x00F000F0,
            NotionPalette.INK,
            NotionPalette.HUD_BG,
            0
        );
        if (!shownArtist.isBlank()) {
            float artistX = -font.width(shownArtist) / 2F;
            collector.submitText(
                poseStack, artistX, 1F,
                Component.literal(shownArtist).getVisualOrderText(),
                false,
                Font.DisplayMode.NORMAL,
                0x00F000F0,
                NotionPalette.MUTED,
                NotionPalette.HUD_BG,
                0
            );
        }
        poseStack.popPose();
    }
}
