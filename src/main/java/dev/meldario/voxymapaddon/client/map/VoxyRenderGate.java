package dev.meldario.voxymapaddon.client.map;

import net.minecraft.client.renderer.fog.FogData;

/**
 * Lets Voxy rendering throttle itself when no map view needs it, and saves and restores fog values
 * around that.
 */
public final class VoxyRenderGate {
    public static final int IDLE_FRAME_STRIDE = 30;

    private static int frame;
    private static boolean fogSaved;
    private static float envStart, envEnd, distStart, distEnd;

    private VoxyRenderGate() {
    }

    private static boolean externalView;

    public static void externalView(boolean on) {
        externalView = on;
    }

    public static boolean mapNeedsVoxy() {
        // Voxy is always needed unless both mods are present. When they are, it is needed only
        // while an external view, the map camera or a window map is active.
        return !VoxyPresence.voxyOnlyForMap() || externalView || VoxyMapCameraController.isActive() || WindowMapState.rendering();
    }

    public static boolean skipIdleFrame() {
        // While idle, one frame in every 30 renders. The counter advances only on idle frames, so
        // frame 0 renders, frames 1..29 are skipped, and frame 30 renders.
        return !mapNeedsVoxy() && (frame++ % IDLE_FRAME_STRIDE != 0);
    }

    public static void rememberFog(FogData fog) {
        if (fog == null) {
            return;
        }
        envStart = fog.environmentalStart;
        envEnd = fog.environmentalEnd;
        distStart = fog.renderDistanceStart;
        distEnd = fog.renderDistanceEnd;
        fogSaved = true;
    }

    public static void restoreFog(FogData fog) {
        // The saved values are written back only while no map needs Voxy. The saved flag is
        // cleared either way, so each remember serves at most one restore.
        if (fog != null && fogSaved && !mapNeedsVoxy()) {
            fog.environmentalStart = envStart;
            fog.environmentalEnd = envEnd;
            fog.renderDistanceStart = distStart;
            fog.renderDistanceEnd = distEnd;
        }
        fogSaved = false;
    }
}
