/*
 * Decides whether an externally supplied http(s) URL may be fetched. It rejects it with a short
 * reason code instead of throwing. validateUrl checks the raw string first, then the parsed URI
 * parts, then an optional domain allowlist, and last hands the host to resolveAndValidateHost.
 * resolveAndValidateHost turns the host into addresses: IPv6 literals through its own byte parser,
 * canonical dotted IPv4 directly, and everything else through the pluggable DnsResolver. Every
 * resulting address goes through the IPv4/IPv6 block-range classifiers. There is no mutable state;
 * the only shared values are the immutable hostname set and the two regex patterns.
 */
package dev.fugu.jukebox.core.security;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * 외부 URL 을 사용하기 전에 거르는 SSRF / argv 인젝션 방어선.
 *
 * <p>차단하는 것:
 * <ul>
 *   <li>자격증명(userinfo) — 의도치 않은 자격증명 유출 차단</li>
 *   <li>leading-dash — 명령행 옵션으로 해석될 수 있는 입력</li>
 *   <li>localhost / 메타데이터 계열 호스트명, 사설·링크로컬·멀티캐스트·CGN(100.64/10) 대역 IPv4·IPv6 —
 *       IP literal 은 즉시, 호스트명은 DNS 해석 결과 전부를 검사</li>
 *   <li>비표준 IPv4 표기 (decimal long / hex / octal / 1~3-숫자 octet)</li>
 * </ul>
 *
 * <p>의도적으로 차단하지 않는 것:
 * <ul>
 *   <li>단일 라벨 hostname (예: {@code intranet}) — 이름만으로는 거부하지 않고, 해석된 주소로만 판단</li>
 * </ul>
 *
 * <p>limitation:
 * <ul>
 *   <li>DNS rebinding — 검증 시점과 실제 접속 시점 사이 host 의 mapping 변화는 이 검증으로
 *       막을 수 없다.</li>
 * </ul>
 *
 * <p>상태 / 동기화: 없음. 모든 메서드는 pure 함수.
 *
 * @see #validateUrl(String)
 * @see #validateUrl(String, Collection)
 */
public final class UrlSafety {
    /**
     * Only static methods exist, so instances are never created.
     */
    private UrlSafety() {
    }

    /**
     * URL 검증 결과. {@code safe == true} 일 때만 다른 필드가 유효하다.
     *
     * @param safe              검증 통과 여부
     * @param uri               파싱된 {@link URI} (실패 시 {@code null})
     * @param host              URI host (정규화하지 않은 값)
     * @param port              URI port (명시 없으면 scheme default — http 80 / https 443)
     * @param resolvedAddresses DNS 해석된 주소 리스트 (불변). 모든 주소가 차단 대역이 아님이 보장됨
     * @param error             실패 사유 코드 (성공 시 빈 문자열)
     */
    public record ValidationResult(boolean safe, URI uri, String host, int port,
                                   List<InetAddress> resolvedAddresses, String error) {
        /**
         * The addresses are copied into an immutable list, so later changes to the caller's list
         * do not show through. List.copyOf rejects null elements, and resolveAndValidateHost never
         * returns any.
         */
        public static ValidationResult ok(URI uri, String host, int port, List<InetAddress> addrs) {
            return new ValidationResult(true, uri, host, port, List.copyOf(addrs), "");
        }

        /**
         * A failure carries a null URI, an empty host, port -1 and no addresses, so callers must
         * test safe before reading the other fields.
         */
        public static ValidationResult fail(String error) {
            return new ValidationResult(false, null, "", -1, List.of(), error);
        }
    }

    /**
     * DNS 조회 추상화. 기본값: {@link InetAddress#getAllByName(String)}. 테스트에서 대체 구현을
     * 주입할 수 있다.
     */
    @FunctionalInterface
    public interface DnsResolver {
        /**
         * Failure should be signalled with UnknownHostException; a null or empty array is also
         * rejected by the caller, as a separate reason code.
         */
        InetAddress[] resolveAll(String host) throws UnknownHostException;
    }

