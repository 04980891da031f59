/*
 * Turns the Range request headers for one file into a ParseResult giving the byte span to send,
 * its length and the Content-Range header text. The list overload does all the work: the
 * single-string overloads wrap one header into a list, and the two-argument overloads supply the
 * default chunk cap. Checks run in order: argument sanity, header count, prefix, syntax, then
 * satisfiability against the file size. Every accepted range is shortened to at most maxChunkBytes
 * bytes.
 */
package dev.fugu.jukebox.core.security;

import java.util.List;

/**
 * Platform-neutral single-range HTTP Range/206 parser.
 *
 * <p>This deliberately supports only one byte range:
 * {@code bytes=start-end}, {@code bytes=start-}, and {@code bytes=-suffixLength}.
 * Multi-range requests such as {@code bytes=0-1,3-4} fail closed as {@code INVALID}.
 * Returned ranges are capped at {@code maxChunkBytes}.</p>
 */
public final class RangeParser {

    /**
     * 2 MiB, or 2,097,152 bytes, the most one response covers when callers use the default
     * overloads.
     */
    public static final long DEFAULT_MAX_CHUNK_BYTES = 2L * 1024L * 1024L;

    private static final String BYTES_PREFIX = "bytes=";

    public enum Status {
        NO_RANGE,
        VALID,
        INVALID,
        UNSATISFIABLE
    }

    public record ParseResult(
            Status status,
            long start,
            long end,
            long contentLength,
            long totalSize,
            String contentRangeHeader
    ) {
        public static ParseResult noRange(long totalSize) {
            // Whole file; for totalSize 0 the end is clamped to 0 while contentLength stays 0.
            return new ParseResult(Status.NO_RANGE, 0, Math.max(0, totalSize - 1L), totalSize, totalSize, "");
        }

        public static ParseResult invalid(long totalSize) {
            // A start and end of -1 mark that there is no usable span, and no Content-Range text
            // is produced.
            return new ParseResult(Status.INVALID, -1L, -1L, 0L, totalSize, "");
        }

        public static ParseResult unsatisfiable(long totalSize) {
            return new ParseResult(Status.UNSATISFIABLE, -1L, -1L, 0L, totalSize, "bytes */" + Math.max(0, totalSize));
        }

        public static ParseResult valid(long start, long end, long totalSize) {
            // Bounds are inclusive: start 0 and end 99 give length 100 and the header 'bytes
            // 0-99/N'.
            long len = end - start + 1L;
            String header = "bytes " + start + "-" + end + "/" + totalSize;
            return new ParseResult(Status.VALID, start, end, len, totalSize, header);
        }
    }

    private RangeParser() {}

    public static ParseResult parse(String singleRangeHeader, long fileSize) {
        return parse(singleRangeHeader, fileSize, DEFAULT_MAX_CHUNK_BYTES);
    }

    public static ParseResult parse(String singleRangeHeader, long fileSize, long maxChunkBytes) {
        if (singleRangeHeader == null) {
            // A null header means the request had none, giving NO_RANGE rather than INVALID.
            return parse(List.of(), fileSize, maxChunkBytes);
        }
        return parse(List.of(singleRangeHeader), fileSize, maxChunkBytes);
    }

    /**
     * Parses only a single Range header value. Multiple Range headers, commas, multi-range syntax,
     * invalid digits, and malformed prefixes fail closed as INVALID.
     */
    public static ParseResult parse(List<String> rangeHeaders, long fileSize) {
        return parse(rangeHeaders, fileSize, DEFAULT_MAX_CHUNK_BYTES);
    }

