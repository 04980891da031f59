/*
 * Command-line tool that uploads one file through MediaUploadClient.upload with a given token and
 * content type, printing the asset id or a failure code and detail.
 */
package dev.fugu.companion.client.media;

import java.nio.file.Path;

/** 开发期 CLI：上传文件 → assetId。 */
public final class MediaUploadMain {
    public static void main(String[] args) throws Exception {
        String url = MediaGatewaySetting.DEFAULT_GATEWAY;
        String token = null;
        Path file = null;
        String ctype = "image/png";
        // Each flag takes the next argument as its value; an unknown flag throws instead of
        // exiting with code 2.
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--url" -> url = args[++i];
                case "--token" -> token = args[++i];
                case "--file" -> file = Path.of(args[++i]);
                case "--content-type" -> ctype = args[++i];
                default -> throw new IllegalArgumentException("unknown: " + args[i]);
            }
        }
        // Exit code 2 marks missing arguments and 1 a failed upload.
        if (token == null || file == null) {
            System.err.println("usage: MediaUploadMain --token <tok> --file <path> [--url http://127.0.0.1:8787]");
            System.exit(2);
        }
        MediaUploadClient client = new MediaUploadClient(url);
        MediaUploadClient.UploadResult result = client.upload(token, file, ctype);
        if (!result.ok()) {
            System.err.println("UPLOAD_FAIL code=" + result.code() + " detail=" + result.detail());
            System.exit(1);
        }
        System.out.println("UPLOAD_OK assetId=" + result.assetId());
    }
}
