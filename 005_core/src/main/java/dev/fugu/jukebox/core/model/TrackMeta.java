/*
 * Immutable track metadata that requires a non-blank trackId and a non-null audioHash, and fills
 * every other missing text field with an empty string so consumers need no null checks.
 */
package dev.fugu.jukebox.core.model;

import java.util.Objects;

/**
 * 音楽トラックのメタ情報。
 */
public record TrackMeta(
        String trackId,
        String audioHash,
        String coverHash,
        String title,
        String artist,
        long durationMs,
        String sourceKey,
        String format,        // 未指定なら "opus"
        String coverSource,
        long addedAtEpochSec) {

    public TrackMeta {
        Objects.requireNonNull(trackId, "trackId");
        if (trackId.isBlank()) {
            throw new IllegalArgumentException("trackId must not be blank");
        }
        Objects.requireNonNull(audioHash, "audioHash");
        coverHash = coverHash == null ? "" : coverHash;
        title = title == null ? "" : title;
        artist = artist == null ? "" : artist;
        // A negative duration is stored as 0.
        durationMs = Math.max(0L, durationMs);
        sourceKey = sourceKey == null ? "" : sourceKey;
        // Unlike the other fields, a blank format is also replaced, so both null and
        // whitespace-only values become opus.
        format = format == null || format.isBlank() ? "opus" : format;
        coverSource = coverSource == null ? "" : coverSource;
    }
}
