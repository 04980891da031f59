/*
 * Stand-in for the game's ChatComponent (Minecraft and Fabric are not served): the chat: messages, their lines and drawing.
 */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.chat.GuiMessage;
import net.minecraft.client.multiplayer.chat.GuiMessageSource;
import net.minecraft.client.multiplayer.chat.GuiMessageTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MessageSignature;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2fStack;

public class ChatComponent {
    private static final int MAX_MESSAGES = 100;

    private Minecraft minecraft;
    private List<GuiMessage> allMessages = new ArrayList<>();
    private List<GuiMessage.Line> trimmedMessages = new ArrayList<>();
    private int chatScrollbarPos;

    public ChatComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void addSystemMessage(Component content) {
        addMessage(content, null, GuiMessageSource.SYSTEM, null);
    }

    /** Newest first; one drawn line per message; the oldest drop off past the limit. */
    private void addMessage(Component content, MessageSignature signature, GuiMessageSource source, GuiMessageTag tag) {
        int now = minecraft.player == null ? 0 : minecraft.player.tickCount;
        GuiMessage message = new GuiMessage(now, content, signature, tag);
        logChatMessage(message);
        allMessages.add(0, message);
        trimmedMessages.add(0, new GuiMessage.Line(message, now, content.getString()));
        while (allMessages.size() > MAX_MESSAGES) {
            allMessages.remove(allMessages.size() - 1);
        }
        while (trimmedMessages.size() > MAX_MESSAGES) {
            trimmedMessages.remove(trimmedMessages.size() - 1);
        }
    }

    private void logChatMessage(GuiMessage message) {
        Minecraft.report("chat " + message.content().getString());
    }

    /**
     * clearHistory is ignored here; when it is true, the game also clears the history of sent
     * messages.
     */
    public void clearMessages(boolean clearHistory) {
        allMessages.clear();
        trimmedMessages.clear();
        chatScrollbarPos = 0;
    }

    /** Puts back the stored messages, oldest first through addMessage. */
    public void restoreState(State state) {
        clearMessages(false);
        for (int i = state.messages().size() - 1; i >= 0; i--) {
            GuiMessage m = state.messages().get(i);
            addMessage(m.content(), m.signature(), GuiMessageSource.SYSTEM, m.tag());
        }
    }

    /** The message of the n-th visible line from the bottom (0 is the newest). */
    public GuiMessage lineAt(int n) {
        int index = n + chatScrollbarPos;
        return index >= 0 && index < trimmedMessages.size() ? trimmedMessages.get(index).parent() : null;
    }

    public int getLinesPerPage() {
        // Fixed at 10 here; the game derives it from the chat height option and the line height.
        return 10;
    }

    private int getLineHeight() {
        return (int) (9.0 * (minecraft.options.chatLineSpacing().get() + 1.0));
    }

    private double getScale() {
        return minecraft.options.chatScale().get();
    }

    private int getWidth() {
        return 320;
    }

    /** Draws the visible lines, bottom up, above the bottom edge of the GUI. */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font, int ticks, int mouseX, int mouseY,
            DisplayMode mode, boolean insertion) {
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        float scale = (float) getScale();
        pose.scale(scale, scale);
        int bottom = Mth.floor((graphics.guiHeight() - 40) / scale);
        int lines = Math.min(getLinesPerPage(), trimmedMessages.size() - chatScrollbarPos);
        // Every line is drawn here at full opacity with no background, whatever its age, the
        // display mode or the mouse; the game fades old lines while the chat is closed.
        for (int i = 0; i < lines; i++) {
            GuiMessage.Line line = trimmedMessages.get(i + chatScrollbarPos);
            graphics.text(font, line.text(), 4, bottom - (i + 1) * getLineHeight(), 0xFFFFFFFF, true);
        }
        pose.popMatrix();
    }

    public record State(List<GuiMessage> messages) {
    }

    public enum DisplayMode {
        BACKGROUND(false),
        FOREGROUND(true);

        public final boolean foreground;

        DisplayMode(boolean foreground) {
            this.foreground = foreground;
        }
    }
}
