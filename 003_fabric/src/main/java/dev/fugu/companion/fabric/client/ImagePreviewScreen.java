/*
 * Shows one or more decoded frames as a preview screen and moves ownership of the frame images
 * from a loader thread into registered GPU textures. offer stores the frames as pending, tick
 * uploads them on the client's running thread, and paint picks the current frame from the time
 * elapsed since upload and the per-frame delays. The flags uploaded, failed, closed and
 * renderFailed decide which path each call takes. fail and removed both close any images still
 * pending, and removed also releases every registered texture. Problems reach the onProblem
 * callback at most once, guarded by problemTold.
 */
package dev.fugu.companion.fabric.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.fugu.companion.fabric.media.AnimPayload;
import dev.fugu.companion.fabric.media.PreviewLayout;
import dev.fugu.companion.fabric.media.PreviewMessages;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Native full-screen image preview. The texture is uploaded on the render thread from the decoded
 * native images, and preview frames are advanced independently of the game tick rate. Closing the
 * screen releases every registered texture and any decoded image that has not yet been consumed.
 */
public final class ImagePreviewScreen extends Screen {

    private static final Logger LOG = LoggerFactory.getLogger("fugu-companion");

    /**
     * Never null: the constructor substitutes a no-op consumer, so callers of accept need no null
     * check.
     */
    private final Consumer<String> onProblem;
    /**
     * Load start time for the timeout check in tick; it is never reset, so the timeout measures
     * from screen creation.
     */
    private final long startedAt = System.currentTimeMillis();

    /**
     * Images handed over by offer but not yet uploaded; while set, this screen owns them and must
     * close them if they are never uploaded.
     */
    private List<NativeImage> pending;
    /**
     * Per-frame delays, indexed the same way as textureIds; the single default entry is replaced
     * by offer, which requires one delay per image.
     */
    private int[] delays = {100};
    /**
     * Per-frame source sizes, each at least 1, published together with textureIds only after a
     * complete upload.
     */
    private int[] srcW = new int[0];
    private int[] srcH = new int[0];
    private Identifier[] textureIds = new Identifier[0];
    /**
     * Wall-clock time when playback started; paint subtracts it from the current time to choose
     * the frame.
     */
    private long playFrom;
    private boolean uploaded;
    private boolean failed;
    private boolean closed;
    /**
     * Set only by the render path, which only records the failure; tick performs the deferred
     * report.
     */
    private boolean renderFailed;
    /**
     * Shared by fail and tick so that a failure is reported to onProblem only once, whichever path
     * saw it first.
     */
    private boolean problemTold;
    private int shown;
    private String status = PreviewMessages.LOADING;

