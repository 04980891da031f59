/*
 * Streams Jukebox audio and fetches cover art over Bearer-authenticated HTTP, answering from
 * ClientAudioCache first when the hash is a valid SHA-256 hex digest and a cache exists. On an
 * audio miss, openAudio validates the URI, creates a temp file and starts a ProgressiveStream. Its
 * daemon thread pulls successive byte ranges through fetchChunkWithRetry and sendAuthenticatedGet
 * and writes them into the file, while the caller's read calls wait on a shared monitor for
 * writtenBytes to move past readPos. Closing the StreamHandle cancels the download, waits briefly
 * for the thread, then commits the verified file to the cache or deletes it. All byte counts are
 * bounded by maxAudioBytes or MAX_COVER_BYTES.
 */
package dev.fugu.companion.fabric.jukebox;

import dev.fugu.jukebox.core.security.JukeboxToken;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Progressive, cache-aware audio source for Jukebox media.
 *
 * - cache hit: immediate InputStream from {@link ClientAudioCache}.
 * - cache miss: a background thread downloads HTTP Range chunks into a temp file while
 *   {@link InputStream#read(byte[], int, int)} streams the bytes already written.
 * - Server may return HTTP 200 full audio, accepted only from offset 0; downloads are
 *   capped at {@link #maxAudioBytes}.
 * - cover: GET, cached by hash.
 *
 * Auth uses Authorization: Bearer headers only; token query parameters are rejected. Token
 * values are never put into exception messages.
 *
 * Redirects: auto-redirect is disabled and {@link #sendAuthenticatedGet} re-issues the request
 * with auth only when the Location is same-origin ({@link #isSameOrigin(URI, URI)} compares
 * scheme, host, and effective port). Cross-origin redirects fail closed.
 *
 * Requests set {@code Accept-Encoding: identity} so size bounds apply to the raw bytes.
 */
public final class ProgressiveRangeAudioSource {

    /**
     * Default chunk sizes: 64 KiB for the first Range so playback can begin after one small
     * request, then 256 KiB per later request. The constructor raises smaller values to 1024 and
     * 4096.
     */
    public static final int FIRST_CHUNK_BYTES = 64 * 1024;
    public static final int SUBSEQUENT_CHUNK_BYTES = 256 * 1024;
    /**
     * Ceiling for a cover image, applied both to the declared Content-Length and to the bytes
     * actually read in fetchCover.
     */
    public static final int MAX_COVER_BYTES = 4 * 1024 * 1024;

    /**
     * Copy-buffer size in readBoundedBytes; also the upper limit on the initial
     * ByteArrayOutputStream capacity.
     */
    private static final int STREAM_BUFFER_BYTES = 8 * 1024;

    /** Default streaming cap. */
    public static final long DEFAULT_MAX_AUDIO_BYTES = 64L * 1024 * 1024;

    /**
     * sendAuthenticatedGet loops i = 0..3, so it sends at most four requests and follows at most
     * three redirects before failing with "Too many redirects".
     */
    private static final int MAX_REDIRECTS = 3;
    /**
     * Retry loops run attempt = 0..4, giving five attempts in total; sleepBackoff also clamps its
     * exponent to this value.
     */
    private static final int MAX_RETRIES = 4;
    /**
     * Exponential base: attempt 0 waits 180 ms, then 360, 720, 1440 and 2880 ms, each plus 0–139
     * ms of jitter.
     */
    private static final long BASE_BACKOFF_MS = 180L;
    /**
     * Caps every backoff sleep, the computed exponential delay as well as a server-supplied
     * Retry-After.
     */
    private static final long MAX_RETRY_AFTER_MS = 5_000L;
    /**
     * Set once on the shared client, so it applies to every connection attempt.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(8);
    /**
     * Set on each request builder, so every redirect hop and every retry gets its own 20-second
     * limit.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(20);

    private static final Pattern CONTENT_RANGE_PATTERN =
            Pattern.compile("^bytes\\s+(\\d+)-(\\d+)/(\\d+|\\*)$", Pattern.CASE_INSENSITIVE);

    private static final Pattern UNSATISFIED_CONTENT_RANGE_PATTERN =
            Pattern.compile("^bytes\\s+\\*/(\\d+)$", Pattern.CASE_INSENSITIVE);

    /**
     * May be null; every use is guarded. Without a cache, temp files come from
     * Files.createTempFile and nothing is stored.
     */
    private final ClientAudioCache cache;
    /**
     * One client shared by all streams and cover fetches from this source, built with automatic
     * redirects disabled.
     */
    private final HttpClient httpClient;
    /** Per-source initial Range allowance. */
    private final int firstChunkBytes;
    /** Per-source progressive chunk allowance. */
    private final int subsequentChunkBytes;
    /** Upper bound on downloaded audio bytes per stream. */
    private final long maxAudioBytes;

    /**
     * Pairs an InputStream with a cancel action. For cache hits the action does nothing. For
     * progressive streams it stops the download before the stream's own close runs.
     */
    public static final class StreamHandle implements Closeable {
        private final InputStream inputStream;
        private final boolean fromCache;
        private final Runnable cancelAction;
        private final AtomicBoolean closed = new AtomicBoolean(false);

        /**
         * Package-private, so handles are created only by openAudio within this package.
         */
        StreamHandle(InputStream inputStream, boolean fromCache, Runnable cancelAction) {
            this.inputStream = inputStream;
            this.fromCache = fromCache;
            this.cancelAction = cancelAction;
        }

        public InputStream stream() {
            return inputStream;
        }

        public boolean fromCache() {
            return fromCache;
        }

        @Override
        public void close() throws IOException {
            // compareAndSet makes close run at most once even when called concurrently or
            // repeatedly. The finally block closes the stream even if the cancel action throws.
            if (closed.compareAndSet(false, true)) {
                try {
                    cancelAction.run();
                } finally {
                    inputStream.close();
                }
            }
        }
    }

    public ProgressiveRangeAudioSource(ClientAudioCache cache) {
        this(cache, FIRST_CHUNK_BYTES, SUBSEQUENT_CHUNK_BYTES, DEFAULT_MAX_AUDIO_BYTES);
    }

    /**
     * Custom chunk sizes with the default audio cap.
     *
     * @param firstChunkBytes initial Range request byte allowance
     * @param subsequentChunkBytes later prefetch Range allowance
     */
    public ProgressiveRangeAudioSource(ClientAudioCache cache, int firstChunkBytes, int subsequentChunkBytes) {
        this(cache, firstChunkBytes, subsequentChunkBytes, DEFAULT_MAX_AUDIO_BYTES);
    }

    /**
     * Custom chunk sizes and streaming byte cap (must be > 0).
     *
     * @param firstChunkBytes initial Range request byte allowance
     * @param subsequentChunkBytes later prefetch Range allowance
     * @param maxAudioBytes max bytes to accept from audio streams (200 full, 206 totals, Range bodies)
     */
    public ProgressiveRangeAudioSource(
            ClientAudioCache cache,
            int firstChunkBytes,
            int subsequentChunkBytes,
            long maxAudioBytes) {
        // A zero or negative cap is refused up front. Every download computes maxAudioBytes -
        // offset and would fail on its first request anyway.
        if (maxAudioBytes <= 0L) {
            throw new IllegalArgumentException("maxAudioBytes must be > 0: " + maxAudioBytes);
        }
        this.cache = cache;
        // Clamp small values.
        this.firstChunkBytes = Math.max(1024, firstChunkBytes);
        // Only lower bounds are enforced, e.g. 100 becomes 1024 and 1000 becomes 4096. Large
        // values are still cut per request to the bytes remaining under maxAudioBytes.
        this.subsequentChunkBytes = Math.max(4096, subsequentChunkBytes);
        this.maxAudioBytes = maxAudioBytes;
        this.httpClient = HttpClient.newBuilder()
                // Never auto-forward Authorization across redirects — handled manually in
                // sendAuthenticatedGet; auto-redirect off keeps origin decisions explicit.
                .followRedirects(HttpClient.Redirect.NEVER)
                .connectTimeout(CONNECT_TIMEOUT)
                .build();
    }

    /**
     * Validates a Jukebox media URI.
     *
     * <p>Rules: <b>https</b> always; <b>http</b> only for loopback hosts
     * ({@code localhost}, {@code 127.0.0.1}, {@code ::1}). Userinfo and token query
     * parameters are disallowed.
     */
    public static URI validateMediaUri(URI uri) throws IOException {
        // A relative URI has no scheme or host to vet, so it is rejected before any other check;
        // null is rejected the same way.
        if (uri == null || !uri.isAbsolute()) {
            throw new IOException("Media URI must be absolute");
        }
        String scheme = uri.getScheme();
        if (scheme == null) {
            throw new IOException("Missing URI scheme");
        }
        // Lowercasing with Locale.ROOT lets "HTTPS" pass and keeps the comparison independent of
        // the default locale's case rules.
        String lowerScheme = scheme.toLowerCase(Locale.ROOT);
        if (!"https".equals(lowerScheme) && !"http".equals(lowerScheme)) {
            throw new IOException("Disallowed URI scheme: " + lowerScheme);
        }
        // Reject embedded credentials.
        if (uri.getRawUserInfo() != null) {
            throw new IOException("Userinfo disallowed in media URI");
        }
        // getHost returns null when the authority does not parse as a server host, so such URIs
        // fail here as well.
        String host = uri.getHost();
        if (host == null || host.isBlank()) {
            throw new IOException("Missing host in media URI");
        }
        if ("http".equals(lowerScheme) && !isLoopbackHost(host)) {
            throw new IOException("Non-loopback HTTP disallowed for authenticated Jukebox media");
        }
        // Reject tokens in query parameters — Bearer header only.
        String rawQuery = uri.getRawQuery();
        if (rawQuery != null && containsQueryToken(rawQuery)) {
            throw new IOException("Query token parameter is forbidden (header-only Bearer auth)");
        }
        // Returns the same instance unchanged. Callers validate again on each redirect target, so
        // every URI actually requested has passed these rules.
        return uri;
    }

    /**
     * Same-origin check: scheme + host (case-insensitive) + effective port.
     *
     * <p>Effective port = explicit port, else scheme default (443 https, 80 http). Different
     * explicit ports on the same host are cross-origin and must not receive the Bearer token.
     */
    public static boolean isSameOrigin(URI a, URI b) {
        // Null arguments or a missing scheme count as different origins, which makes
        // sendAuthenticatedGet refuse the redirect.
        if (a == null || b == null) {
            return false;
        }
        String schemeA = a.getScheme();
        String schemeB = b.getScheme();
        if (schemeA == null || schemeB == null) {
            return false;
        }
        schemeA = schemeA.toLowerCase(Locale.ROOT);
        schemeB = schemeB.toLowerCase(Locale.ROOT);
        if (!schemeA.equals(schemeB)) {
            return false;
        }
        String hostA = a.getHost();
        String hostB = b.getHost();
        if (hostA == null || hostB == null || !hostA.equalsIgnoreCase(hostB)) {
            return false;
        }
        int portA = effectivePort(a, schemeA);
        int portB = effectivePort(b, schemeB);
        return portA == portB;
    }

    /**
     * Loopback hosts for which plain HTTP is allowed: 127.0.0.1 / localhost / ::1.
     */
    public static boolean isLoopbackHost(String rawHost) {
        if (rawHost == null) {
            return false;
        }
        // Trimming and lowercasing let " LOCALHOST " pass.
        String host = rawHost.trim().toLowerCase(Locale.ROOT);
        if (host.startsWith("[") && host.endsWith("]")) {
            // IPv6 literal URI form — URI.getHost() normally strips brackets; guard anyway.
            host = host.substring(1, host.length() - 1);
        }
        // Exact string comparison only: these four spellings are loopback, and any other host text
        // returns false.
        return "127.0.0.1".equals(host)
                || "localhost".equals(host)
                || "::1".equals(host)
                || "0:0:0:0:0:0:0:1".equals(host);
    }

    /**
     * getPort returns -1 when no port is given, falling through to the scheme default. Any scheme
     * other than https maps to 80.
     */
    private static int effectivePort(URI uri, String lowerScheme) {
        int port = uri.getPort();
        if (port > 0) {
            return port;
        }
        return "https".equals(lowerScheme) ? 443 : 80;
    }

    /**
     * Case-insensitive match on a parameter named exactly "token" at the start or after '&':
     * "a=1&Token=x" matches, "mytoken=x" does not. The raw, still-encoded query is inspected.
     */
    private static boolean containsQueryToken(String rawQuery) {
        String lower = rawQuery.toLowerCase(Locale.ROOT);
        return lower.startsWith("token=") || lower.contains("&token=");
    }

    /**
     * Opens progressive audio. Cache hit: immediate file stream. Miss: Range-backed growing stream.
     *
     * @param tokenSupplier must return the active transport bearer; used for every auth header
     */
    public StreamHandle openAudio(String hash, URI audioUri, Supplier<String> tokenSupplier) throws IOException {
        // The cache is consulted only for a valid hex digest and a non-null cache. A hit returns
        // before the URI or supplier is checked, so both may be null in that case.
        if (hash != null && JukeboxToken.isValidSha256Hex(hash) && cache != null) {
            Optional<Path> cached = cache.getAudioPath(hash);
            if (cached.isPresent()) {
                // No background work exists for a cached file, so the cancel action is empty and
                // close just closes the file stream.
                return new StreamHandle(Files.newInputStream(cached.get()), true, () -> { });
            }
        }
        // Validation happens before the temp file is created, so a rejected URI leaves no file
        // behind.
        URI validatedAudioUri = validateMediaUri(audioUri);
        Objects.requireNonNull(tokenSupplier, "tokenSupplier");

        // Temp name prefix uses the first eight hash characters, e.g. "stream-abcdef01" for a hash
        // starting "abcdef01…"; a null or shorter hash uses "anon".
        Path tempFile = cache != null
                ? cache.createTempFile("stream-" + (hash != null && hash.length() >= 8
                ? hash.substring(0, 8) : "anon"))
                : Files.createTempFile("fugu-jb-stream-", ".part");

        // The owner reference lets the stream send requests through this source's client and
        // redirect rules.
        ProgressiveStream stream = new ProgressiveStream(
                this, cache, hash, validatedAudioUri, tokenSupplier, tempFile, firstChunkBytes,
                subsequentChunkBytes, maxAudioBytes);
        // The thread starts before the handle is returned; the caller's first read blocks until
        // the first chunk is committed.
        stream.startPrefetch();
        // Closing the handle runs cancel and then ProgressiveStream.close, which calls cancel
        // again harmlessly before deciding between commit and delete.
        return new StreamHandle(stream, false, stream::cancel);
    }

    /**
     * Cache hit returns immediately; miss GETs cover with Bearer, caches by hash, returns bytes.
     * <p>HTTP failures, oversize, malformed or empty bodies return empty; 429/5xx are retried
     * with backoff first.</p>
     * <p>On 401 the request is retried when the supplier yields a different token.</p>
     */
    public Optional<byte[]> fetchCover(String hash, URI coverUri, Supplier<String> tokenSupplier) throws IOException {
        // Same cache gate as openAudio; a hit returns the cached bytes without touching the
        // network or the supplier.
        if (hash != null && JukeboxToken.isValidSha256Hex(hash) && cache != null) {
            Optional<byte[]> cached = cache.getCoverBytes(hash);
            if (cached.isPresent()) {
                return cached;
            }
        }
        URI validatedCoverUri = validateMediaUri(coverUri);
        Objects.requireNonNull(tokenSupplier, "tokenSupplier");

        // Remembers the token rejected by the previous 401, so a supplier alternating between two
        // stale tokens cannot cause an immediate retry twice with the same pair.
        String lastToken = null;
        for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
            // The token is read again on every attempt. A missing token ends with an empty result
            // rather than an exception, unlike the audio path.
            String token = tokenSupplier.get();
            if (token == null || token.isBlank()) {
                return Optional.empty();
            }
            // IOExceptions from sending, including CrossOriginRedirectException, propagate out of
            // fetchCover unretried; only HTTP statuses drive the retry loop here.
            HttpResponse<InputStream> resp = sendAuthenticatedGet(validatedCoverUri, token, null);
            int status = resp.statusCode();
            String retryAfter;
            // try-with-resources releases the body on every path, including continue, before any
            // backoff sleep.
            try (InputStream in = resp.body()) {
                if (status == 200) {
                    long declaredLen;
                    try {
                        // A malformed or negative Content-Length yields an empty result instead of
                        // an exception; a missing header gives -1.
                        declaredLen = parseContentLength(resp);
                    } catch (IOException parseEx) {
                        return Optional.empty();
                    }
                    // Reject empty cover bodies — valid cover requires non-zero bytes.
                    if (declaredLen == 0L || declaredLen > MAX_COVER_BYTES) {
                        return Optional.empty();
                    }
                    // Catches oversized bodies with no Content-Length (declared -1): more than 4
                    // MiB read returns null, which becomes an empty result.
                    byte[] body = readBoundedBytes(in, MAX_COVER_BYTES);
                    if (body == null || body.length == 0) {
                        return Optional.empty();
                    }
                    // With a declared length, the body must match it exactly; a shorter read means
                    // truncation and is rejected.
                    if (declaredLen >= 0L && body.length != declaredLen) {
                        return Optional.empty();
                    }
                    // Only a valid digest is used as a cache key; other hashes still get the bytes
                    // but nothing is stored.
                    if (hash != null && JukeboxToken.isValidSha256Hex(hash) && cache != null) {
                        cache.putCover(hash, body);
                    }
                    return Optional.of(body);
                }
                if (status == 404 || status == 403 || status == 400 || status == 416) {
                    // Non-retryable for this cover request.
                    return Optional.empty();
                }
                // Auth refresh: retry immediately when a different token is available after 401.
                if (status == 401) {
                    // Example: token A gets 401, and the supplier now returns B. B differs from A
                    // and from lastToken, so lastToken = A and the loop continues at once, using
                    // up an attempt without sleeping. If the supplier still returns A, attempt 0
                    // falls through to a backoff retry and later attempts return empty.
                    String refreshed = tokenSupplier.get();
                    boolean retryable = refreshed != null
                            && !refreshed.isBlank()
                            && !refreshed.equals(lastToken)
                            && !refreshed.equals(token);
                    if (retryable) {
                        lastToken = token;
                        continue;
                    }
                    // No refreshed credential available — fail gracefully.
                    if (attempt >= 1) {
                        return Optional.empty();
                    }
                }
                // status >= 500 already covers 503. A 401 reaches here only on attempt 0, when no
                // new token was available.
                if (status == 429 || status == 503 || status >= 500 || status == 401) {
                    if (attempt >= MAX_RETRIES) {
                        return Optional.empty();
                    }
                    // Retry-After is read while the response is in scope, so the value is
                    // available for the sleep after the body is closed.
                    retryAfter = resp.headers().firstValue("Retry-After").orElse(null);
                } else {
                    // Unexpected 3xx / other 4xx — do not parse body, do not retry.
                    return Optional.empty();
                }
            }
            // Back off only after the response body has been released.
            sleepBackoff(attempt, retryAfter);
        }
        // Reached only when the last attempt ended with a continue after a successful 401 token
        // refresh.
        return Optional.empty();
    }

    /**
     * Package-private so ProgressiveStream can call it. Each hop builds a fresh request, so
     * Authorization reaches only URIs that passed validation and the same-origin check. The Range
     * header is carried across hops unchanged.
     */
    HttpResponse<InputStream> sendAuthenticatedGet(URI initialUri, String bearerToken, String rangeHeader) throws IOException {
        URI current = validateMediaUri(initialUri);
        for (int i = 0; i <= MAX_REDIRECTS; i++) {
            HttpRequest.Builder builder = HttpRequest.newBuilder(current)
                    .timeout(REQUEST_TIMEOUT)
                    .header("Authorization", "Bearer " + bearerToken)
                    // Stable byte contract regardless of cache / intermediary transforms.
                    .header("Accept-Encoding", "identity")
                    .GET();
            if (rangeHeader != null && !rangeHeader.isBlank()) {
                builder.header("Range", rangeHeader);
            }
            HttpResponse<InputStream> resp;
            try {
                // With ofInputStream the response returns once headers arrive; the caller owns the
                // body and must close it.
                resp = httpClient.send(builder.build(), HttpResponse.BodyHandlers.ofInputStream());
            } catch (InterruptedException ex) {
                // Restores the interrupt flag so callers such as the prefetch thread can still see
                // it after the IOException.
                Thread.currentThread().interrupt();
                throw new IOException("HTTP request interrupted", ex);
            }
            int code = resp.statusCode();
            // Every non-redirect status, errors included, is returned for the caller to classify.
            if (!isRedirect(code)) {
                return resp;
            }
            // The Bearer header is per-request and is re-supplied only when we follow a
            // same-origin 3xx. Never replay Authorization on cross-host targets.
            closeQuietly(resp.body());
            Optional<String> loc = resp.headers().firstValue("Location");
            if (loc.isEmpty() || loc.get().isBlank()) {
                throw new IOException("Redirect missing Location header (HTTP " + code + ")");
            }
            URI next;
            try {
                next = current.resolve(loc.get().trim());
            } catch (IllegalArgumentException ex) {
                throw new IOException("Malformed redirect Location", ex);
            }
            // Each hop is compared with the one before it. Since every followed hop must match,
            // the whole chain stays on the initial origin.
            if (!isSameOrigin(current, next)) {
                // Fail closed — do not follow cross-origin redirects with authenticated media.
                // No Location value or token material in the message.
                throw new CrossOriginRedirectException(
                        "Refusing to forward Authorization header across cross-origin redirect");
            }
            // Same-origin: follow with a newly built request (Authorization re-added by builder).
            current = validateMediaUri(next);
        }
        // Reached after four consecutive redirect responses.
        throw new IOException("Too many redirects");
    }

    /**
     * Only these five codes are followed; 300 and 304 are returned to the caller as ordinary
     * statuses.
     */
    private static boolean isRedirect(int status) {
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    private static void closeQuietly(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException ignored) {
                // best-effort
            }
        }
    }

    /**
     * Returns null both for a null stream and when the limit would be exceeded; callers treat both
     * as failure. Example: 4,190,000 bytes read plus an 8192-byte read exceeds 4,194,304, so the
     * method returns null. The check runs before the add, so total never exceeds maxBytes.
     */
    private static byte[] readBoundedBytes(InputStream in, int maxBytes) throws IOException {
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(maxBytes, STREAM_BUFFER_BYTES));
        byte[] buf = new byte[STREAM_BUFFER_BYTES];
        int total = 0;
        int n;
        // A zero-length read is skipped and the loop keeps reading; only -1 ends it.
        while ((n = in.read(buf)) >= 0) {
            if (n == 0) {
                continue;
            }
            if (total + n > maxBytes) {
                return null;
            }
            out.write(buf, 0, n);
            total += n;
        }
        return out.toByteArray();
    }

    /**
     * Returns -1 for a missing or blank header. Throws for negative or non-numeric values such as
     * "abc", so callers can tell unknown length from invalid length.
     */
    private static long parseContentLength(HttpResponse<?> resp) throws IOException {
        Optional<String> raw = resp.headers().firstValue("Content-Length");
        if (raw.isEmpty() || raw.get().isBlank()) {
            return -1L;
        }
        try {
            long len = Long.parseLong(raw.get().trim());
            if (len < 0L) {
                throw new IOException("Negative Content-Length header: " + len);
            }
            return len;
        } catch (NumberFormatException ex) {
            throw new IOException("Malformed Content-Length header: " + raw.get(), ex);
        }
    }

    private static void sleepBackoff(int attempt, String retryAfterHeader) throws IOException {
        // Math.min keeps the shift at 4 or below, so the base delay peaks at 180 × 16 = 2880 ms
        // before jitter.
        long delayMs = BASE_BACKOFF_MS * (1L << Math.min(attempt, MAX_RETRIES));
        long jitter = ThreadLocalRandom.current().nextLong(0L, 140L);
        delayMs += jitter;
        // Retry-After is read only as whole seconds; the HTTP-date form fails parsing and is
        // ignored. Example: "2" on attempt 0 gives max(~250, 2000) = 2000 ms, and "60" is capped
        // to 5000 ms.
        if (retryAfterHeader != null && !retryAfterHeader.isBlank()) {
            try {
                long sec = Long.parseLong(retryAfterHeader.trim());
                if (sec >= 0L) {
                    delayMs = Math.min(MAX_RETRY_AFTER_MS, Math.max(delayMs, sec * 1_000L));
                }
            } catch (NumberFormatException ignored) {
                // ignore malformed Retry-After
            }
        }
        delayMs = Math.min(MAX_RETRY_AFTER_MS, delayMs);
        try {
            Thread.sleep(delayMs);
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException("Retry backoff interrupted", ex);
        }
    }

    /** Parsed from Content-Range: bytes {@code start}-{@code end}/{@code total} (inclusive bounds). */
    record ContentRange206(long start, long end, long total) {
        /**
         * Example: "bytes 100-199/1000" has length 100. A total of -1 stands for the '*' form.
         */
        long length() {
            // Inclusive byte range length.
            return end - start + 1L;
        }
    }

    /**
     * Returns null instead of throwing for any malformed header. Example: "bytes 0-999/1000"
     * parses, while "bytes 0-1000/1000" is null because end must be below total.
     */
    static ContentRange206 parseContentRange206(String header) {
        if (header == null) {
            return null;
        }
        Matcher m = CONTENT_RANGE_PATTERN.matcher(header.trim());
        if (!m.matches()) {
            return null;
        }
        try {
            long start = Long.parseLong(m.group(1));
            long end = Long.parseLong(m.group(2));
            if (start < 0L || end < start) {
                return null;
            }
            // Reject ranges whose length (end - start + 1) would overflow.
            if (end - start == Long.MAX_VALUE) {
                return null;
            }
            String totalStr = m.group(3);
            long total;
            // '*' becomes the -1 sentinel, which runPrefetch treats as an unknown total.
            if ("*".equals(totalStr)) {
                total = -1L;
            } else {
                total = Long.parseLong(totalStr);
                // A zero total is rejected, and so is an end at or beyond the total.
                if (total <= 0L || end >= total) {
                    return null;
                }
            }
            return new ContentRange206(start, end, total);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    static long parseUnsatisfiedContentRange(String header) {
        if (header == null) {
            return -1L;
        }
        Matcher m = UNSATISFIED_CONTENT_RANGE_PATTERN.matcher(header.trim());
        if (m.matches()) {
            try {
                long total = Long.parseLong(m.group(1));
                return total > 0L ? total : -1L;
            } catch (NumberFormatException ignored) {
                return -1L;
            }
        }
        return -1L;
    }

    /**
     * Tries the 206 form first, then the 416 form; -1 means no usable total, including the '*'
     * case.
     */
    static long parseTotalLengthFromContentRange(String header) {
        ContentRange206 parsed = parseContentRange206(header);
        if (parsed != null) {
            return parsed.total();
        }
        return parseUnsatisfiedContentRange(header);
    }

    /**
     * Thrown when a redirect would leave the origin of the authenticated request.
     */
    public static final class CrossOriginRedirectException extends IOException {
        /**
         * A separate subtype lets fetchChunkWithRetry rethrow cross-origin refusals at once
         * instead of treating them as retryable transport errors.
         */
        public CrossOriginRedirectException(String message) {
            super(message);
        }
    }

    /**
     * Temp-file-backed stream filled by one prefetch thread and drained by the reading thread.
     * writtenBytes, eof, failure, completedDownload and committedToCache are shared through the
     * monitor. readPos and reader are touched only by read and close, outside the lock.
     */
    private static final class ProgressiveStream extends InputStream {
        private final ProgressiveRangeAudioSource owner;
        private final ClientAudioCache cache;
        private final String hash;
        private final URI audioUri;
        private final Supplier<String> tokenSupplier;
        private final Path tempFile;
        private final int firstChunkBytes;
        private final int subsequentChunkBytes;
        private final long maxAudioBytes;
        /**
         * Guards the shared download state; the writer notifies after each commit and on finish so
         * waiting readers wake up.
         */
        private final Object monitor = new Object();

        /** Parent closed or playback stopped — reads end quickly. */
        private volatile boolean cancelled;
        /** Active prefetch response stream so cancel can unblock blocking reads. */
        private volatile InputStream activeResponseStream;
        /**
         * Set once runPrefetch ends by any path; read then returns -1 or throws only after readPos
         * has reached writtenBytes.
         */
        private boolean eof;
        /**
         * True only when the download was verified complete; close will not commit the file to the
         * cache otherwise.
         */
        private boolean completedDownload;
        /**
         * The prefetch exception, recorded only if not cancelled; read rethrows it after all
         * committed bytes have been consumed.
         */
        private IOException failure;
        /**
         * Count of contiguous bytes from offset 0 that read may use. It advances per buffer on
         * HTTP 200 and per fully verified chunk on HTTP 206.
         */
        private long writtenBytes;
        private long readPos;
        /**
         * Opened on the first read that has data, so a stream closed before reading never opens
         * the file.
         */
        private RandomAccessFile reader;
        /**
         * Published before start() so cancel and close can interrupt or join it.
         */
        private Thread prefetchThread;
        /** Set once the temp file has been handed to the cache. */
        private boolean committedToCache;

        ProgressiveStream(
                ProgressiveRangeAudioSource owner,
                ClientAudioCache cache,
                String hash,
                URI audioUri,
                Supplier<String> tokenSupplier,
                Path tempFile,
                int firstChunkBytes,
                int subsequentChunkBytes,
                long maxAudioBytes) {
            this.owner = owner;
            this.cache = cache;
            this.hash = hash;
            this.audioUri = audioUri;
            this.tokenSupplier = tokenSupplier;
            this.tempFile = tempFile;
            this.firstChunkBytes = firstChunkBytes;
            this.subsequentChunkBytes = subsequentChunkBytes;
            this.maxAudioBytes = maxAudioBytes;
        }

        /**
         * Daemon so an unfinished download never keeps the JVM alive. openAudio calls it exactly
         * once, right after construction.
         */
        void startPrefetch() {
            Thread t = new Thread(this::runPrefetch, "fugu-jb-range");
            t.setDaemon(true);
            this.prefetchThread = t;
            t.start();
        }

        /**
         * Called from close() and external cancellation. Does not throw; leaves prefetch thread
         * to observe state and exit (best-effort join bounded on close()).
         */
        void cancel() {
            // The flag is written before notifyAll, so readers woken here see it and return -1.
            // Closing the active body unblocks a read inside the prefetch loop, and the interrupt
            // wakes a backoff sleep or a pending send. The resulting IOException is not recorded
            // as failure because cancelled is already true.
            cancelled = true;
            synchronized (monitor) {
                monitor.notifyAll();
            }
            // Unblock any blocking HTTP/body read inside sendAuthenticatedGet streams.
            closeQuietly(activeResponseStream);
            Thread t = prefetchThread;
            if (t != null) {
                t.interrupt();
            }
        }

        /**
         * offset is the next byte to request and always equals the bytes committed so far.
         * totalSize stays -1 until a server reports a complete length and never changes once set.
         */
        private void runPrefetch() {
            long offset = 0L;
            long totalSize = -1L;
            boolean first = true;
            // Set only when the download verifiably reached its end.
            boolean finishedCleanly = false;
            // Single-thread downloader — one buffer reused across chunks.
            byte[] copyBuf = new byte[STREAM_BUFFER_BYTES];

            RandomAccessFile writer = null;
            try {
                writer = new RandomAccessFile(tempFile.toFile(), "rw");
                while (!cancelled) {
                    // Example: totalSize 1000 and offset 1000 is a clean finish. An offset past
                    // the total cannot arise from the checks below and is treated as corrupt
                    // state.
                    if (totalSize >= 0L && offset >= totalSize) {
                        // Explicit failure instead of assuming a downloaded total is valid.
                        if (offset != totalSize || totalSize <= 0L) {
                            throw new IOException("Invalid audio download state: offset=" + offset + ", totalSize=" + totalSize);
                        }
                        finishedCleanly = true;
                        break;
                    }
                    // Never request beyond the allowed remainder.
                    long remainingGlobal = this.maxAudioBytes - offset;
                    if (remainingGlobal <= 0L) {
                        throw new IOException("Audio download exceeds maxAudioBytes (" + this.maxAudioBytes + ")");
                    }
                    // Example with the defaults: offset 0 requests "bytes=0-65535". Later, with
                    // totalSize 100000 and offset 65536, 262144 bytes would end at 327679, which
                    // is clamped to 99999, so expectedLen is 34464.
                    long requestedChunk = Math.min(first ? this.firstChunkBytes : this.subsequentChunkBytes, remainingGlobal);
                    long rangeEnd = offset + requestedChunk - 1L;
                    if (totalSize > 0L && rangeEnd >= totalSize) {
                        rangeEnd = totalSize - 1L;
                    }
                    long expectedLen = rangeEnd - offset + 1L;
                    String rangeHeader = "bytes=" + offset + "-" + rangeEnd;
                    // Returns null only when cancelled; non-retryable statuses and exhausted
                    // retries arrive as exceptions and go to the failure path.
                    HttpResponse<InputStream> resp = fetchChunkWithRetry(rangeHeader);
                    if (cancelled || resp == null) {
                        if (resp != null) {
                            closeQuietly(resp.body());
                        }
                        break;
                    }
                    int status = resp.statusCode();
                    // Publish active stream so close()/cancel also interrupts blocking reads here too.
                    try (InputStream in = resp.body()) {
                        // Published before any body read so cancel can close it; the finally
                        // clears it once this chunk is done.
                        activeResponseStream = in;
                        if (cancelled) {
                            break;
                        }
                        if (status == 416) {
                            // Unsatisfiable Range is terminal. Only clean EOF when Content-Range
                            // confirms a complete total we already wrote.
                            String crHeader = resp.headers().firstValue("Content-Range").orElse(null);
                            long completeLength = parseUnsatisfiedContentRange(crHeader);
                            if (completeLength > 0L
                                    && completeLength <= this.maxAudioBytes
                                    && offset == completeLength
                                    && (totalSize < 0L || totalSize == completeLength)) {
                                totalSize = completeLength;
                                finishedCleanly = true;
                                break;
                            }
                            throw new IOException("Invalid or premature HTTP 416 at offset " + offset
                                    + " (Content-Range=" + crHeader + ")");
                        }
                        if (in == null) {
                            throw new IOException("Missing HTTP response body stream (HTTP " + status + ")");
                        }
                        if (status == 200) {
                            // Full-file response is valid ONLY from offset 0 (no 206 Content-Range).
                            // Non-zero offsets must never append a full stream.
                            if (offset != 0L) {
                                throw new IOException("Unexpected HTTP 200 on non-zero Range offset " + offset);
                            }
                            // Example: Content-Length 5000 under a 64 MiB cap passes here. The
                            // loop then refuses any read that would go past 5000 bytes, and the
                            // check after it requires exactly 5000.
                            long declaredLen = parseContentLength(resp);
                            // Empty full-file bodies are invalid; unknown length (-1) is allowed only
                            // while streamed bytes stay within maxAudioBytes.
                            if (declaredLen == 0L) {
                                throw new IOException("Empty HTTP 200 audio response");
                            }
                            if (declaredLen > this.maxAudioBytes) {
                                throw new IOException("HTTP 200 Content-Length " + declaredLen
                                        + " exceeds maxAudioBytes (" + this.maxAudioBytes + ")");
                            }
                            long bytesRead = 0L;
                            // A full-file body always starts at byte 0; this path runs only at
                            // offset 0, before any chunk is committed.
                            writer.seek(0L);
                            while (!cancelled) {
                                int n = in.read(copyBuf);
                                if (n < 0) {
                                    break;
                                }
                                if (n == 0) {
                                    continue;
                                }
                                // Hard cap on writes even when Content-Length is absent or lying.
                                if (bytesRead + n > this.maxAudioBytes
                                        || (declaredLen >= 0L && bytesRead + n > declaredLen)) {
                                    throw new IOException("HTTP 200 audio stream exceeded bound (maxAudioBytes="
                                            + this.maxAudioBytes + ")");
                                }
                                writer.write(copyBuf, 0, n);
                                bytesRead += n;
                                synchronized (monitor) {
                                    // Committed per buffer so playback can start while a full-file
                                    // response is still arriving.
                                    writtenBytes = bytesRead;
                                    monitor.notifyAll();
                                }
                            }
                            if (cancelled) {
                                break;
                            }
                            // Full-file response with no body is not a successful download.
                            if (bytesRead <= 0L) {
                                throw new IOException("Empty HTTP 200 audio response");
                            }
                            if (declaredLen >= 0L && bytesRead != declaredLen) {
                                throw new IOException("Truncated HTTP 200 audio response: expected "
                                        + declaredLen + ", read " + bytesRead);
                            }
                            // The full body is complete, so offset and total become the byte count
                            // and the loop ends as a clean finish.
                            offset = bytesRead;
                            totalSize = bytesRead;
                            first = false;
                            finishedCleanly = true;
                            break;
                        }
                        // After 200 and 416, only 206 carries usable partial data; any other
                        // status fails the download.
                        if (status != 206) {
                            throw new IOException("Unexpected Jukebox HTTP status: " + status);
                        }
                        // HTTP 206 requires Content-Range; never treat as 200 semantics.
                        String crHeader = resp.headers().firstValue("Content-Range").orElse(null);
                        ContentRange206 cr = parseContentRange206(crHeader);
                        if (cr == null) {
                            throw new IOException("HTTP 206 missing or invalid Content-Range: " + crHeader);
                        }
                        // The reply must start exactly where the file ends, so chunks stay
                        // contiguous with no gaps or overlaps.
                        if (cr.start() != offset) {
                            throw new IOException("HTTP 206 Content-Range start mismatch: expected "
                                    + offset + ", got " + cr.start());
                        }
                        long rangeLen = cr.length();
                        if (rangeLen <= 0L || rangeLen > expectedLen) {
                            // Cap at requested Range bytes, not just maxAudioBytes remainder.
                            throw new IOException("HTTP 206 Content-Range length " + rangeLen
                                    + " exceeds requested bound " + expectedLen);
                        }
                        if (offset + rangeLen > this.maxAudioBytes) {
                            throw new IOException("HTTP 206 range exceeds maxAudioBytes (" + this.maxAudioBytes + ")");
                        }
                        // Declared total must fit the stream byte cap.
                        if (cr.total() >= 0L) {
                            if (cr.total() > this.maxAudioBytes) {
                                throw new IOException("HTTP 206 declared total " + cr.total()
                                        + " exceeds maxAudioBytes (" + this.maxAudioBytes + ")");
                            }
                            // Once learned, the total must stay the same on every later chunk.
                            if (totalSize >= 0L && totalSize != cr.total()) {
                                throw new IOException("HTTP 206 inconsistent Content-Range total: expected "
                                        + totalSize + ", got " + cr.total());
                            }
                        } else if (totalSize >= 0L) {
                            // Total is frozen once learned — unknown-total responses must not erase it.
                            throw new IOException("HTTP 206 Content-Range total missing after known total "
                                    + totalSize);
                        }
                        long declaredLen = parseContentLength(resp);
                        // A known Content-Length must agree with the Content-Range length; an
                        // unknown one is checked through the read loop instead.
                        if (declaredLen >= 0L && declaredLen != rangeLen) {
                            throw new IOException("HTTP 206 Content-Length " + declaredLen
                                    + " != Content-Range length " + rangeLen);
                        }
                        long chunkRead = 0L;
                        // Positions the writer at the end of committed data; the 206 path never
                        // writes below offset.
                        writer.seek(offset);
                        while (!cancelled) {
                            int n = in.read(copyBuf);
                            if (n < 0) {
                                break;
                            }
                            if (n == 0) {
                                continue;
                            }
                            // Never read more than the requested Range allowance.
                            if (chunkRead + n > rangeLen || chunkRead + n > expectedLen
                                    || offset + chunkRead + n > this.maxAudioBytes) {
                                throw new IOException("HTTP 206 body exceeded bound (rangeLen=" + rangeLen
                                        + ", maxRequested=" + expectedLen + ")");
                            }
                            writer.write(copyBuf, 0, n);
                            chunkRead += n;
                        }
                        if (cancelled) {
                            break;
                        }
                        // A short body fails the whole download; there is no partial-chunk resume.
                        if (chunkRead != rangeLen) {
                            throw new IOException("HTTP 206 body length mismatch: expected "
                                    + rangeLen + ", read " + chunkRead);
                        }
                        offset += chunkRead;
                        // Freeze first known total; never overwrite totalSize after it is set.
                        if (cr.total() >= 0L) {
                            totalSize = cr.total();
                        }
                        first = false;
                        // advance global commit counter for reader wakeups
                        synchronized (monitor) {
                            writtenBytes = offset;
                            monitor.notifyAll();
                        }
                        // Known complete total from Content-Range (206).
                        if (totalSize >= 0L && offset >= totalSize) {
                            finishedCleanly = true;
                            break;
                        }
                    } finally {
                        activeResponseStream = null;
                    }
                }
                // Closed here on normal exit and set to null so the finally block does not close
                // it again.
                writer.close();
                writer = null;
            } catch (IOException ex) {
                // Any IOException ends the download. eof wakes readers, and the return skips the
                // success block, so completedDownload stays false.
                synchronized (monitor) {
                    if (!cancelled) {
                        failure = ex;
                    }
                    eof = true;
                    monitor.notifyAll();
                }
                return;
            } finally {
                activeResponseStream = null;
                if (writer != null) {
                    try {
                        writer.close();
                    } catch (IOException ignored) {
                        // best-effort close after prefetch
                    }
                }
            }

            // Success is only a clean HTTP 200 full-file EOF or a verified HTTP 206 completion.
            synchronized (monitor) {
                // Breaks caused by cancellation leave finishedCleanly false, so eof is set without
                // completedDownload and the file is never committed.
                if (finishedCleanly) {
                    completedDownload = true;
                }
                eof = true;
                monitor.notifyAll();
            }
        }

        /**
         * Returns 200, 206 or 416 responses with the body still open for the caller to close.
         * Transport errors and 429/5xx are retried with backoff up to MAX_RETRIES; cross-origin
         * refusals and 400/403/404 end it at once.
         */
        private HttpResponse<InputStream> fetchChunkWithRetry(String rangeHeader) throws IOException {
            String lastRejectedToken = null;
            for (int attempt = 0; attempt <= MAX_RETRIES; attempt++) {
                // Prefetch can be cancelled while sleeping in backoff — return fast on close().
                if (cancelled) {
                    return null;
                }
                String token = tokenSupplier.get();
                // A missing token is an error here, unlike fetchCover, which returns empty.
                if (token == null || token.isBlank()) {
                    throw new IOException("Missing Jukebox Bearer token");
                }
                HttpResponse<InputStream> resp;
                try {
                    resp = owner.sendAuthenticatedGet(audioUri, token, rangeHeader);
                } catch (CrossOriginRedirectException ex) {
                    // Fail closed — never replay Authorization cross-origin.
                    throw ex;
                } catch (IOException ex) {
                    // Transport errors before reading a body — may retry; no token in message.
                    if (cancelled || attempt >= MAX_RETRIES) {
                        throw ex;
                    }
                    sleepBackoff(attempt, null);
                    continue;
                }
                // A response that arrives after cancel is closed here so its connection is not
                // left open.
                if (cancelled) {
                    // Caller will not read this response — release the connection.
                    closeQuietly(resp.body());
                    return null;
                }
                int status = resp.statusCode();
                if (status == 206 || status == 200 || status == 416) {
                    return resp;
                }
                String retryAfter = resp.headers().firstValue("Retry-After").orElse(null);
                // Release failed/retryable bodies before backoff or refresh retry.
                closeQuietly(resp.body());
                // Never surface token, URL, hash, or raw response body in checked exceptions.
                if (status == 404 || status == 403 || status == 400) {
                    // These statuses will not change on retry, so the download fails without
                    // spending further attempts.
                    throw new IOException("Non-retryable Jukebox HTTP status: " + status);
                }
                if (status == 401) {
                    // Retry with a freshly supplied token when it differs from the rejected ones.
                    String fresh = tokenSupplier.get();
                    // Same refresh rule as fetchCover: a token differing from both the rejected
                    // one and the one before it is retried at once, counting as an attempt. On
                    // attempt 0 with no new token, the 401 falls through to a backoff retry.
                    if (fresh != null && !fresh.isBlank()
                            && !fresh.equals(token) && !fresh.equals(lastRejectedToken)) {
                        lastRejectedToken = token;
                        continue;
                    }
                    if (attempt >= 1) {
                        throw new IOException("Unauthorized Jukebox token (HTTP 401)");
                    }
                }
                // Retryable server and throttling responses sleep with Retry-After honoured up to
                // 5 s; the fifth failure becomes an exception.
                if (status == 429 || status == 503 || status >= 500 || status == 401) {
                    if (attempt >= MAX_RETRIES) {
                        throw new IOException("Jukebox HTTP failed after retries: " + status);
                    }
                    sleepBackoff(attempt, retryAfter);
                    continue;
                }
                throw new IOException("Unexpected Jukebox HTTP status: " + status);
            }
            // Reached only when the final attempt ended with a continue after a token refresh.
            throw new IOException("Exhausted retries");
        }

        /**
         * Allocates a one-byte array per call and maps the byte to 0–255, so a 0xFF byte is not
         * confused with -1.
         */
        @Override
        public int read() throws IOException {
            // Single-byte read — delegate to array path to keep one wait/advance contract.
            byte[] one = new byte[1];
            int n = read(one, 0, 1);
            return n == -1 ? -1 : (one[0] & 0xFF);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // Bounds per InputStream#read(byte[],int,int).
            Objects.checkFromIndexSize(off, len, b.length);
            // A zero-length request returns 0 immediately without waiting, as InputStream
            // requires.
            if (len == 0) {
                return 0;
            }
            long available;
            synchronized (monitor) {
                // Wait until downloader commits at least one byte past read position, parent
                // cancels, or prefetch finishes.
                while (!cancelled && readPos >= writtenBytes && !eof) {
                    try {
                        monitor.wait(250L);
                    } catch (InterruptedException ex) {
                        Thread.currentThread().interrupt();
                        throw new IOException("Audio stream read interrupted", ex);
                    }
                }
                // Cancellation takes priority even when committed bytes remain unread.
                if (cancelled) {
                    // Callers must tolerate EOF after cancel.
                    return -1;
                }
                // Prefetch finished with failure after streaming began — must surface.
                if (readPos >= writtenBytes) {
                    if (failure != null) {
                        throw failure;
                    }
                    // No data left and no error — genuine EOF.
                    return -1;
                }
                // Computed under the lock; the file read below runs outside it because bytes below
                // writtenBytes are not rewritten by the prefetch thread.
                available = writtenBytes - readPos;
            }
            if (reader == null) {
                reader = new RandomAccessFile(tempFile.toFile(), "r");
            }
            reader.seek(readPos);
            // Example: len 8192 with 3000 bytes available reads 3000. The cast is safe because the
            // result never exceeds len.
            int toRead = (int) Math.min(len, available);
            int n = reader.read(b, off, toRead);
            // readPos advances only by bytes actually read; a short file read leaves the remainder
            // for the next call.
            if (n > 0) {
                readPos += n;
            }
            return n;
        }

        /**
         * Order matters: cancel first, then release the reader, wait up to 1.5 s for the prefetch
         * thread, and only then decide between commit and delete. The self-join guard prevents the
         * prefetch thread from waiting on itself.
         */
        @Override
        public void close() throws IOException {
            // Signal stop and unblock prefetch / blocked reads immediately (idempotent).
            cancel();
            if (reader != null) {
                try {
                    reader.close();
                } finally {
                    reader = null;
                }
            }
            // Bound parent-close wait for prefetch; leaked daemon thread is last resort only.
            Thread t = prefetchThread;
            if (t != null && t != Thread.currentThread()) {
                try {
                    t.join(1_500L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                }
            }
            // Decide commit vs delete after prefetch settles — one path only, one attempt.
            boolean canCommit;
            synchronized (monitor) {
                // Every condition must hold: verified completion, no failure, at least one byte, a
                // cache, a valid digest and a temp file still present. The flag is set in the same
                // critical section, so a second close cannot commit again.
                canCommit = !committedToCache
                        && completedDownload
                        && failure == null
                        && writtenBytes > 0L
                        && cache != null
                        && hash != null
                        && JukeboxToken.isValidSha256Hex(hash)
                        && Files.isRegularFile(tempFile);
                if (canCommit) {
                    committedToCache = true;
                }
            }
            if (canCommit) {
                try {
                    // On success the file now belongs to the cache and the method returns without
                    // deleting it. A failed commit falls through to deletion.
                    cache.commitTempAudio(hash, tempFile);
                    return;
                } catch (IOException ignored) {
                    // Cache write failed — fall through to delete.
                }
            }
            try {
                // Runs for every stream not committed, including cancelled, failed and
                // unknown-hash ones, so temp files do not pile up.
                Files.deleteIfExists(tempFile);
            } catch (IOException ignored) {
                // best-effort temp cleanup
            }
        }
    }
}
