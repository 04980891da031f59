/*
 * The immutable records of the hub wire, one per decoded JSON object, built by HubProtocolClient
 * and read by HubMenuState and the hub screen. The four server messages share the sealed
 * S2cMessage, so a switch over a decoded frame needs no default. Two small rules live here:
 * an entry whose iconKind is "mailbox_state" draws the mailbox icon, and a panel row with a
 * non-empty actionId is clickable.
 */
package dev.fugu.companion.fabric.hub;

import java.util.List;

/**
 * Minecraft-free view model of the hub menu (menu snapshot, dashboard and inline panel views).
 */
public final class HubMenuModel {
    private HubMenuModel() {}

    /** A decoded server frame: HELLO_ACK, OPEN_MENU, STATE_UPDATE or PANEL_VIEW. */
    public sealed interface S2cMessage permits HelloAck, OpenMenu, StateUpdate, PanelViewMessage {
    }

    public record HelloAck(String serverVersion) implements S2cMessage {
    }

    public record OpenMenu(MenuSnapshot snapshot) implements S2cMessage {
    }

    public record StateUpdate(Dashboard dashboard) implements S2cMessage {
    }

    public record PanelViewMessage(PanelView view) implements S2cMessage {
    }

    /** The whole menu as the server sent it in one OPEN_MENU. */
    public record MenuSnapshot(String initialTab, Dashboard dashboard,
                               List<Category> categories, List<Entry> entries) {
    }

    public record Dashboard(String balanceText, boolean balanceKnown, int mailboxPending,
                            int serverDay, int difficultyPercent, int onlineCount, String worldName) {
    }

    public record Category(String id, String title, String shortTitle, String icon,
                           String background, String description, boolean opOnly) {
    }

    public record Entry(String id, String category, String icon, String iconKind, String title,
                        String summary, String detail, String keywords, String commandHint,
                        boolean keepOpen, boolean defaultPinned, boolean inlineView, boolean opOnly) {
        /**
         * True for iconKind "mailbox_state": the icon is the mailbox, drawn from the dashboard's
         * pending count instead of an item.
         */
        public boolean isMailboxState() {
            return "mailbox_state".equals(iconKind);
        }
    }

    /** The inline detail panel of one entry; input is null when the panel has no text box. */
    public record PanelView(String entryId, String title, String subtitle, String statusBadge,
                            String statusTone, List<PanelMetric> metrics, List<PanelSection> sections,
                            List<PanelAction> actions, String notice, String noticeTone, PanelInput input) {
    }

    public record PanelInput(String placeholder, String value, String mode, int maxLength) {
    }

    public record PanelMetric(String label, String value, String tone) {
    }

    public record PanelSection(String heading, List<PanelRow> rows) {
    }

    /** actionId is "" for a plain row. */
    public record PanelRow(String label, String value, String subtext, String tone, String actionId) {
        public boolean hasAction() {
            return actionId != null && !actionId.isEmpty();
        }
    }

    public record PanelAction(String id, String label, String style, boolean enabled) {
    }
}
