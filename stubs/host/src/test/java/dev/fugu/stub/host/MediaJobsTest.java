/*
 * Jobs M8-M12 of the mod, each played in the host stand-in against the media gateway stand-in
 * (started in this process on a free port, named to the mod through media.properties or the
 * server's media config): clipboard upload, file upload, media config, preview and inline chat
 * thumbnails; then the rules they rest on. The clipboard tests need an X display (xvfb-run) and xclip.
 */
package dev.fugu.stub.host;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import dev.fugu.companion.client.media.MediaUploadClient;
import dev.fugu.companion.fabric.media.InlineThumbLayout;
import dev.fugu.stub.gateway.MediaGatewayStub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MediaJobsTest {
    @TempDir
    Path dir;

    private MediaGatewayStub gateway;
    private String url;

    @BeforeEach
    void startGateway() throws Exception {
        gateway = MediaGatewayStub.start(0, dir.resolve("gw"));
        url = "http://127.0.0.1:" + gateway.port();
    }

    @AfterEach
    void stopGateway() {
        gateway.stop();
    }

    private void config(String gatewayUrl, String... lines) throws Exception {
        Path cfg = Files.createDirectories(dir.resolve("config/fugu-companion")).resolve("media.properties");
        Files.writeString(cfg, "gateway=" + gatewayUrl + "\n" + String.join("\n", lines) + "\n");
    }

    /** A URL on this machine where nothing listens. */
    private static String deadUrl() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    private static byte[] png(int w, int h, int argb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        img.setRGB(w - 1, h - 1, argb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A 40x20 GIF of two frames, 500 ms each; the second only a 10x10 patch at 30,10. */
    private static byte[] gif() throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            for (int[] f : new int[][] {{40, 20, 0, 0}, {10, 10, 30, 10}}) {
                BufferedImage img = new BufferedImage(f[0], f[1], BufferedImage.TYPE_INT_RGB);
                IIOMetadata meta = writer.getDefaultImageMetadata(new ImageTypeSpecifier(img), null);
                IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree("javax_imageio_gif_image_1.0");
                IIOMetadataNode at = (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
                at.setAttribute("imageLeftPosition", "" + f[2]);
                at.setAttribute("imageTopPosition", "" + f[3]);
                IIOMetadataNode control = (IIOMetadataNode) root.getElementsByTagName("GraphicControlExtension").item(0);
                control.setAttribute("delayTime", "50");
                meta.setFromTree("javax_imageio_gif_image_1.0", root);
                writer.writeToSequence(new IIOImage(img, null, meta), null);
            }
            writer.endWriteSequence();
        }
        return bytes.toByteArray();
    }

    private static String uploaded(List<String> out) {
        return out.stream().filter(l -> l.startsWith("chat [fugu] UPLOAD_OK assetId=")).findFirst()
                .orElseThrow(() -> new AssertionError(String.join("\n", out))).substring(30);
    }

    private static List<String> commands(List<String> out) {
        return out.stream().filter(l -> l.startsWith("command ")).toList();
    }

    /** An asset stored on the gateway as a server would: {assetId, read token}. */
    private String[] asset(byte[] body, String type) throws Exception {
        MediaUploadClient api = new MediaUploadClient(url);
        String token = api.issueToken("server", "").orElseThrow();
        return new String[] {api.uploadBytes(token, body, type).assetId(), token};
    }

    /** A fugu:media_offer frame (FMDA v1) for recvfile. */
    private String offer(String assetId, String token, String gatewayUrl) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x464D4441);
        out.writeShort(1);
        out.writeUTF(assetId);
        out.writeUTF("image/png");
        out.writeInt(0);
        out.writeUTF(token);
        out.writeUTF(gatewayUrl);
        return "recvfile fugu:media_offer " + HostRun.file(dir, "offer-" + UUID.randomUUID() + ".bin", bytes.toByteArray());
    }

    /** A fugu:media_config frame (FMCF v2) for recvfile. */
    private String mediaConfig(String gatewayUrl, String grant) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(0x464D4346);
        out.writeShort(2);
        out.writeUTF(gatewayUrl);
        out.writeUTF(grant);
        return "recvfile fugu:media_config " + HostRun.file(dir, "config-" + UUID.randomUUID() + ".bin", bytes.toByteArray());
    }

    /** Puts data on the X clipboard as target; the returned xclip serves it until destroyed. */
    private static Process clipboard(String target, byte[] data) throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "the clipboard needs an X display (run under xvfb-run)");
        Process xclip = new ProcessBuilder("xclip", "-quiet", "-selection", "clipboard", "-t", target)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try (OutputStream in = xclip.getOutputStream()) {
            in.write(data);
        }
        for (int i = 0; i < 50; i++) {
            Process q = new ProcessBuilder("xclip", "-o", "-selection", "clipboard", "-t", "TARGETS")
                    .redirectErrorStream(true).start();
            if (new String(q.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains(target)) {
                break;
            }
            Thread.sleep(100);
        }
        return xclip;
    }

    @Test
    void m8ClipboardPngUploadsAndCompletes() throws Exception {
        config(url);
        Process xclip = clipboard("image/png", png(5, 3, 0xFFFF0000));
        try {
            List<String> out = HostRun.run(dir, "join", "key U", "tick", "sleep 2500");
            String id = uploaded(out);
            assertEquals(List.of("command /media complete " + id), commands(out));
            BufferedImage back = ImageIO.read(dir.resolve("gw").resolve(id).toFile());
            assertEquals(5, back.getWidth());
            assertEquals(0xFFFF0000, back.getRGB(4, 2));
        } finally {
            xclip.destroy();
        }
    }

    @Test
    void clipboardTextIsCachedAsSessionOrGivesTheHint() throws Exception {
        config(url);
        Process xclip = clipboard("UTF8_STRING", ("gateway=" + url + "\ntoken=t1\n").getBytes(StandardCharsets.UTF_8));
        try {
            assertTrue(HostRun.run(dir, "join", "key U", "tick").contains("chat [fugu] session cached gateway=" + url));
        } finally {
            xclip.destroy();
        }
        xclip = clipboard("UTF8_STRING", "just words".getBytes(StandardCharsets.UTF_8));
        try {
            List<String> out = HostRun.run(dir, "join", "key U", "tick");
            assertTrue(out.contains("chat [fugu] clipboard に画像がありません（スクショをコピーして U、ファイルは J）"));
            assertTrue(commands(out).isEmpty());
        } finally {
            xclip.destroy();
        }
    }

    @Test
    void m9PickScreenListsFolderTabsNewestFirstAndARowClickUploads() throws Exception {
        byte[] newer = png(8, 8, 0xFF00FF00);
        Path a = Files.createDirectories(dir.resolve("a"));
        Files.write(a.resolve("old.png"), png(4, 4, 0xFF0000FF));
        Files.setLastModifiedTime(a.resolve("old.png"), FileTime.fromMillis(1_000_000_000_000L));
        Files.write(a.resolve("new.png"), newer);
        Files.write(Files.createDirectories(dir.resolve("b")).resolve("other.gif"), new byte[] {1});
        // The config is UTF-8, as the mod writes it: the Japanese alias names the pictures tab.
        config(url, "imageFolders=" + a + ";" + dir.resolve("b") + ";ピクチャ");
        List<String> out = HostRun.run(dir, "join", "key J", "tick", "sleep 500", "render",
                "click 160 30", "sleep 300", "render", "click 20 30", "sleep 300", "click 20 62", "sleep 2500");
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(0).containsAll(List.of("button 8,22 133x20 [a]", "button 145,22 133x20 b",
                "button 282,22 133x20 ピクチャ")), String.join("\n", out));
        List<String> rows = frames.get(0).stream().filter(l -> l.matches("text 12,\\d+ \\w+\\.png")).toList();
        assertEquals(List.of("text 12,61 new.png", "text 12,73 old.png"), rows);
        assertTrue(frames.get(1).containsAll(List.of("button 145,22 133x20 [b]", "text 12,61 other.gif")));
        String id = uploaded(out);
        assertArrayEquals(newer, Files.readAllBytes(dir.resolve("gw").resolve(id)));
        assertEquals(List.of("command /media complete " + id), commands(out));
    }

    @Test
    void fileDropChecksTheTypeAndDiscordToggleIsSaved() throws Exception {
        config(url, "imageFolders=" + dir);
        Path notes = Files.writeString(dir.resolve("notes.txt"), "x");
        Path fake = Files.writeString(dir.resolve("fake.png"), "not an image");
        Path image = Files.write(dir.resolve("a.png"), png(6, 6, 0xFF112233));
        List<String> out = HostRun.run(dir, "join", "key J", "tick", "sleep 300", "drop " + notes, "click 250 220",
                "drop " + fake, "sleep 1500", "key J", "tick", "sleep 300", "drop " + image, "sleep 2000",
                "key J", "tick", "key ESC");
        // The text file fails the picker's name check, the fake PNG the compressor's format check.
        assertEquals(2, out.stream().filter(l -> l.equals("chat [fugu] png / jpg / gif / webp だけ送れます")).count());
        assertTrue(out.contains("chat [fugu] ファイル選択をキャンセルしました"), String.join("\n", out));
        assertEquals(1, out.stream().filter(l -> l.startsWith("chat [fugu] UPLOAD_OK")).count());
        String id = uploaded(out);
        assertEquals(List.of("command /media complete " + id, "command /media discord " + id), commands(out));
        assertTrue(Files.readAllLines(dir.resolve("config/fugu-companion/media.properties")).contains("autoDiscord=true"));
    }

    @Test
    void imagesOverTwoMegabytesAreCompressedBeforeUpload() throws Exception {
        // The compressor draws through AWT, which the mod takes out of headless mode for the clipboard.
        assumeTrue(System.getenv("DISPLAY") != null, "compressing needs an X display (run under xvfb-run)");
        config(url);
        BufferedImage noise = new BufferedImage(1000, 800, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(7);
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 1000; x++) {
                noise.setRGB(x, y, random.nextInt());
            }
        }
        Path big = dir.resolve("big.png");
        ImageIO.write(noise, "png", big.toFile());
        assertTrue(Files.size(big) > 2097152);
        List<String> out = HostRun.run(dir, "join", "key J", "tick", "sleep 300", "drop " + big, "sleep 5000");
        assertTrue(out.contains("chat [fugu] 画像を圧縮しています…"), String.join("\n", out));
        assertTrue(out.stream().anyMatch(l -> l.matches("chat \\[fugu] 圧縮しました 2\\.\\d MB → .*")));
        assertEquals("image/jpeg", Files.readString(dir.resolve("gw").resolve(uploaded(out) + ".type")));
    }

    @Test
    void m10MediaConfigRoutesUploadsToTheServerGateway() throws Exception {
        config(deadUrl(), "imageFolders=" + dir);
        Path image = Files.write(dir.resolve("a.png"), png(6, 6, 0xFF112233));
        String upload = "drop " + image;
        List<String> out = HostRun.run(dir, "join mc.example.net", mediaConfig(url + "/v1", "g"),
                "key J", "tick", "sleep 300", upload, "sleep 1500",
                mediaConfig(url, "g"), "key J", "tick", "sleep 300", upload, "sleep 1500");
        assertEquals(1, out.stream().filter(l -> l.startsWith("chat [fugu] UPLOAD_OK")).count(), String.join("\n", out));
        // Before a valid config only the dead file gateway is known; a gateway with a path is refused.
        int failed = out.indexOf("chat [fugu] アップロードに失敗しました（ConnectException）");
        assertTrue(failed >= 0 && failed < out.indexOf("chat [fugu] UPLOAD_OK assetId=" + uploaded(out)));

        // On a local server the local (file) gateway is tried first, then the server's.
        out = HostRun.run(dir, "join", mediaConfig(url, "g"), "key J", "tick", "sleep 300", upload, "sleep 2000");
        assertTrue(out.contains("chat [fugu] 送り先を切り替えます…"), String.join("\n", out));
        uploaded(out);
    }

    @Test
    void m11MediaOfferOpensThePreviewWithTheFetchedImage() throws Exception {
        config(url);
        String[] still = asset(png(40, 20, 0xFFFFFFFF), "image/png");
        String[] gif = asset(gif(), "image/gif");
        List<String> out = HostRun.run(dir, "join", offer(still[0], still[1], url), "sleep 1500", "tick", "render",
                "key ESC", offer(gif[0], gif[1], url), "sleep 1500", "tick", "render", "sleep 300", "render",
                "sleep 300", "render", "sleep 300", "render");
        assertTrue(out.contains("screen ImagePreviewScreen"));
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(0).stream().anyMatch(l -> l.matches("blit fugu:preview/\\w+/0 193,92 40x20")),
                String.join("\n", out));
        // The GIF plays as an animation: both whole 40x20 frames are drawn in turn.
        List<String> played = frames.subList(1, 5).stream().flatMap(List::stream)
                .map(l -> l.replaceFirst("preview/\\w+/", "preview/")).toList();
        assertTrue(played.containsAll(List.of("blit fugu:preview/0 193,92 40x20", "blit fugu:preview/1 193,92 40x20")),
                String.join("\n", out));
    }

    @Test
    void previewPlaysAnimationsViaTheLocalGatewayAndReportsBadOffers() throws Exception {
        config(url);
        ByteArrayOutputStream anim = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(anim);
        data.writeInt(0x46414E49);
        data.writeShort(1);
        data.writeShort(2);
        for (byte[] frame : List.of(png(10, 10, 0xFFFF0000), png(10, 10, 0xFF0000FF))) {
            data.writeInt(100);
            data.writeInt(frame.length);
            data.write(frame);
        }
        String[] animation = asset(anim.toByteArray(), "application/vnd.fugu.anim-png");
        String unknown = UUID.randomUUID().toString();
        // The offer names a gateway where nothing listens; on a local server the configured one is asked first.
        List<String> out = HostRun.run(dir, "join", offer(animation[0], animation[1], deadUrl()), "sleep 1500", "tick",
                "render", "key ESC", "recvfile fugu:media_offer " + HostRun.file(dir, "bad.bin", new byte[] {1, 2}),
                offer(animation[0], animation[1], "ftp://127.0.0.1/"), offer(unknown, animation[1], url), "sleep 1500");
        List<String> frame = HostRun.frames(out).get(0);
        assertTrue(frame.stream().anyMatch(l -> l.matches("blit fugu:preview/\\w+/[01] \\d+,\\d+ \\d+x\\d+")));
        assertTrue(frame.stream().anyMatch(l -> l.matches("text \\d+,6 再生中 [12]/2")), String.join("\n", out));
        assertTrue(out.containsAll(List.of("chat [fugu] 画像の受信データが不正です", "chat [fugu] 画像の取得先が不正です",
                "chat [fugu] 画像を表示できません（NOT_FOUND）")), String.join("\n", out));
    }

    @Test
    void m12ChatLineGetsAThumbnailAndASpacerClickOpensTheViewer() throws Exception {
        config(url);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        String[] still = asset(jpeg.toByteArray(), "image/jpeg");
        String hex = still[0].replace("-", "");
        // The click lands while the automatic request is still unanswered: it is promoted, not sent again.
        List<String> out = HostRun.run(dir, "join", "chat 画像 /media show " + still[0], "tick", "clickchat 0",
                offer(still[0], still[1], url), "sleep 1500", "tick", "render");
        assertEquals(List.of("command /media show " + still[0]), commands(out));
        assertTrue(out.contains("screen ImagePreviewScreen"));
        List<String> frame = HostRun.frames(out).get(0);
        assertTrue(frame.stream().anyMatch(l -> l.matches("blit fugu:thumb/" + hex + " 0,\\d+ 40x20")), String.join("\n", out));
        assertTrue(frame.stream().anyMatch(l -> l.matches("blit fugu:preview/\\w+/0 193,92 40x20")));
        // The texture keeps the source's aspect in a box of another shape.
        assertEquals(new InlineThumbLayout.Box(100, 100), InlineThumbLayout.textureSize(100, 100, 200, 100, 1.0));
    }

    @Test
    void thumbnailStatusLinesAreSwallowedOnlyForAutomaticRequestsAndClicksSendWhenIdle() throws Exception {
        config(url);
        String[] still = asset(png(40, 20, 0xFFFFFFFF), "image/png");
        List<String> out = HostRun.run(dir, "join", "chat 画像 /media show msg1", "tick", "chat 画像を取得しています…",
                "chat 不明な画像", "render", "clickchat 3", "chat 画像を開いています…", offer(still[0], still[1], url),
                "sleep 1500", "tick", "render");
        assertEquals(List.of("command /media show msg1", "command /media show msg1"), commands(out));
        assertFalse(out.contains("chat 画像を取得しています…") || out.contains("chat 不明な画像"));
        assertTrue(out.contains("chat 画像を開いています…") && out.contains("screen ImagePreviewScreen"));
        List<List<String>> frames = HostRun.frames(out);
        assertTrue(frames.get(0).stream().anyMatch(l -> l.matches("text 0,\\d+ 画像を表示できません")), String.join("\n", out));
        assertTrue(frames.get(1).stream().anyMatch(l -> l.matches("blit fugu:thumb/\\w+ 0,\\d+ 40x20")));

        config(url, "inlineThumbnails=false");
        out = HostRun.run(dir, "join", "chat 画像 /media show msg1", "tick", "render");
        assertTrue(commands(out).isEmpty());
        // Only the message's own chat line, no spacers.
        assertEquals(List.of("text 4,191 画像"), HostRun.frames(out).get(0).stream().filter(l -> l.startsWith("text 4,")).toList());
    }
}
