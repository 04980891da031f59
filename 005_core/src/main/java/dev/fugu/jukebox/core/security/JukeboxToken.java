/*
 * Issues and checks short-lived HMAC-signed tokens that grant one user read access to one item,
 * identified by deployment, SHA-256 hash and kind. mint validates its inputs, builds a fixed-order
 * JSON payload, base64url-encodes it and signs that encoded text with a key derived from the
 * master secret. verifyForSubject reverses these steps and stops at the first failed check,
 * returning a short reason code instead of throwing. The derived key is recomputed from the master
 * secret on every call, so no key state is cached or shared between calls.
 */
package dev.fugu.jukebox.core.security;

import dev.fugu.jukebox.core.protocol.StrictJson;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Jukebox-owned stream token.
 *
 * <p>Wire format: {@code base64url(payload) "." base64url(hmac)}. The payload is strict JSON
 * with these 7 fields only:
 * {@code sub,aud,dep,hash,kind,exp,jti}.</p>
 *
 * <p>Key derivation:
 * {@code HMAC-SHA256(master_secret_utf8, "fugu-jukebox-read-v1")} over the raw 32-byte digest.</p>
 */
public final class JukeboxToken {

    /**
     * Used as the HMAC message, not the key, when deriving the read key, so changing it
     * invalidates every outstanding token.
     */
    public static final String KEY_DERIVATION_LABEL = "fugu-jukebox-read-v1";
    /**
     * Written into every minted payload and required verbatim by verification.
     */
    public static final String AUDIENCE = "jukebox-read";

    public static final String KIND_AUDIO = "audio";
    public static final String KIND_COVER = "cover";

    /**
     * 900 seconds; mint and verify take absolute epoch seconds, so this is only a duration to add
     * to the current time.
     */
    public static final long DEFAULT_TTL_SECONDS = 15L * 60L;

    private static final String HMAC_ALG = "HmacSHA256";
    /**
     * Lowercase only, so an uppercase digest is refused by mint and fails verification as
     * invalid_hash_format.
     */
    private static final Pattern SHA256_HEX = Pattern.compile("^[a-f0-9]{64}$");
    /**
     * Exactly the lowercase 8-4-4-4-12 form that canonicalizeUuid produces; verification matches
     * sub and jti against it instead of reparsing them.
     */
    private static final Pattern CANONICAL_UUID =
            Pattern.compile("^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$");

    /**
     * Admits only the unpadded URL-safe alphabet, so '=' padding, '+' or '/' fail before any
     * decoding; at least one character is required.
     */
    private static final Pattern BASE64URL_NO_PAD = Pattern.compile("^[A-Za-z0-9_-]+$");

    /**
     * Decoded payload of a token that passed every check in verifyForSubject; mint writes the same
     * fields in this order.
     */
    public record Claims(
            String sub,   // user id UUID (canonical lowercase, hex+dash)
            String aud,   // fixed "jukebox-read"
            String dep,   // deployment id
            String hash,  // lowercase hex SHA-256 (64 chars)
            String kind,  // "audio" | "cover"
            long exp,     // epoch seconds
            String jti    // UUID string
    ) {}

    /**
     * claims is non-null only when valid is true, and error holds a short code such as
     * token_expired, or is empty on success.
     */
    public record VerificationResult(boolean valid, Claims claims, String error) {
        public static VerificationResult ok(Claims claims) {
            return new VerificationResult(true, claims, "");
        }

        public static VerificationResult fail(String error) {
            return new VerificationResult(false, null, error);
        }
    }

    private JukeboxToken() {}

    /** Derives the 32-byte Jukebox read key from the master secret. */
    public static byte[] deriveReadKey(String masterSecret) {
        // The master secret is the HMAC key and the fixed label is the message, giving the 32-byte
        // SHA-256 output that signs tokens. An empty secret throws here, while verification checks
        // it first and returns missing_secret instead.
        if (masterSecret == null || masterSecret.isEmpty()) {
            throw new IllegalArgumentException("masterSecret must not be null or empty");
        }
        return hmacSha256(masterSecret.getBytes(StandardCharsets.UTF_8),
                KEY_DERIVATION_LABEL.getBytes(StandardCharsets.UTF_8));
    }

    public static String mint(String masterSecret,
                              String subUuid,
                              String dep,
                              String hash64Hex,
                              String kind,
                              long expEpochSec) {
        // A random jti makes each minted token distinct even when all other claims are identical.
        return mint(masterSecret, subUuid, dep, hash64Hex, kind, expEpochSec, UUID.randomUUID().toString());
    }