    /**
     * Used whenever a null resolver is passed to either validateUrl or resolveAndValidateHost.
     */
    public static final DnsResolver SYSTEM_DNS = InetAddress::getAllByName;

    /**
     * URL을 검증한다(허용 도메인 allowlist 없이). 시스템 DNS resolver 사용.
     */
    public static ValidationResult validateUrl(String urlStr) {
        // No allowlist is applied, so any public host passes once its resolved addresses clear the
        // block checks.
        return validateUrl(urlStr, null, SYSTEM_DNS);
    }

    /**
     * URL을 검증한다(허용 도메인 allowlist 적용). 시스템 DNS resolver 사용.
     */
    public static ValidationResult validateUrl(String urlStr, Collection<String> allowedDomainsOrNull) {
        return validateUrl(urlStr, allowedDomainsOrNull, SYSTEM_DNS);
    }

    /**
     * URL 검증의 본 구현. resolver 를 주입받아 DNS 의존을 대체할 수 있다.
     *
     * @param urlStr               http(s) URL
     * @param allowedDomainsOrNull null 또는 빈 컬렉션이면 allowlist 비활성. non-empty 면
     *                             host 가 그 중 하나이거나 그 서브도메인일 때만 통과
     * @param resolver             DNS 해석기 (null 이면 시스템 DNS)
     * @return 검증 결과
     */
    public static ValidationResult validateUrl(String urlStr,
                                               Collection<String> allowedDomainsOrNull,
                                               DnsResolver resolver) {
        // The checks run from cheapest to most expensive, so DNS is only queried for input that
        // already passed every textual check.
        if (urlStr == null || urlStr.isBlank()) return ValidationResult.fail("blank_url");
        // A leading dash is rejected before parsing, because such input can be read as a
        // command-line option wherever the string is passed on as an argument.
        if (urlStr.startsWith("-")) return ValidationResult.fail("leading_dash");

        // 제어 문자 / 화이트스페이스 거부
        for (int i = 0; i < urlStr.length(); i++) {
            // The c <= 0x1F bound already covers tab, CR and LF; space (0x20) and DEL (0x7F) are
            // the characters it misses, so they are tested explicitly.
            char c = urlStr.charAt(i);
            if (c <= 0x1F || c == 0x7F || c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                return ValidationResult.fail("control_or_whitespace_char");
            }
        }

        URI uri;
        try {
            // Any URISyntaxException collapses into one reason code; the exception detail is
            // dropped.
            uri = new URI(urlStr);
        } catch (URISyntaxException e) {
            return ValidationResult.fail("invalid_uri_syntax");
        }

        String scheme = uri.getScheme();
        if (scheme == null
                || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {
            return ValidationResult.fail("disallowed_scheme");
        }

        // The raw form is used, so percent-encoded credentials are caught as well.
        if (uri.getRawUserInfo() != null) {
            return ValidationResult.fail("userinfo_disallowed");
        }

        // authority 가 없거나 비었거나 '@' 를 포함하면 거부.
        String rawAuthority = uri.getRawAuthority();
        // Checking the raw authority for '@' also catches authorities that the URI parser did not
        // split into userinfo, where getRawUserInfo returns null.
        if (rawAuthority == null || rawAuthority.isEmpty() || rawAuthority.indexOf('@') >= 0) {
            return ValidationResult.fail("invalid_authority");
        }

        // Falls back to slicing the raw authority when the URI parser leaves getHost null.
        String host = extractHost(uri, rawAuthority);
        if (host == null || host.isEmpty()) {
            return ValidationResult.fail("missing_host");
        }

        int port = uri.getPort();
        // A registry authority (e.g. "my_host:8080") leaves getPort at -1, so its port is read
        // from the raw authority after the host.
        if (uri.getHost() == null && rawAuthority.length() > host.length() + 1) {
            try {
                port = Integer.parseInt(rawAuthority.substring(host.length() + 1));
            } catch (NumberFormatException e) {
                return ValidationResult.fail("invalid_port");
            }
        }
        if (port == 0 || port > 65535 || port < -1) {
            return ValidationResult.fail("invalid_port");
        }
        if (port == -1) {
            port = scheme.equalsIgnoreCase("https") ? 443 : 80;
        }

        // The allowlist is checked before DNS, so hosts outside it are never resolved.
        if (allowedDomainsOrNull != null && !allowedDomainsOrNull.isEmpty()
                && !isHostAllowed(host, allowedDomainsOrNull)) {
            return ValidationResult.fail("host_not_in_allowlist");
        }

        try {
            // Reason codes raised inside resolveAndValidateHost travel as IllegalArgumentException
            // messages and become the result's error string.
            List<InetAddress> addrs = resolveAndValidateHost(host, resolver != null ? resolver : SYSTEM_DNS);
            return ValidationResult.ok(uri, host, port, addrs);
        } catch (IllegalArgumentException e) {
            return ValidationResult.fail(e.getMessage());
        }
    }

    /**
     * host 가 IP literal 이면 즉시 파싱, 아니면 DNS 해석. 해석된 모든 주소가 차단 대역이 아님을
     * 보장한다. 단일 A 만 검증하면 이중 A 응답에서 한쪽만 깨끗하고 다른 쪽이 사설인 케이스를
     * 통과시키므로, 모든 응답에 대해 동일 검증을 적용한다.
     *
     * <p>비표준 IPv4 표기(decimal long / hex / octal / 1-3숫자 octet)는 literal 로 파싱하지 않고
     * 즉시 거부한다.
     *
     * @return 해석된(또는 literal 로 변환된) 검증 통과 주소 리스트
     * @throws IllegalArgumentException 사유 코드 (메시지) 와 함께 실패
     */
    public static List<InetAddress> resolveAndValidateHost(String host, DnsResolver resolver) {
        if (host == null || host.isBlank()) {
            throw new IllegalArgumentException("blank_host");
        }
        // The host is trimmed, because this method is public and may receive a host that did not
        // come from validateUrl.
        String raw = host.trim();

        if (raw.startsWith("-")) throw new IllegalArgumentException("leading_dash_host");
        // 화이트스페이스 / 제어 문자 / @ / 슬래시 / 백슬래시는 host 어디에도 올 수 없다.
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // The bound here is <= 0x20, so space is also rejected. '@', '/' and '\\' would split
            // or reinterpret a host.
            if (c <= 0x20 || c == 0x7F || c == '@' || c == '/' || c == '\\') {
                throw new IllegalArgumentException("invalid_host_char");
            }
        }
        String candidate = raw;
        // Brackets are accepted only as a matching pair; a single "[" or "]" is rejected.
        if (raw.startsWith("[") && raw.endsWith("]")) {
            candidate = raw.substring(1, raw.length() - 1);
        } else if (raw.startsWith("[") || raw.endsWith("]")) {
            throw new IllegalArgumentException("malformed_ipv6_brackets");
        }

        // IPv6 literal: 자체 파서로 바이트를 구해 차단 대역을 검사한 뒤 getByAddress 로 생성한다.
        if (candidate.indexOf(':') >= 0) {
            // zone id suffix(`%eth0` / `%3`) 는 거부.
            if (candidate.indexOf('%') >= 0) {
                throw new IllegalArgumentException("ipv6_zone_id_disallowed");
            }
            // A null result means the text was malformed, and the host is rejected.
            byte[] bytes = parseIpv6Literal(candidate);
            if (bytes == null) {
                throw new IllegalArgumentException("invalid_ipv6_literal");
            }
            if (isBlockedIpv6Bytes(bytes)) {
                throw new IllegalArgumentException("blocked_ipv6_address");
            }
            // getByAddress 는 DNS 조회 없이 주소 객체만 만든다.
            try {
                // Passing the literal text as the host name gives getByAddress no reason to
                // perform a lookup. A 16-byte array is a valid length, so the catch does not
                // trigger for this input.
                return List.of(InetAddress.getByAddress(candidate, bytes));
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("invalid_ipv6_literal");
            }
        }

        // Only one trailing dot is removed before lowercasing, so "LocalHost." becomes
        // "localhost". This lowered form is what the blocked-name check and the DNS query see. A
        // host of "." ends up empty here.
        String lower = stripTrailingDot(candidate).toLowerCase(Locale.ROOT);
        if (lower.isEmpty()) throw new IllegalArgumentException("empty_host");
        // localhost 계열 / 클라우드 메타데이터 / 내부용 접미사 호스트명 거부.
        if (isBlockedLocalHostname(lower)) {
            throw new IllegalArgumentException("blocked_local_hostname");
        }

        // 숫자/hex 라벨만으로 이뤄진 host 는 IP 형식으로 처리. 표준 dotted-decimal 4라벨만
        // 통과시키고, 1-3숫자 / decimal collapse / hex / octal 표기는 일괄 거부한다.
        String[] labels = stripTrailingDot(candidate).split("\\.", -1);
        // Labels come from the host without its one trailing dot, so "127.1." is judged like
        // "127.1"; any other empty label makes the host count as a hostname rather than a number.
        boolean allNumericOrHex = labels.length > 0;
        for (String l : labels) {
            // Decimal and 0x-prefixed labels both count, so "0x7f.0.0.1", "127.1" and "2130706433"
            // are all treated as IP forms here.
            if (l.isEmpty() || !NUMERIC_OR_HEX_LABEL.matcher(l).matches()) {
                allNumericOrHex = false;
                break;
            }
        }
        if (allNumericOrHex) {
            byte[] strictIpv4 = parseStrictCanonicalIpv4(labels);
            if (strictIpv4 == null) {
                throw new IllegalArgumentException("non_standard_ip_literal");
            }
            // Masking with 0xFF turns signed bytes back into 0..255. For example, byte -64 becomes
            // 192.
            if (isBlockedIpv4Bytes(strictIpv4[0] & 0xFF, strictIpv4[1] & 0xFF,
                    strictIpv4[2] & 0xFF, strictIpv4[3] & 0xFF)) {
                throw new IllegalArgumentException("blocked_ipv4_address");
            }
            // 4바이트 주소이므로 getByAddress 가 항상 성공한다.
            try {
                // A 4-byte array is always a valid length, so the catch is not reached for this
                // input.
                return List.of(InetAddress.getByAddress(candidate, strictIpv4));
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException("invalid_ipv4_literal");
            }
        }

        // DNS 해석 — 실패는 fail-closed. 다중 응답을 모두 검증.
        DnsResolver effectiveResolver = resolver != null ? resolver : SYSTEM_DNS;
        InetAddress[] resolved;
        try {
            // The lowered, dot-stripped name is queried, so the query matches the name that the
            // hostname checks saw.
            resolved = effectiveResolver.resolveAll(lower);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("dns_resolution_failed");
        }
        // An empty answer is treated as a failure rather than as "nothing to block".
        if (resolved == null || resolved.length == 0) {
            throw new IllegalArgumentException("dns_empty_result");
        }
        List<InetAddress> validated = new ArrayList<>(resolved.length);
        for (InetAddress a : resolved) {
            if (a == null || isBlockedAddress(a)) {
                throw new IllegalArgumentException("blocked_resolved_address");
            }
            validated.add(a);
        }
        // Returned read-only; ValidationResult.ok copies it again anyway.
        return Collections.unmodifiableList(validated);
    }

