/* Tests of the payload wire forms: every payload's round trip, the byte layout and refused inputs. */
package dev.fugu.companion.protocol;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.OptionalLong;

import org.junit.jupiter.api.Test;

class PayloadCodecsTest {

    @Test
    void everyPayloadRoundTrips() {
        // 65535 tests the top of the unsigned 16-bit range, and the strings include non-ASCII
        // text.
        HelloC2S helloC2S = new HelloC2S(1, 65535, "0.1.7-S9", List.of("hud", "fov", "ü"), "cc-s0-s3-v1", -7L);
        assertEquals(helloC2S, HelloC2S.decode(helloC2S.encode()));
        HelloS2C helloS2C = new HelloS2C(0, 1, List.of(), "cc", 77L, 10_000, "dep-ä");
        assertEquals(helloS2C, HelloS2C.decode(helloS2C.encode()));
        // Records compare double components with Double.compare, so NaN equals NaN here and -0.0
        // in the action must survive exactly.
        StateS2C state = new StateS2C(3L, Double.NaN, 12.5, "fugu_coin", -12345L, 1, 2);
        assertEquals(state, StateS2C.decode(state.encode()));
        ActionC2S action = ActionC2S.shareCoordinatesWithClientCoords(4L, 42L, 1.5, -0.0, 1e300);
        assertEquals(action, ActionC2S.decode(action.encode()));
        assertEquals(ActionC2S.shareCoordinates(5L, 1L), ActionC2S.decode(ActionC2S.shareCoordinates(5L, 1L).encode()));
        NoticeS2C delta = NoticeS2C.balanceDelta("+1.00", "fugu_coin", 0L);
        assertEquals(delta, NoticeS2C.decode(delta.encode()));
        NoticeS2C plain = NoticeS2C.plain("slot_odds", "当たり 1/128");
        assertEquals(plain, NoticeS2C.decode(plain.encode()));
        FovS2C fov = new FovS2C(1.25, 10, 40, 10);
        assertEquals(fov, FovS2C.decode(fov.encode()));
    }

    @Test
    void bytesAreBigEndianWithTheWireIdFirstAndLengthPrefixedStrings() {
        // Notice wire id 5, then "a" and "b" each behind a two-byte length, then eleven zero bytes
        // for the remaining fields.
        assertArrayEquals(new byte[] {0, 5, 0, 1, 'a', 0, 1, 'b', 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
                NoticeS2C.plain("a", "b").encode());
        byte[] fov = new FovS2C(2.0, 500, -1, 5).encode();
        assertArrayEquals(new byte[] {0, 6}, Arrays.copyOf(fov, 2));
        // After the FOV header (wire id 6), the round trip turns 2.0, 500 and -1 into 1.4, 100 and
        // 0, so out-of-range values come back limited.
        assertEquals(new FovS2C(1.4, 100, 0, 5), FovS2C.decode(fov));
    }

    @Test
    void truncatedForgedAndMisdirectedInputsAreRefused() {
        byte[] hello = new HelloC2S(1, 1, "v", List.of("fov"), "cc", 1L).encode();
        // Every strict prefix, the empty array included, must fail.
        for (int cut = 0; cut < hello.length; cut++) {
            byte[] part = Arrays.copyOf(hello, cut);
            assertThrows(RuntimeException.class, () -> HelloC2S.decode(part), "cut " + cut);
        }
        // Header, protocol range, then a mod version claiming 255 bytes where 8 remain.
        assertThrows(IllegalArgumentException.class,
                () -> HelloC2S.decode(new byte[] {0, 1, 0, 1, 0, 1, 0, (byte) 255, 1, 2, 3, 4, 5, 6, 7, 8}));
        // A feature count of 5 with only 6 bytes left.
        assertThrows(IllegalArgumentException.class,
                () -> HelloC2S.decode(new byte[] {0, 1, 0, 1, 0, 1, 0, 0, 0, 5, 0, 0, 0, 0, 0, 0}));
        // A header that is not FOV's wire id is refused.
        assertThrows(IllegalArgumentException.class, () -> FovS2C.decode(new byte[] {0, 9, 0, 0}));
        byte[] fov = new FovS2C(1.1, 1, 1, 1).encode();
        // Valid FOV bytes are refused by the state decoder because the header names the wrong
        // channel.
        assertThrows(IllegalArgumentException.class, () -> StateS2C.decode(fov));
        byte[] zeroVersion = new StateS2C(1L, 20, 5, "c", 0L, 1, 1).encode();
        // Zeroing the last byte turns the final field from 1 to 0, which the decoder refuses.
        zeroVersion[zeroVersion.length - 1] = 0;
        assertThrows(IllegalArgumentException.class, () -> StateS2C.decode(zeroVersion));
        byte[] zeroTimeout = new HelloS2C(1, 1, List.of(), "", 1L, 1, "").encode();
        // The empty deployment string ends the payload with two zero length bytes, so this byte is
        // the low byte of the timeout, turning 1 into 0.
        zeroTimeout[zeroTimeout.length - 3] = 0;
        assertThrows(IllegalArgumentException.class, () -> HelloS2C.decode(zeroTimeout));
    }
}
