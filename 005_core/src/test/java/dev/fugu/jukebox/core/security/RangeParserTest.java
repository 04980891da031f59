/* Tests of single-range parsing: satisfiable spans, suffixes, spans past the end and bad syntax. */
package dev.fugu.jukebox.core.security;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.jukebox.core.security.RangeParser.ParseResult;
import dev.fugu.jukebox.core.security.RangeParser.Status;

import java.util.List;

import org.junit.jupiter.api.Test;

class RangeParserTest {

    /**
     * The content length is inclusive of both ends, so bytes 0-99 give 100.
     */
    private static void assertSpan(ParseResult r, long start, long end) {
        assertEquals(Status.VALID, r.status());
        assertEquals(start, r.start());
        assertEquals(end, r.end());
        assertEquals(end - start + 1, r.contentLength());
    }

    @Test
    void satisfiableRangesAreClampedAndCapped() {
        ParseResult r = RangeParser.parse("bytes=0-99", 1000);
        assertSpan(r, 0, 99);
        assertEquals("bytes 0-99/1000", r.contentRangeHeader());
        // A leading space and an upper-case unit are still accepted. The open end runs to size-1.
        assertSpan(RangeParser.parse(" BYTES=500-", 1000), 500, 999);
        // An end past the file is clamped to size-1, here 999.
        assertSpan(RangeParser.parse("bytes=10-5000", 1000), 10, 999);
        // On a 10 MiB file, the open range from 100 is cut to 2,097,152 bytes: 2,097,251 - 100 +
        // 1, which is 2 MiB.
        assertSpan(RangeParser.parse("bytes=100-", 10L * 1024 * 1024), 100, 2_097_251);
        // The third argument caps the span length: 0-999 with a cap of 10 becomes 0-9.
        assertSpan(RangeParser.parse("bytes=0-999", 1000, 10), 0, 9);
        // With no header, the status is NO_RANGE and the span still covers the whole file up to
        // 999.
        ParseResult none = RangeParser.parse((String) null, 1000);
        assertEquals(Status.NO_RANGE, none.status());
        assertEquals(999, none.end());
    }

    @Test
    void suffixRangesCountFromTheEnd() {
        // The suffix -300 on 1000 bytes starts at 700. A suffix longer than the file yields the
        // whole file. With a cap of 100, the last 100 bytes are kept, so the span is 900-999.
        assertSpan(RangeParser.parse("bytes=-300", 1000), 700, 999);
        assertSpan(RangeParser.parse("bytes=-5000", 1000), 0, 999);
        assertSpan(RangeParser.parse("bytes=-300", 1000, 100), 900, 999);
        assertEquals(Status.UNSATISFIABLE, RangeParser.parse("bytes=-0", 1000).status());
    }

    @Test
    void rangesPastTheEndAreUnsatisfiable() {
        for (String h : List.of("bytes=1000-", "bytes=1000-2000", "bytes=5000-6000")) {
            ParseResult r = RangeParser.parse(h, 1000);
            assertEquals(Status.UNSATISFIABLE, r.status(), h);
            assertEquals("bytes */1000", r.contentRangeHeader());
        }
        // On an empty file not even "0-" is satisfiable.
        assertEquals(Status.UNSATISFIABLE, RangeParser.parse("bytes=0-", 0).status());
    }

    @Test
    void malformedOrMultipleRangesAreInvalid() {
        // Multiple ranges, a reversed span, another unit, empty or bare-dash specs, an extra dash,
        // a sign and a number too big for long are all INVALID, not unsatisfiable.
        for (String h : List.of("bytes=0-1,3-4", "bytes=9-5", "items=0-1", "bytes=", "bytes=-", "bytes=1-2-3",
                "bytes=+1-2", "bytes=99999999999999999999-")) {
            assertEquals(Status.INVALID, RangeParser.parse(h, 1000).status(), h);
        }
        // Two Range header values count as invalid even when each alone is fine.
        assertEquals(Status.INVALID, RangeParser.parse(List.of("bytes=0-1", "bytes=2-3"), 1000).status());
        assertEquals(Status.INVALID, RangeParser.parse("bytes=0-1", -1).status());
    }
}