    /**
     * 허용된 도메인 목록에 대해 호스트 일치 여부를 확인한다.
     *
     * <p>호스트와 허용 도메인 모두 lowercased + 종결 dot 제거 후 비교. {@code host equals domain}
     * 또는 {@code host endsWith ("." + domain)} 중 하나일 때 통과.
     */
    public static boolean isHostAllowed(String host, Collection<String> allowedDomains) {
        // An empty or null allowlist yields false. validateUrl only calls this method with a
        // non-empty list, so there the allowlist is simply skipped.
        if (host == null || host.isBlank() || allowedDomains == null || allowedDomains.isEmpty()) {
            return false;
        }
        String h = host.trim();
        // Brackets are stripped so a bracketed IPv6 host can be compared against a bare IPv6
        // entry.
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        h = stripTrailingDot(h).toLowerCase(Locale.ROOT);
        if (h.isEmpty()) return false;
        for (String a : allowedDomains) {
            if (a == null || a.isBlank()) continue;
            String d = stripTrailingDot(a.trim()).toLowerCase(Locale.ROOT);
            // A leading dot on an entry is ignored, so ".example.com" behaves like "example.com";
            // blank entries are skipped.
            if (d.startsWith(".")) d = d.substring(1);
            if (d.isEmpty()) continue;
            // The suffix match requires a dot boundary. With domain "example.com", host
            // "api.example.com" matches, but "badexample.com" does not.
            if (h.equals(d) || h.endsWith("." + d)) return true;
        }
        return false;
    }

