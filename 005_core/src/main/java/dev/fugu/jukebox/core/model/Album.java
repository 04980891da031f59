/*
 * Immutable album record whose compact constructor rejects null or blank ids and names, and fills
 * in a missing track list or cover hash so readers never see null there.
 */
package dev.fugu.jukebox.core.model;

import java.util.List;
import java.util.Objects;

public record Album(
        String albumId,
        String name,
        List<String> trackIds,
        String coverHash,
        long createdAtEpochSec,
        long updatedAtEpochSec) {

    public Album {
        Objects.requireNonNull(albumId, "albumId");
        if (albumId.isBlank()) {
            throw new IllegalArgumentException("albumId must not be blank");
        }
        Objects.requireNonNull(name, "name");
        if (name.isBlank()) {
            throw new IllegalArgumentException("name must not be blank");
        }
        // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list never
        // reach the album.
        trackIds = trackIds == null ? List.of() : List.copyOf(trackIds);
        coverHash = coverHash == null ? "" : coverHash;
    }
}
