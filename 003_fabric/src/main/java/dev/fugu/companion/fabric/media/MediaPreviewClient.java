/*
 * Validates a gateway base, asset id, token and optional downscale edge, builds one request path,
 * and fetches the bytes through HttpURLConnection with redirects off and the token in a bearer
 * header. The public fetch variants and fetchWithFallback all end in the package-private deadline
 * overload. That overload shares one daemon watchdog that disconnects a stalled connection when
 * the overall deadline passes. The body is read into memory under MAX_BYTES; non-200 replies are
 * reduced to a sanitized code from their JSON, and a 200 reply becomes a Fetch only when its
 * declared type and leading bytes agree. Every outcome is a Fetch carrying a short stable code
 * rather than an exception.
 */
package dev.fugu.companion.fabric.media;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;

/**
 * Fetches one media preview from the uploads gateway. The token is sent only in
 * the Authorization header, never in the URL. The response is size-capped and
 * checked for a PNG or animation magic number before it is handed out.
 */
public final class MediaPreviewClient {
    /**
     * Cap of 2,097,152 bytes, applied both to a declared Content-Length and to the bytes actually
     * read.
     */
    public static final int MAX_BYTES = 2 * 1024 * 1024;

    /**
     * A fetch outcome. {@code contentType} is set only on success and tells a
     * static image (image/png) apart from an animation
     * (application/vnd.fugu.anim-png).
     */
    public record Fetch(boolean ok, String code, byte[] body, String contentType) {
        /**
         * Failures carry no body and no content type, so callers must check ok before reading
         * body.
         */
        public static Fetch fail(String code) { return new Fetch(false, code, null, null); }
        static Fetch png(byte[] bytes) {
            return new Fetch(true, "OK", bytes, "image/png");
        }
        static Fetch anim(byte[] bytes) {
            return new Fetch(true, "OK", bytes, AnimPayload.CONTENT_TYPE);
        }
        /** True when the response is an animation envelope. */
        public boolean animation() {
            // Prefix match, so a content type with parameters after the media type still counts; a
            // failed fetch is never an animation because ok is checked first.
            return ok && contentType != null
                    && contentType.startsWith(AnimPayload.CONTENT_TYPE);
        }
    }

    private MediaPreviewClient() {
    }

    /**
     * Returns null when the gateway URL is allowed: http or https with a host.
     * Rejects null/blank/overlong/malformed values, userinfo in the authority,
     * query and fragment (the token goes only in the Authorization header, never
     * in the URL), and any path other than the root. Returns a stable code
     * otherwise.
     */
    public static String rejectGateway(String base) {
        // The length check runs on the untrimmed value, so surrounding whitespace counts toward
        // the 300-character limit; parse failures and every rule below share the one BAD_GATEWAY
        // code.
        if (base == null || base.isBlank() || base.length() > 300) return "BAD_GATEWAY";
        URI uri;
        try {
            uri = new URI(base.trim());
        } catch (java.net.URISyntaxException e) {
            return "BAD_GATEWAY";
        }
        if (uri.getUserInfo() != null) return "BAD_GATEWAY";
        String scheme = uri.getScheme();
        if (scheme == null || !(scheme.equalsIgnoreCase("http")
                || scheme.equalsIgnoreCase("https"))) return "BAD_GATEWAY";
        String host = uri.getHost();
        if (host == null || host.isBlank()) return "BAD_GATEWAY";
        String path = uri.getPath();
        // An empty path or a lone slash is allowed, so a base ending in a slash is accepted and
        // that slash is dropped when the request path is built; any deeper path is refused.
        if (path != null && !path.isEmpty() && !"/".equals(path)) return "BAD_GATEWAY";
        if (uri.getRawQuery() != null || uri.getRawFragment() != null) return "BAD_GATEWAY";
        return null;
    }

    /** Closed asset-id validation: canonical lowercase UUID, exact round-trip. */
    public static String rejectAssetId(String assetId) {
        if (assetId == null) return "BAD_ASSET";
        try {
            // UUID.fromString also accepts uppercase digits and shortened groups, so comparing its
            // canonical toString to the input rejects those; an uppercase id round-trips to
            // lowercase and fails the equality.
            String canonical = java.util.UUID.fromString(assetId).toString();
            return canonical.equals(assetId) ? null : "BAD_ASSET";
        } catch (IllegalArgumentException e) {
            return "BAD_ASSET";
        }
    }

