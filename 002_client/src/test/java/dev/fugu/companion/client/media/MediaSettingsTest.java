/*
 * The session file rules (MediaSessionParse) and the gateway choice (MediaGatewaySetting): upload
 * order, de-duplication, default, and loopback detection.
 */
package dev.fugu.companion.client.media;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaSettingsTest {

    @Test
    void sessionParse(@TempDir Path dir) throws Exception {
        // Lines split on CRLF, lines starting with "#" are skipped, values are trimmed, a repeated
        // key keeps its last value (t2), unknown keys are ignored, and a missing player becomes
        // "".
        assertEquals(Optional.of(new MediaSessionParse.Session("http://gw:1", "t2", "")),
                MediaSessionParse.parse("# cached\r\n gateway= http://gw:1 \r\ntoken=t1\r\ntoken=t2\r\nother=x"));
        assertEquals("steve", MediaSessionParse.parse("gateway=g\ntoken=t\nplayer=steve").orElseThrow().playerIdOrEmpty());
        // A blank token, a missing gateway or blank text gives no session.
        assertTrue(MediaSessionParse.parse("gateway=g\ntoken= ").isEmpty());
        assertTrue(MediaSessionParse.parse("token=t").isEmpty());
        assertTrue(MediaSessionParse.parse(" ").isEmpty());
        // A directory or a missing path gives an empty result instead of an exception.
        assertTrue(MediaSessionParse.parseFile(dir).isEmpty(), "a folder is not a session file");
        assertTrue(MediaSessionParse.parseFile(dir.resolve("missing")).isEmpty());
    }

    @Test
    void uploadOrderAndChoice() {
        // On a remote server the order is server, session, file, with spaces trimmed and trailing
        // slashes removed before comparing.
        assertEquals(List.of("http://server", "http://session", "http://file"),
                MediaGatewaySetting.uploadOrder("http://server/", " http://session", "http://file", false));
        // On a local server the configured gateway goes first, and each URL appears once.
        assertEquals(List.of("http://file", "http://server"),
                MediaGatewaySetting.uploadOrder("http://server", "http://file/", "http://file", true));
        // When every source is null or blank, only DEFAULT_GATEWAY remains.
        assertEquals(List.of(MediaGatewaySetting.DEFAULT_GATEWAY),
                MediaGatewaySetting.uploadOrder(null, " ", "", true));
        // A blank server falls through to the session value, with its trailing slash removed; with
        // the local flag set, the file's gateway wins over the server.
        assertEquals("http://session", MediaGatewaySetting.choose("", "http://session/", "http://file"));
        assertEquals("http://file", MediaGatewaySetting.choose("http://server", null, "http://file", true));
    }

    @Test
    void loopbackDetection() {
        // Loopback covers "localhost" in any case with an optional port, any complete 127.x.x.x
        // address, and ::1 in short, bracketed or full form.
        for (String local : List.of("localhost", "LOCALHOST:25565", "127.0.0.1", "127.1.2.3:8787", "::1",
                "[::1]:25565", "0:0:0:0:0:0:0:1")) {
            assertTrue(MediaGatewaySetting.isLoopbackAddress(local), local);
        }
        // Incomplete, out-of-range or non-numeric 127 addresses, host names and other IPv6
        // addresses are not loopback.
        for (String remote : List.of("", "10.0.0.1", "127.0.0", "127.0.0.256", "127.a.0.1", "play.example:25565",
                "[2001:db8::1]:25565", "fe80::1")) {
            assertFalse(MediaGatewaySetting.isLoopbackAddress(remote), remote);
        }
        assertFalse(MediaGatewaySetting.isLoopbackAddress(null));
    }
}
