/*
 * HTTP client of the media gateway's upload routes. issueToken posts {"playerId","grant"} to
 * /v1/tokens and returns the token of a 200 reply; uploadBytes posts the bytes to /v1/assets with
 * the token as a Bearer header and the given Content-Type, and turns the reply into an
 * UploadResult: the assetId of a 200 reply, or the code of an error body {"code":"X"}. Transport
 * failures are thrown, a timeout as the SocketTimeoutException HttpURLConnection raises.
 */
package dev.fugu.companion.client.media;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/** Uploads media to the gateway: token issue, then one POST per asset. */
public final class MediaUploadClient {
    private static final int DEFAULT_CONNECT_MS = 5_000;
    private static final int DEFAULT_READ_MS = 30_000;

    private final String baseUrl;
    private final int connectMs;
    private final int readMs;

    /**
     * ok is true only with an assetId; on failure code is the gateway's error code (or HTTP_status
     * when the body names none) and detail says more.
     */
    public record UploadResult(boolean ok, String code, String detail, String assetId) {
    }

    public MediaUploadClient(String baseUrl) {
        this(baseUrl, DEFAULT_CONNECT_MS, DEFAULT_READ_MS);
    }

    public MediaUploadClient(String baseUrl, int connectMs, int readMs) {
        String trimmed = baseUrl.trim();
        this.baseUrl = trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
        this.connectMs = connectMs;
        this.readMs = readMs;
    }

    public String baseUrl() {
        return baseUrl;
    }

    /** Empty when the gateway answers anything but 200 with a non-blank token. */
    public Optional<String> issueToken(String playerId, String grant) throws IOException {
        JsonObject req = new JsonObject();
        req.addProperty("playerId", playerId);
        req.addProperty("grant", grant);
        Reply reply = post("/v1/tokens", null, "application/json",
                req.toString().getBytes(StandardCharsets.UTF_8));
        String token = reply.status() == 200 ? reply.field("token") : null;
        return token == null || token.isBlank() ? Optional.empty() : Optional.of(token);
    }

    public UploadResult uploadBytes(String token, byte[] data, String mime) throws IOException {
        Reply reply = post("/v1/assets", token, mime, data);
        if (reply.status() == 200) {
            String assetId = reply.field("assetId");
            if (assetId == null || assetId.isBlank()) {
                return new UploadResult(false, "BAD_RESPONSE", "no assetId in reply", null);
            }
            return new UploadResult(true, "OK", "", assetId);
        }
        String code = reply.field("code");
        return new UploadResult(false, code == null || code.isBlank() ? "HTTP_" + reply.status() : code,
                "HTTP " + reply.status(), null);
    }

    /** A file that cannot be read gives FILE_IO; the upload itself is uploadBytes. */
    public UploadResult upload(String token, Path file, String contentType) throws IOException {
        byte[] data;
        try {
            data = Files.readAllBytes(file);
        } catch (IOException e) {
            return new UploadResult(false, "FILE_IO", e.toString(), null);
        }
        return uploadBytes(token, data, contentType);
    }

    private Reply post(String path, String token, String contentType, byte[] body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) URI.create(baseUrl + path).toURL().openConnection();
        try {
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            conn.setInstanceFollowRedirects(false);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Accept", "application/json");
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            // Buffered, not streamed: after a streamed body a 401 leaves no error stream to read.
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] bytes = in == null ? new byte[0] : in.readAllBytes();
            return new Reply(status, new String(bytes, StandardCharsets.UTF_8));
        } finally {
            conn.disconnect();
        }
    }

    private record Reply(int status, String body) {
        /** The string value of a top-level field, or null when the body is not such an object. */
        String field(String name) {
            try {
                JsonElement root = JsonParser.parseString(body);
                if (!root.isJsonObject()) {
                    return null;
                }
                JsonElement v = root.getAsJsonObject().get(name);
                return v != null && v.isJsonPrimitive() && v.getAsJsonPrimitive().isString()
                        ? v.getAsString() : null;
            } catch (RuntimeException e) {
                return null;
            }
        }
    }
}
