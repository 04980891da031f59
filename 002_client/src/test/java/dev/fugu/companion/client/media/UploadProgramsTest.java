/*
 * P1 MediaUploadMain and P2 ClipboardUploadMain run as their own processes against the media
 * gateway stand-in started here, with their usage errors, a gateway rejection and a timeout of
 * MediaUploadClient. P2 needs an X display (the CI runs the tests under xvfb-run) and xclip to put
 * the PNG on the clipboard.
 */
package dev.fugu.companion.client.media;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.fugu.stub.gateway.MediaGatewayStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadProgramsTest {
    /**
     * Captures the asset id, a lower-case UUID, from the program's success line on standard
     * output.
     */
    private static final Pattern UPLOAD_OK =
            Pattern.compile("UPLOAD_OK assetId=([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})");

    /**
     * One static temp directory serves all tests; the gateway keeps its uploads there and run()
     * writes its output files there.
     */
    @TempDir
    static Path tmp;
    static MediaGatewayStub gateway;
    static String base;

    @BeforeAll
    static void startGateway() throws Exception {
        // Port 0 lets the stub take a free port, so base is built from gateway.port() and not from
        // a fixed number.
        gateway = MediaGatewayStub.start(0, tmp.resolve("uploads"));
        base = "http://127.0.0.1:" + gateway.port();
    }

    @AfterAll
    static void stopGateway() {
        gateway.stop();
    }

    private record Run(int exit, String out, String err) {
    }

    /**
     * Starts a fresh JVM from the same java.home with the test class path, using surefire's
     * property when it is set. Output goes to files, so the child never blocks on a full pipe. A
     * program still running after 60 s fails the test.
     */
    private static Run run(Class<?> main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                main.getName()));
        cmd.addAll(List.of(args));
        Path out = Files.createTempFile(tmp, "out", ".txt");
        Path err = Files.createTempFile(tmp, "err", ".txt");
        Process p = new ProcessBuilder(cmd).redirectOutput(out.toFile()).redirectError(err.toFile()).start();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS), "program did not finish");
        return new Run(p.exitValue(), Files.readString(out), Files.readString(err));
    }

    private static String token() throws Exception {
        // The trailing slash checks that the client tolerates one. orElseThrow fails the test if
        // the gateway issues no token for "dev-player".
        return new MediaUploadClient(base + "/").issueToken("dev-player", "").orElseThrow();
    }

    /** GET /v1/assets/<id>/bytes as the mod's preview does; returns the body after checking the type. */
    private static byte[] fetch(String assetId, String token, String type) throws Exception {
        HttpURLConnection c = (HttpURLConnection) URI.create(base + "/v1/assets/" + assetId + "/bytes")
                .toURL().openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        // Fetches with the same Bearer token used for the upload, so the stored asset must be
        // readable by its uploader with the declared content type.
        assertEquals(200, c.getResponseCode());
        assertEquals(type, c.getContentType());
        return c.getInputStream().readAllBytes();
    }

    private static String assetId(String out) {
        Matcher m = UPLOAD_OK.matcher(out);
        assertTrue(m.find(), out);
        return m.group(1);
    }

    @Test
    void p1UploadsAFileAndItsBytesComeBack() throws Exception {
        // These bytes are not a real GIF; the test relies on the gateway storing them unchanged
        // under the declared type.
        byte[] data = "GIF89a not really, but stored as given".getBytes(StandardCharsets.UTF_8);
        Path file = Files.write(tmp.resolve("clip.gif"), data);
        String token = token();
        Run r = run(MediaUploadMain.class, "--url", base, "--token", token, "--file", file.toString(),
                "--content-type", "image/gif");
        assertEquals(0, r.exit(), r.err());
        assertArrayEquals(data, fetch(assetId(r.out()), token, "image/gif"));
    }

    @Test
    void p2UploadsTheClipboardImage() throws Exception {
        // Without DISPLAY the test is skipped rather than failed.
        assumeTrue(System.getenv("DISPLAY") != null, "P2 needs an X display (run under xvfb-run)");
        // A 5x3 image with one opaque red pixel in its last corner lets the round trip check both
        // size and pixel content.
        BufferedImage img = new BufferedImage(5, 3, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(4, 2, 0xFFFF0000);
        Path png = tmp.resolve("shot.png");
        ImageIO.write(img, "png", png.toFile());
        // With -quiet, xclip stays in the foreground serving the selection until destroy() in the
        // finally block ends it.
        Process xclip = new ProcessBuilder("xclip", "-quiet", "-selection", "clipboard", "-t", "image/png",
                "-i", png.toString()).redirectErrorStream(true).redirectOutput(new File("/dev/null")).start();
        try {
            // The clipboard holds the image once xclip owns the selection and offers image/png (a first
            // start on a fresh machine can take seconds).
            for (int i = 0; i < 300; i++) {
                Process q = new ProcessBuilder("xclip", "-o", "-selection", "clipboard", "-t", "TARGETS")
                        .redirectErrorStream(true).start();
                String targets = new String(q.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                if (q.waitFor() == 0 && targets.contains("image/png")) {
                    break;
                }
                Thread.sleep(100);
            }
            String token = token();
            // The session file uses CRLF line endings, which MediaSessionParse accepts.
            Path session = Files.writeString(tmp.resolve("session.txt"),
                    "gateway=" + base + "\r\ntoken=" + token + "\r\nplayer=dev-player\r\n");
            Run r = run(ClipboardUploadMain.class, "--session-file", session.toString());
            assertEquals(0, r.exit(), r.err());
            BufferedImage back = ImageIO.read(new ByteArrayInputStream(fetch(assetId(r.out()), token, "image/png")));
            assertEquals(5, back.getWidth());
            assertEquals(3, back.getHeight());
            assertEquals(0xFFFF0000, back.getRGB(4, 2));
        } finally {
            xclip.destroy();
        }
    }

    @Test
    void usageErrorsExitWith2AndRejectionsWith1() throws Exception {
        Path file = Files.write(tmp.resolve("a.png"), new byte[] {1, 2, 3});
        // A missing --file is a usage error: exit 2 with the usage text on standard error. So is a
        // file given without a URL or token, a --url alone for the clipboard program, and an
        // unknown option.
        Run noFile = run(MediaUploadMain.class, "--url", base, "--token", "t");
        assertEquals(2, noFile.exit());
        assertTrue(noFile.err().contains("usage: MediaUploadMain"), noFile.err());
        assertEquals(2, run(MediaUploadMain.class, "--file", file.toString()).exit());
        assertEquals(2, run(ClipboardUploadMain.class, "--url", base).exit());
        assertEquals(2, run(ClipboardUploadMain.class, "--bogus").exit());
        // A session file that does not exist is a runtime failure (exit 1), not a usage error.
        assertEquals(1, run(ClipboardUploadMain.class, "--session-file", tmp.resolve("none.txt").toString()).exit());

        // A token the gateway never issued: the gateway's code reaches the program's failure line.
        Run rejected = run(MediaUploadMain.class, "--url", base, "--token", "forged", "--file", file.toString());
        assertEquals(1, rejected.exit());
        assertTrue(rejected.err().contains("UPLOAD_FAIL code=UNAUTHORIZED"), rejected.err());
    }

    @Test
    void clientRejectionsAndTimeout() throws Exception {
        // Surrounding spaces and the trailing slash are stripped, so baseUrl() equals base.
        MediaUploadClient client = new MediaUploadClient(" " + base + "/ ");
        assertEquals(base, client.baseUrl());
        assertTrue(client.issueToken(" ", "").isEmpty(), "no token for a blank player");
        // Empty bytes and an unreadable file come back as results with ok false and the codes
        // EMPTY and FILE_IO, not as exceptions.
        MediaUploadClient.UploadResult empty = client.uploadBytes(token(), new byte[0], "image/png");
        assertEquals(false, empty.ok());
        assertEquals("EMPTY", empty.code());
        assertEquals("FILE_IO", client.upload(token(), tmp.resolve("missing.png"), "image/png").code());

        // A server that accepts the connection and never answers: the read timeout is thrown.
        try (ServerSocket silent = new ServerSocket(0, 10, InetAddress.getLoopbackAddress())) {
            // The socket's backlog completes the connection without any accept, and nothing ever
            // answers, so the client's timeout surfaces as a SocketTimeoutException rather than a
            // result code.
            MediaUploadClient slow = new MediaUploadClient("http://127.0.0.1:" + silent.getLocalPort(), 2000, 300);
            assertThrows(SocketTimeoutException.class, () -> slow.uploadBytes("t", new byte[] {1}, "image/png"));
        }
    }
}