    /**
     * 사설·예약·메타데이터 등 도달해선 안 되는 주소인지 확인한다.
     */
    public static boolean isBlockedAddress(InetAddress address) {
        // Null counts as blocked, which keeps every caller fail-closed.
        if (address == null) return true;
        // Java 표준 분류기 (link-local / site-local / multicast / loopback / any-local).
        // 더 좁은 예약 대역은 아래 명시 검사로 추가.
        if (address.isAnyLocalAddress()
                || address.isLoopbackAddress()
                || address.isLinkLocalAddress()
                || address.isSiteLocalAddress()
                || address.isMulticastAddress()) {
            return true;
        }
        // Addresses outside the standard classifiers reach the explicit range checks by byte
        // length.
        byte[] b = address.getAddress();
        if (b.length == 4) return isBlockedIpv4Bytes(b[0] & 0xFF, b[1] & 0xFF, b[2] & 0xFF, b[3] & 0xFF);
        if (b.length == 16) return isBlockedIpv6Bytes(b);
        // Any length other than 4 or 16 is treated as blocked.
        return true; // 정상 길이 아니면 fail-closed
    }

    /**
     * Arguments must already be unsigned values 0..255. The masks select ranges: (b1 & 0xC0) == 64
     * means b1 is 64..127, (b1 & 0xF0) == 16 means 16..31, and the first octet tests cover
     * 224..239 and 240..255.
     */
    static boolean isBlockedIpv4Bytes(int b0, int b1, int b2, int b3) {
        // 0.0.0.0/8 — 0.0.0.0 자체 + reserved (RFC 1122 §3.2.1.3).
        if (b0 == 0) return true;
        // 10.0.0.0/8 — 사설 (RFC 1918).
        if (b0 == 10) return true;
        // 100.64.0.0/10 — CGN (RFC 6598). InetAddress.isSiteLocalAddress 가 잡지 못함.
        if (b0 == 100 && (b1 & 0xC0) == 64) return true;
        // 127.0.0.0/8 — loopback. isLoopbackAddress 가 커버하지만 명시 유지.
        if (b0 == 127) return true;
        // 169.254.0.0/16 (메타데이터 169.254.169.254 포함) — link-local. isLinkLocalAddress
        // 가 커버하지만 명시 유지.
        if (b0 == 169 && b1 == 254) return true;
        // 172.16.0.0/12 — 사설 (RFC 1918).
        if (b0 == 172 && (b1 & 0xF0) == 16) return true;
        // 192.0.0.0/24 — IETF protocol assignments (RFC 6890).
        if (b0 == 192 && b1 == 0 && b2 == 0) return true;
        // 192.168.0.0/16 — 사설 (RFC 1918).
        if (b0 == 192 && b1 == 168) return true;
        // 198.18.0.0/15 — 벤치마크 (RFC 2544).
        if (b0 == 198 && (b1 == 18 || b1 == 19)) return true;
        // 224.0.0.0/4 — 멀티캐스트. isMulticastAddress 가 커버하지만 명시 유지.
        if ((b0 & 0xF0) == 224) return true;
        // 240.0.0.0/4 — 예약 + 255.255.255.255 broadcast.
        if ((b0 & 0xF0) == 240) return true;
        // Every address that falls in none of the listed ranges is allowed.
        return false;
    }

