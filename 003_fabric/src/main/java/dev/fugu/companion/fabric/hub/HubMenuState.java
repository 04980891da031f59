/*
 * Client-side state of the hub menu, shared by HubClientMod and every HubMenuScreen instance, so
 * tab, search text, selection and pins survive closing and reopening the screen. OPEN_MENU
 * replaces the snapshot and marks the server supported; the first snapshot of a connection opens
 * on its initialTab, later ones keep the player's tab while it still exists. STATE_UPDATE swaps
 * only the dashboard. A PANEL_VIEW is kept only for the selected entry, and the one entry whose
 * panel was last requested counts as loading until its view arrives. The visible list is the
 * search result over all entries while a query is typed, else the home tab (mailbox entries with
 * mail pending, then pinned entries) or one category. Pins follow the server's defaultPinned
 * flags until the player toggles one; from then on the own pin set decides.
 */
package dev.fugu.companion.fabric.hub;

import dev.fugu.companion.fabric.hub.HubMenuModel.Category;
import dev.fugu.companion.fabric.hub.HubMenuModel.Dashboard;
import dev.fugu.companion.fabric.hub.HubMenuModel.Entry;
import dev.fugu.companion.fabric.hub.HubMenuModel.MenuSnapshot;
import dev.fugu.companion.fabric.hub.HubMenuModel.PanelView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Minecraft-free projection of the latest hub snapshot plus the player's local choices. Used on
 * the client thread only.
 */
public final class HubMenuState {
    private static final String HOME_TAB = "home";
    /** Background of the home tab and of categories the snapshot does not know. */
    private static final String DEFAULT_BACKGROUND = "adventure";

    private boolean serverSupported;
    /** Null until the first OPEN_MENU of the connection. */
    private MenuSnapshot snapshot;
    private String activeTab = HOME_TAB;
    /** Raw text of the search box; matching uses the normalized form. */
    private String searchQuery = "";
    private String selectedEntryId;
    private boolean narrowInspectorOpen;
    private PanelView activePanelView;
    private String loadingPanelEntryId;
    /** Own pin set in pin order; read only once pinsCustomized is set. */
    private final Set<String> pins = new LinkedHashSet<>();
    private boolean pinsCustomized;

    // ------------------------------------------------------------- protocol

    public boolean isServerSupported() {
        return serverSupported;
    }

    public void markServerSupported() {
        serverSupported = true;
    }

    /**
     * Clears everything learned from the server and the screen's choices; the pins stay, since
     * they are the player's saved configuration.
     */
    public void resetOnDisconnect() {
        serverSupported = false;
        snapshot = null;
        activeTab = HOME_TAB;
        searchQuery = "";
        selectedEntryId = null;
        narrowInspectorOpen = false;
        activePanelView = null;
        loadingPanelEntryId = null;
    }

    /**
     * A menu only comes from a server that speaks the hub protocol, so it also marks support. A
     * panel view or loading mark whose entry is gone from the new snapshot is dropped; the
     * selection is left to the screen, which revalidates it against the visible list.
     */
    public void applyOpenMenu(MenuSnapshot next) {
        boolean first = snapshot == null;
        snapshot = next;
        serverSupported = true;
        if (first || !isKnownTab(activeTab)) {
            activeTab = isKnownTab(next.initialTab()) ? next.initialTab() : HOME_TAB;
        }
        if (activePanelView != null && findEntry(activePanelView.entryId()).isEmpty()) {
            activePanelView = null;
        }
        if (loadingPanelEntryId != null && findEntry(loadingPanelEntryId).isEmpty()) {
            loadingPanelEntryId = null;
        }
    }

    /** Without a snapshot there is no menu to attach the dashboard to, so it is ignored. */
    public void applyStateUpdate(Dashboard dashboard) {
        if (snapshot == null) {
            return;
        }
        snapshot = new MenuSnapshot(snapshot.initialTab(), dashboard, snapshot.categories(),
                snapshot.entries());
    }

    /**
     * Keeps the view only when it belongs to the selected entry and returns true; a late reply for
     * an entry the player has left is dropped (false), but still ends that entry's loading mark.
     */
    public boolean applyPanelView(PanelView view) {
        if (view.entryId().equals(loadingPanelEntryId)) {
            loadingPanelEntryId = null;
        }
        if (snapshot == null || !view.entryId().equals(selectedEntryId)) {
            return false;
        }
        activePanelView = view;
        return true;
    }

    public MenuSnapshot snapshot() {
        return snapshot;
    }

    public PanelView activePanelView() {
        return activePanelView;
    }

    /** Only the entry of the latest request is loading; a newer request replaces it. */
    public void markPanelLoading(String entryId) {
        loadingPanelEntryId = entryId;
    }

    public boolean isLoadingPanel(String entryId) {
        return entryId != null && entryId.equals(loadingPanelEntryId);
    }

    // ------------------------------------------------------------- tabs, search, selection

    /** "home" or a category id. */
    public String activeTab() {
        return activeTab;
    }

    public void setActiveTab(String tabId) {
        activeTab = tabId == null ? HOME_TAB : tabId;
    }

    /** The active category's background key; "adventure" for home or an unknown tab. */
    public String activeBackgroundKey() {
        if (snapshot != null) {
            for (Category category : snapshot.categories()) {
                if (category.id().equals(activeTab)) {
                    return category.background();
                }
            }
        }
        return DEFAULT_BACKGROUND;
    }