    public static ParseResult parse(List<String> rangeHeaders, long fileSize, long maxChunkBytes) {
        // A negative size reports a total of 0, and a non-positive cap rejects every request,
        // including one without a Range header.
        if (fileSize < 0 || maxChunkBytes <= 0) {
            return ParseResult.invalid(Math.max(0, fileSize));
        }
        if (rangeHeaders == null || rangeHeaders.isEmpty()) {
            return ParseResult.noRange(fileSize);
        }
        // Two Range headers are rejected outright instead of choosing one.
        if (rangeHeaders.size() > 1) {
            return ParseResult.invalid(fileSize);
        }

        String raw = rangeHeaders.get(0);
        if (raw == null || raw.isBlank()) {
            return ParseResult.invalid(fileSize);
        }
        String header = raw.trim();
        // The prefix matches case-insensitively and at least one character must follow it, so
        // 'bytes=' alone is INVALID.
        if (header.length() <= BYTES_PREFIX.length()
                || !header.regionMatches(true, 0, BYTES_PREFIX, 0, BYTES_PREFIX.length())) {
            return ParseResult.invalid(fileSize);
        }

        String spec = header.substring(BYTES_PREFIX.length());
        if (spec.indexOf(',') >= 0) {
            return ParseResult.invalid(fileSize);
        }

        int dash = spec.indexOf('-');
        if (dash < 0 || dash != spec.lastIndexOf('-')) {
            return ParseResult.invalid(fileSize);
        }

        String left = spec.substring(0, dash);
        String right = spec.substring(dash + 1);
        // Only ASCII digits may appear, so spaces, signs or a bare 'bytes=-' fail here.
        if ((left.isEmpty() && right.isEmpty()) || !isAsciiDigitsOrEmpty(left) || !isAsciiDigitsOrEmpty(right)) {
            return ParseResult.invalid(fileSize);
        }

        long start;
        long end;
        if (left.isEmpty()) {
            // Suffix form: fileSize 1000 with 'bytes=-300' gives start 700 and end 999. The suffix
            // is reduced to the cap first, so this branch returns early and skips the later cap
            // step.
            Long suffix = parseNonNegativeLong(right);
            if (suffix == null) return ParseResult.invalid(fileSize);
            // A zero-length suffix or an empty file cannot select any byte.
            if (suffix == 0 || fileSize == 0) return ParseResult.unsatisfiable(fileSize);
            long effectiveSuffix = Math.min(suffix, maxChunkBytes);
            start = effectiveSuffix >= fileSize ? 0 : fileSize - effectiveSuffix;
            end = fileSize - 1L;
            return ParseResult.valid(start, end, fileSize);
        }

        if (right.isEmpty()) {
            Long parsedStart = parseNonNegativeLong(left);
            if (parsedStart == null) return ParseResult.invalid(fileSize);
            if (fileSize == 0 || parsedStart >= fileSize) return ParseResult.unsatisfiable(fileSize);
            start = parsedStart;
            end = fileSize - 1L;
        } else {
            Long parsedStart = parseNonNegativeLong(left);
            Long parsedEnd = parseNonNegativeLong(right);
            if (parsedStart == null || parsedEnd == null) return ParseResult.invalid(fileSize);
            // A reversed range such as 'bytes=9-5' is a syntax error and INVALID, while a start
            // past the file end is UNSATISFIABLE.
            if (parsedEnd < parsedStart) return ParseResult.invalid(fileSize);
            if (fileSize == 0 || parsedStart >= fileSize) return ParseResult.unsatisfiable(fileSize);
            start = parsedStart;
            // An end beyond the file is clamped: 'bytes=0-5000' on a 1000-byte file gives 0-999.
            end = Math.min(parsedEnd, fileSize - 1L);
        }

        // Cap the range at maxChunkBytes without overflowing start + maxChunkBytes.
        end = start > Long.MAX_VALUE - (maxChunkBytes - 1L)
                ? end
                : Math.min(end, start + maxChunkBytes - 1L);
        // With the 2 MiB cap, 'bytes=100-' on a 10 MiB file ends at 100 + 2,097,152 - 1 =
        // 2,097,251.
        return ParseResult.valid(start, end, fileSize);
    }

    private static boolean isAsciiDigitsOrEmpty(String s) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A plain character range comparison admits only '0' to '9', so other Unicode digits
            // are rejected.
            if (c < '0' || c > '9') return false;
        }
        return true;
    }

    private static Long parseNonNegativeLong(String digits) {
        // More than 19 digits cannot fit in a long, and a 19-digit value above Long.MAX_VALUE
        // makes parseLong throw; both cases return null, which callers turn into INVALID.
        if (digits.isEmpty() || digits.length() > 19) return null;
        try {
            long v = Long.parseLong(digits);
            return v >= 0 ? v : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }
}
