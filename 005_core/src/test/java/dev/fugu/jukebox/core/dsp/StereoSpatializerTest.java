/* Tests of distance attenuation and left/right panning of the stereo mix. */
package dev.fugu.jukebox.core.dsp;

import static org.junit.jupiter.api.Assertions.*;

import dev.fugu.jukebox.core.dsp.StereoSpatializer.StereoGains;

import org.junit.jupiter.api.Test;

class StereoSpatializerTest {

    private static final double MAX = StereoSpatializer.DEFAULT_MAX_DISTANCE_METERS;

    private static void assertGains(StereoGains g, double ll, double rl, double lr, double rr, double atten) {
        assertEquals(ll, g.lToL(), 1e-4);
        assertEquals(rl, g.rToL(), 1e-4);
        assertEquals(lr, g.lToR(), 1e-4);
        assertEquals(rr, g.rToR(), 1e-4);
        assertEquals(atten, g.distanceAtten(), 1e-4);
    }

    @Test
    void pansTowardTheSourceSideAndShadowsTheOtherEar() {
        // Yaw 0 faces +Z, so the listener's right is -X; at 2 m the pan is 0.6.
        assertGains(StereoSpatializer.computeGains(-2, 0, 0, 0, 0, 0, 0, MAX), 0.61, 0, 0.15, 0.85, 1);
        assertGains(StereoSpatializer.computeGains(2, 0, 0, 0, 0, 0, 0, MAX), 0.85, 0.15, 0, 0.61, 1);
        // Fully panned at 10 m, scaled by the distance attenuation.
        StereoGains far = StereoSpatializer.computeGains(-10, 0, 0, 0, 0, 0, 0, MAX);
        double a = far.distanceAtten();
        assertTrue(a > 0.5 && a < 1);
        assertGains(far, 0.35 * a, 0, 0.25 * a, 0.75 * a, a);
        // Yaw 90 faces -X, so the right is -Z; half pan at 1.75 m.
        assertGains(StereoSpatializer.computeGains(0, 0, -1.75, 0, 0, 0, 90, MAX), 0.675, 0, 0.125, 0.875, 1);
        // In front, overhead or inside the dead zone: centred.
        assertGains(StereoSpatializer.computeGains(0, 0, 1.5, 0, 0, 0, 0, MAX), 1, 0, 0, 1, 1);
        assertGains(StereoSpatializer.computeGains(0, 1.5, 0, 0, 0, 0, 0, MAX), 1, 0, 0, 1, 1);
        assertGains(StereoSpatializer.computeGains(0.3, 0, 0, 0, 0, 0, 0, MAX), 1, 0, 0, 1, 1);

        StereoGains right = StereoSpatializer.computeGains(-2, 0, 0, 0, 0, 0, 0, MAX);
        float[] buf = {0.4f, 0.4f, 1f, 1f};
        StereoSpatializer.apply(right, buf, 0, 2);
        assertArrayEquals(new float[]{0.244f, 0.4f, 0.61f, 1f}, buf, 1e-6f);
    }

    @Test
    void attenuatesWithDistanceUntilSilent() {
        assertEquals(Math.pow(0.5, 1.5), StereoSpatializer.computeGains(0, 0, 25, 0, 0, 0, 0, MAX).distanceAtten(), 1e-6);
        assertEquals(StereoGains.SILENT, StereoSpatializer.computeGains(0, 0, 48, 0, 0, 0, 0, MAX));
        assertEquals(StereoGains.SILENT, StereoSpatializer.computeGains(Double.NaN, 0, 0, 0, 0, 0, 0, MAX));
    }
}