    public static String mint(String masterSecret,
                              String subUuid,
                              String dep,
                              String hash64Hex,
                              String kind,
                              long expEpochSec,
                              String jti) {
        // Derived first, so a null or empty secret throws before any claim is checked.
        byte[] derivedKey = deriveReadKey(masterSecret);
        // Normalizes case and trims surrounding whitespace, so the payload always holds the form
        // verification demands.
        String canonicalSub = canonicalizeUuid(subUuid, "sub");
        if (dep == null || dep.isBlank()) {
            throw new IllegalArgumentException("dep must not be blank");
        }
        // Checked now because verification rejects any hash not matching the same pattern, so a
        // token minted with a bad hash could never be used.
        if (hash64Hex == null || !SHA256_HEX.matcher(hash64Hex).matches()) {
            throw new IllegalArgumentException("hash must be 64 lowercase hex characters");
        }
        if (!KIND_AUDIO.equals(kind) && !KIND_COVER.equals(kind)) {
            throw new IllegalArgumentException("kind must be 'audio' or 'cover': " + kind);
        }
        // Only positivity is checked; an exp already in the past still mints a token, which
        // verification then rejects as token_expired.
        if (expEpochSec <= 0) {
            throw new IllegalArgumentException("exp must be > 0");
        }
        String canonicalJti = canonicalizeUuid(jti, "jti");

        // Insertion order is kept, so iteration yields the fields in the fixed sub to jti order.
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("sub", canonicalSub);
        payload.put("aud", AUDIENCE);
        payload.put("dep", dep);
        payload.put("hash", hash64Hex);
        payload.put("kind", kind);
        payload.put("exp", expEpochSec);
        payload.put("jti", canonicalJti);

        byte[] payloadJson = StrictJson.stringifyUtf8(payload);
        String payloadB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(payloadJson);
        // The MAC covers the base64url text, not the raw JSON bytes, so verification can check it
        // against the token's first segment before decoding or parsing anything.
        byte[] sig = hmacSha256(derivedKey, payloadB64.getBytes(StandardCharsets.UTF_8));
        String sigB64 = Base64.getUrlEncoder().withoutPadding().encodeToString(sig);

        // Both segments use only letters, digits, '-' and '_', so the single dot is an unambiguous
        // separator; the 32-byte MAC always encodes to 43 characters.
        return payloadB64 + "." + sigB64;
    }

    /**
     * Verifies the structure, signature and claims. JTI replay is not checked here.
     */
    public static VerificationResult verify(String masterSecret,
                                            String token,
                                            String expectedDep,
                                            String expectedHash,
                                            String expectedKind,
                                            long nowEpochSec) {
        // A null subject skips only the sub comparison; dep, hash and kind expectations stay
        // mandatory.
        return verifyForSubject(masterSecret, token, null, expectedDep, expectedHash, expectedKind, nowEpochSec);
    }

