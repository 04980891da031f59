/*
 * Stores jukebox audio and cover payloads on disk under one root with audio, covers and tmp
 * subdirectories, keyed by validated 64-hex hashes. Writes first go to a uniquely named .part file
 * in tmp, then, under the shared lock, are moved into place, touched, and followed by eviction
 * until audio plus covers fit maxBytes. Reads check that a file exists with nonzero size, touch
 * it, and return its path or bytes, turning any IO failure into an empty result. The accessOrder
 * map and accessClock are in-process state shared by touching, listing and eviction, so recency
 * from earlier runs survives only through file modification times.
 */
package dev.fugu.companion.fabric.jukebox;

import dev.fugu.jukebox.core.security.JukeboxToken;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Disk cache for jukebox audio and covers, by default under {@code gameDir/fugu-jukebox-cache/}.
 *
 * <p>Audio is keyed by 64-char SHA-256 hex with {@code .ogg} extension, covers with {@code .png}.
 * LRU-by-access is approximated using the file system {@code last modified time}
 * (updated on access) plus an in-process map of recent access ordering.
 */
public final class ClientAudioCache {

    /**
     * 512 * 1024 * 1024 = 536,870,912 bytes; the limit counts audio and cover files together, and
     * staging files in tmp are never counted.
     */
    public static final long DEFAULT_MAX_BYTES = 512L * 1024L * 1024L; // 512 MiB
    public static final String CACHE_DIR_NAME = "fugu-jukebox-cache";

    private final Path rootDir;
    private final Path audioDir;
    private final Path coverDir;
    private final Path tempDir;
    private final long maxBytes;
    /**
     * Serializes moves, touches, listing and eviction; hasAudio and hasCover read without it.
     */
    private final Object lock = new Object();
    /**
     * Each touch takes the next value, so a later access always gets a larger key and ascending
     * order puts the least recently used first.
     */
    private final AtomicLong accessClock = new AtomicLong(0L);
    /**
     * Keys are absolute normalized paths, matching the paths Files.list yields from the normalized
     * directories, so lookups during listing hit. Entries are dropped on eviction and clear.
     */
    private final Map<Path, Long> accessOrder = new ConcurrentHashMap<>();

    public ClientAudioCache(Path cacheRootDir) {
        this(cacheRootDir, DEFAULT_MAX_BYTES);
    }

