/*
 * Computes a 2x2 stereo mix for one source from its position, the listener's position and the
 * listener's yaw, then applies that mix in place to interleaved stereo buffers. Distance sets a
 * raised-cosine attenuation, from full volume near the listener to silence at the maximum
 * distance. The horizontal bearing against the listener's right vector gives a pan in [-1, 1] that
 * fades in between a near deadzone and a full-pan distance. Pan sets both crossfeed into the
 * near-side ear and a cut on the far-side ear. computeGains keeps no state; its result is meant to
 * be passed to apply.
 */
package dev.fugu.jukebox.core.dsp;

/**
 * Final distance + stereo panning stage for a mono-derived source.
 * Produces centered sound at the listener and progressively hard-pans as
 * the emitter moves left/right, with a subtle opposite-ear ducking so the
 * image reads "that ear is blocked by the head" rather than "that ear is louder".
 */
public final class StereoSpatializer {

    public static final double DEFAULT_MAX_DISTANCE_METERS = 48.0;

    /**
     * Below this distance the source plays at full volume with no distance falloff
     * (roughly "you are basically next to it").
     */
    private static final double FULL_VOLUME_RADIUS_METERS = 2.0;

    /**
     * Pan is 0 within 0.5 m and ramps linearly to full strength at 3 m.
     */
    private static final double PAN_NEAR_DEADZONE_METERS = 0.5;
    private static final double PAN_FULL_DISTANCE_METERS = 3.0;

    /**
     * Maximum cut applied to the ear facing away from the source when fully panned.
     */
    private static final double MAX_OPPOSITE_ATTEN = 0.65;

    /**
     * Maximum crossfeed to the ear facing the source when fully panned.
     */
    private static final double MAX_CROSSFEED = 0.25;

    /**
     * Per-pair 2x2 mixer gains. Lane order: lToL is the left-output contribution
     * from the left-input lane, rToL the left-output contribution from the right-input lane,
     * and likewise lToR and rToR for the right output.
     */
    public record StereoGains(float lToL, float rToL, float lToR, float rToR, float distanceAtten) {
        public static final StereoGains SILENT = new StereoGains(0.0f, 0.0f, 0.0f, 0.0f, 0.0f);
    }

    private StereoSpatializer() {
    }

    public static StereoGains computeGains(
        double srcX, double srcY, double srcZ,
        double listenerX, double listenerY, double listenerZ,
        double listenerYawDeg,
        double maxDistMeters
    ) {
        if (!Double.isFinite(srcX) || !Double.isFinite(srcY) || !Double.isFinite(srcZ)
            || !Double.isFinite(listenerX) || !Double.isFinite(listenerY) || !Double.isFinite(listenerZ)
            || !Double.isFinite(listenerYawDeg)
            || !Double.isFinite(maxDistMeters) || maxDistMeters <= 0.0) {
            return StereoGains.SILENT;
        }

        double dx = srcX - listenerX;
        double dy = srcY - listenerY;
        double dz = srcZ - listenerZ;
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A source at or beyond the maximum distance is silent.
        if (!Double.isFinite(dist) || dist >= maxDistMeters) {
            return StereoGains.SILENT;
        }

        double atten;
        // If the maximum distance is 2 m or less, everything in range plays at full volume, which
        // also avoids dividing by a non-positive span.
        if (dist <= FULL_VOLUME_RADIUS_METERS || maxDistMeters <= FULL_VOLUME_RADIUS_METERS) {
            atten = 1.0;
        } else {
            double t = clamp01((dist - FULL_VOLUME_RADIUS_METERS)
                / (maxDistMeters - FULL_VOLUME_RADIUS_METERS));
            // Example: max 48, dist 25 gives t = 23/46 = 0.5, cos(π/2) = 0, so atten = 0.5^1.5 ≈
            // 0.354; at t = 1 atten is 0.
            atten = Math.pow(0.5 * (1.0 + Math.cos(Math.PI * t)), 1.5);
        }

        // Listener right-vector on the horizontal plane: right = (-cos(yaw), 0, -sin(yaw)).
        double yawRad = Math.toRadians(listenerYawDeg);
        double rx = -Math.cos(yawRad);
        double rz = -Math.sin(yawRad);

        double horizDist = Math.hypot(dx, dz);
        double pan = 0.0;
        // A source directly above or below the listener (no horizontal offset) stays centred.
        if (horizDist > 1e-6 && dist > PAN_NEAR_DEADZONE_METERS) {
            double nearScale = clamp01((dist - PAN_NEAR_DEADZONE_METERS)
                / (PAN_FULL_DISTANCE_METERS - PAN_NEAR_DEADZONE_METERS));
            // The dot product over horizontal distance is the sine of the bearing to the right.
            // Example: dist 1.75 gives nearScale 0.5, so a source due right pans to 0.5.
            pan = clamp((dx * rx + dz * rz) / horizDist * nearScale, -1.0, 1.0);
        }

        double absPan = Math.abs(pan);
        double cross = absPan * MAX_CROSSFEED;

        double lToL;
        double rToL;
        double lToR;
        double rToR;
        // Example: pan 1, atten 1 gives lToL 0.35, rToL 0, lToR 0.25, rToR 0.75.
        if (pan >= 0.0) {
            // Source on right: feed left into right, attenuate left ear (head shadow).
            lToL = atten * (1.0 - MAX_OPPOSITE_ATTEN * absPan);
            rToL = 0.0;
            lToR = atten * cross;
            rToR = atten * (1.0 - cross);
        } else {
            // Source on left (pan negative): feed right into left, attenuate right ear.
            lToL = atten * (1.0 - cross);
            rToL = atten * cross;
            lToR = 0.0;
            rToR = atten * (1.0 - MAX_OPPOSITE_ATTEN * absPan);
        }

        // distanceAtten carries the distance-only factor, separate from the panning gains.
        return new StereoGains((float) lToL, (float) rToL, (float) lToR, (float) rToR, (float) atten);
    }

    public static void apply(StereoGains gains, float[] interleavedStereo, int floatOffset, int stereoFrameCount) {
        final float ll = gains.lToL();
        final float rl = gains.rToL();
        final float lr = gains.lToR();
        final float rr = gains.rToR();
        for (int i = 0; i < stereoFrameCount; i++) {
            int idx = floatOffset + i * 2;
            float l = interleavedStereo[idx];
            float r = interleavedStereo[idx + 1];
            // Both inputs are read before either output is written, so mixing in place uses the
            // original samples.
            float outL = l * ll + r * rl;
            float outR = l * lr + r * rr;
            interleavedStereo[idx] = clampFinite(outL);
            interleavedStereo[idx + 1] = clampFinite(outR);
        }
    }

    private static float clampFinite(float v) {
        if (!Float.isFinite(v)) return 0.0f;
        if (v > 1.0f) return 1.0f;
        if (v < -1.0f) return -1.0f;
        return v;
    }

    private static double clamp01(double v) {
        return clamp(v, 0.0, 1.0);
    }

    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
