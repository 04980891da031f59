/*
 * Loads and persists two client FOV toggles in config/fugu-companion/fov.properties, kept in
 * static fields that FovEffect reads on every use. ensureLoaded runs once per process: it creates
 * the directory, writes a default file if none exists, then parses it. Toggle methods flip a value
 * in memory and rewrite the whole file.
 */
package dev.fugu.companion.fabric.client;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Client FOV prefs under config/fugu-companion/fov.properties. */
public final class FovClientSettings {
    private static final Logger LOG = LoggerFactory.getLogger("fugu-companion");

    /**
     * Set after the first attempt with a usable game directory, whether it succeeded or failed, so
     * later calls never touch the disk again.
     */
    private static boolean loaded;
    private static boolean fovEffect = true;
    private static boolean reduceMotion;
    private static Path file;

    private FovClientSettings() {
    }

    public static boolean fovEffect() {
        return fovEffect;
    }

    public static boolean reduceMotion() {
        return reduceMotion;
    }

    public static void ensureLoaded(Path gameDir) {
        if (loaded || gameDir == null) {
            return;
        }
        try {
            Path dir = gameDir.resolve("config").resolve("fugu-companion");
            Files.createDirectories(dir);
            file = dir.resolve("fov.properties");
            // A missing file is created from the current in-memory defaults (fovEffect=true,
            // reduceMotion=false) before being read back.
            if (!Files.isRegularFile(file)) {
                writeFile();
            }
            Properties properties = new Properties();
            try (InputStream in = Files.newInputStream(file)) {
                properties.load(in);
            }
            // The two keys are parsed asymmetrically: fovEffect is on unless the value is exactly
            // "false" in any case, while reduceMotion is on only for "true" in any case, so a typo
            // such as "yes" enables the first and disables the second.
            fovEffect = !"false".equalsIgnoreCase(properties.getProperty("fovEffect", "true").trim());
            reduceMotion = Boolean.parseBoolean(properties.getProperty("reduceMotion", "false").trim());
            loaded = true;
            LOG.info("fov config fovEffect={} reduceMotion={}", fovEffect, reduceMotion);
        } catch (Exception ex) {
            // A failed load keeps whatever values were set before the exception and marks the
            // settings loaded, so the game runs with them rather than retrying each frame.
            loaded = true;
            LOG.warn("fov config load failed: {}", ex.toString());
        }
    }

    public static void toggleFovEffect() {
        fovEffect = !fovEffect;
        save();
    }

    public static void toggleReduceMotion() {
        reduceMotion = !reduceMotion;
        save();
    }

    private static void save() {
        // file is null until ensureLoaded has resolved it, so a toggle before that only changes
        // the in-memory value.
        if (file == null) {
            return;
        }
        try {
            writeFile();
        } catch (Exception ex) {
            LOG.warn("fov config save failed: {}", ex.toString());
        }
    }

    /**
     * Overwrites the whole file with just the two known keys, dropping any other keys a user
     * added.
     */
    private static void writeFile() throws Exception {
        Files.writeString(
                file,
                "fovEffect=" + fovEffect + "\nreduceMotion=" + reduceMotion + "\n",
                StandardCharsets.UTF_8);
    }
}
