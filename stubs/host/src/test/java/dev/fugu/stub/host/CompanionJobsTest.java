/*
 * Jobs M1-M7 and M13 of the mod, each played in the host stand-in: start, HELLO, the money/stats
 * HUD, slot odds, the equipment panel, the server FOV, the job skill keys and the update probe.
 */
package dev.fugu.stub.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.fugu.companion.protocol.FovS2C;
import dev.fugu.companion.protocol.HelloC2S;
import dev.fugu.companion.protocol.NoticeS2C;
import dev.fugu.companion.protocol.StateS2C;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompanionJobsTest {
    @TempDir
    Path dir;

    private String notice(String type, String message) throws Exception {
        return "recvfile fugu:notice_s2c " + HostRun.file(dir, type + ".bin", NoticeS2C.plain(type, message).encode());
    }

    private String state(String name, String currency, long balance) throws Exception {
        return "recvfile fugu:state_s2c " + HostRun.file(dir, name + ".bin",
                new StateS2C(name.hashCode() & 0xFFFF, 19.8, 12.5, currency, balance, 1, 1).encode());
    }

    @Test
    void startRegistersKeysHudChannelsAndMixins() throws Exception {
        List<String> out = HostRun.run(dir);
        assertTrue(out.contains("entrypoint dev.fugu.companion.fabric.client.FuguCompanionClient"));
        for (String key : List.of("upload 85", "pick_file 74", "jobskill1 82", "jobskill2 71", "fov_effect 297",
                "reduce_motion 298")) {
            assertTrue(out.contains("key key.fugu-companion." + key), key);
        }
        assertTrue(out.containsAll(List.of("hud fugu:money_hud", "hud fugu:slot_odds_hud", "s2c fugu:state_s2c",
                "s2c fugu:notice_s2c", "s2c fugu:fov_s2c", "c2s-channel fugu:hello_c2s", "mixin GameRenderer 1",
                "mixin PlayerTabOverlay 1", "mixin SoundOptionsScreen 1", "ready")));
        assertTrue(out.stream().anyMatch(l -> l.matches("mixin ChatComponent [1-9]\\d*")));
    }

    @Test
    void helloOnJoinAndTheNextTwelveTicks() throws Exception {
        List<String> hellos = HostRun.run(dir, "join", "tick 20").stream()
                .filter(l -> l.startsWith("c2s fugu:hello_c2s ")).toList();
        assertEquals(13, hellos.size());
        HelloC2S hello = HelloC2S.decode(HostRun.hex(hellos.get(0)));
        assertEquals("0.1.7-S9", hello.modVersion());
        assertEquals(List.of("hud", "fov", "media"), hello.features());
        assertEquals("cc-s0-s3-v1", hello.clientContractId());
    }

    @Test
    void moneyAndStatsHudFollowStateAndNotices() throws Exception {
        List<String> out = HostRun.run(dir, "join", state("s1", "fugu_coin", 12345), "render",
                state("s2", "fugu_coin", 15345), notice("combat_stats", "K/D 3/1"), notice("damage_dealt", "12.5"),
                "sleep 150", "render", state("other", "other_coin", 99), "render",
                notice("hud_money_toggle", ""), notice("hud_perf_toggle", ""), notice("hud_stats_toggle", ""), "render");
        List<List<String>> frames = HostRun.frames(out);
        assertEquals(List.of("text 389,168 ¥123.45", "text 340,6 19.8 TPS / 12.5 ms"), frames.get(0));
        assertTrue(frames.get(1).containsAll(List.of("text 394,161 +30.00", "text 389,168 ¥153.45",
                "text 389,178 K/D 3/1", "text 203,136 12.5")), String.join("\n", out));
        assertTrue(frames.get(2).contains("text 389,168 ¥153.45"));
        assertFalse(frames.get(3).stream().anyMatch(l -> l.contains("¥") || l.contains("TPS") || l.contains("K/D")));
    }

    @Test
    void slotOddsShowOnlyWithoutScreen() throws Exception {
        List<String> out = HostRun.run(dir, "join", notice("slot_odds", "大当たり 1/100\nリーチ 1/10"), "render",
                "inventory", "render");
        List<List<String>> frames = HostRun.frames(out);
        assertEquals(List.of("text 6,113 大当たり 1/100", "text 6,120 リーチ 1/10"), frames.get(0));
        assertFalse(frames.get(1).stream().anyMatch(l -> l.contains("1/10")));
    }

    @Test
    void equipmentPanelBesideTheInventory() throws Exception {
        String enchants = "宝釣り III 入れ食い III 耐久力 II 修繕";
        List<String> out = HostRun.run(dir, "join", notice("equip_enchants", "防護 IV\n棘の鎧 III\n" + enchants), "render",
                "inventory", "render", "inventory creative", "render", "inventory book", "render");
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(0).isEmpty() && out.contains("screen InventoryScreen"));
        assertEquals(List.of("text 8,40 防護 IV", "text 8,47 棘の鎧 III", "text 8,54 " + enchants), frames.get(1));
        // The creative window is wider, so the margin and the line are shorter.
        assertEquals(List.of("text 8,40 防護 IV", "text 8,47 棘の鎧 III", "text 8,54 " + enchants.substring(0, 25),
                "text 8,61 繕"), frames.get(2));
        // The recipe book fills the margin left of the window it moved.
        assertTrue(frames.get(3).isEmpty(), String.join("\n", frames.get(3)));
    }

    @Test
    void serverFovRampsOverTicksAndKeysToggleSavedSettings() throws Exception {
        String fov = "recvfile fugu:fov_s2c " + HostRun.file(dir, "fov.bin", new FovS2C(1.2, 10, 40, 10).encode());
        // A pulse with no hold fades in too.
        String pulse = "recvfile fugu:fov_s2c " + HostRun.file(dir, "pulse.bin", new FovS2C(1.2, 10, 0, 10).encode());
        List<String> out = HostRun.run(dir, "join", "fov", fov, "fov", "tick 5", "fov", "tick 5", "fov",
                "tick 50", "fov", pulse, "tick 5", "fov", fov, "tick 10", "key F8", "tick", "fov", "key F9", "tick");
        assertEquals(List.of("fov 70.00", "fov 70.00", "fov 77.00", "fov 84.00", "fov 70.00", "fov 77.00", "fov 70.00"),
                out.stream().filter(l -> l.startsWith("fov ")).toList());
        assertEquals(List.of("fovEffect=false", "reduceMotion=true"),
                Files.readAllLines(dir.resolve("config/fugu-companion/fov.properties")).stream()
                        .filter(l -> !l.startsWith("#")).toList());
    }

    @Test
    void jobSkillKeysRunTheirCommands() throws Exception {
        List<String> out = HostRun.run(dir, "join", "key R", "key G", "tick");
        assertEquals(List.of("command /js1", "command /js2"), out.stream().filter(l -> l.startsWith("command ")).toList());
    }

    @Test
    void updateProbeWarnsWhenBehindAndClearsWhenCurrent() throws Exception {
        List<String> answers = List.of("{\"version\":\"1.2.0\",\"pageUrl\":\"https://example.org/get\",\"notes\":\"new HUD\"}",
                "{\"version\":\"1.0.0\",\"pageUrl\":\"https://example.org/get\"}");
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/latest.json", ex -> {
            byte[] body = answers.get(Math.min(1, asked.getAndIncrement())).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        try {
            Path config = Files.createDirectories(dir.resolve("config/fugu-companion"));
            Files.writeString(config.resolve("install.properties"), "installerVersion=1.0.0\nchannelUrl=http://127.0.0.1:"
                    + server.getAddress().getPort() + "/latest.json\n");
            List<String> out = HostRun.run(dir, "join", "sleep 800", "render", "disconnect", "join", "sleep 800", "render");
            assertTrue(out.containsAll(List.of("chat [fugu] クライアントが古いです（入ってる v1.0.0 → 最新 v1.2.0）  new HUD",
                    "chat [fugu] https://example.org/get から入れ直してください")), String.join("\n", out));
            List<List<String>> frames = HostRun.frames(out);
            assertTrue(frames.get(0).stream().anyMatch(l -> l.endsWith(" 更新あり v1.0.0 → v1.2.0  updates.example")));
            assertFalse(frames.get(1).stream().anyMatch(l -> l.contains("更新あり")));
            assertEquals(2, asked.get());
        } finally {
            server.stop(0);
        }
    }
}