    /**
     * A null array or any length other than 16 is treated as blocked rather than assumed to be
     * public.
     */
    static boolean isBlockedIpv6Bytes(byte[] b) {
        if (b == null || b.length != 16) return true;
        int b0 = b[0] & 0xFF;
        int b1 = b[1] & 0xFF;
        int b2 = b[2] & 0xFF;
        int b3 = b[3] & 0xFF;

        boolean first15Zero = true;
        for (int i = 0; i < 15; i++) if (b[i] != 0) { first15Zero = false; break; }
        if (first15Zero && (b[15] == 0 || b[15] == 1)) return true; // :: 와 ::1

        // fc00::/7 — ULA (RFC 4193, 사설).
        if ((b0 & 0xFE) == 0xFC) return true;
        // fe80::/10 — link-local.
        if (b0 == 0xFE && (b1 & 0xC0) == 0x80) return true;
        // fec0::/10 — site-local (deprecated, RFC 3879).
        if (b0 == 0xFE && (b1 & 0xC0) == 0xC0) return true;
        // ff00::/8 — multicast.
        if (b0 == 0xFF) return true;

        // ::ffff:0:0/96 — IPv4-mapped IPv6. 내부 IPv4 부분만 골라 IPv4 분류기로.
        if (allZero(b, 0, 10) && (b[10] & 0xFF) == 0xFF && (b[11] & 0xFF) == 0xFF) {
            return isBlockedIpv4Bytes(b[12] & 0xFF, b[13] & 0xFF, b[14] & 0xFF, b[15] & 0xFF);
        }
        // ::ffff:0:0:0/96 — IPv4-translated (RFC 2765, deprecated).
        if (allZero(b, 0, 8) && (b[8] & 0xFF) == 0xFF && (b[9] & 0xFF) == 0xFF
                && b[10] == 0 && b[11] == 0) {
            return isBlockedIpv4Bytes(b[12] & 0xFF, b[13] & 0xFF, b[14] & 0xFF, b[15] & 0xFF);
        }
        // ::x.x.x.x (IPv4-compatible IPv6, deprecated) — 앞 12 byte 가 모두 0 인 케이스.
        if (allZero(b, 0, 12)) {
            // This runs after the mapped and translated forms, so it only sees addresses whose
            // first twelve bytes are all zero. For example, "::a00:1" is judged as 10.0.0.1.
            return isBlockedIpv4Bytes(b[12] & 0xFF, b[13] & 0xFF, b[14] & 0xFF, b[15] & 0xFF);
        }
        // 64:ff9b::/96 — IPv4-IPv6 translation (RFC 6052). 마지막 32bit 이 IPv4.
        if (b0 == 0x00 && b1 == 0x64 && b2 == 0xFF && b3 == 0x9B && allZero(b, 4, 12)) {
            return isBlockedIpv4Bytes(b[12] & 0xFF, b[13] & 0xFF, b[14] & 0xFF, b[15] & 0xFF);
        }
        // 2002::/16 — 6to4 (RFC 3056). byte 2~5 가 IPv4.
        if (b0 == 0x20 && b1 == 0x02) {
            // For 6to4 the embedded IPv4 address sits right after the two prefix bytes, not in the
            // last four.
            return isBlockedIpv4Bytes(b[2] & 0xFF, b[3] & 0xFF, b[4] & 0xFF, b[5] & 0xFF);
        }
        // 2001:0::/32 — Teredo (RFC 4380). 내부 IPv4 를 디코딩하지 않고 차단.
        if (b0 == 0x20 && b1 == 0x01 && b2 == 0x00 && b3 == 0x00) return true;

        // Any IPv6 address outside these prefixes passes.
        return false;
    }

