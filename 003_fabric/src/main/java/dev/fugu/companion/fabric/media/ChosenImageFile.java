/*
 * Turns a card's asset name into a path under the images directory, returning null for a blank
 * name, a wildcard character, or a name that normalises to the directory itself or outside it.
 */
package dev.fugu.companion.fabric.media;

import java.nio.file.Path;

/**
 * Resolves the file a card's {@code chosen_asset} names, joined under {@code imagesDir}.
 *
 * <p>Pure path arithmetic and no I/O, so it is unit-testable without a game instance. A null
 * return means there is no usable file name.
 */
public final class ChosenImageFile {
    private ChosenImageFile() {}

    /** The file path, or {@code null} when {@code chosenAsset} is blank or unsafe. @return nullable */
    public static Path path(String imagesDir, String chosenAsset) {
        if (imagesDir == null || imagesDir.isBlank() || chosenAsset == null || chosenAsset.isBlank()) {
            return null;
        }
        String name = chosenAsset.trim();
        // Wildcard characters are refused.
        if (name.isEmpty() || name.indexOf('*') >= 0 || name.indexOf('?') >= 0) return null;
        Path base = Path.of(imagesDir);
        // An absolute name replaces base entirely in resolve, so the containment test below
        // rejects it unless it already lies under imagesDir.
        Path resolved = base.resolve(name);
        // The file must stay inside imagesDir.
        Path absBase = base.toAbsolutePath().normalize();
        Path absResolved = resolved.toAbsolutePath().normalize();
        // After normalising, "../x" climbs out of the directory and "a/.." lands on it; both give
        // null, and the path returned is the un-normalised resolved one.
        if (absResolved.equals(absBase) || !absResolved.startsWith(absBase)) return null;
        return resolved;
    }
}