    public static VerificationResult verifyForSubject(String masterSecret,
                                                      String token,
                                                      String expectedSub,
                                                      String expectedDep,
                                                      String expectedHash,
                                                      String expectedKind,
                                                      long nowEpochSec) {
        if (masterSecret == null || masterSecret.isEmpty()) {
            return VerificationResult.fail("missing_secret");
        }
        // The 4096-character cap bounds decoding and MAC work on oversized input.
        if (token == null || token.isEmpty() || token.length() > 4096) {
            return VerificationResult.fail("invalid_token_length");
        }

        int dot = token.indexOf('.');
        // Requires exactly one dot with a non-empty segment on each side; for example '.x', 'x.'
        // and 'a.b.c' all fail here.
        if (dot <= 0 || dot != token.lastIndexOf('.') || dot >= token.length() - 1) {
            return VerificationResult.fail("malformed_token_structure");
        }

        String payloadB64 = token.substring(0, dot);
        String sigB64 = token.substring(dot + 1);
        if (!BASE64URL_NO_PAD.matcher(payloadB64).matches() || !BASE64URL_NO_PAD.matcher(sigB64).matches()) {
            return VerificationResult.fail("invalid_base64url");
        }

        byte[] actualSig;
        byte[] payloadBytes;
        try {
            // The regex does not check length, so a segment whose length leaves a remainder of one
            // when divided by four is still rejected by the decoder and reported as
            // base64_decode_error.
            actualSig = Base64.getUrlDecoder().decode(sigB64);
            payloadBytes = Base64.getUrlDecoder().decode(payloadB64);
        } catch (IllegalArgumentException e) {
            return VerificationResult.fail("base64_decode_error");
        }
        // HMAC-SHA256 output is 32 bytes, so any other length cannot match; rejecting it early
        // keeps isEqual comparing arrays of equal length.
        if (actualSig.length != 32) {
            return VerificationResult.fail("invalid_signature_length");
        }

        byte[] derivedKey = deriveReadKey(masterSecret);
        byte[] expectedSig = hmacSha256(derivedKey, payloadB64.getBytes(StandardCharsets.UTF_8));
        // Constant-time comparison; because it runs before parsing, JSON from a token with a wrong
        // signature never reaches the parser.
        if (!MessageDigest.isEqual(expectedSig, actualSig)) {
            return VerificationResult.fail("invalid_signature");
        }

        Map<String, Object> map;
        try {
            map = StrictJson.parseObjectUtf8(payloadBytes);
        } catch (IllegalArgumentException e) {
            return VerificationResult.fail("invalid_payload_json");
        }

        String sub;
        String aud;
        String dep;
        String hash;
        String kind;
        long exp;
        String jti;
        // Failures from the required-field lookups that arrive as IllegalArgumentException all
        // collapse into one generic code.
        try {
            sub = StrictJson.requireString(map, "sub");
            aud = StrictJson.requireString(map, "aud");
            dep = StrictJson.requireString(map, "dep");
            hash = StrictJson.requireString(map, "hash");
            kind = StrictJson.requireString(map, "kind");
            exp = StrictJson.requireLong(map, "exp");
            jti = StrictJson.requireString(map, "jti");
        } catch (IllegalArgumentException e) {
            return VerificationResult.fail("missing_or_invalid_claim");
        }

        // Each format check precedes the comparison with the caller's expectation, so a malformed
        // claim reports its own code rather than a mismatch.
        if (!CANONICAL_UUID.matcher(sub).matches()) {
            return VerificationResult.fail("invalid_sub");
        }
        // Compared as an exact string, so expectedSub must already be in lowercase canonical form
        // or a matching user still fails.
        if (expectedSub != null && !sub.equals(expectedSub)) {
            return VerificationResult.fail("sub_mismatch");
        }
        if (!AUDIENCE.equals(aud)) {
            return VerificationResult.fail("invalid_aud");
        }
        // Unlike expectedSub, a null expectation here fails rather than matching anything.
        if (expectedDep == null || !dep.equals(expectedDep)) {
            return VerificationResult.fail("dep_mismatch");
        }
        if (!SHA256_HEX.matcher(hash).matches()) {
            return VerificationResult.fail("invalid_hash_format");
        }
        if (expectedHash == null || !hash.equals(expectedHash)) {
            return VerificationResult.fail("hash_mismatch");
        }
        if (!KIND_AUDIO.equals(kind) && !KIND_COVER.equals(kind)) {
            return VerificationResult.fail("invalid_kind");
        }
        if (expectedKind == null || !kind.equals(expectedKind)) {
            return VerificationResult.fail("kind_mismatch");
        }
        // The token is still accepted in the second equal to exp: with exp 1000 it passes at now
        // 1000 and fails at 1001.
        if (exp < nowEpochSec) {
            return VerificationResult.fail("token_expired");
        }
        // jti is checked for format only and then returned in the claims.
        if (!CANONICAL_UUID.matcher(jti).matches()) {
            return VerificationResult.fail("invalid_jti");
        }

        return VerificationResult.ok(new Claims(sub, aud, dep, hash, kind, exp, jti));
    }

    /**
     * Null-tolerant form of the same hash pattern check that mint and verify apply.
     */
    public static boolean isValidSha256Hex(String hash) {
        return hash != null && SHA256_HEX.matcher(hash).matches();
    }

    private static String canonicalizeUuid(String raw, String field) {
        // Rejects null and blank, then trims and parses with UUID.fromString, returning the
        // 36-character lowercase hyphenated string; parse errors are rethrown with the field name
        // so the caller sees which argument was bad.
        if (raw == null || raw.isBlank()) {
            throw new IllegalArgumentException(field + " must not be blank");
        }
        try {
            return UUID.fromString(raw.trim()).toString().toLowerCase(Locale.ROOT);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException(field + " must be a valid UUID: " + raw, e);
        }
    }

    /**
     * A new Mac per call means no stateful Mac is shared between threads; a missing HmacSHA256
     * provider becomes an unchecked IllegalStateException.
     */
    private static byte[] hmacSha256(byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance(HMAC_ALG);
            mac.init(new SecretKeySpec(key, HMAC_ALG));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(HMAC_ALG + " unavailable", e);
        }
    }
}