    /**
     * Checks the half-open range [fromInclusive, toExclusive).
     */
    private static boolean allZero(byte[] b, int fromInclusive, int toExclusive) {
        for (int i = fromInclusive; i < toExclusive; i++) if (b[i] != 0) return false;
        return true;
    }

    /**
     * URI 파서가 분리한 host 우선, 없으면 raw authority 에서 host 부분을 잘라낸다.
     */
    private static String extractHost(URI uri, String rawAuthority) {
        // URI.getHost is null for authorities that do not parse as a server host, for example
        // "my_host". The raw authority is then used instead.
        String h = uri.getHost();
        if (h != null && !h.isEmpty()) return h;
        if (rawAuthority.startsWith("[")) {
            int close = rawAuthority.indexOf(']');
            // `[]` 같은 빈 host 는 null 로 거부
            if (close <= 1) return null;
            // The brackets are kept; resolveAndValidateHost strips them.
            return rawAuthority.substring(0, close + 1); // `[...]` 그대로 반환, 호출자가 strip
        }
        int colon = rawAuthority.indexOf(':');
        // The port is cut off at the first colon; a non-bracketed host is not expected to contain
        // one.
        return colon >= 0 ? rawAuthority.substring(0, colon) : rawAuthority;
    }

    private static boolean isBlockedLocalHostname(String lowerHost) {
        // The exact names come from the set below; the suffix checks catch any subdomain under
        // those local suffixes, after lowercasing and trailing-dot removal.
        if (BLOCKED_LOCAL_HOSTNAMES.contains(lowerHost)) return true;
        return lowerHost.endsWith(".localhost")
                || lowerHost.endsWith(".local")
                || lowerHost.endsWith(".internal")
                || lowerHost.endsWith(".localdomain");
    }

