package dev.meldario.voxymapaddon.client.map;

/**
 * The Nether roof cut as the Voxy fragment shader reads it (see VoxyShaderPatcher): quads at or
 * above the cutoff are discarded, and inside the aperture the cutoff blends from the inner one at
 * 0.55 × radius out to the uniform one at the radius. Written by NetherRoofController, read on
 * the render and picker threads.
 */
public final class NetherRoofState {
    /** The shader's "no cut" value: a uniform cutoff at or above it discards nothing. */
    static final float NO_CUT = 1.0E8F;

    private static volatile float uniformCutoff = NO_CUT;
    private static volatile float apertureCenterX;
    private static volatile float apertureCenterZ;
    private static volatile float apertureInnerCutoff = NO_CUT;
    // 0 means no aperture
    private static volatile float apertureRadius;

    private NetherRoofState() {
    }

    public static float uniformCutoff() {
        return uniformCutoff;
    }

    public static float apertureCenterX() {
        return apertureCenterX;
    }

    public static float apertureCenterZ() {
        return apertureCenterZ;
    }

    public static float apertureInnerCutoff() {
        return apertureInnerCutoff;
    }

    public static float apertureRadius() {
        return apertureRadius;
    }

    static void setUniformCutoff(float cutoff) {
        uniformCutoff = cutoff;
    }

    static void setAperture(float centerX, float centerZ, float innerCutoff, float radius) {
        apertureCenterX = centerX;
        apertureCenterZ = centerZ;
        apertureInnerCutoff = innerCutoff;
        apertureRadius = radius;
    }
}