    public static Fetch fetch(String gatewayBase, String assetId, String token,
                              int connectMs, int readMs) {
        // Default entry: animation accepted, no maxEdge query.
        return fetch(gatewayBase, assetId, token, connectMs, readMs, true, 0);
    }

    /** Fetches a still image only (animation is not accepted). */
    public static Fetch fetchStill(String gatewayBase, String assetId, String token,
                                   int connectMs, int readMs) {
        return fetch(gatewayBase, assetId, token, connectMs, readMs, false, 0);
    }

    /**
     * Fetches a still image with {@code ?maxEdge=N} so the server downscales it
     * when {@code maxEdge} is non-zero.
     */
    public static Fetch fetchStill(String gatewayBase, String assetId, String token,
                                   int connectMs, int readMs, int maxEdge) {
        return fetch(gatewayBase, assetId, token, connectMs, readMs, false, maxEdge);
    }

    /**
     * The Accept header for a fetch. The animation media type is listed, first,
     * only when animation was requested.
     */
    public static String acceptHeader(boolean animation) {
        return animation
                ? "application/vnd.fugu.anim-png, image/png"
                : "image/png";
    }

    /** Only transport failures (IO, TIMEOUT) move on to the next gateway. */
    public static boolean retryable(Fetch fetch) {
        // A null or successful fetch is never retryable; body-phase codes such as BODY_IO and
        // BODY_TIMEOUT, and any code sent by the server, end the chain because a gateway has
        // already answered.
        return fetch != null && !fetch.ok()
                && ("IO".equals(fetch.code()) || "TIMEOUT".equals(fetch.code()));
    }

    /**
     * Tries the gateways in order with the same timeouts. Success or a
     * non-retryable failure stops the chain; before each retry the next gateway
     * is passed to {@code onFallback}.
     */
    public static Fetch fetchWithFallback(java.util.List<String> gateways, String assetId,
                                          String token, int connectMs, int readMs,
                                          boolean animation, int maxEdge,
                                          java.util.function.Consumer<String> onFallback) {
        // A null or empty list fails as BAD_GATEWAY without calling onFallback.
        if (gateways == null || gateways.isEmpty()) return Fetch.fail("BAD_GATEWAY");
        Fetch last = null;
        for (int i = 0; i < gateways.size(); i++) {
            String base = gateways.get(i);
            Fetch fetch = fetch(base, assetId, token, connectMs, readMs, animation, maxEdge);
            // Example with gateways A, B, C: A fails with IO, so onFallback receives B; B answers
            // 404 with code NOT_FOUND, which is not retryable, so that result is returned and C is
            // never tried.
            if (fetch.ok() || !retryable(fetch)) return fetch;
            last = fetch;
            // onFallback fires only when another gateway follows, so the final failure returns
            // without a callback.
            if (i + 1 < gateways.size() && onFallback != null) {
                onFallback.accept(gateways.get(i + 1));
            }
        }
        return last != null ? last : Fetch.fail("BAD_GATEWAY");
    }

    // One daemon watchdog shared by every fetch: when the overall deadline elapses
    // it disconnects the connection, which aborts a body read that would otherwise
    // ignore the per-read timeout between bytes.
    private static final java.util.concurrent.ScheduledExecutorService DEADLINE_WATCHDOG =
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor(r -> {
                // Daemon thread, so a pending deadline task never keeps the JVM running.
                Thread t = new Thread(r, "fugu-preview-deadline");
                t.setDaemon(true);
                return t;
            });

    private static Fetch fetch(String gatewayBase, String assetId, String token,
                               int connectMs, int readMs, boolean animation, int maxEdge) {
        // The overall deadline spans connect plus read time, but at least one second.
        long overallDeadlineMs = Math.max(1_000L, (long) connectMs + readMs);
        // Example: connectMs 5000 and readMs 10000 give a 15,000 ms deadline; 200 and 300 give
        // 500, which is raised to the 1,000 ms floor.
        return fetch(gatewayBase, assetId, token, connectMs, readMs,
                overallDeadlineMs, animation, maxEdge);
    }

