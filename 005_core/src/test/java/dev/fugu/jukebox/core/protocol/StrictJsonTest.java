/* Tests of the strict JSON rules the envelopes and tokens rely on. */
package dev.fugu.jukebox.core.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class StrictJsonTest {

    private static Map<String, Object> parse(String s) {
        return StrictJson.parseObjectUtf8(s.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void parsesValuesToTheirJavaTypesInKeyOrder() {
        Map<String, Object> m = parse(" {\"z\":{\"k\":[1,2.5,-3e2,\"s\\u00e9\\n\",true,false,null]},"
                + "\"a\":12345678901234567890,\"e\":\"\"} ");
        assertEquals(List.of("z", "a", "e"), new ArrayList<>(m.keySet()));
        List<Object> k = StrictJson.requireArray(StrictJson.requireObject(m, "z"), "k");
        assertEquals(Arrays.asList(1L, 2.5, -300.0, "s\u00e9\n", true, false, null), k);
        assertInstanceOf(Long.class, k.get(0));
        assertInstanceOf(Double.class, m.get("a"));
    }

    @Test
    void requireHelpersReadExactTypesAndThrowIllegalArgument() {
        Map<String, Object> m = parse("{\"i\":7,\"d\":1.5,\"b\":true,\"s\":\"\",\"n\":\"7\",\"big\":3000000000,\"nul\":null}");
        assertEquals(7, StrictJson.requireInt(m, "i"));
        assertEquals(3000000000L, StrictJson.requireLong(m, "big"));
        assertEquals(7.0, StrictJson.requireDouble(m, "i"));
        assertEquals(1.5, StrictJson.requireDouble(m, "d"));
        assertTrue(StrictJson.requireBoolean(m, "b"));
        assertEquals("", StrictJson.requireString(m, "s"));
        assertEquals("def", StrictJson.optString(m, "absent", "def"));
        assertEquals("", StrictJson.optString(m, "s", "def"));
        for (Runnable r : List.<Runnable>of(
                () -> StrictJson.requireLong(m, "missing"),
                () -> StrictJson.requireLong(m, "n"),        // no string-to-number coercion
                () -> StrictJson.requireLong(m, "d"),
                () -> StrictJson.requireInt(m, "big"),
                () -> StrictJson.requireBoolean(m, "s"),
                () -> StrictJson.requireString(m, "nul"),
                () -> StrictJson.requireArray(m, "s"),
                () -> StrictJson.optString(m, "i", "def"))) {
            assertThrows(IllegalArgumentException.class, r::run);
        }
    }

    @Test
    void everyMalformedInputIsIllegalArgument() {
        for (String bad : List.of("", "[1]", "{", "{\"a\":1,}", "{\"a\":1} x", "{\"a\":01}", "{\"a\":tru}",
                "{\"a\":1,\"a\":2}", "{\"a\":\"\\x\"}", "{a:1}", "{\"a\":\"line\nbreak\"}")) {
            assertThrows(IllegalArgumentException.class, () -> parse(bad), bad);
        }
        assertThrows(IllegalArgumentException.class, () -> StrictJson.parseObjectUtf8(null));
        assertThrows(IllegalArgumentException.class,
                () -> StrictJson.parseObjectUtf8(new byte[]{'{', '"', (byte) 0xC3, '"', ':', '1', '}'}));
        String deep = "{\"a\":" + "[".repeat(100_000) + "]".repeat(100_000) + "}";
        assertThrows(IllegalArgumentException.class, () -> parse(deep));
    }

    @Test
    void stringifyWritesCompactUtf8InMapOrderAndRoundTrips() {
        Map<String, Object> inner = new LinkedHashMap<>();
        inner.put("x", List.of(1, "y"));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("s", "q\"\\\n\u0001é");
        m.put("i", 3);
        m.put("l", 4L);
        m.put("d", 0.25);
        m.put("b", false);
        m.put("m", inner);
        m.put("n", null);
        byte[] out = StrictJson.stringifyUtf8(m);
        assertEquals("{\"s\":\"q\\\"\\\\\\n\\u0001é\",\"i\":3,\"l\":4,\"d\":0.25,\"b\":false,"
                + "\"m\":{\"x\":[1,\"y\"]},\"n\":null}", new String(out, StandardCharsets.UTF_8));
        Map<String, Object> back = StrictJson.parseObjectUtf8(out);
        assertEquals(m.get("s"), back.get("s"));
        assertEquals(List.of(1L, "y"), StrictJson.requireArray(StrictJson.requireObject(back, "m"), "x"));
        assertTrue(back.containsKey("n"));
        Map<String, Object> bad = new LinkedHashMap<>();
        bad.put("d", List.of(Double.POSITIVE_INFINITY));
        assertThrows(IllegalArgumentException.class, () -> StrictJson.stringifyUtf8(bad));
    }
}