    private static String stripTrailingDot(String host) {
        // Removes at most one dot, so "a.." becomes "a.".
        if (host.endsWith(".")) return host.substring(0, host.length() - 1);
        return host;
    }

    /**
     * 4-라벨 dotted-decimal 만 통과. 각 라벨은 "0" 또는 "[1-9][0-9]{0,2}" 형태의 0-255
     * 값이어야 한다. leading zero / hex 등 비표준 표기는 모두 거부.
     */
    private static byte[] parseStrictCanonicalIpv4(String[] labels) {
        // Exactly four labels are required. For example, "1.2.3" returns null.
        if (labels.length != 4) return null;
        byte[] out = new byte[4];
        for (int i = 0; i < 4; i++) {
            if (!STRICT_DECIMAL_OCTET.matcher(labels[i]).matches()) return null;
            // The pattern limits labels to three digits, so parseInt cannot overflow. The range
            // check then rejects 256..999.
            int val = Integer.parseInt(labels[i]);
            if (val < 0 || val > 255) return null;
            out[i] = (byte) val;
        }
        return out;
    }

    /**
     * IPv6 텍스트를 바이트 배열로 파싱한다 (브래킷 없는 형식). {@code ::} 생략,
     * 대소문자 혼용, IPv4 꼬리 표기({@code ::ffff:1.2.3.4}) 를 지원한다.
     *
     * <p>형식이 손상된 입력은 null 을 반환해 호출자가 fail-closed 한다.
     */
    static byte[] parseIpv6Literal(String s) {
        // Used both for bare IPv6 hosts and, through the trailing IPv4 path, for mixed notation.
        if (s == null || s.isEmpty()) return null;
        // 꼬리 IPv4 부분은 따로 파싱하고, 그 자리를 group 두 개로 바꿔 IPv6 파서로 처리한다.
        String input = s;
        byte[] trailingV4 = null;
        int lastColon = input.lastIndexOf(':');
        // A dot after the last colon marks a dotted IPv4 tail. The tail must pass the same strict
        // canonical check as a plain IPv4 host.
        if (lastColon >= 0 && input.indexOf('.', lastColon) >= 0) {
            String v4Part = input.substring(lastColon + 1);
            String[] v4Labels = v4Part.split("\\.", -1);
            trailingV4 = parseStrictCanonicalIpv4(v4Labels);
            if (trailingV4 == null) return null;
            input = s.substring(0, lastColon) + ":0:0"; // 자리 채움, 마지막 4 byte 는 뒤에서 덮어씀
        }

        int doubleColon = input.indexOf("::");
        // A second "::" would make the zero-fill position ambiguous, so the text is rejected.
        if (doubleColon >= 0 && input.indexOf("::", doubleColon + 2) >= 0) return null;
        int[] groups = new int[8];
        if (doubleColon < 0) {
            String[] parts = input.split(":", -1);
            // Without "::" exactly eight groups are required. A trailing ":" makes an empty ninth
            // part, which also fails.
            if (parts.length != 8) return null;
            for (int i = 0; i < 8; i++) {
                int g = parseHexGroup(parts[i]);
                if (g < 0) return null;
                groups[i] = g;
            }
        } else {
            String leftStr = input.substring(0, doubleColon);
            String rightStr = input.substring(doubleColon + 2);
            // An empty side yields zero parts. For example, "::1" has no left parts and right
            // parts ["1"].
            String[] leftParts = leftStr.isEmpty() ? new String[0] : leftStr.split(":", -1);
            String[] rightParts = rightStr.isEmpty() ? new String[0] : rightStr.split(":", -1);
            // "::" must stand for at least one group. For example, "1:2:3:4::5:6:7:8" has eight
            // explicit groups and is rejected.
            if (leftParts.length + rightParts.length >= 8) return null; // `::` 는 최소 1 group 을 생략
            for (int i = 0; i < leftParts.length; i++) {
                int g = parseHexGroup(leftParts[i]);
                if (g < 0) return null;
                groups[i] = g;
            }
            // Right-side groups are aligned to the end, and the unset slots between the two sides
            // stay zero. For "fe80::1", groups[0] = 0xfe80 and groups[7] = 1.
            int rightStart = 8 - rightParts.length;
            for (int i = 0; i < rightParts.length; i++) {
                int g = parseHexGroup(rightParts[i]);
                if (g < 0) return null;
                groups[rightStart + i] = g;
            }
        }

        byte[] out = new byte[16];
        for (int i = 0; i < 8; i++) {
            // Each 16-bit group is split high byte first, giving network byte order.
            out[i * 2] = (byte) ((groups[i] >>> 8) & 0xFF);
            out[i * 2 + 1] = (byte) (groups[i] & 0xFF);
        }
        // The tail bytes overwrite the two placeholder groups written above.
        if (trailingV4 != null) {
            // IPv4 꼬리: 마지막 4 byte 가 IPv4.
            System.arraycopy(trailingV4, 0, out, 12, 4);
        }
        return out;
    }

