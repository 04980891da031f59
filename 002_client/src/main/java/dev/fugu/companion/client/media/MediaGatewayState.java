/*
 * Holds gateway settings shared across threads in static volatile fields: accept stores the
 * server-offered gateway and grant, while localGateway and localServer record a gateway on this
 * machine. fetchGateway and fetchOrder read those fields to choose where media is downloaded from,
 * preferring the local gateway only when localServer is set and it is non-blank.
 */
package dev.fugu.companion.client.media;

import java.util.LinkedHashSet;
import java.util.List;

/** Volatile in-memory upload/fetch gateway state. */
public final class MediaGatewayState {
    private static volatile String serverGateway = "";
    private static volatile String serverGrant = "";
    private static volatile String localGateway = "";
    private static volatile boolean localServer;

    private MediaGatewayState() {}

    public static void accept(String gateway) {
        accept(gateway, "");
    }

    public static void accept(String gateway, String grant) {
        // Null becomes empty so the getters and isBlank checks never see null.
        serverGateway = gateway == null ? "" : gateway.trim();
        serverGrant = grant == null ? "" : grant.trim();
    }

    public static void localGateway(String gateway) { localGateway = gateway == null ? "" : gateway.trim(); }
    public static String localGateway() { return localGateway; }
    public static void localServer(boolean value) { localServer = value; }
    public static boolean localServer() { return localServer; }

    /** Fetch URL: the local gateway on a local server, otherwise the offered gateway. */
    public static String fetchGateway(String offeredGateway) {
        if (localServer && !localGateway.isBlank()) return normalize(localGateway);
        return offeredGateway == null ? "" : normalize(offeredGateway);
    }

    /** Ordered fetch candidates. On a local server the local gateway is tried first,
     * then the offered gateway; otherwise only the offered gateway. */
    public static List<String> fetchOrder(String offeredGateway) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (localServer && !localGateway.isBlank()) out.add(normalize(localGateway));
        // An offered gateway that normalizes to the same URL as the local one appears only once.
        if (offeredGateway != null && !offeredGateway.isBlank()) out.add(normalize(offeredGateway));
        return List.copyOf(out);
    }

    private static String normalize(String value) {
        String trimmed = value.trim();
        return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
    }

    /**
     * localGateway is kept, so a later localServer(true) reuses it without setting it again.
     */
    public static void clear() {
        serverGateway = "";
        serverGrant = "";
        localServer = false;
    }

    public static String serverGateway() { return serverGateway; }
    public static String serverGrant() { return serverGrant; }
}
