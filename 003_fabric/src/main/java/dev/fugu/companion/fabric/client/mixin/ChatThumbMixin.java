/*
 * Hooks ChatComponent so that messages carrying a thumbnail id get spacer lines added after them
 * and have thumbnails painted over those lines. The RETURN hook of addMessage reads the id, works
 * out the unscaled chat width and calls addMessage again for each line from
 * InlineThumbs.spacerLines. The beginExpand/endExpand pair around those nested calls stops them
 * from being expanded in turn. After each outer add, and after the chat is cleared or restored,
 * the current allMessages list is passed to InlineThumbs.retain. At render time the trimmed lines,
 * scroll position and chat geometry go to InlineThumbs.paint, and every hook logs any Throwable
 * instead of letting it reach vanilla chat.
 */
package dev.fugu.companion.fabric.client.mixin;

import dev.fugu.companion.fabric.client.InlineThumbs;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.Mth;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Inline thumbnails in the in-game chat. Messages that carry a thumbnail id get spacer lines added
 * after them to reserve room, and the thumbnails are painted over those lines when the chat renders.
 *
 * <ul>
 *   <li>{@link #fugu$swallowStatus}: drops messages that {@link InlineThumbs#swallowStatus} flags.</li>
 *   <li>{@link #fugu$spacers}: after each {@code addMessage}, adds the spacer lines
 *       ({@link InlineThumbs#spacerLines}) and updates the retained messages.</li>
 *   <li>{@link #fugu$quietSpacer}: spacers never reach the chat log.</li>
 *   <li>{@link #fugu$thumbs}: paints the thumbnails during chat rendering.</li>
 * </ul>
 */
@Mixin(ChatComponent.class)
public abstract class ChatThumbMixin {

    /**
     * Shadowed fields are bound by Mixin to the ChatComponent fields of the same name, so reads
     * here see the live chat state.
     */
    @Shadow
    private Minecraft minecraft;

    @Shadow
    private List<GuiMessage> allMessages;

    @Shadow
    private List<GuiMessage.Line> trimmedMessages;

    @Shadow
    private int chatScrollbarPos;

    /**
     * Mixin binds this declaration to ChatComponent's own method, so the body is not used; the
     * same holds for getScale and getWidth below.
     */
    @Shadow
    private int getLineHeight() {
        return 0;
    }

    @Shadow
    private double getScale() {
        return 1;
    }

    @Shadow
    private int getWidth() {
        return 0;
    }

    /** Re-enters {@code addMessage} for the spacer lines. */
    @Shadow
    private void addMessage(Component content, MessageSignature signature, GuiMessageSource source,
            GuiMessageTag tag) {
    }

    /** Drops messages that {@link InlineThumbs#swallowStatus} flags as status feedback. */
    @Inject(method = "addMessage", at = @At("HEAD"), cancellable = true)
    private void fugu$swallowStatus(Component content, MessageSignature signature,
            GuiMessageSource source, GuiMessageTag tag, CallbackInfo ci) {
        // If the check throws, the failure is logged and the message is still added, so a fault
        // here never hides chat.
        try {
            if (InlineThumbs.swallowStatus(content)) {
                ci.cancel();
            }
        } catch (Throwable t) {
            InlineThumbs.logFail("thumb status", t);
        }
    }

    /**
     * After a message carrying a thumbnail id is added, adds spacer lines that reserve room for the
     * thumbnail, then retains whatever {@code allMessages} now holds.
     */
    @Inject(method = "addMessage", at = @At("RETURN"))
    private void fugu$spacers(Component content, MessageSignature signature,
            GuiMessageSource source, GuiMessageTag tag, CallbackInfo ci) {
        // True while the nested spacer addMessage calls run, so each spacer returns here without
        // expanding again and without calling retain on its own.
        if (InlineThumbs.expanding()) {
            return;
        }
        try {
            // Spacers are excluded explicitly as well, so a spacer line that somehow carries an id
            // cannot spawn more spacers.
            if (InlineThumbs.enabled() && content != null && !InlineThumbs.isSpacer(content)) {
                String id = InlineThumbs.idOf(content);
                if (id != null) {
                    // Guards the nested addMessage calls below against expanding again.
                    InlineThumbs.beginExpand();
                    try {
                        double scale = getScale();
                        // getWidth is in scaled pixels, so dividing by the scale gives the width
                        // in unscaled text units: width 320 at scale 0.5 gives 640. A non-positive
                        // scale falls back to 1 instead of dividing by zero.
                        int inner = scale <= 0.0d ? 1 : Mth.floor(getWidth() / scale);
                        String command = InlineThumbs.commandString(content, id);
                        Font font = minecraft == null ? null : minecraft.font;
                        for (Component spacer : InlineThumbs.spacerLines(font, inner, getLineHeight(), command)) {
                            // Each call re-enters addMessage, so the HEAD and logChatMessage hooks
                            // also see the spacer; the spacer keeps the original source but has no
                            // signature or tag.
                            addMessage(spacer, null, source, null);
                        }
                    } finally {
                        InlineThumbs.endExpand();
                    }
                }
            }
        } catch (Throwable t) {
            InlineThumbs.endExpand();
            InlineThumbs.logFail("thumb spacer", t);
        }
        try {
            // Runs after every outer add, with or without a thumbnail, so the retained set follows
            // allMessages even as old messages are trimmed off.
            InlineThumbs.retain(allMessages);
        } catch (Throwable t) {
            InlineThumbs.logFail("thumb retain", t);
        }
    }

    /** Keep spacer lines out of the chat log. */
    @Inject(method = "logChatMessage", at = @At("HEAD"), cancellable = true)
    private void fugu$quietSpacer(GuiMessage message, CallbackInfo ci) {
        // Spacers still go through vanilla addMessage, which would otherwise log their content
        // like any other chat line.
        if (message != null && InlineThumbs.isSpacer(message.content())) {
            ci.cancel();
        }
    }

    /** Re-sync the retained messages when the chat is cleared. */
    @Inject(method = "clearMessages", at = @At("RETURN"))
    private void fugu$cleared(boolean clearRecent, CallbackInfo ci) {
        try {
            InlineThumbs.retain(allMessages);
        } catch (Throwable t) {
            InlineThumbs.logFail("thumb clear", t);
        }
    }

    /** Re-sync the retained messages after the chat state is restored. */
    @Inject(method = "restoreState", at = @At("RETURN"))
    private void fugu$restored(ChatComponent.State state, CallbackInfo ci) {
        try {
            InlineThumbs.retain(allMessages);
        } catch (Throwable t) {
            InlineThumbs.logFail("thumb restore", t);
        }
    }

    /**
     * Paints the thumbnails just before the chat's matrix is popped, so they are drawn with the same
     * transform as the chat text.
     */
    @Inject(method = "extractRenderState(Lnet/minecraft/client/gui/GuiGraphicsExtractor;"
                    + "Lnet/minecraft/client/gui/Font;III"
                    + "Lnet/minecraft/client/gui/components/ChatComponent$DisplayMode;Z)V",
            at = @At(value = "INVOKE", target = "Lorg/joml/Matrix3x2fStack;popMatrix()Lorg/joml/Matrix3x2fStack;"))
    private void fugu$thumbs(GuiGraphicsExtractor graphics, Font font, int ticks, int mouseX, int mouseY,
            ChatComponent.DisplayMode mode, boolean insertion, CallbackInfo ci) {
        try {
            // Width is derived as in fugu$spacers, so painting uses the same inner width that
            // sized the spacer lines.
            double scale = getScale();
            int inner = scale <= 0.0d ? 1 : Mth.floor(getWidth() / scale);
            // A null display mode is treated as not foreground.
            InlineThumbs.paint(graphics, font, trimmedMessages, chatScrollbarPos,
                    ((ChatComponent) (Object) this).getLinesPerPage(), getLineHeight(),
                    inner, graphics.guiHeight(), scale, ticks, mode != null && mode.foreground);
        } catch (Throwable t) {
            InlineThumbs.logFail("thumb paint", t);
        }
    }
}