    public String searchQuery() {
        return searchQuery;
    }

    public void setSearchQuery(String query) {
        searchQuery = query == null ? "" : query;
    }

    /** A query of only spaces (full-width ones included) is no search. */
    public boolean isSearching() {
        return !normalizedQuery().isEmpty();
    }

    public String selectedEntryId() {
        return selectedEntryId;
    }

    public void setSelectedEntryId(String entryId) {
        selectedEntryId = entryId;
    }

    public Optional<Entry> selectedEntry() {
        return findEntry(selectedEntryId);
    }

    public Optional<Entry> findEntry(String entryId) {
        if (snapshot == null || entryId == null) {
            return Optional.empty();
        }
        for (Entry entry : snapshot.entries()) {
            if (entry.id().equals(entryId)) {
                return Optional.of(entry);
            }
        }
        return Optional.empty();
    }

    public boolean isNarrowInspectorOpen() {
        return narrowInspectorOpen;
    }

    public void setNarrowInspectorOpen(boolean open) {
        narrowInspectorOpen = open;
    }

    /**
     * The cards to list, in snapshot order. Searching ignores the tab: the query is cut at spaces
     * and every word must occur, case-insensitively, in the entry's id, title, summary, keywords
     * or command hint (a leading "/" on a word is ignored). The home tab lists promoted mailbox
     * entries first, then the pinned ones; a category tab lists the entries of that category.
     */
    public List<Entry> visibleEntries() {
        if (snapshot == null) {
            return List.of();
        }
        List<Entry> out = new ArrayList<>();
        if (isSearching()) {
            String[] words = normalizedQuery().split("\\s+");
            for (Entry entry : snapshot.entries()) {
                if (matches(entry, words)) {
                    out.add(entry);
                }
            }
        } else if (HOME_TAB.equals(activeTab)) {
            for (Entry entry : snapshot.entries()) {
                if (isPromotedMailboxEntry(entry)) {
                    out.add(entry);
                }
            }
            for (Entry entry : snapshot.entries()) {
                if (isPinned(entry) && !out.contains(entry)) {
                    out.add(entry);
                }
            }
        } else {
            for (Entry entry : snapshot.entries()) {
                if (activeTab.equals(entry.category())) {
                    out.add(entry);
                }
            }
        }
        return out;
    }

    // ------------------------------------------------------------- mailbox

    public boolean hasPendingMailbox() {
        return snapshot != null && snapshot.dashboard().mailboxPending() > 0;
    }

    /** A mailbox-state entry while mail is pending: highlighted, and listed on home unpinned. */
    public boolean isPromotedMailboxEntry(Entry entry) {
        return entry != null && entry.isMailboxState() && hasPendingMailbox();
    }

    // ------------------------------------------------------------- pins

    public void loadPinConfig(HubPinStore.PinConfig config) {
        pins.clear();
        pins.addAll(config.pins());
        pinsCustomized = config.customized();
    }

    public boolean isPinned(String entryId) {
        if (pinsCustomized) {
            return pins.contains(entryId);
        }
        return findEntry(entryId).map(Entry::defaultPinned).orElse(false);
    }

    /** The pins in effect: the own set once customized, else the snapshot's default pins. */
    public List<String> pinnedIds() {
        if (pinsCustomized) {
            return List.copyOf(pins);
        }
        List<String> defaults = new ArrayList<>();
        if (snapshot != null) {
            for (Entry entry : snapshot.entries()) {
                if (entry.defaultPinned()) {
                    defaults.add(entry.id());
                }
            }
        }
        return defaults;
    }

    public boolean isPinsCustomized() {
        return pinsCustomized;
    }

    /**
     * The first toggle copies the default pins into the own set, so only the toggled entry
     * changes, and marks the pins customized.
     *
     * @return the entry's new pinned state
     */
    public boolean togglePin(String entryId) {
        if (!pinsCustomized) {
            List<String> defaults = pinnedIds();
            pins.clear();
            pins.addAll(defaults);
            pinsCustomized = true;
        }
        if (pins.remove(entryId)) {
            return false;
        }
        pins.add(entryId);
        return true;
    }

    // ------------------------------------------------------------- helpers

    private boolean isKnownTab(String tabId) {
        if (HOME_TAB.equals(tabId)) {
            return true;
        }
        for (Category category : snapshot.categories()) {
            if (category.id().equals(tabId)) {
                return true;
            }
        }
        return false;
    }

    private boolean isPinned(Entry entry) {
        return pinsCustomized ? pins.contains(entry.id()) : entry.defaultPinned();
    }

    /** Full-width spaces become plain ones, the ends are trimmed and the text is lower-cased. */
    private String normalizedQuery() {
        return searchQuery.replace('\u3000', ' ').trim().toLowerCase(Locale.ROOT);
    }

    private static boolean matches(Entry entry, String[] words) {
        String haystack = String.join("\n", entry.id(), entry.title(), entry.summary(),
                entry.keywords(), entry.commandHint()).toLowerCase(Locale.ROOT);
        for (String word : words) {
            String needle = word.startsWith("/") ? word.substring(1) : word;
            if (!haystack.contains(needle)) {
                return false;
            }
        }
        return true;
    }
}