    private static int parseHexGroup(String s) {
        // At most four hex digits are allowed, so the value never exceeds 0xFFFF. An empty group,
        // for example from a trailing ':', returns -1.
        if (s.isEmpty() || s.length() > 4) return -1;
        int v = 0;
        for (int i = 0; i < s.length(); i++) {
            int d = Character.digit(s.charAt(i), 16);
            if (d < 0) return -1;
            v = (v << 4) | d;
        }
        return v;
    }

    /**
     * 로컬 / 메타데이터 용도의 호스트명. hostname 형태로 들어오면 여기서 거부한다.
     */
    private static final Set<String> BLOCKED_LOCAL_HOSTNAMES = Set.of(
            "localhost",
            "localhost.localdomain",
            "ip6-localhost",
            "ip6-loopback",
            "metadata",                 // generic cloud metadata
            "metadata.google.internal", // GCE
            "metadata.goog"
    );

    /**
     * 10진 숫자 또는 0x 접두 16진수로만 이뤄진 라벨. 모든 라벨이 이에 해당하면 host 를
     * IP 표기로 취급한다.
     */
    private static final Pattern NUMERIC_OR_HEX_LABEL =
            Pattern.compile("^(?:[0-9]+|0[xX][0-9a-fA-F]+)$");
    /**
     * Accepts "0" or one to three digits without a leading zero, so "010" and "00" fail. The
     * 0..255 range is enforced by the caller.
     */
    private static final Pattern STRICT_DECIMAL_OCTET =
            Pattern.compile("^(?:0|[1-9][0-9]{0,2})$");
}
