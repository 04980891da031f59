/*
 * Picks which media gateway URLs to upload to. uploadOrder builds a de-duplicated,
 * priority-ordered candidate list from three optional sources, choose takes its head, and
 * isLoopbackAddress decides whether an address names this machine.
 */
package dev.fugu.companion.client.media;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** Resolves the media gateway used for uploads. */
public final class MediaGatewaySetting {
    public static final String DEFAULT_GATEWAY = "http://127.0.0.1:8787";

    private MediaGatewaySetting() {
    }

    public static String choose(String serverGateway, String sessionGateway, String fileGateway) {
        return choose(serverGateway, sessionGateway, fileGateway, false);
    }

    /**
     * The first entry of {@link #uploadOrder}.
     */
    public static String choose(String serverGateway, String sessionGateway, String fileGateway, boolean localServer) {
        // get(0) cannot fail, because uploadOrder always holds at least the default gateway.
        return uploadOrder(serverGateway, sessionGateway, fileGateway, localServer).get(0);
    }

    /**
     * Ordered, de-duplicated list of candidate upload endpoints, best first: the
     * file gateway when the server is local, then the server, session and file
     * gateways; the default gateway when none is set.
     */
    public static List<String> uploadOrder(String serverGateway, String sessionGateway, String fileGateway, boolean localServer) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (localServer && nonBlank(fileGateway)) out.add(normalize(fileGateway));
        if (nonBlank(serverGateway)) out.add(normalize(serverGateway));
        if (nonBlank(sessionGateway)) out.add(normalize(sessionGateway));
        if (nonBlank(fileGateway)) out.add(normalize(fileGateway));
        if (out.isEmpty()) out.add(DEFAULT_GATEWAY);
        return List.copyOf(out);
    }

    public static boolean isLoopbackAddress(String address) {
        if (address == null || address.isBlank()) return false;
        String value = address.trim();
        String host;
        // Bracketed IPv6 such as "[::1]:8080" yields "::1"; unbracketed text with exactly one
        // colon is read as host:port, while several colons mean a bare IPv6 literal kept whole.
        if (value.startsWith("[")) {
            int end = value.indexOf(']');
            host = end > 0 ? value.substring(1, end) : value;
        } else {
            int firstColon = value.indexOf(':');
            int lastColon = value.lastIndexOf(':');
            host = firstColon >= 0 && firstColon == lastColon ? value.substring(0, firstColon) : value;
        }
        host = host.toLowerCase(Locale.ROOT);
        if (host.equals("localhost") || host.equals("::1") || host.equals("0:0:0:0:0:0:0:1")) return true;
        if (!host.startsWith("127.")) return false;
        String[] parts = host.split("\\.");
        if (parts.length != 4) return false;
        for (String part : parts) {
            try {
                int n = Integer.parseInt(part);
                if (n < 0 || n > 255) return false;
            } catch (NumberFormatException ex) {
                return false;
            }
        }
        return true;
    }

    private static String normalize(String value) {
        String trimmed = value.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    private static boolean nonBlank(String value) {
        return value != null && !value.isBlank();
    }
}
