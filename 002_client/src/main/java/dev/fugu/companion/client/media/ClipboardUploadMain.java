/*
 * Command-line tool that reads a PNG from the clipboard and uploads it through MediaUploadClient,
 * printing UPLOAD_OK with the asset id and byte count. Exit code 2 means bad arguments, and 1
 * means a failed session file, clipboard read or upload.
 */
package dev.fugu.companion.client.media;

import java.nio.file.Path;
import java.util.Optional;

/** Dev/test: clipboard PNG → upload → assetId (stdout). */
public final class ClipboardUploadMain {
    public static void main(String[] args) throws Exception {
        String url = MediaGatewaySetting.DEFAULT_GATEWAY;
        String token = null;
        Path sessionFile = null;
        // Each flag consumes the following argument as its value by advancing i.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--url" -> url = args[++i];
                case "--token" -> token = args[++i];
                case "--session-file" -> sessionFile = Path.of(args[++i]);
                default -> {
                    System.err.println("unknown arg: " + args[i]);
                    System.exit(2);
                }
            }
        }
        // A session file replaces both the URL and the token, whatever --url and --token set,
        // because it is applied after all flags are parsed.
        if (sessionFile != null) {
            Optional<MediaSessionParse.Session> s = MediaSessionParse.parseFile(sessionFile);
            if (s.isEmpty()) {
                System.err.println("UPLOAD_FAIL bad session file");
                System.exit(1);
            }
            url = s.get().gatewayUrl();
            token = s.get().token();
        }
        if (token == null || token.isBlank()) {
            System.err.println("usage: ClipboardUploadMain --token <tok> | --session-file <path>");
            System.exit(2);
        }

        ClipboardImageReader.Result clip = ClipboardImageReader.readPng();
        if (!clip.ok()) {
            System.err.println("UPLOAD_FAIL " + clip.code() + " " + clip.detail());
            System.exit(1);
        }
        MediaUploadClient client = new MediaUploadClient(url);
        // The content type is always image/png because readPng re-encodes whatever image was
        // copied.
        MediaUploadClient.UploadResult r = client.uploadBytes(token, clip.pngBytes(), "image/png");
        if (!r.ok()) {
            System.err.println("UPLOAD_FAIL " + r.code() + " " + r.detail());
            System.exit(1);
        }
        System.out.println("UPLOAD_OK assetId=" + r.assetId() + " bytes=" + clip.pngBytes().length);
    }
}
