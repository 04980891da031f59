/* Tests of URL vetting through a fake DnsResolver: public hosts pass, local and private ones do not. */
package dev.fugu.jukebox.core.security;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UrlSafetyTest {

    /**
     * Builds an address with a host name attached, without any lookup. InetAddress equality
     * compares only the address bytes.
     */
    private static InetAddress ip(String host, int... b) throws UnknownHostException {
        byte[] bytes = new byte[b.length];
        for (int i = 0; i < b.length; i++) bytes[i] = (byte) b[i];
        return InetAddress.getByAddress(host, bytes);
    }

    /* Answers from a fixed table; unknown names fail like a real NXDOMAIN. */
    private static final UrlSafety.DnsResolver DNS = host -> switch (host) {
        case "cdn.example.com" -> new InetAddress[]{ip(host, 93, 184, 216, 34)};
        case "intranet.example.com" -> new InetAddress[]{ip(host, 10, 1, 2, 3)};
        // One public and one private answer: the URL is refused if any resolved address is
        // blocked.
        case "mixed.example.com" -> new InetAddress[]{ip(host, 93, 184, 216, 34), ip(host, 192, 168, 0, 9)};
        // An empty answer is reported apart from a failed lookup.
        case "empty.example.com" -> new InetAddress[0];
        default -> throw new UnknownHostException(host);
    };

    @Test
    void publicHttpsUrlIsAccepted() throws UnknownHostException {
        // The upper-case host with a trailing dot still matches the table's "cdn.example.com", so
        // the host is normalised before resolving. https defaults to port 443.
        UrlSafety.ValidationResult r = UrlSafety.validateUrl("https://CDN.example.com./a.opus?x=1", null, DNS);
        assertTrue(r.safe(), r.error());
        assertEquals(443, r.port());
        assertEquals(List.of(ip("cdn.example.com", 93, 184, 216, 34)), r.resolvedAddresses());
        UrlSafety.ValidationResult literal = UrlSafety.validateUrl("http://8.8.8.8:8080/x", null, DNS);
        assertTrue(literal.safe(), literal.error());
        assertEquals(8080, literal.port());
        assertTrue(UrlSafety.validateUrl("https://[2606:4700::1111]/", null, DNS).safe());
        // An allowlist entry with a leading dot admits hosts under that domain.
        assertTrue(UrlSafety.validateUrl("https://cdn.example.com/", List.of(".example.com"), DNS).safe());
    }

    @Test
    void loopbackPrivateAndOddUrlsAreRefusedWithTheirReason() {
        // Each URL maps to the reason it must fail with. Percent-encoded zone ids, single-integer,
        // hex-octet and trailing-dot IPv4 forms, and IPv4-mapped IPv6 are refused as well as plain
        // private ranges and local names.
        Map<String, String> cases = Map.ofEntries(
                Map.entry("http://127.0.0.1/", "blocked_ipv4_address"),
                Map.entry("http://10.0.0.5/", "blocked_ipv4_address"),
                Map.entry("http://169.254.169.254/latest", "blocked_ipv4_address"),
                Map.entry("http://100.64.0.1/", "blocked_ipv4_address"),
                Map.entry("http://[::1]/", "blocked_ipv6_address"),
                Map.entry("http://[::ffff:10.0.0.1]/", "blocked_ipv6_address"),
                Map.entry("http://[fe80::1%25eth0]/", "ipv6_zone_id_disallowed"),
                Map.entry("http://localhost/", "blocked_local_hostname"),
                Map.entry("http://metadata.google.internal/", "blocked_local_hostname"),
                Map.entry("http://2130706433/", "non_standard_ip_literal"),
                Map.entry("http://0x7f.0.0.1/", "non_standard_ip_literal"),
                Map.entry("http://127.1./", "non_standard_ip_literal"),
                Map.entry("http://intranet.example.com/", "blocked_resolved_address"),
                Map.entry("http://mixed.example.com/", "blocked_resolved_address"),
                Map.entry("http://empty.example.com/", "dns_empty_result"),
                Map.entry("http://nowhere.example.com/", "dns_resolution_failed"),
                Map.entry("ftp://cdn.example.com/", "disallowed_scheme"),
                Map.entry("https://user:pw@cdn.example.com/", "userinfo_disallowed"),
                Map.entry("-https://cdn.example.com/", "leading_dash"),
                Map.entry("https://cdn.example.com/a b", "control_or_whitespace_char"),
                Map.entry(" ", "blank_url"));
        cases.forEach((url, reason) -> {
            UrlSafety.ValidationResult r = UrlSafety.validateUrl(url, null, DNS);
            assertFalse(r.safe(), url);
            assertEquals(reason, r.error(), url);
            // A refused URL never carries addresses, even when its name did resolve.
            assertTrue(r.resolvedAddresses().isEmpty());
        });
        // This resolver fails the test if called, so the allowlist refusal must happen before any
        // DNS lookup.
        UrlSafety.DnsResolver mustNotResolve = host -> {
            throw new AssertionError("resolved " + host);
        };
        // "badexample.com" merely ends with "example.com" and is not admitted by that entry.
        assertEquals("host_not_in_allowlist",
                UrlSafety.validateUrl("https://badexample.com/", List.of("example.com"), mustNotResolve).error());
    }
}
