/*
 * Keeps the player's hub pins in config/fugu-companion/hub.properties: "pins" lists the pinned
 * entry ids separated by commas, and "customized" tells whether the player has changed them (until
 * then the server's defaultPinned flags decide). load never throws: a missing, unreadable or
 * broken file gives no pins and customized=false, and ids that are not valid entry ids are
 * skipped. save rewrites the whole file with the two keys.
 */
package dev.fugu.companion.fabric.hub;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Local hub pin selection under config/fugu-companion/hub.properties. */
public final class HubPinStore {
    private static final Logger LOG = LoggerFactory.getLogger("fugu-hub");

    /** Saved pins in file order; customized is false until the player toggles a pin. */
    public record PinConfig(List<String> pins, boolean customized) {
    }

    private HubPinStore() {
    }

    public static Path configFile(Path gameDir) {
        return gameDir.resolve("config").resolve("fugu-companion").resolve("hub.properties");
    }

    public static PinConfig load(Path file) {
        try {
            if (file == null || !Files.isRegularFile(file)) {
                return new PinConfig(List.of(), false);
            }
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
            List<String> pins = new ArrayList<>();
            for (String id : properties.getProperty("pins", "").split(",")) {
                String trimmed = id.trim();
                if (HubProtocolClient.isValidEntryId(trimmed) && !pins.contains(trimmed)) {
                    pins.add(trimmed);
                }
            }
            boolean customized = Boolean.parseBoolean(properties.getProperty("customized", "false").trim());
            return new PinConfig(List.copyOf(pins), customized);
        } catch (Exception ex) {
            LOG.warn("hub pins load failed: {}", ex.toString());
            return new PinConfig(List.of(), false);
        }
    }

    public static void save(Path file, Collection<String> pins, boolean customized) throws IOException {
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        Files.writeString(
                file,
                "customized=" + customized + "\npins=" + String.join(",", pins) + "\n",
                StandardCharsets.UTF_8);
    }
}
