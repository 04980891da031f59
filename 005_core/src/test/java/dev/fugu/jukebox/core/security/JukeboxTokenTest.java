/* Tests of minting and verifying stream tokens: valid, tampered, expired and mismatched claims. */
package dev.fugu.jukebox.core.security;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * The subject is minted in upper case but checked in lower case, and the claims read back hold the
 * lower-case form. The minted token is therefore stored normalised, while verifyForSubject
 * compares the expected subject exactly (see sub_mismatch below).
 */
class JukeboxTokenTest {

    private static final String SECRET = "master-secret";
    private static final String SUB = "123e4567-e89b-12d3-a456-426614174000";
    /**
     * "ab" repeated 32 times gives 64 lower-case hex characters, which mint accepts; the
     * upper-case copy of the same value is refused.
     */
    private static final String HASH = "ab".repeat(32);
    private static final String JTI = "00000000-0000-4000-8000-000000000001";

    private static String mint(String kind, long exp) {
        return JukeboxToken.mint(SECRET, SUB.toUpperCase(), "dep1", HASH, kind, exp, JTI);
    }

    /**
     * Returns only the error code of the result, so a test can compare failures as plain strings.
     */
    private static String check(String token, String kind, long now) {
        return JukeboxToken.verifyForSubject(SECRET, token, SUB, "dep1", HASH, kind, now).error();
    }

    @Test
    void mintedTokenVerifiesUntilExpiry() {
        String token = mint(JukeboxToken.KIND_AUDIO, 1000L);
        // The signature segment is 43 base64url characters without padding. That is 258 bits, just
        // enough for 32 bytes.
        assertEquals(43, token.length() - token.indexOf('.') - 1);
        JukeboxToken.VerificationResult r =
                JukeboxToken.verifyForSubject(SECRET, token, SUB, "dep1", HASH, JukeboxToken.KIND_AUDIO, 1000L);
        assertTrue(r.valid(), r.error());
        assertEquals(new JukeboxToken.Claims(SUB, JukeboxToken.AUDIENCE, "dep1", HASH, "audio", 1000L, JTI), r.claims());
        // verify skips the subject check and accepts the literal "audio" for the audio kind; a
        // time far before expiry is fine.
        assertTrue(JukeboxToken.verify(SECRET, token, "dep1", HASH, "audio", 10L).valid());
        assertEquals("token_expired", check(token, JukeboxToken.KIND_AUDIO, 1001L));
    }

    @Test
    void tamperedOrMalformedTokensFail() {
        String token = mint(JukeboxToken.KIND_AUDIO, 1000L);
        int dot = token.indexOf('.');
        // Decodes the payload, raises exp from 1000 to 9999, re-encodes it and keeps the old
        // signature. Because the signature no longer matches, the longer expiry is refused.
        String forged = Base64.getUrlEncoder().withoutPadding().encodeToString(
                new String(Base64.getUrlDecoder().decode(token.substring(0, dot)), StandardCharsets.UTF_8)
                        .replace("\"exp\":1000", "\"exp\":9999").getBytes(StandardCharsets.UTF_8));
        char c0 = token.charAt(dot + 1);
        // Changes only the first signature character, picking a value that always differs from the
        // original.
        String badSig = token.substring(0, dot + 1) + (c0 == 'A' ? 'B' : 'A') + token.substring(dot + 2);
        assertEquals("invalid_signature", check(forged + token.substring(dot), "audio", 900L));
        assertEquals("invalid_signature", check(badSig, "audio", 900L));
        assertEquals("invalid_signature", JukeboxToken.verify("other", token, "dep1", HASH, "audio", 900L).error());
        // A third dot-separated segment is refused as bad structure before any decoding.
        assertEquals("malformed_token_structure", check(token + ".x", "audio", 900L));
        // Leaves one dot, but puts '=' characters inside the first segment, so base64url decoding
        // fails.
        assertEquals("invalid_base64url", check(token.replace('.', '=') + ".x", "audio", 900L));
        // "AAAA" decodes to 3 bytes rather than 32, so the length check fires before any
        // comparison.
        assertEquals("invalid_signature_length", check(token.substring(0, dot) + ".AAAA", "audio", 900L));
        assertEquals("missing_secret", JukeboxToken.verify("", token, "dep1", HASH, "audio", 900L).error());
    }

    @Test
    void wrongKindOrOtherClaimMismatchFails() {
        String token = mint(JukeboxToken.KIND_AUDIO, 1000L);
        // Tokens are bound to a kind, so an audio token cannot be used as a cover token.
        assertEquals("kind_mismatch", check(token, JukeboxToken.KIND_COVER, 900L));
        assertEquals("sub_mismatch",
                JukeboxToken.verifyForSubject(SECRET, token, SUB.toUpperCase(), "dep1", HASH, "audio", 900L).error());
        assertEquals("dep_mismatch", JukeboxToken.verify(SECRET, token, "dep2", HASH, "audio", 900L).error());
        assertEquals("hash_mismatch", JukeboxToken.verify(SECRET, token, "dep1", "cd".repeat(32), "audio", 900L).error());
    }

    @Test
    void mintRefusesInvalidClaims() {
        // Each lambda breaks exactly one input: empty secret, non-UUID subject, blank second
        // field, upper-case hash, unknown kind, zero expiry. Mint must refuse every one of them.
        for (Runnable r : new Runnable[]{
                () -> JukeboxToken.mint("", SUB, "dep1", HASH, "audio", 1L, JTI),
                () -> JukeboxToken.mint(SECRET, "not-a-uuid", "dep1", HASH, "audio", 1L, JTI),
                () -> JukeboxToken.mint(SECRET, SUB, " ", HASH, "audio", 1L, JTI),
                () -> JukeboxToken.mint(SECRET, SUB, "dep1", HASH.toUpperCase(), "audio", 1L, JTI),
                () -> JukeboxToken.mint(SECRET, SUB, "dep1", HASH, "video", 1L, JTI),
                () -> JukeboxToken.mint(SECRET, SUB, "dep1", HASH, "audio", 0L, JTI)}) {
            assertThrows(IllegalArgumentException.class, r::run);
        }
    }
}
