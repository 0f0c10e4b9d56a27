package dev.meldario.voxymapaddon.client.map;

import dev.meldario.voxymapaddon.client.VoxyMapClient;

import net.fabricmc.fabric.api.client.rendering.v1.level.LevelRenderContext;

/**
 * Draws the layered cutaway: a cap quad at the cut height, rendered by the 2D engine's tiles of the
 * viewed world (the owner's own, or a foreign 3D world while one is viewed).
 */
public final class MapLayers {
    /**
     * Each field is volatile on its own. Values set together by set3D or setView are not published
     * as one unit.
     */
    private static volatile boolean active3d;
    private static volatile int sliceY;
    private static volatile double viewX, viewZ, viewBpp = 1.0;
    /**
     * Until setView runs, the view covers a 512-block square centred on the origin.
     */
    private static volatile double[] viewBounds = {-256, -256, 256, 256};

    private MapLayers() {}

    /** Sets the slice state for this frame. */
    public static void set3D(boolean on, int y) { active3d = on; sliceY = y; }

    /** 2D view centre, scale and bounds for this frame, passed on to the cap rendering. */
    public static void setView(double cx, double cz, double bpp, double[] bounds) {
        // The bounds array is kept by reference, so callers must not change it after passing it
        // in.
        viewX = cx; viewZ = cz; viewBpp = bpp; viewBounds = bounds;
    }

    public static void renderCap(LevelRenderContext context) {
        if (!active()) return;
        try {
            // A foreign 3D world is drawn from that world's engine, otherwise from the owner's.
            // Either lookup may yield null.
            Map2dEngine e = (MapViewState.foreign3D && MapViewState.viewedKey != null)
                    ? Map2dEngine.view(MapViewState.viewedKey) : Map2dEngine.get();
            if (e != null) e.tiles().drawCap3D(context, sliceY, viewX, viewZ, viewBpp, viewBounds);
        } catch (RuntimeException | LinkageError re) { // render-layer hook: never crash the frame
            VoxyMapClient.LOGGER.warn("[VoxyMap] layer cap render failed", re);
            active3d = false;
        }
    }

    /**
     * Needs the slice flag plus either the map camera or forced mode.
     */
    public static boolean active() { return active3d && (VoxyMapCameraController.isActive() || forced); }

    /** Forced mode keeps the layers active without the map camera. */
    private static volatile boolean forced;
    static void force(boolean on) { forced = on; }

    /** Debug helper: forces the slice/cap on or off around the given centre. */
    public static void debugForce(boolean on, int y, double cx, double cz) {
        force(on);
        set3D(on, y);
        // 0.25 blocks per pixel over bounds 200 blocks to each side, a 400-block square.
        setView(cx, cz, 0.25, new double[]{cx - 200, cz - 200, cx + 200, cz + 200});
    }

    /** Height above which the slice hides the world. Offset slightly up so terrain tops sitting
     *  exactly at the cut height still show. */
    public static float cutY() { return active() ? sliceY + 0.999f : 1.0e8f; }
}