    /** Fetch with an explicit overall deadline. */
    static Fetch fetch(String gatewayBase, String assetId, String token,
                       int connectMs, int readMs, long overallDeadlineMs,
                       boolean animation, int maxEdge) {
        // Every input check runs before a connection is opened, so a rejected request does no
        // network work.
        if (rejectGateway(gatewayBase) != null) return Fetch.fail("BAD_GATEWAY");
        // The asset id becomes a path segment; accept only a canonical lowercase
        // UUID so it cannot smuggle path/query/dot-segments.
        if (rejectAssetId(assetId) != null) return Fetch.fail("BAD_ASSET");
        // A CR or LF in the token would break the Authorization header line, so such tokens fail
        // as NO_TOKEN.
        if (token == null || token.isBlank() || token.indexOf('\r') >= 0
                || token.indexOf('\n') >= 0) return Fetch.fail("NO_TOKEN");
        // Zero means no downscale; otherwise the edge must lie in 64..2048, so 32 or 4096 fail as
        // BAD_MAX_EDGE.
        if (maxEdge != 0 && (maxEdge < 64 || maxEdge > 2048)) {
            return Fetch.fail("BAD_MAX_EDGE");
        }
        String trimmed = gatewayBase.trim();
        // Dropping one trailing slash keeps the joined path from starting with a double slash;
        // rejectGateway has already limited the path to empty or a single slash.
        String base = trimmed.endsWith("/")
                ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
        // Example: maxEdge 256 appends ?maxEdge=256 after /v1/assets/<id>/bytes; zero appends
        // nothing.
        String query = maxEdge == 0 ? "" : "?maxEdge=" + maxEdge;
        URI uri = URI.create(base + "/v1/assets/" + assetId + "/bytes" + query);
        HttpURLConnection conn = null;
        java.util.concurrent.ScheduledFuture<?> watchdog = null;
        // Per-call flag written by the watchdog thread and read here and by the body reader, hence
        // atomic.
        java.util.concurrent.atomic.AtomicBoolean deadlineHit =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        // Records whether headers arrived; the catch uses it to choose between connect-phase and
        // body-phase codes.
        boolean responseReceived = false;
        // Absolute nanoTime deadline for the body reader, taken before connecting so that connect
        // time counts against it.
        long deadlineNanos = System.nanoTime()
                + java.util.concurrent.TimeUnit.MILLISECONDS
                .toNanos(Math.max(1L, overallDeadlineMs));
        try {
            conn = (HttpURLConnection) uri.toURL().openConnection();
            conn.setInstanceFollowRedirects(false); // a redirect would carry the bearer
            conn.setConnectTimeout(connectMs);
            conn.setReadTimeout(readMs);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", acceptHeader(animation));
            // Effectively final copy for the lambda, since conn is assigned more than once.
            HttpURLConnection activeConn = conn;
            // The task only sets the flag and disconnects; the read blocked on this thread then
            // throws, and the catch maps that exception through deadlineHit.
            watchdog = DEADLINE_WATCHDOG.schedule(() -> {
                deadlineHit.set(true);
                try { activeConn.disconnect(); } catch (RuntimeException ignored) { /* best-effort abort */ }
            }, Math.max(1L, overallDeadlineMs),
                    java.util.concurrent.TimeUnit.MILLISECONDS);
            int status = conn.getResponseCode(); // header wait: read-timeout + watchdog
            responseReceived = true;
            // Redirects are not followed, so any 3xx ends the fetch here without its body being
            // read.
            if (status >= 300 && status < 400) return Fetch.fail("REDIRECT");
            long cl = conn.getContentLengthLong();
            // An unknown length reads as -1 and passes; the bounded reader still enforces the cap.
            if (cl > MAX_BYTES) return Fetch.fail("OVERSIZED");
            String ct = conn.getContentType();
            // Error replies come from the error stream, which may be null; the reader treats that
            // as an empty body.
            InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            byte[] body = readBoundedWithDeadline(in, MAX_BYTES, deadlineNanos, deadlineHit);
            if (body == null) return Fetch.fail("OVERSIZED");
            // Example: a 404 body {"code":"NOT_FOUND",...} yields NOT_FOUND, while a missing
            // field, a non-JSON body or a code containing spaces becomes FAIL through safe. Other
            // 2xx statuses such as 204 also land here.
            if (status != 200) {
                // Stable code only; never surface a free-text message as-is.
                String code = extract(new String(body, StandardCharsets.UTF_8), "code");
                return Fetch.fail(safe(code));
            }
            // Truncated/short content-length success must not decode partial bytes.
            if (cl >= 0 && body.length != cl) return Fetch.fail("BODY_IO");
            String lowered = ct == null ? "" : ct.toLowerCase(java.util.Locale.ROOT);
            boolean animType = lowered.startsWith(AnimPayload.CONTENT_TYPE);
            boolean pngType = lowered.startsWith("image/png");
            boolean animMagic = body.length >= 4
                    && (body[0] & 0xFF) == 'F' && (body[1] & 0xFF) == 'A'
                    && (body[2] & 0xFF) == 'N' && (body[3] & 0xFF) == 'I';
            boolean pngMagic = body.length >= 8 && (body[0] & 0xFF) == 0x89 && body[1] == 'P';
            // Type and bytes must agree. Example: Content-Type image/png with a body starting FANI
            // fails as BAD_IMAGE; no Content-Type plus FANI bytes is an animation; an unrelated
            // type with PNG bytes is still accepted as png; a type and bytes matching neither give
            // BAD_TYPE.
            if (animType || (ct == null && animMagic)) {
                if (!animMagic) return Fetch.fail("BAD_IMAGE");
                return Fetch.anim(body);
            }
            if (pngType || pngMagic) {
                if (!pngMagic) return Fetch.fail("BAD_IMAGE");
                return Fetch.png(body);
            }
            return Fetch.fail("BAD_TYPE");
        } catch (Exception e) {
            // A deadline abort surfaces as whatever exception the disconnected read throws, so the
            // flag, not the exception type, picks TIMEOUT or BODY_TIMEOUT. Only connect-phase
            // errors go through PreviewMessages.ioCode and can become the retryable IO or TIMEOUT;
            // body-phase codes stop fallback.
            if (deadlineHit.get()) {
                return Fetch.fail(responseReceived ? "BODY_TIMEOUT" : "TIMEOUT");
            }
            // Failures after the response headers arrived belong to the body phase.
            return Fetch.fail(responseReceived
                    ? (e instanceof java.net.SocketTimeoutException ? "BODY_TIMEOUT" : "BODY_IO")
                    : PreviewMessages.ioCode(e));
        } finally {
            // Cancelling first keeps a pending watchdog from flagging or disconnecting after this
            // call has returned; disconnect then releases the connection on every path.
            if (watchdog != null) watchdog.cancel(false);
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Bounded read that never buffers more than {@code maxBytes} and returns null
     * past it; also enforces the overall deadline. A null stream reads as empty.
     */
    private static byte[] readBoundedWithDeadline(InputStream in, int maxBytes,
                                                  long deadlineNanos,
                                                  java.util.concurrent.atomic.AtomicBoolean deadlineHit)
            throws java.io.IOException {
        if (in == null) return new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try (InputStream s = in) {
            int n;
            while ((n = s.read(buf)) >= 0) {
                // If the watchdog already disconnected, even a successful read is
                // not acceptable: the renderer must observe one overall deadline.
                if (deadlineHit.get() || System.nanoTime() > deadlineNanos) {
                    // Setting the flag here as well makes the catch report BODY_TIMEOUT even when
                    // the watchdog has not fired yet.
                    deadlineHit.set(true);
                    throw new java.net.SocketTimeoutException("overall preview deadline exceeded");
                }
                // Checked before writing, so the buffer never exceeds maxBytes. Example: 2,090,000
                // bytes held plus an 8,192-byte read makes 2,098,192, above 2,097,152, so null is
                // returned and fetch reports OVERSIZED.
                if (out.size() + n > maxBytes) return null;
                out.write(buf, 0, n);
            }
        }
        return out.toByteArray();
    }

    /** Only short code-like values (letters, digits, '_') survive; else a fixed label. */
    static String safe(String code) {
        // Example: NOT_FOUND passes unchanged; NOT FOUND, an empty value or a 41-character value
        // return FAIL. Character.isLetterOrDigit accepts non-ASCII letters as well.
        if (code == null || code.isBlank() || code.length() > 40) return "FAIL";
        for (int i = 0; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c != '_' && !Character.isLetterOrDigit(c)) return "FAIL";
        }
        return code; // no whitespace, quotes, or paths
    }

    private static String extract(String json, String key) {
        // A plain text search, not a JSON parse: it matches only the key followed by a colon and a
        // quote with no space between, and the value ends at the next double quote, so {"code":
        // "X"} returns null.
        String needle = "\"" + key + "\":\"";
        int i = json.indexOf(needle);
        if (i < 0) return null;
        int start = i + needle.length();
        int end = json.indexOf('"', start);
        return end < 0 ? null : json.substring(start, end);
    }
}
