/*
 * Job M14 of the mod, played in the host stand-in: the hub HELLO, the H key, the hub menu screen
 * (dashboard, tabs, search, cards, pins, inspector) and what it sends, with the JSON frames a server
 * would send on fugu:hub_s2c. Clicks land on labels the previous render drew (window 427x240).
 */
package dev.fugu.stub.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HubJobsTest {
    private static final String JOIN = "join localhost fugu:hub_c2s fugu:hub_s2c";
    private static final String ACK = hub("{'v':1,'type':'HELLO_ACK','serverVersion':'2.1'}");
    private static final String HELLO = "c2s fugu:hub_c2s {\"v\":1,\"type\":\"HELLO\",\"clientVersion\":\"0.1.7-S9\"}";
    private static final String MENU = hub("{'v':1,'type':'OPEN_MENU','initialTab':'home','dashboard':"
            + dashboard("¥1,234", 2, 12) + ",'categories':[" + category("adventure", "冒険", "adventure") + ","
            + category("rewards", "報酬", "stone") + "," + category("economy", "経済", "nether") + "],'entries':["
            + entry("difficulty", "adventure", "item", "難易度", "モブ強化率", "mob なんいど", true, false, "") + ","
            + entry("home_tp", "adventure", "item", "ホームへ", "テレポート", "home", false, true, "") + ","
            + entry("fugu_claim", "rewards", "mailbox_state", "郵便受け取り", "未受取", "mail", true, false, ",'inlineView':true")
            + "," + entry("fugu_mailbox", "rewards", "item", "郵便箱", "郵便", "mail", true, false, ",'inlineView':true") + ","
            + entry("fugu_balance", "economy", "item", "残高", "所持金", "okane money", true, true, "") + "]}");
    private static final String BALANCE_VIEW = panel("fugu_balance", "[{'label':'残高','value':'¥1,234','tone':'info'}]", "[]",
            "[{'id':'send','label':'送金する','style':'primary','enabled':true},"
                    + "{'id':'close','label':'閉じる','style':'danger','enabled':false}]",
            ",'input':{'placeholder':'相手の名前','value':'%s','mode':'text','maxLength':16}");
    // Labels drawn by the first render of MENU, clicked by their position.
    private static final String REFRESH = "text 325,18 更新";
    private static final String VANILLA = "text 356,18 バニラ";
    private static final String DAY = "text 261,18 D12 +35%";
    private static final String MAIL = "text 238,18 2件";
    private static final String BALANCE = "text 173,18 ¥1,234";
    private static final String TAB_ADVENTURE = "text 138,45 冒険";
    private static final String CARD_CLAIM = "text 51,91 郵便受け取り";
    private static final String CARD_HOME_TP = "text 51,130 ホームへ";
    private static final String CARD_BALANCE = "text 51,169 残高";
    private static final String SEARCH_BOX = "editbox 21,62 検索… ひらがな・英語・コマンドOK";
    private static final String CLEAR = "text 394,67 ×";
    private static final String BACK = "text 34,95 ← 一覧";
    private static final String INPUT_BOX = "editbox 21,178 ";
    private static final String SEND = "text 34,212 送金する";
    private static final String DISABLED = "text 76,212 閉じる";

    @TempDir
    Path dir;

    /** A frame from the server, written with ' for ". */
    private static String hub(String json) {
        return "recv fugu:hub_s2c " + json.replace('\'', '"');
    }

    private static String dashboard(String balance, int mail, int day) {
        return "{'balanceText':'" + balance + "','balanceKnown':true,'mailboxPending':" + mail + ",'serverDay':" + day
                + ",'difficultyPercent':35,'onlineCount':3,'worldName':'fugu'}";
    }

    private static String category(String id, String title, String background) {
        return "{'id':'" + id + "','title':'" + title + "','shortTitle':'" + title + "','icon':'minecraft:no_such_item',"
                + "'background':'" + background + "','description':'" + title + "の項目'}";
    }

    private static String entry(String id, String category, String iconKind, String title, String summary, String keywords,
            boolean keepOpen, boolean pinned, String extra) {
        return "{'id':'" + id + "','category':'" + category + "','icon':'minecraft:nether_star','iconKind':'" + iconKind
                + "','title':'" + title + "','summary':'" + summary + "','detail':'','keywords':'" + keywords
                + "','commandHint':'/" + id + "','keepOpen':" + keepOpen + ",'defaultPinned':" + pinned + extra + "}";
    }

    private static String panel(String entryId, String metrics, String rows, String actions, String input) {
        return hub("{'v':1,'type':'PANEL_VIEW','view':{'entryId':'" + entryId + "','title':'" + entryId + "','subtitle':'',"
                + "'statusBadge':'OK','statusTone':'ok','metrics':" + metrics + ",'sections':[{'heading':'履歴','rows':" + rows
                + "}],'actions':" + actions + ",'notice':'','noticeTone':'info'" + input + "}}");
    }

    /** A click on the point where the frame line drew its label. */
    private static String click(String drawn, String... button) {
        String[] at = drawn.split(" ")[1].split(",");
        return "click " + at[0] + " " + at[1] + (button.length > 0 ? " " + button[0] : "");
    }

    /** What the mod sent on the hub channel but HELLO (with ' for "), the commands it ran and the screens. */
    private static List<String> sent(List<String> out) {
        List<String> sent = new ArrayList<>();
        for (String line : out) {
            if (!line.equals(HELLO) && line.matches("(c2s fugu:hub_c2s|command|screen) .*")) {
                sent.add(line.replace("c2s fugu:hub_c2s {\"v\":1,\"type\":", "").replace('"', '\''));
            }
        }
        return sent;
    }

    @Test
    void hubMenuOpensWithHKeyAndSendsWhatTheScreenAsks() throws Exception {
        String state = hub("{'v':1,'type':'STATE_UPDATE','dashboard':" + dashboard("¥2,000", 0, 13) + "}");
        List<String> out = HostRun.run(dir, JOIN, "tick 15", ACK, "tick 30", "key H", "tick", MENU, "render",
                click(CARD_BALANCE), String.format(BALANCE_VIEW, ""), "render", click(INPUT_BOX), "type alice", click(SEND),
                state, "render", click(REFRESH), click(VANILLA));
        // HELLO on the join's level change, on the join and eleven ticks later; none after HELLO_ACK.
        assertEquals(3, out.stream().filter(HELLO::equals).count());
        assertEquals(List.of("'OPEN_REQUEST'}", "'INSPECT','id':'fugu_claim'}", "screen HubMenuScreen",
                "'INSPECT','id':'fugu_balance'}", "'PANEL_ACTION','id':'fugu_balance','action':'send','input':'alice'}",
                "'REFRESH_REQUEST'}", "command /menu chest", "screen none"), sent(out));
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(0).containsAll(List.of(BALANCE, DAY, MAIL, REFRESH, "text 41,45 ホーム", TAB_ADVENTURE,
                CARD_CLAIM, CARD_HOME_TP, CARD_BALANCE, "text 379,167 ★", SEARCH_BOX,
                "blit fugu-companion:textures/gui/hub/mailbox_pending.png 31,95 16x16")));
        assertTrue(frames.get(1).containsAll(List.of(BACK, "text 333,95 OK", "text 35,128 残高", "text 35,140 ¥1,234",
                "text 28,160 履歴", INPUT_BOX + "相手の名前", SEND)));
        assertTrue(frames.get(2).containsAll(List.of("text 179,18 ¥2,000", "text 261,18 D13 +35%", "text 244,18 0",
                "blit fugu-companion:textures/gui/hub/mailbox.png 225,14 16x16")));
    }

    @Test
    void helloIsBoundedAndUnsupportedServersGetMenuCommand() throws Exception {
        List<String> out = HostRun.run(dir, JOIN, "tick 200", hub("{'v':2,'type':'HELLO_ACK','serverVersion':'2.1'}"),
                hub("{'v':1,'type':'HELLO_ACK','serverVersion':'2.1','extra':1}"), "key H", "tick", ACK, "sleep 300",
                "key H", "key H", "tick", "level minecraft:the_nether", "tick 30", MENU, "level minecraft:overworld",
                "disconnect", "join", "tick 30", "sleep 300", "key H", "tick");
        // One HELLO on the level change of the join, then twelve from the join itself; none to a server
        // that does not declare the hub channels.
        assertEquals(13, out.stream().filter(HELLO::equals).count());
        assertEquals(List.of("command /menu", "'OPEN_REQUEST'}", "'INSPECT','id':'fugu_claim'}", "screen HubMenuScreen",
                "screen none", "command /menu"), sent(out));
    }

    @Test
    void pinsAreSavedAndComeBackAfterARestart() throws Exception {
        HostRun.run(dir, JOIN, MENU, "render", click("text 379,128 ★"), click(TAB_ADVENTURE), "render", "click 100 100 1");
        assertEquals(List.of("customized=true", "pins=fugu_balance,difficulty"),
                Files.readAllLines(dir.resolve("config/fugu-companion/hub.properties")));
        List<String> home = HostRun.frames(HostRun.run(dir, JOIN, MENU, "render")).get(0);
        assertTrue(home.containsAll(List.of(CARD_CLAIM, "text 51,130 難易度", "text 379,128 ★", "text 51,169 残高")));
        assertFalse(home.stream().anyMatch(l -> l.endsWith("ホームへ")));
    }

    @Test
    void searchMatchesEveryTabAndEnterRunsTheMatch() throws Exception {
        List<String> out = HostRun.run(dir, JOIN, MENU, "render", click(SEARCH_BOX), "type なんいど", "render", click(CLEAR),
                "render", click(SEARCH_BOX), "type zzz", "render", "key BACKSPACE", "key BACKSPACE", "key BACKSPACE",
                "type /home", "key ENTER");
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(1).containsAll(List.of("text 51,91 難易度", "editbox 21,62 focused なんいど")));
        assertFalse(frames.get(1).contains(CARD_BALANCE) || frames.get(1).contains(CARD_CLAIM));
        assertTrue(frames.get(2).containsAll(List.of(CARD_CLAIM, CARD_HOME_TP, CARD_BALANCE, SEARCH_BOX)));
        assertTrue(frames.get(3).stream().anyMatch(l -> l.endsWith(" 「zzz」に一致する項目がありません")));
        assertEquals(List.of("'INSPECT','id':'fugu_claim'}", "screen HubMenuScreen", "'INSPECT','id':'difficulty'}",
                "'INSPECT','id':'fugu_claim'}", "'EXECUTE','id':'home_tp'}", "screen none"), sent(out));
    }

    @Test
    void panelActionsSendTheInputBoxAndRowsTheirActions() throws Exception {
        String rows = panel("fugu_balance", "[]",
                "[{'label':'送金','value':'-¥100','subtext':'','tone':'warn','actionId':'undo_send'}]", "[]", "");
        List<String> out = HostRun.run(dir, JOIN, MENU, "render", click(CARD_BALANCE), String.format(BALANCE_VIEW, "bob"),
                "render", click(INPUT_BOX), "key BACKSPACE", "type e", "key ENTER", "render", click(DISABLED),
                String.format(BALANCE_VIEW, ""), "render", panel("difficulty", "[]", "[]", "[]", ""), "render", rows,
                "render", "click 100 140", click(BACK), "render");
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(1).contains(INPUT_BOX + "bob"));
        assertTrue(frames.get(2).contains(INPUT_BOX + "focused boe"));
        // The reply's value replaces what was typed; a view for another entry changes nothing.
        assertTrue(frames.get(3).contains(INPUT_BOX + "相手の名前") && frames.get(4).equals(frames.get(3)));
        assertTrue(frames.get(5).containsAll(List.of("text 40,142 送金", "text 379,142 ▶")) && !frames.get(5).contains(SEND));
        assertTrue(frames.get(6).containsAll(List.of(CARD_CLAIM, CARD_BALANCE)));
        assertEquals(List.of("'INSPECT','id':'fugu_claim'}", "screen HubMenuScreen", "'INSPECT','id':'fugu_balance'}",
                "'PANEL_ACTION','id':'fugu_balance','action':'send','input':'boe'}",
                "'PANEL_ACTION','id':'fugu_balance','action':'undo_send'}"), sent(out));
    }

    @Test
    void headerShortcutsOpenTheirEntriesAndTabsSwitchCategories() throws Exception {
        List<String> out = HostRun.run(dir, JOIN, MENU, "render", click(DAY), click(MAIL), "render", click(BALANCE),
                click(BACK), click(TAB_ADVENTURE), "render", click(CARD_HOME_TP), "render", click("text 341,212 画面を開く"));
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(1).contains("blit minecraft:textures/gui/advancements/backgrounds/stone.png 17,4 16x16"));
        assertTrue(frames.get(2).containsAll(List.of("text 51,91 難易度", CARD_HOME_TP, "item minecraft:paper 121,41",
                "item minecraft:nether_star 31,95")));
        assertTrue(frames.get(3).containsAll(List.of("text 60,128 /home_tp", "text 36,190 下のボタンから専用画面を開きます")));
        assertEquals(List.of("'INSPECT','id':'fugu_claim'}", "screen HubMenuScreen", "'INSPECT','id':'difficulty'}",
                "'INSPECT','id':'fugu_claim'}", "'INSPECT','id':'fugu_balance'}", "'INSPECT','id':'difficulty'}",
                "'EXECUTE','id':'home_tp'}", "screen none"), sent(out));
    }

    @Test
    void aWideWindowShowsTwoPanesWhereADoubleClickRunsTheCard() throws Exception {
        // 1920x1080 at the automatic GUI scale: the open menu is laid out again with the inspector beside the list.
        List<String> out = HostRun.run(dir, JOIN, MENU, "window 480 270", "render", "click 58 159", "click 58 159");
        assertTrue(HostRun.frames(out).get(0).containsAll(List.of("text 34,39 3人 · fugu", "text 58,159 ホームへ",
                "text 237,116 郵便受け取り")));
        assertEquals(List.of("'INSPECT','id':'fugu_claim'}", "screen HubMenuScreen", "'EXECUTE','id':'home_tp'}",
                "screen none"), sent(out));
    }
}
