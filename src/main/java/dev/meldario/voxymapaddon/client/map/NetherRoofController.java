package dev.meldario.voxymapaddon.client.map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Nether roof removal for the 3D map. While a map screen shows a dimension with a ceiling, the
 * roof is cut away everywhere below the top of the logical height, and a round aperture around
 * the view centre cuts down to the cave slice, so the caves there are seen from above. The values
 * go to NetherRoofState for the Voxy shader uniforms.
 */
public final class NetherRoofController {
    // share of the view's shorter side the aperture's radius spans
    private static final double APERTURE_SHARE = 0.5;

    private static volatile boolean active;

    private NetherRoofController() {
    }

    /**
     * Switches the cut on for a ceiling dimension with the Voxy shader patched on OpenGL and cave
     * maps allowed by the server, off otherwise.
     */
    public static void tick(Minecraft minecraft) {
        ClientLevel level = minecraft == null ? null : minecraft.level;
        if (level == null || !VoxyShaderPatcher.isSupported() || !GraphicsBackend.openGl()) {
            deactivate();
            return;
        }
        // A foreign world shown in 3D has its own dimension.
        MapDim dim = MapViewState.foreign3D && MapViewState.viewedKey != null
                ? MapDim.forDimension(level, MapViewState.viewedKey.dimension()) : MapDim.of(level);
        if (!dim.ceiling() || !ServerRules.cavesAllowed(dim.nether())) {
            deactivate();
            return;
        }
        // The roof starts below the top of the logical height, as Map2dEngine slices it.
        NetherRoofState.setUniformCutoff(dim.minY() + dim.logicalHeight() - 1);
        active = true;
    }

    /**
     * The aperture for this frame: centred on the view, its radius half the view's shorter side
     * in blocks, its cutoff just above the cave slice of the view centre's height.
     */
    public static void updateViewContext(Minecraft minecraft, double centerX, double centerY, double centerZ,
                                         double blocksPerPixel, int viewportMin) {
        if (!active) {
            return;
        }
        // Everything above the slice goes; the aperture never cuts higher than the roof cut.
        float inner = Math.min(MapViewState.effectiveSlice(minecraft.level, centerY) + 1,
                NetherRoofState.uniformCutoff());
        NetherRoofState.setAperture((float) centerX, (float) centerZ, inner,
                (float) (blocksPerPixel * viewportMin * APERTURE_SHARE));
    }

    public static void deactivate() {
        active = false;
        NetherRoofState.setAperture(0.0F, 0.0F, NetherRoofState.NO_CUT, 0.0F);
    }

    public static boolean isActive() {
        return active;
    }

    /** Whether the voxel is cut away, by the shader's rule applied to the voxel's centre. */
    public static boolean isHiddenForMapPick(int x, int y, int z) {
        return active && hidden(x, y, z, NetherRoofState.uniformCutoff(), NetherRoofState.apertureCenterX(),
                NetherRoofState.apertureCenterZ(), NetherRoofState.apertureInnerCutoff(),
                NetherRoofState.apertureRadius());
    }

    static boolean hidden(int x, int y, int z, float cutoff, float centerX, float centerZ, float innerCutoff,
                          float radius) {
        if (cutoff >= NetherRoofState.NO_CUT) {
            return false;
        }
        double cut = cutoff;
        if (radius > 0.0F) {
            double distance = Math.hypot(x + 0.5 - centerX, z + 0.5 - centerZ);
            // GLSL smoothstep(0.55 r, r, distance), then mix(inner, cutoff, t)
            double t = Math.clamp((distance - radius * 0.55) / (radius * 0.45), 0.0, 1.0);
            t = t * t * (3.0 - 2.0 * t);
            cut = innerCutoff + (cutoff - innerCutoff) * t;
        }
        return y >= cut;
    }
}
