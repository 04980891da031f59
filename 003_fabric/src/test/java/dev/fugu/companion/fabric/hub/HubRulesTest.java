/* Tests of the hub rules under the menu screen: which frames decode, the PANEL_ACTION input, tabs, search and pins. */
package dev.fugu.companion.fabric.hub;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HubRulesTest {
    private static final String DASH = "{'balanceText':'¥1','balanceKnown':true,'mailboxPending':0,'serverDay':1,"
            + "'difficultyPercent':0,'onlineCount':1,'worldName':'w'}";

    /** Decodes a frame written with ' for ". */
    private static Optional<HubMenuModel.S2cMessage> decode(String json) {
        return HubProtocolClient.decodeS2c(json.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    private static HubMenuModel.Entry entry(String id, String category, String keywords, boolean pinned) {
        return new HubMenuModel.Entry(id, category, "", "item", id, "", "", keywords, "/" + id, true, pinned, true, false);
    }

    private static HubMenuModel.MenuSnapshot snapshot(String initialTab, String... categories) {
        List<HubMenuModel.Category> cats = Arrays.stream(categories)
                .map(c -> new HubMenuModel.Category(c, c, c, "", "stone", "", false)).toList();
        return new HubMenuModel.MenuSnapshot(initialTab, new HubMenuModel.Dashboard("¥1", true, 0, 1, 0, 1, "w"), cats,
                List.of(entry("difficulty", "adventure", "mob なんいど", true),
                        entry("fugu_balance", "economy", "okane money", true), entry("home_tp", "adventure", "home", false)));
    }

    @Test
    void onlyWellFormedVersionOneFramesDecode() {
        assertEquals(Optional.of(new HubMenuModel.HelloAck("2")), decode("{'v':1.0,'type':'HELLO_ACK','serverVersion':'2'}"));
        for (String bad : List.of("{'v':2,'type':'HELLO_ACK','serverVersion':'2'}",
                "{'v':'1','type':'HELLO_ACK','serverVersion':'2'}", "{'v':1,'type':'HELLO_ACK','serverVersion':' '}",
                "{'v':1,'type':'HELLO_ACK','serverVersion':'2','more':1}",
                "{'v':1,'type':'STATE_UPDATE','dashboard':{'balanceText':'¥1'}}",
                "{'v':1,'type':'PANEL_VIEW','view':{'entryId':'a','title':'','subtitle':'','statusBadge':'','statusTone':'',"
                        + "'metrics':[],'sections':[{'heading':'h','rows':[{'label':'','value':'','subtext':'','tone':'',"
                        + "'actionId':'Bad-Id'}]}],'actions':[],'notice':'','noticeTone':''}}",
                "{'v':1,'type':'CLOSE'}", "[1]")) {
            assertTrue(decode(bad).isEmpty(), bad);
        }
        assertTrue(HubProtocolClient.decodeS2c(new byte[] {'{', (byte) 0xC3, '}'}).isEmpty());
        assertTrue(HubProtocolClient.decodeS2c(new byte[HubProtocolClient.MAX_S2C_BYTES + 1]).isEmpty());
        // An entry without inlineView shows inline exactly when it keeps the menu open.
        HubMenuModel.OpenMenu open = (HubMenuModel.OpenMenu) decode("{'v':1,'type':'OPEN_MENU','initialTab':'x','dashboard':"
                + DASH + ",'categories':[],'entries':[{'id':'a','category':'c','icon':'','iconKind':'','title':'',"
                + "'summary':'','detail':'','keywords':'','commandHint':'','keepOpen':false,'defaultPinned':false}]}")
                .orElseThrow();
        assertFalse(open.snapshot().entries().get(0).inlineView());
    }

    @Test
    void panelActionInputIsStrippedOfControlsAndCapped() {
        assertEquals("{\"v\":1,\"type\":\"PANEL_ACTION\",\"id\":\"a_1\",\"action\":\"go\",\"input\":\"x<y>😀\"}",
                new String(HubProtocolClient.encodePanelAction("a_1", "go", "x\u0007<y>\u0085😀\n"), StandardCharsets.UTF_8));
        assertEquals("{\"v\":1,\"type\":\"PANEL_ACTION\",\"id\":\"a\",\"action\":\"go\"}",
                new String(HubProtocolClient.encodePanelAction("a", "go", "\n\t"), StandardCharsets.UTF_8));
        assertEquals("😀".repeat(64), HubProtocolClient.sanitizePanelInput("😀".repeat(70)));
        assertThrows(IllegalArgumentException.class, () -> HubProtocolClient.encodeExecute("Home TP"));
        assertThrows(IllegalArgumentException.class, () -> HubProtocolClient.encodePanelAction("a", "x".repeat(33), ""));
    }

    @Test
    void tabsSearchPanelViewsAndPinsFollowTheirRules() {
        HubMenuState state = new HubMenuState();
        state.applyOpenMenu(snapshot("nowhere", "adventure", "economy"));
        assertEquals("home", state.activeTab());
        state.setActiveTab("economy");
        state.applyOpenMenu(snapshot("adventure", "adventure", "economy"));
        assertEquals("economy", state.activeTab());
        state.applyOpenMenu(snapshot("adventure", "adventure"));
        assertEquals("adventure", state.activeTab());

        state.setSearchQuery("\u3000 ");
        assertFalse(state.isSearching());
        state.setSearchQuery("MOB\u3000/difficulty");
        assertEquals(List.of("difficulty"), state.visibleEntries().stream().map(HubMenuModel.Entry::id).toList());
        state.setSearchQuery("mob home");
        assertEquals(List.of(), state.visibleEntries());

        state.setSelectedEntryId("difficulty");
        state.markPanelLoading("home_tp");
        HubMenuModel.PanelView late = new HubMenuModel.PanelView("home_tp", "", "", "", "", List.of(), List.of(), List.of(),
                "", "", null);
        assertFalse(state.applyPanelView(late));
        assertFalse(state.isLoadingPanel("home_tp"));
        assertNull(state.activePanelView());

        assertEquals(List.of("difficulty", "fugu_balance"), state.pinnedIds());
        assertTrue(state.togglePin("home_tp"));
        assertFalse(state.togglePin("difficulty"));
        assertEquals(List.of("fugu_balance", "home_tp"), state.pinnedIds());
        assertTrue(state.isPinsCustomized());
    }

    @Test
    void pinFileKeepsValidIdsAndToleratesBrokenFiles(@TempDir Path dir) throws Exception {
        Path file = HubPinStore.configFile(dir);
        assertEquals(new HubPinStore.PinConfig(List.of(), false), HubPinStore.load(file));
        HubPinStore.save(file, List.of("b", "a"), true);
        assertEquals(new HubPinStore.PinConfig(List.of("b", "a"), true), HubPinStore.load(file));
        Files.writeString(file, "customized=true\npins=ok, Bad Id ,ok,x/y,\n");
        assertEquals(new HubPinStore.PinConfig(List.of("ok"), true), HubPinStore.load(file));
        Files.write(file, new byte[] {'p', 'i', 'n', 's', '=', '\\', 'u', 'z'});
        assertEquals(new HubPinStore.PinConfig(List.of(), false), HubPinStore.load(file));
    }
}