    public ImagePreviewScreen(Consumer<String> onProblem) {
        super(Component.literal("画像"));
        this.onProblem = onProblem == null ? message -> {
        } : onProblem;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Receives the complete native-image set from the loader thread. A closed, failed, or
     * already-filled screen owns nothing and therefore closes every image it is handed.
     */
    public void offer(List<NativeImage> images, int[] frameDelays) {
        // Ownership rule: any image the screen will not keep is closed here, and a second offer
        // while frames are pending is rejected rather than replacing them.
        if (closed || failed || uploaded || pending != null) {
            closeAll(images);
            return;
        }
        // paint indexes textureIds with an index derived from delays, so the counts must match;
        // e.g. 3 images with 2 delays fails here.
        if (images == null || images.isEmpty()
                || frameDelays == null || frameDelays.length != images.size()) {
            closeAll(images);
            fail(PreviewMessages.FAILED);
            return;
        }
        // Only the list and the array are copied; the NativeImage objects themselves now belong to
        // this screen, and the cloned delays can no longer be changed by the caller.
        pending = List.copyOf(images);
        delays = frameDelays.clone();
    }

    public void fail(String message) {
        // The first failure wins: later calls, and calls after close, leave the first message in
        // status.
        if (closed || failed) {
            return;
        }
        failed = true;
        status = message == null || message.isBlank() ? PreviewMessages.FAILED : message;
        // Closing the pending images here means a failed screen never uploads them later.
        discardPending();
        if (!problemTold) {
            problemTold = true;
            onProblem.accept(status);
        }
    }

    @Override
    protected void init() {
        // The Close button is 80 pixels wide, centred, 28 pixels above the bottom edge; it goes
        // through onClose, which ends in removed.
        this.addRenderableWidget(Button.builder(Component.literal("閉じる"), button -> this.onClose())
                .bounds(this.width / 2 - 40, this.height - 28, 80, 20)
                .build());
    }

    @Override
    public void tick() {
        if (closed || minecraft == null) {
            return;
        }
        // Texture creation and registration run only on the client's running thread; a call from
        // any other thread does nothing.
        if (Thread.currentThread() != minecraft.getRunningThread()) {
            return;
        }
        // A render failure is reported here, from the tick, rather than from inside the render
        // call that detected it.
        if (renderFailed && !problemTold) {
            problemTold = true;
            onProblem.accept(status);
        }
        // settled is true once the loader has delivered frames or the screen has failed or
        // uploaded; the timeout rule itself belongs to PreviewMessages.
        boolean settled = uploaded || failed || pending != null;
        if (PreviewMessages.timedOut(startedAt, System.currentTimeMillis(), settled)) {
            fail(PreviewMessages.TIMEOUT);
            return;
        }
        if (!PreviewMessages.shouldUpload(pending != null, uploaded, failed, false)) {
            return;
        }
        // uploadPending has already released or closed everything by the time it throws, so the
        // only step left is to mark the screen failed.
        try {
            uploadPending();
        } catch (Throwable throwable) {
            LOG.warn("preview upload failed: {}", throwable.getClass().getSimpleName());
            fail(PreviewMessages.FAILED);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        // The first render exception switches the screen to its failed state and logs only class
        // names; later frames skip the log and draw just the status text.
        try {
            paint(graphics, mouseX, mouseY, tickDelta);
        } catch (Throwable throwable) {
            if (!renderFailed) {
                renderFailed = true;
                failed = true;
                status = PreviewMessages.FAILED;
                Throwable cause = throwable.getCause();
                LOG.warn("preview render failed: {} cause={}",
                        throwable.getClass().getSimpleName(),
                        cause == null ? "-" : cause.getClass().getSimpleName());
            }
            try {
                graphics.centeredText(this.font, Component.literal(status),
                        this.width / 2, this.height / 2, 0xFFFFCCAA);
            } catch (Throwable ignored) {
                // Keep closing escape routes usable if even the diagnostic text cannot render.
            }
        }
    }

    private void paint(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float tickDelta) {
        if (PreviewMessages.extractsOwnBackground()) {
            this.extractBackground(graphics, mouseX, mouseY, tickDelta);
        }
        if (uploaded && !failed && textureIds.length > 0) {
            // The frame index comes from elapsed milliseconds and the delays; any result outside
            // the texture range, e.g. 3 with three textures, falls back to frame 0.
            shown = AnimPayload.indexAt(delays, System.currentTimeMillis() - playFrom);
            if (shown < 0 || shown >= textureIds.length) {
                shown = 0;
            }
            // Clamping to 1 keeps PreviewLayout.fit from receiving a zero size.
            int frameW = Math.max(1, srcW[shown]);
            int frameH = Math.max(1, srcH[shown]);
            PreviewLayout layout = PreviewLayout.fit(frameW, frameH, this.width, this.height);
            graphics.blit(RenderPipelines.GUI_TEXTURED, textureIds[shown],
                    layout.x(), layout.y(), 0.0F, 0.0F,
                    layout.width(), layout.height(),
                    layout.uWidth(), layout.vHeight(),
                    layout.textureWidth(), layout.textureHeight());
            // The counter appears only for animations and is 1-based, e.g. frame index 1 of 5
            // shows as 2/5.
            if (delays.length > 1) {
                String label = "再生中 " + (shown + 1) + "/" + delays.length;
                graphics.centeredText(this.font, Component.literal(label), this.width / 2, 6, 0xFFDDDDDD);
            }
        } else {
            // Before upload, or after a failure, the status text is centred instead, using the
            // warning colour when anything failed.
            int color = (failed || renderFailed) ? 0xFFFFCCAA : 0xFFDDDDDD;
            graphics.centeredText(this.font, Component.literal(status), this.width / 2, this.height / 2, color);
        }
        graphics.centeredText(this.font, Component.literal("Esc で閉じる"), this.width / 2,
                this.height - 48, 0xFFDDDDDD);
        // Widgets such as the Close button are drawn after the image so they stay on top of it.
        super.extractRenderState(graphics, mouseX, mouseY, tickDelta);
    }

    @Override
    public void removed() {
        // Setting closed first makes any later offer close its images and any later fail do
        // nothing.
        closed = true;
        releaseTextures();
        discardPending();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Takes pending out before any work, so a throw can never leave the same list to be uploaded
     * or discarded twice. Frames registered so far are released by id and unregistered images are
     * closed before rethrowing.
     */
    private void uploadPending() {
        List<NativeImage> images = pending;
        pending = null;
        if (images == null || images.isEmpty()) {
            throw new IllegalStateException("no frames");
        }
        Identifier[] ids = new Identifier[images.size()];
        int[] widths = new int[images.size()];
        int[] heights = new int[images.size()];
        // A per-upload hex stamp keeps the ids unique, e.g. fugu:preview/<stamp>/0, so textures
        // from two previews never collide.
        String stamp = Long.toUnsignedString(System.nanoTime(), 16);
        int done = 0;
        try {
            for (int i = 0; i < images.size(); i++) {
                NativeImage image = images.get(i);
                if (image == null || image.isClosed()) {
                    throw new IllegalStateException("closed");
                }
                widths[i] = Math.max(1, image.getWidth());
                heights[i] = Math.max(1, image.getHeight());
                ids[i] = Identifier.fromNamespaceAndPath("fugu", "preview/" + stamp + "/" + i);
                /*
                 * Once registered, the TextureManager owns the texture and its image. If
                 * registration itself throws, the texture is closed here.
                 */
                DynamicTexture texture = new DynamicTexture(() -> "fugu-discord-preview", image);
                try {
                    minecraft.getTextureManager().register(ids[i], texture);
                } catch (Throwable throwable) {
                    texture.close();
                    throw throwable;
                }
                // done counts registered textures; images below this index are owned by the
                // texture manager and must be released by id, not closed.
                done++;
            }
            // Fields are published only after every frame succeeded, so paint never sees partially
            // filled arrays.
            textureIds = ids;
            srcW = widths;
            srcH = heights;
            playFrom = System.currentTimeMillis();
            uploaded = true;
            status = "";
        } catch (Throwable throwable) {
            for (int i = 0; i < done; i++) {
                releaseOne(ids[i]);
            }
            // Images from index done onward are still owned here; the isClosed check skips any
            // that are already closed.
            for (int i = done; i < images.size(); i++) {
                NativeImage image = images.get(i);
                if (image != null && !image.isClosed()) {
                    image.close();
                }
            }
            throw throwable;
        }
    }

    /**
     * Ids are released only when an upload completed; otherwise there is nothing registered and
     * only the flag is cleared.
     */
    private void releaseTextures() {
        if (uploaded && minecraft != null) {
            for (Identifier textureId : textureIds) {
                releaseOne(textureId);
            }
            textureIds = new Identifier[0];
            uploaded = false;
            return;
        }
        uploaded = false;
    }

    /**
     * A failed release is logged and swallowed, so one bad id does not stop the rest of the loop
     * in releaseTextures.
     */
    private void releaseOne(Identifier textureId) {
        if (textureId != null && minecraft != null) {
            try {
                minecraft.getTextureManager().release(textureId);
            } catch (Throwable throwable) {
                LOG.warn("preview texture release failed: {}", throwable.getClass().getSimpleName());
            }
        }
    }

    private void discardPending() {
        // Taking the list out before closing makes a repeated call close nothing twice.
        List<NativeImage> images = pending;
        pending = null;
        closeAll(images);
    }

    private static void closeAll(List<NativeImage> images) {
        if (images == null) {
            return;
        }
        for (NativeImage image : images) {
            if (image != null && !image.isClosed()) {
                image.close();
            }
        }
    }
}