    public ClientAudioCache(Path cacheRootDir, long maxBytes) {
        Objects.requireNonNull(cacheRootDir, "cacheRootDir");
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxBytes must be > 0: " + maxBytes);
        }
        // Making the root absolute and normalized keeps the startsWith checks and the map keys
        // comparable with listed paths.
        this.rootDir = cacheRootDir.toAbsolutePath().normalize();
        this.audioDir = rootDir.resolve("audio");
        this.coverDir = rootDir.resolve("covers");
        this.tempDir = rootDir.resolve("tmp");
        this.maxBytes = maxBytes;
    }

    /** Default cache root at {@code gameDir/fugu-jukebox-cache}. */
    public static ClientAudioCache forGameDir(Path gameDir) {
        // A null game directory falls back to the current working directory.
        Path base = gameDir == null ? Path.of(".") : gameDir;
        return new ClientAudioCache(base.resolve(CACHE_DIR_NAME), DEFAULT_MAX_BYTES);
    }

    public Path rootDir() {
        return rootDir;
    }

    public long maxBytes() {
        return maxBytes;
    }

    /**
     * Returns the input unchanged so callers can chain it, or throws IllegalArgumentException.
     */
    public static String validateHash(String hash) {
        if (!JukeboxToken.isValidSha256Hex(hash)) {
            throw new IllegalArgumentException("Invalid 64-hex cache key");
        }
        return hash;
    }

    /**
     * Never throws for a bad key and never touches LRU state; a zero-byte file counts as absent.
     */
    public boolean hasAudio(String hash) {
        if (!JukeboxToken.isValidSha256Hex(hash)) {
            return false;
        }
        Path p = audioPath(hash);
        try {
            return Files.isRegularFile(p) && Files.size(p) > 0;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Unlike hasAudio, an invalid hash throws instead of returning false.
     */
    public Optional<Path> getAudioPath(String hash) {
        validateHash(hash);
        synchronized (lock) {
            Path p = audioPath(hash);
            try {
                if (Files.isRegularFile(p) && Files.size(p) > 0) {
                    touchLru(p);
                    return Optional.of(p);
                }
            } catch (IOException ignored) {
                return Optional.empty();
            }
            return Optional.empty();
        }
    }

    /**
     * The read runs after the lock is released; if the file is gone by then, the IOException
     * becomes an empty result.
     */
    public Optional<byte[]> getAudioBytes(String hash) {
        Optional<Path> path = getAudioPath(hash);
        if (path.isEmpty()) {
            return Optional.empty();
        }
        try {
            return Optional.of(Files.readAllBytes(path.get()));
        } catch (IOException ex) {
            return Optional.empty();
        }
    }

    /**
     * Atomically writes audio bytes to temp then moves to final cache path.
     *
     * @return final cache file path
     */
    public Path putAudio(String hash, byte[] bytes) throws IOException {
        validateHash(hash);
        Objects.requireNonNull(bytes, "bytes");
        if (bytes.length == 0) {
            throw new IllegalArgumentException("Cannot cache empty audio payload");
        }
        ensureDirectories();
        // Uses the first 12 hex chars as a readable prefix; only a name is built here, and
        // Files.write creates the file.
        Path tmp = createTempFile("audio-" + hash.substring(0, 12));
        try {
            Files.write(tmp, bytes);
            // If the move succeeded the temp file no longer exists, so the cleanup below is a
            // no-op on later failures.
            return commitTempAudio(hash, tmp);
        } catch (IOException | RuntimeException ex) {
            Files.deleteIfExists(tmp);
            throw ex;
        }
    }

    /**
     * Moves a temp file into the audio cache at {@code hash.ogg}, then touches LRU and evicts if needed.
     */
    public Path commitTempAudio(String hash, Path tempFile) throws IOException {
        validateHash(hash);
        Objects.requireNonNull(tempFile, "tempFile");
        // Throws IOException for a missing or empty file; the temp file is not deleted here on
        // failure, so the caller still owns it.
        if (!Files.isRegularFile(tempFile) || Files.size(tempFile) <= 0) {
            throw new IOException("Temp audio file is missing or empty");
        }
        synchronized (lock) {
            ensureDirectories();
            Path target = audioPath(hash);
            // REPLACE_EXISTING means a second put for the same hash overwrites the earlier file.
            atomicMove(tempFile, target);
            touchLru(target);
            // The new file is touched first and also passed as protected, so it is never evicted,
            // even if it alone exceeds maxBytes.
            evictIfNeeded(target);
            return target;
        }
    }

    public boolean hasCover(String hash) {
        if (!JukeboxToken.isValidSha256Hex(hash)) {
            return false;
        }
        Path p = coverPath(hash);
        try {
            return Files.isRegularFile(p) && Files.size(p) > 0;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Check, touch and read all happen under the lock, so eviction cannot remove the file between
     * the size check and the read.
     */
    public Optional<byte[]> getCoverBytes(String hash) {
        validateHash(hash);
        synchronized (lock) {
            Path p = coverPath(hash);
            try {
                if (Files.isRegularFile(p) && Files.size(p) > 0) {
                    touchLru(p);
                    return Optional.of(Files.readAllBytes(p));
                }
            } catch (IOException ignored) {
                return Optional.empty();
            }
            return Optional.empty();
        }
    }

    public Path putCover(String hash, byte[] pngBytes) throws IOException {
        validateHash(hash);
        Objects.requireNonNull(pngBytes, "pngBytes");
        if (pngBytes.length == 0) {
            throw new IllegalArgumentException("Cannot cache empty cover payload");
        }
        ensureDirectories();
        Path tmp = createTempFile("cover-" + hash.substring(0, 12));
        try {
            Files.write(tmp, pngBytes);
            // Only the move, touch and eviction take the lock; the write above runs unlocked.
            synchronized (lock) {
                Path target = coverPath(hash);
                atomicMove(tmp, target);
                touchLru(target);
                evictIfNeeded(target);
                return target;
            }
        } catch (IOException | RuntimeException ex) {
            Files.deleteIfExists(tmp);
            throw ex;
        }
    }

    public Path createTempFile(String prefix) throws IOException {
        ensureDirectories();
        // Drops every character outside letters, digits, underscore and hyphen, so "audio-../x"
        // becomes "audio-x"; null or an all-stripped prefix becomes "tmp".
        String safePrefix = prefix == null ? "tmp" : prefix.replaceAll("[^a-zA-Z0-9_-]", "");
        if (safePrefix.isEmpty()) {
            safePrefix = "tmp";
        }
        // Yields a name like "audio-abc123-<uuid>.part"; the random UUID keeps concurrent writers
        // apart.
        return tempDir.resolve(safePrefix + "-" + UUID.randomUUID() + ".part");
    }

    /** Removes all regular files in the temp staging directory. */
    public void cleanupStaleTempFiles() {
        synchronized (lock) {
            if (!Files.isDirectory(tempDir)) {
                return;
            }
            try (Stream<Path> stream = Files.list(tempDir)) {
                for (Path p : stream.toList()) {
                    if (Files.isRegularFile(p)) {
                        Files.deleteIfExists(p);
                    }
                }
            } catch (IOException ignored) {
                // best-effort
            }
        }
    }

    /**
     * Sums only audio and cover files, so the result is what eviction compares against maxBytes.
     */
    public long totalBytes() {
        synchronized (lock) {
            long total = 0L;
            for (CacheEntry entry : listEntries()) {
                total += entry.size;
            }
            return total;
        }
    }

    public void clear() {
        synchronized (lock) {
            // The clock is not reset, so keys issued after a clear keep rising.
            accessOrder.clear();
            deleteRegularFilesIn(audioDir);
            deleteRegularFilesIn(coverDir);
            deleteRegularFilesIn(tempDir);
        }
    }

    private Path audioPath(String hash) {
        // The hash is already validated hex, so this normalize-and-startsWith check is a second
        // guard on the resolved path.
        Path p = audioDir.resolve(hash + ".ogg").normalize();
        if (!p.startsWith(audioDir)) {
            throw new IllegalArgumentException("Path escapes audio cache dir");
        }
        return p;
    }

    private Path coverPath(String hash) {
        Path p = coverDir.resolve(hash + ".png").normalize();
        if (!p.startsWith(coverDir)) {
            throw new IllegalArgumentException("Path escapes cover cache dir");
        }
        return p;
    }

    /**
     * Each call is a no-op when the directory exists, so it is safe to repeat before every write.
     */
    private void ensureDirectories() throws IOException {
        Files.createDirectories(audioDir);
        Files.createDirectories(coverDir);
        Files.createDirectories(tempDir);
    }

    /**
     * The map is updated before the best-effort mtime change, so a file whose time cannot be set
     * still ranks correctly in this process.
     */
    private void touchLru(Path path) {
        accessOrder.put(path, accessClock.incrementAndGet());
        try {
            Files.setLastModifiedTime(path, FileTime.from(Instant.now()));
        } catch (IOException ignored) {
            // best-effort
        }
    }

    /**
     * Callers hold the lock. It rescans the directories rather than keeping a running total, so
     * files changed outside this class are counted too.
     */
    private void evictIfNeeded(Path protectedPath) {
        List<CacheEntry> entries = listEntries();
        long total = 0L;
        for (CacheEntry e : entries) {
            total += e.size;
        }
        if (total <= maxBytes) {
            return;
        }
        // Ascending orderKey puts untracked files first, ordered by age: an untracked file with
        // mtime 1000 has key Long.MIN_VALUE + 1000, far below a tracked key such as 5, so it goes
        // first.
        entries.sort(Comparator.comparingLong((CacheEntry e) -> e.orderKey).thenComparingLong(e -> e.mtimeMs));
        for (CacheEntry entry : entries) {
            if (total <= maxBytes) {
                break;
            }
            if (entry.path.equals(protectedPath)) {
                continue;
            }
            try {
                // The total drops only when a file was actually deleted; failures are skipped and
                // the loop moves on to the next entry.
                if (Files.deleteIfExists(entry.path)) {
                    accessOrder.remove(entry.path);
                    total -= entry.size;
                }
            } catch (IOException ignored) {
                // skip undeletable files
            }
        }
    }

    private List<CacheEntry> listEntries() {
        List<CacheEntry> out = new ArrayList<>();
        collectEntries(audioDir, out);
        collectEntries(coverDir, out);
        return out;
    }

    private void collectEntries(Path dir, List<CacheEntry> out) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path p : stream.toList()) {
                if (!Files.isRegularFile(p)) {
                    continue;
                }
                try {
                    long size = Files.size(p);
                    // Math.max clamps pre-epoch times to 0 so the fallback key below cannot wrap
                    // under Long.MIN_VALUE.
                    long mtime = Files.getLastModifiedTime(p).toMillis();
                    // Files never touched in this process sort before any tracked access
                    long seq = accessOrder.getOrDefault(p, Long.MIN_VALUE + Math.max(0L, mtime));
                    out.add(new CacheEntry(p, size, mtime, seq));
                } catch (IOException ignored) {
                    // ignore stale entries
                }
            }
        } catch (IOException ignored) {
            // best-effort
        }
    }

    /**
     * Falls back to a plain move when the file system rejects ATOMIC_MOVE; both forms replace an
     * existing target.
     */
    private static void atomicMove(Path src, Path dst) throws IOException {
        try {
            Files.move(src, dst, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } catch (AtomicMoveNotSupportedException ex) {
            Files.move(src, dst, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteRegularFilesIn(Path dir) {
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> stream = Files.list(dir)) {
            for (Path p : stream.toList()) {
                if (Files.isRegularFile(p)) {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                        // best-effort
                    }
                }
            }
        } catch (IOException ignored) {
            // best-effort
        }
    }

    /**
     * orderKey holds either a clock value or Long.MIN_VALUE plus the file's mtime.
     */
    private record CacheEntry(Path path, long size, long mtimeMs, long orderKey) {}
}
