/*
 * Reads a session file of gateway=, token= and player= lines into a Session; parseFile only checks
 * that the path is a regular file and then delegates to parse.
 */
package dev.fugu.companion.client.media;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

/**
 * Parses media session files (key=value lines). Pure, testable.
 */
public final class MediaSessionParse {

    private MediaSessionParse() {
    }

    public record Session(String gatewayUrl, String token, String playerIdOrEmpty) {
    }

    public static Optional<Session> parse(String body) {
        if (body == null || body.isBlank()) {
            return Optional.empty();
        }
        String gateway = null;
        String token = null;
        String player = "";
        // Lines are split on LF after folding CRLF; a repeated key keeps its last value and all
        // other lines are ignored.
        for (String line : body.replace("\r\n", "\n").split("\n")) {
            String t = line.trim();
            if (t.startsWith("gateway=")) {
                gateway = t.substring("gateway=".length()).trim();
            } else if (t.startsWith("token=")) {
                token = t.substring("token=".length()).trim();
            } else if (t.startsWith("player=")) {
                player = t.substring("player=".length()).trim();
            }
        }
        if (gateway == null || gateway.isBlank() || token == null || token.isBlank()) {
            return Optional.empty();
        }
        return Optional.of(new Session(gateway, token, player));
    }

    public static Optional<Session> parseFile(Path path) throws IOException {
        if (path == null || !Files.isRegularFile(path)) {
            return Optional.empty();
        }
        return parse(Files.readString(path, StandardCharsets.UTF_8));
    }

}
